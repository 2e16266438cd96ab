/*
 * Robolectric tests, run with a paused looper, cover the publishers list and a publisher's page
 * against the backend. The first test starts on the upload type, switches to the Publishers tab
 * and picks a publisher, then on its page opens a title's overflow, taps read now and shares. The
 * second opens two publishers directly through open, which fetches the publisher into Engine
 * before building the page, and compares the titles shown with the count of titles held back.
 * texts reads the row texts top to bottom for these comparisons.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.fragments.TitleOverflowDialogFragment;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.platform.Engine;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The publisher list by type, a publisher's page with its titles, read now, more and share. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PublisherDetailsActivityTest {

    /**
     * Logging out after each test keeps a session from carrying into the next one.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void thePublisherTabsLeadToAPublisherPageThatReadsMoreAndShares() throws Exception {
        // The drawer's "upload" entry: nothing of that type, then the Publishers tab lists both sections.
        PublishersActivity publishers = Robolectric.buildActivity(PublishersActivity.class,
                new Intent().putExtra(PublishersActivity.TYPE_SELECTED, PublishersActivity.TYPE_UPLOAD)).setup().get();
        // The upload type has no publishers, so the empty-state text must become visible.
        View noPublishers = publishers.findViewById(R.id.noPublishersTextView);
        Backend.idleUntil(() -> noPublishers.getVisibility() == View.VISIBLE, 20);
        ((TabLayout) publishers.findViewById(R.id.tabLayout)).getTabAt(PublishersActivity.TYPE_PUBLISHERS).select();
        // An always-true condition with a limit of 1 only lets the pending main-thread work run
        // before the asserts.
        Backend.idleUntil(() -> true, 1);
        RecyclerView list = publishers.findViewById(R.id.publishersRecyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Headers and publisher names interleave in row order because texts checks both ids in
        // every row: a featured section first, then all publishers.
        assertEquals(Arrays.asList("Featured Publishers", "Northlight Press", "All Publishers", "Kite Studio"), texts(list,
                R.id.headerTitleTextView, R.id.publisherNameTextView));

        // The child at index 3 is Kite Studio, the fourth entry above; the click stores it in
        // Engine.currentPublisher and starts the details page.
        list.getChildAt(3).performClick();
        Intent intent = shadowOf(publishers).getNextStartedActivity();
        assertEquals("pubKite001", Engine.getInstance().currentPublisher.getObjectId());
        PublisherDetailsActivity details = Robolectric.buildActivity(PublisherDetailsActivity.class, intent).setup().get();
        RecyclerView grid = details.findViewById(R.id.publisherTitlesRecyclerView);
        Backend.idleUntil(() -> null != grid.getAdapter() && grid.getChildCount() > 0, 20);
        // Only two of Kite Studio's titles are shown, for the reason the second test gives.
        assertEquals(Arrays.asList("Paper Crane", "Desk Cat"), texts(grid, R.id.titleTextView));

        // The child at index 1 is Desk Cat; its more button opens TitleOverflowDialogFragment and
        // sets Engine.currentTitle to that title.
        grid.getChildAt(1).findViewById(R.id.moreImageView).performClick();
        Backend.idleUntil(() -> true, 1);
        assertTrue(details.getSupportFragmentManager().getFragments().get(0) instanceof TitleOverflowDialogFragment);
        assertEquals("titWebcm01", Engine.getInstance().currentTitle.getObjectId());

        grid.getChildAt(1).findViewById(R.id.readNowTextView).performClick();
        // Read now starts the reader asynchronously; peekNextStartedActivity waits without
        // consuming the intent, which getNextStartedActivity then takes.
        Backend.idleUntil(() -> null != shadowOf(details).peekNextStartedActivity(), 20);
        assertEquals(ReadStripComicActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertEquals("issWebcm01", Engine.getInstance().currentIssue.getObjectId());

        // The share item sits on the toolbar menu, and performIdentifierAction returns true only
        // if an item handled it; the shared text ends with the publisher's objectId.
        assertTrue(details.toolbar.getMenu().performIdentifierAction(R.id.shareButton, 0));
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://share.example/p/pubKite001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPublisherPageListsItsOwnTitlesTheUserMaySee() throws Exception {
        // Kite Studio has 3 titles; Border Tales is locked for the US user, so it counts as one more.
        PublisherDetailsActivity kite = open("pubKite001");
        assertEquals(Arrays.asList("Paper Crane", "Desk Cat"), texts(kite.findViewById(R.id.publisherTitlesRecyclerView), R.id.titleTextView));
        TextView more = kite.findViewById(R.id.moreTitlesTextView);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Kite Studio has 3 titles and 2 are shown, so 3 − 2 = 1 gives the text "and 1 more
        // titles".
        assertEquals("and 1 more titles", more.getText().toString());

        PublisherDetailsActivity north = open("pubNorth01");
        assertEquals(Arrays.asList("Harbor Lights", "Skyline Diaries"), texts(north.findViewById(R.id.publisherTitlesRecyclerView), R.id.titleTextView));
        // Northlight Press holds nothing back, so the more line is hidden rather than showing a
        // count of zero.
        assertEquals(View.GONE, north.findViewById(R.id.moreTitlesTextView).getVisibility());
    }

    /**
     * The page is built without intent extras, so the publisher is fetched into Engine first; the
     * method then waits until at least one title row is laid out.
     */
    private static PublisherDetailsActivity open(String publisherId) throws Exception {
        Engine.getInstance().currentPublisher = ParseObject.createWithoutData(Publisher.class, publisherId).fetch();
        PublisherDetailsActivity details = Robolectric.buildActivity(PublisherDetailsActivity.class).setup().get();
        RecyclerView grid = details.findViewById(R.id.publisherTitlesRecyclerView);
        Backend.idleUntil(() -> null != grid.getAdapter() && grid.getChildCount() > 0, 20);
        return details;
    }

    /** The texts of the rows' views with the given ids, top to bottom. */
    private static List<String> texts(RecyclerView list, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                TextView view = list.getChildAt(i).findViewById(id);
                // Ids that a row lacks are skipped, so a header row adds only its header text and
                // a publisher row only its name; only laid-out children are read.
                if (null != view) {
                    texts.add(view.getText().toString());
                }
            }
        }
        return texts;
    }
}
