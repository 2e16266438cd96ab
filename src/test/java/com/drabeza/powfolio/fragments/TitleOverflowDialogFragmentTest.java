/*
 * Drives a title's overflow dialog from the genre screen's first row and checks each action
 * against the screen and the local server. With the main looper paused, progress comes only from
 * Backend.idleUntil and explicit looper idling, so every wait names the state it needs. The
 * quick-read toggle is tapped twice, once in each opened dialog. Each time, both the label and the
 * server's library items are checked through libraryItemsFor, so the test ends with the title out
 * of the library. The read-list, publisher and comments actions then run on the first dialog's
 * view.
 */
package com.drabeza.powfolio.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.CommentsActivity;
import com.drabeza.powfolio.screens.GenreTitlesActivity;
import com.drabeza.powfolio.screens.PublisherDetailsActivity;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import androidx.recyclerview.widget.RecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A title's overflow dialog, opened by "more" on a title row: library, read list, publisher, comments. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TitleOverflowDialogFragmentTest {

    /**
     * Ends the session so the next test starts without this test's user.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void aTitlesOverflowTogglesTheLibraryAndLeadsToReadListsPublisherAndComments() {
        // The user needs a server id first, because that id is the pointer that libraryItemsFor
        // queries with.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        String user = ParseUser.getCurrentUser().getObjectId();
        GenreTitlesActivity genre = Robolectric.buildActivity(GenreTitlesActivity.class, new Intent()
                .putExtra(GenreTitlesActivity.GENRE_NAME, "Slice of Life").putExtra(GenreTitlesActivity.GENRE_ID, "genSlice01")).setup().get();
        RecyclerView grid = genre.findViewById(R.id.genreRecyclerView);
        Backend.idleUntil(() -> grid.getChildCount() > 0, 20);
        grid.getChildAt(0).findViewById(R.id.moreImageView).performClick();
        Backend.idleUntil(() -> !genre.getSupportFragmentManager().getFragments().isEmpty(), 10);
        // Index 0 holds the dialog because the fragment list was empty before the tap.
        TitleOverflowDialogFragment dialog = (TitleOverflowDialogFragment) genre.getSupportFragmentManager().getFragments().get(0);
        View view = dialog.requireView();
        Title title = Engine.getInstance().currentTitle;
        assertEquals("Skyline Diaries", ((TextView) view.findViewById(R.id.issueNameTextView)).getText().toString());

        TextView library = view.findViewById(R.id.quickReadTTextView);
        // Taps within a second of the last are dropped; the host's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        library.performClick();
        // The label and the server are awaited one after the other, since the label can change
        // before the save reaches the server.
        Backend.idleUntil(() -> "Remove from Quick Reads".equalsIgnoreCase(library.getText().toString()), 20);
        Backend.idleUntil(() -> libraryItemsFor(user, title.getObjectId()) == 1, 20);
        // Opened again, the dialog offers the removal from the start.
        grid.getChildAt(0).findViewById(R.id.moreImageView).performClick();
        // The second dialog is added next to the first, which stays in the manager, so it sits at
        // index 1.
        Backend.idleUntil(() -> 2 == genre.getSupportFragmentManager().getFragments().size(), 10);
        TextView again = ((TitleOverflowDialogFragment) genre.getSupportFragmentManager().getFragments().get(1))
                .requireView().findViewById(R.id.quickReadTTextView);
        assertEquals("Remove from Quick Reads", again.getText().toString());
        // Two more seconds pass so this tap is not dropped as too close to the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        again.performClick();
        Backend.idleUntil(() -> "Add to Quick Reads".equalsIgnoreCase(again.getText().toString()), 20);
        Backend.idleUntil(() -> libraryItemsFor(user, title.getObjectId()) == 0, 20);

        view.findViewById(R.id.readListTextView).performClick();
        // The read list opens as a child fragment of the dialog, not of the activity.
        Backend.idleUntil(() -> !dialog.getChildFragmentManager().getFragments().isEmpty(), 10);
        assertTrue(dialog.getChildFragmentManager().getFragments().get(0) instanceof ReadListDialogFragment);
        assertEquals("title", Engine.getInstance().currentPlaylistState);

        view.findViewById(R.id.viewPublisherTextView).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the later call sees
        // only the comments intent.
        assertEquals(PublisherDetailsActivity.class.getName(), shadowOf(genre).getNextStartedActivity().getComponent().getClassName());
        assertEquals("pubNorth01", Engine.getInstance().currentPublisher.getObjectId());

        view.findViewById(R.id.commentsImageView).performClick();
        Intent comments = shadowOf(genre).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(CommentsActivity.COMMENTS_TITLE, comments.getIntExtra(CommentsActivity.COMMENTS_FOR, -1));
    }

    /** The items of the user's library read list that hold the title, as the server has them. */
    private static int libraryItemsFor(String userId, String titleId) {
        // Counts with two queries. First it finds the user's Playlist rows whose type is library.
        // Then, for each item pointer in their playlistItems, it looks up the PlaylistItem by that
        // id and also requires the title pointer, so each item adds 0 or 1. A library of three
        // items, one of them this title, gives 1.
        try {
            JSONArray libraries = Backend.find("Playlist", "{\"type\":\"library\",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId + "\"}}");
            int count = 0;
            for (int i = 0; i < libraries.length(); i++) {
                JSONArray items = libraries.getJSONObject(i).optJSONArray("playlistItems");
                // optJSONArray gives null for a library without playlistItems, and the null check
                // then skips it.
                for (int j = 0; null != items && j < items.length(); j++) {
                    count += Backend.find("PlaylistItem", "{\"objectId\":\"" + items.getJSONObject(j).getString("objectId")
                            + "\",\"title\":{\"__type\":\"Pointer\",\"className\":\"Title\",\"objectId\":\"" + titleId + "\"}}").length();
                }
            }
            return count;
        } catch (Exception e) {
            // Wrapping in an AssertionError lets the idleUntil lambdas call this without declaring
            // checked exceptions, and a failed query fails the test.
            throw new AssertionError(e);
        }
    }
}
