/*
 * Robolectric tests drive the read-list screens against the backend reached through Backend,
 * logging in as the reader before each test and restoring server data after it. The first test
 * opens Staff Picks from Discover, checks its rows, follows and unfollows it while counting
 * PlaylistFollow rows, checks the share text, then opens quick reads from the drawer. The second
 * adds an issue to the reader's own list through the title page's overflow and read-list sheets,
 * then finds that issue in the list and swipes it away. Both tests reach the detail screen through
 * openFromDiscover, which builds the activity from the intent the main screen started.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.fragments.IssueOverflowDialogFragment;
import com.drabeza.powfolio.fragments.ReadListDialogFragment;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Read lists found in Discover, followed, shared, the quick reads list, and an issue added to and swiped out of your own list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailActivityTest {
    /**
     * Where-clause matching every follow of the Staff Picks list by any user; the first test
     * appends a user pointer to narrow it to the reader.
     */
    private static final String FOLLOWS = "{\"playlist\":{\"__type\":\"Pointer\",\"className\":\"Playlist\",\"objectId\":\"plGlobal01\"}}";
    /**
     * Where-clause for read-list items holding the issue added in the second test that have no
     * notes field; teardown deletes every row it matches.
     */
    private static final String ADDED = "{\"issue\":{\"__type\":\"Pointer\",\"className\":\"Issue\",\"objectId\":\"issWebcm01\"},\"notes\":{\"$exists\":false}}";
    /**
     * Server rows of the two playlists, read before each test so undo can write their fields back.
     */
    private JSONObject mStaffPicks;
    private JSONObject mRainyDay;

    /**
     * Snapshots are taken fresh each time, so undo restores the state from just before this test;
     * Engine is a process-wide singleton, so its discoveryPlaylists field is reset to null here
     * rather than left over from an earlier test.
     */
    @Before
    public void logIn() throws Exception {
        ParseUser.logIn("reader", "reader-pass-1");
        mStaffPicks = playlist("plGlobal01");
        mRainyDay = playlist("plUser0001");
        Engine.getInstance().discoveryPlaylists = null;
    }

    @After
    public void undo() throws Exception {
        // The follower count is put back as it was (the running stand-in may recount it from the follow rows).
        Backend.save("Playlist", "plGlobal01", new JSONObject().put("followerCount", mStaffPicks.getInt("followerCount")).toString());
        // Writing the snapshot's playlistItems array back undoes the second test's add and swipe,
        // even when that test failed partway.
        Backend.save("Playlist", "plUser0001", new JSONObject().put("playlistItems", mRainyDay.getJSONArray("playlistItems")).toString());
        // Any PlaylistItem rows created by the add are deleted one by one; when there are none,
        // the loop does nothing.
        JSONArray added = Backend.find("PlaylistItem", ADDED);
        for (int i = 0; i < added.length(); i++) {
            Backend.delete("PlaylistItem", added.getJSONObject(i).getString("objectId"));
        }
        ParseUser.logOut();
    }

    @Test
    public void aReadListFromDiscoverIsFollowedUnfollowedAndSharedAndQuickReadsShowTheLibrary() throws Exception {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // and the drawer are live.
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        PlaylistDetailActivity staffPicks = openFromDiscover(main, "Staff Picks");
        View screen = staffPicks.getWindow().getDecorView();
        RecyclerView items = staffPicks.findViewById(R.id.playlistDetailsRecyclerView);
        // The rows load asynchronously, so the test waits for one title to appear before asserting
        // the others.
        Backend.idleUntil(() -> null != Ui.text(items, "Paper Crane"), 20);
        assertNotNull(Ui.text(items, "Harbor Lights"));
        assertNotNull(Ui.text(items, "Skyline Diaries - ISSUE 1"));
        assertNotNull(Ui.text(screen, "Picked for you"));
        // Baseline count of all follows of the list, so the check after unfollowing does not
        // depend on other users' follows.
        int follows = Backend.find("PlaylistFollow", FOLLOWS).length();

        TextView follow = staffPicks.findViewById(R.id.playlistFollowButton);
        // Waiting for FOLLOW first confirms the reader starts out not following the list before
        // the click.
        Backend.idleUntil(() -> "FOLLOW".contentEquals(follow.getText()), 20);
        follow.performClick();
        Backend.idleUntil(() -> "FOLLOWING".contentEquals(follow.getText()), 20);
        // Narrows the clause to the reader by replacing the first closing pair: the playlist
        // pointer's closing '}}' becomes '},"user":{…usrReader1}}', which adds a user pointer
        // beside the playlist pointer.
        JSONArray mine = Backend.find("PlaylistFollow", FOLLOWS.replace("}}", "},\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"usrReader1\"}}"));
        assertEquals(1, mine.length());
        follow.performClick();
        Backend.idleUntil(() -> "FOLLOW".contentEquals(follow.getText()), 20);
        // Unfollowing must bring the count back to the baseline and delete the very row the follow
        // created, looked up by its objectId.
        assertEquals(follows, Backend.find("PlaylistFollow", FOLLOWS).length());
        assertEquals(0, Backend.find("PlaylistFollow", "{\"objectId\":\"" + mine.getJSONObject(0).getString("objectId") + "\"}").length());

        staffPicks.findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser; the actual share intent is carried in its
        // EXTRA_INTENT, and its text ends with the list's objectId.
        Intent share = shadowOf(staffPicks).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://links.example/pl/plGlobal01", share.getStringExtra(Intent.EXTRA_TEXT));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_quick_reads, 0);
        // The drawer's quick-reads entry starts PlaylistDetailActivity; the activity is built by
        // hand from that recorded intent.
        PlaylistDetailActivity quickReads = Robolectric.buildActivity(PlaylistDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView library = quickReads.findViewById(R.id.playlistDetailsRecyclerView);
        Backend.idleUntil(() -> null != library.getAdapter() && null != Ui.text(library, "Harbor Lights"), 20);
        // Quick reads shows the library list, named LIBRARY in Engine.currentPlaylist, and hides
        // the follow button for it.
        assertEquals("LIBRARY", Engine.getInstance().currentPlaylist.getPlaylistName());
        assertFalse(quickReads.findViewById(R.id.playlistFollowButton).isShown());
    }

    @Test
    public void anIssueAddedToYourReadListShowsInItAndASwipedOneIsGone() throws Exception {
        // Engine.currentTitle is set, with its publisher included in the fetch, before
        // TitleDetailsActivity is built.
        Engine.getInstance().currentTitle = ParseQuery.getQuery(Title.class).include("publisher").get("titWebcm01");
        TitleDetailsActivity title = Robolectric.buildActivity(TitleDetailsActivity.class).setup().get();
        RecyclerView issues = title.findViewById(R.id.issuesRecyclerView);
        Backend.idleUntil(() -> null != issues.getAdapter() && issues.getChildCount() > 0, 20);
        // Opens the overflow menu of the first issue row; the idle that follows lets the dialog
        // fragment attach before it is looked up.
        issues.getChildAt(0).findViewById(R.id.moreButtonImageView).performClick();
        Ui.idle(500);
        Fragment overflow = fragment(title.getSupportFragmentManager().getFragments(), IssueOverflowDialogFragment.class);
        overflow.requireView().findViewById(R.id.readListTextView).performClick();
        Ui.idle(500);
        // The read-list sheet is a child fragment of the overflow dialog, so it is found in that
        // dialog's child manager rather than the activity's.
        View sheet = fragment(overflow.getChildFragmentManager().getFragments(), ReadListDialogFragment.class).requireView();
        Backend.idleUntil(() -> null != Ui.text(sheet, "Rainy Day List"), 20);
        ((View) Ui.text(sheet, "Rainy Day List").getParent()).performClick();
        // The add is confirmed on the server: the list's playlistItems must grow by exactly one
        // over the snapshot, for example from 3 items to 4.
        int before = mRainyDay.getJSONArray("playlistItems").length();
        Backend.idleUntil(() -> before + 1 == playlist("plUser0001").optJSONArray("playlistItems").length(), 20);

        // A new main screen is built so the reader's own list can be reached through Discover,
        // where Rainy Day List appears.
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        PlaylistDetailActivity rainyDay = openFromDiscover(main, "Rainy Day List");
        RecyclerView items = rainyDay.findViewById(R.id.playlistDetailsRecyclerView);
        Backend.idleUntil(() -> null != Ui.row(items, "Desk Cat - ISSUE 1"), 20);
        // getJSONObject(0) takes the single new item and fails if none exists; its id is kept to
        // check that the swipe deleted that exact row.
        String addedId = Backend.find("PlaylistItem", ADDED).getJSONObject(0).getString("objectId");

        View row = Ui.row(items, "Desk Cat - ISSUE 1");
        // The delete binds the rows again, which cancels their image loads: let those end first.
        Backend.idleUntil(Backend::quiet, 20);
        // Swiping left reveals a delete action to the right of the row; tapping it asks for
        // confirmation, which OK accepts.
        Ui.swipeLeft(items, row);
        Ui.tapRightOf(items, row);
        Ui.clickDialogButton(Ui.OK);
        // The wait ends only when the server row is gone and the row has left the list; the list's
        // other item must still be shown.
        Backend.idleUntil(() -> 0 == count("PlaylistItem", "{\"objectId\":\"" + addedId + "\"}") && null == Ui.text(items, "Desk Cat - ISSUE 1"), 20);
        assertNotNull(Ui.text(items, "Short strips."));
    }

    /** Opens the Discover tab and the read list with the given name there. */
    private static PlaylistDetailActivity openFromDiscover(GraphiteMainActivity main, String name) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.discoverTab);
        // The Discover tab's list and its adapter appear only after the tab is selected, so both
        // are waited for.
        Backend.idleUntil(() -> null != main.findViewById(R.id.playlistsRecyclerView)
                && null != ((RecyclerView) main.findViewById(R.id.playlistsRecyclerView)).getAdapter(), 20);
        RecyclerView discover = main.findViewById(R.id.playlistsRecyclerView);
        // Scrolling to the last row gets rows further down bound as views before Ui.row searches
        // for the name.
        discover.scrollToPosition(discover.getAdapter().getItemCount() - 1);
        Ui.idle(300);
        Ui.row(discover, name).performClick();
        // Under Robolectric the click only records the started intent, so the detail activity is
        // built from it here.
        return Robolectric.buildActivity(PlaylistDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the first fragment of the given type and fails the test with an AssertionError when
     * there is none.
     */
    private static Fragment fragment(java.util.List<Fragment> fragments, Class<?> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Turns Backend.find's checked exception into an AssertionError so the call fits inside a wait
     * condition.
     */
    private static int count(String className, String where) {
        try {
            return Backend.find(className, where).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first row with this objectId; getJSONObject(0) throws when there is none, and
     * that also becomes an AssertionError.
     */
    private static JSONObject playlist(String id) {
        try {
            return Backend.find("Playlist", "{\"objectId\":\"" + id + "\"}").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
