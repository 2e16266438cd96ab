/*
 * Runs the main screen's activity tab against the test backend and checks what the feed shows and
 * where its rows lead. Stories saved through Backend before the screen opens become feed rows.
 * Their ids are kept so each test's cleanup deletes them and logs out. openTheFeed builds the main
 * activity and switches tabs. row scrolls a position onto the screen so its holder is laid out,
 * and texts and open go through every position that way to read or tap rows below the screen.
 * scrollToTheEnd drives the paging by bringing the list to rest at its last row.
 */
package com.drabeza.powfolio.fragments;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.GraphiteMainActivity;
import com.drabeza.powfolio.screens.PlaylistDetailActivity;
import com.drabeza.powfolio.screens.ReadIssueActivity;
import com.drabeza.powfolio.screens.RepliesActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity feed, the user's and everyone's activities, ten a page, each row opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedFragmentTest {
    /**
     * Object ids of the Activity rows a test saves; each is deleted after the test, also when the
     * test fails.
     */
    private final List<String> mStories = new ArrayList<>();
    /**
     * Controller of the main activity that openTheFeed opened, kept so the first test can replay
     * its lifecycle.
     */
    private ActivityController<GraphiteMainActivity> mMain;

    @After
    public void removeTheStories() throws Exception {
        for (String id : mStories) {
            Backend.delete("Activity", id);
        }
        ParseUser.logOut();
    }

    @Test
    public void theFeedShowsTheUsersAndEveryonesActivitiesLoadsTheNextPageAndOpensEachRow() throws Exception {
        // Ten new stories fill the first page of ten, so the rows already in the backend move to
        // the second page.
        for (int i = 1; i <= 10; i++) {
            mStories.add(Backend.save("Activity", null, "{\"type\":\"story\",\"name\":\"Story " + i + "\",\"source\":\"PowFolio\","
                    + "\"header\":\"News\",\"notes\":\"Newer story " + i + ".\"}").getString("objectId"));
        }
        ParseUser.logIn("reader", "reader-pass-1");
        RecyclerView feed = openTheFeed();
        Backend.idleUntil(() -> null != feed.getAdapter() && 10 == feed.getAdapter().getItemCount(), 20);
        assertTrue(Ui.texts(feed).contains("Newer story 10."));

        scrollToTheEnd(feed);
        // The second page adds the five older rows checked below, so the list grows from 10 to 10
        // + 5 = 15.
        Backend.idleUntil(() -> 15 == feed.getAdapter().getItemCount(), 20);
        String page = texts(feed);
        assertTrue(page.contains("Newer story 1."));
        assertTrue(page.contains("reader replied: Agreed, the lighthouse page!"));
        // The reply row's name is its issue's, with no token left in it.
        assertTrue(page.contains("Low Tide\n"));
        assertFalse(page.contains("[activityUser]"));
        assertTrue(page.contains("Welcome to the local library."));

        // Each tap's started intent is read off the main activity, and the Engine field checked
        // after it holds the object that the tapped row opened.
        Intent replies = open(feed, "reader replied: Agreed, the lighthouse page!");
        assertEquals(RepliesActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals("cmtIssue01", replies.getStringExtra("commentId"));
        assertEquals(PlaylistDetailActivity.class.getName(), open(feed, "Staff Picks has new picks.").getComponent().getClassName());
        assertEquals("Staff Picks", Engine.getInstance().currentPlaylist.getPlaylistName());
        assertEquals(ReadIssueActivity.class.getName(), open(feed, "Fog Signal of Harbor Lights is out.").getComponent().getClassName());
        assertEquals("Fog Signal", Engine.getInstance().currentIssue.getIssueName());
        assertEquals(TitleDetailsActivity.class.getName(), open(feed, "Northlight Press published Skyline Diaries.").getComponent().getClassName());
        assertEquals("Skyline Diaries", Engine.getInstance().currentTitle.getTitleName());

        // Coming back and pulling to refresh each show page 1 once; paging goes on from there.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) feed.getParent();
        // Stopping and starting the activity again stands for leaving the screen and coming back.
        // The feed then holds page 1 only, 10 rows, not the 15 loaded before.
        mMain.pause().stop().start().resume();
        Backend.idleUntil(() -> !refresh.isRefreshing(), 20);
        assertEquals(10, feed.getAdapter().getItemCount());
        // A finger's pull ends in the layout's refresh listener (its spinner's animation isn't drawn here).
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertTrue(refresh.isRefreshing());
        Backend.idleUntil(() -> !refresh.isRefreshing(), 20);
        assertEquals(10, feed.getAdapter().getItemCount());
        scrollToTheEnd(feed);
        Backend.idleUntil(() -> 15 == feed.getAdapter().getItemCount(), 20);
        // Scrolling past the last activity, the empty next page leaves every row shown.
        scrollToTheEnd(feed);
        // Runs the looper for a second so the request for the next page can go out before the
        // checks.
        Ui.idle(1000);
        Backend.idleUntil(() -> !refresh.isRefreshing(), 20);
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertEquals(15, feed.getAdapter().getItemCount());
    }

    @Test
    public void aNewPageRowOpensTheReaderAtItsPage() throws Exception {
        // The issue's pages come after its cover, which Issue.getPages() puts first without an id.
        mStories.add(Backend.save("Activity", null, "{\"type\":\"new_page\",\"activeObject\":\"issue\","
                + "\"issue\":{\"__type\":\"Pointer\",\"className\":\"Issue\",\"objectId\":\"issComic01\"},"
                + "\"title\":{\"__type\":\"Pointer\",\"className\":\"Title\",\"objectId\":\"titComic01\"},"
                + "\"page\":{\"__type\":\"Pointer\",\"className\":\"Page\",\"objectId\":\"issComic01p1\"},"
                + "\"name\":\"[issue]\",\"source\":\"[title]\",\"header\":\"New page\",\"notes\":\"A new page of [issue].\"}").getString("objectId"));
        ParseUser.logIn("reader", "reader-pass-1");
        RecyclerView feed = openTheFeed();
        Backend.idleUntil(() -> null != feed.getAdapter() && feed.getAdapter().getItemCount() > 0, 20);
        // The bracketed token in the notes is filled from the pointed issue, here Low Tide.
        assertEquals(ReadIssueActivity.class.getName(), open(feed, "A new page of Low Tide.").getComponent().getClassName());
        // Worked number: the tapped page issComic01p1 sits at index 1 among Issue.getPages(),
        // behind the cover at 0, so 1 is stored.
        assertEquals(1, OpenIssuesHelper.getOpenIssuePageNumber("issComic01", feed.getContext()));
    }

    @Test
    public void aGuestSeesOnlyEveryonesActivitiesWithinTheAgeRating() {
        // A guest still has a current user. Its object id appears once the backend has saved it,
        // and only then is the age limit set on it.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        // The limit is set on the local user and not saved. The feed built next is expected to
        // leave out the issue release and the reader's reply.
        ParseUser.getCurrentUser().put("max_age_rating", "A");
        RecyclerView feed = openTheFeed();
        Backend.idleUntil(() -> null != feed.getAdapter() && feed.getAdapter().getItemCount() > 0, 20);
        String shown = texts(feed);
        assertTrue(shown.contains("Northlight Press published Skyline Diaries."));
        assertTrue(shown.contains("Welcome to the local library."));
        assertFalse(shown.contains("Fog Signal of Harbor Lights is out."));
        assertFalse(shown.contains("reader replied"));
    }

    /**
     * The activity tab's fragment creates its list after the tab is selected, so the list is
     * looked up only once it exists.
     */
    private RecyclerView openTheFeed() {
        mMain = Robolectric.buildActivity(GraphiteMainActivity.class).setup();
        GraphiteMainActivity main = mMain.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.activityTab);
        Backend.idleUntil(() -> null != main.findViewById(R.id.activityRecyclerView), 20);
        return main.findViewById(R.id.activityRecyclerView);
    }

    /**
     * Scrolls the feed until it rests at its last row. A smooth scroll here may come to rest short
     * of that row (seen back at the top while other frames ran during it); it is then made again,
     * as a finger would.
     */
    private static void scrollToTheEnd(RecyclerView feed) {
        // Each round returns true only when the list is at rest and cannot scroll further down. A
        // list at rest short of the end is sent a new smooth scroll, and a moving list is left to
        // finish.
        Backend.idleUntil(() -> {
            if (RecyclerView.SCROLL_STATE_IDLE != feed.getScrollState()) {
                return false;
            }
            if (!feed.canScrollVertically(1)) {
                return true;
            }
            feed.smoothScrollToPosition(feed.getAdapter().getItemCount() - 1);
            return false;
        }, 20);
    }

    /** The texts of all rows, each row bound in turn. */
    private static String texts(RecyclerView feed) {
        // Binds every row through row, which scrolls to it, so rows below the screen count too.
        // The list ends scrolled to its last row.
        StringBuilder texts = new StringBuilder();
        for (int position = 0; position < feed.getAdapter().getItemCount(); position++) {
            texts.append(Ui.texts(row(feed, position)));
        }
        return texts.toString();
    }

    /** Taps the row showing the text and returns the screen it starts (null when none). */
    private static Intent open(RecyclerView feed, String text) {
        // Rows are tried from the top, and the first whose texts contain the text is tapped. Half
        // a second of looper time then lets the click start its screen.
        for (int position = 0; position < feed.getAdapter().getItemCount(); position++) {
            View row = row(feed, position);
            if (Ui.texts(row).contains(text)) {
                row.performClick();
                Ui.idle(500);
                return shadowOf((GraphiteMainActivity) feed.getContext()).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Scrolling to the position and running the looper lays the row out, so the list has a holder
     * for it.
     */
    private static View row(RecyclerView feed, int position) {
        feed.scrollToPosition(position);
        Ui.idle(100);
        return feed.findViewHolderForAdapterPosition(position).itemView;
    }
}
