/*
 * Exercises the home screen's shell with Robolectric against seeded server data. The drawer's
 * manga entry narrows the feed, and the other drawer entries and both search controls start their
 * screens. A first-run dialog appears only on the first launch, the chosen bottom tab survives a
 * relaunch, and back steps through tab, toast and finish. The Engine singleton carries state
 * between these pieces: the category set by the drawer and the current playlist cleared by quick
 * reads. Tests that build two activities rely on state that persists between builds.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.fragments.FirstPopUpDialogFragment;
import com.drabeza.powfolio.fragments.HotAndNewFragment;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.platform.Engine;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's shell: drawer categories, drawer entries, tabs, first-run dialog, back. */
@RunWith(RobolectricTestRunner.class)
public class GraphiteMainActivityTest {

    /**
     * The drawer test leaves currentCategory set to manga on the singleton; resetting it keeps
     * later feeds unfiltered.
     */
    @After
    public void tearDown() {
        Engine.getInstance().currentCategory = "all";
    }

    @Test
    public void aDrawerCategoryNarrowsTheFeed() {
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.mainFeedRecyclerView);
        // Four trending items appear for the whole catalogue, and choosing manga narrows them to
        // one.
        Backend.idleUntil(() -> Ui.trendingCount(feed) == 4, 20);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_home_manga, 0);
        Backend.idleUntil(() -> Ui.trendingCount(feed) == 1, 20);

        assertEquals("manga", Engine.getInstance().currentCategory);
        // Adapter position 3 of the feed holds the trending section with its own nested list, and
        // position 1 holds the category label.
        RecyclerView trending = feed.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.mainFeedSectionRecyclerView);
        assertEquals("Paper Crane", ((TextView) trending.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.titleIssueTextView)).getText().toString());
        assertEquals(main.getString(R.string.menu_comics_manga),
                ((TextView) feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.categoryTextView)).getText().toString());
    }

    @Test
    public void theDrawerEntriesAndTheSearchIconOpenTheirScreens() {
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        NavigationView nav = main.findViewById(R.id.nav_view);

        // performIdentifierAction runs the drawer's handler as a tap would, and
        // getNextStartedActivity consumes each started intent in order.
        nav.getMenu().performIdentifierAction(R.id.nav_genres, 0);
        assertEquals(GenreListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_publishers, 0);
        // Publishers and upload are told apart by the int extra type, 0 and 2; -1 is only the
        // default returned if the extra is absent.
        assertEquals(0, shadow.getNextStartedActivity().getIntExtra("type", -1));
        nav.getMenu().performIdentifierAction(R.id.nav_upload, 0);
        assertEquals(2, shadow.getNextStartedActivity().getIntExtra("type", -1));
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings is the one entry started for a result here, with request code 201.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(201, settings.requestCode);
        // A non-null playlist is set first so that the null afterwards shows quick reads cleared
        // it.
        Engine.getInstance().currentPlaylist = new Playlist();
        nav.getMenu().performIdentifierAction(R.id.nav_quick_reads, 0);
        assertEquals(PlaylistDetailActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertNull(Engine.getInstance().currentPlaylist);

        nav.getHeaderView(0).findViewById(R.id.menuSearchEditText).performClick();
        assertEquals(SearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.appBarIconImageView).performClick();
        assertEquals(SearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstRunDialogShowsOnceAndALoggedInUserIsWelcomed() {
        GraphiteMainActivity first = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        // The first launch shows the first-run dialog fragment; the second, started with
        // userLoggedIn true, shows a welcome alert instead.
        assertTrue(hasFirstRunDialog(first));

        Intent loggedIn = new Intent().putExtra("userLoggedIn", true);
        GraphiteMainActivity second = Robolectric.buildActivity(GraphiteMainActivity.class, loggedIn).setup().get();
        assertFalse(hasFirstRunDialog(second));
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(second.getString(R.string.welcome_message),
                ((TextView) welcome.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void theLastTabIsRememberedAndBackReturnsToComicsThenExitsOnTheSecondPress() {
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // The selected tab is remembered, so an activity built afterwards opens on the same tab
        // and fragment.
        tabs.setSelectedItemId(R.id.hotNewTab);

        GraphiteMainActivity again = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        assertTrue(currentFragment(again) instanceof HotAndNewFragment);
        assertEquals(R.id.hotNewTab, ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // The first back from a non-comics tab returns to comics. The second shows the
        // back-to-exit toast, and only the third finishes.
        again.onBackPressed();
        assertEquals(R.id.comicTab, ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertEquals(again.getString(R.string.back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    private static boolean hasFirstRunDialog(GraphiteMainActivity main) {
        // Fragment transactions are posted to the main looper, so it is idled before the fragment
        // manager is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FirstPopUpDialogFragment) return true;
        }
        return false;
    }

    private static Fragment currentFragment(GraphiteMainActivity main) {
        // Idles for the same reason as hasFirstRunDialog, then returns whatever fragment sits in
        // the main content container.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }
}
