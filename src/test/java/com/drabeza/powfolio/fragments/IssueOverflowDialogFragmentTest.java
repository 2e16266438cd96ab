/*
 * A Robolectric test of the issue overflow dialog on the title screen. Setup adds another user's
 * like on issComic01 and logs in the reader. It snapshots the library playlist's items and loads
 * titComic01 with its publisher into Engine before the activity is built. The test opens the
 * dialog on the first issue and checks its texts. It toggles the like against server counts, adds
 * and removes a quick read, then checks the comments, publisher and share intents. undo puts back
 * the library list, deletes added playlist items and every like on the issue, and logs out.
 */
package com.drabeza.powfolio.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.CommentsActivity;
import com.drabeza.powfolio.screens.PublisherDetailsActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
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
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The issue overflow dialog of the title page (like, quick reads, comments, publisher, share). */
@RunWith(RobolectricTestRunner.class)
public class IssueOverflowDialogFragmentTest {
    /**
     * A Parse pointer to the issue, embedded both in where clauses and in new rows.
     */
    private static final String ISSUE = "{\"__type\":\"Pointer\",\"className\":\"Issue\",\"objectId\":\"issComic01\"}";
    /**
     * A where clause for the reader's likes of this issue; its match count is 1 while liked and 0
     * after unliking.
     */
    private static final String READERS_LIKE = "{\"issue\":" + ISSUE
            + ",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"usrReader1\"}}";
    /**
     * The library's playlistItems as they were before the test, written back in undo.
     */
    private JSONArray mLibraryItems;
    /**
     * The object id of the other user's like, so undo can delete that one row.
     */
    private String mOthersLike;

    @Before
    public void openTheTitle() throws Exception {
        // This like makes the dialog start at a count of 1, so each of the reader's taps moves the
        // count between 2 and 1.
        mOthersLike = Backend.create("IssueLike", "{\"issue\":" + ISSUE
                + ",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"usrOther01\"}}");
        ParseUser.logIn("reader", "reader-pass-1");
        // Taken before anything changes, so it is the baseline for the +1 and back checks.
        mLibraryItems = library().getJSONArray("playlistItems");
        // include("publisher") fetches the publisher with the title; the publisher check later
        // expects its name.
        Engine.getInstance().currentTitle = ParseQuery.getQuery(Title.class).include("publisher").get("titComic01");
    }

    @After
    public void undo() throws Exception {
        // Writing back the snapshot drops any item the test put in the library list.
        Backend.save("Playlist", "plLibrary1", new JSONObject().put("playlistItems", mLibraryItems).toString());
        // The test's items are matched as PlaylistItem rows on this issue with no notes field, so
        // rows that have notes are not deleted.
        JSONArray added = Backend.find("PlaylistItem", "{\"issue\":" + ISSUE + ",\"notes\":{\"$exists\":false}}");
        for (int i = 0; i < added.length(); i++) {
            Backend.delete("PlaylistItem", added.getJSONObject(i).getString("objectId"));
        }
        Backend.delete("IssueLike", mOthersLike);
        // Every reader like still matching is removed, covering a run that stopped while the issue
        // was liked.
        JSONArray likes = Backend.find("IssueLike", READERS_LIKE);
        for (int i = 0; i < likes.length(); i++) {
            Backend.delete("IssueLike", likes.getJSONObject(i).getString("objectId"));
        }
        ParseUser.logOut();
    }

    @Test
    public void theOverflowLikesAnIssueKeepsItInQuickReadsAndOpensCommentsPublisherAndShare() throws Exception {
        TitleDetailsActivity title = Robolectric.buildActivity(TitleDetailsActivity.class).setup().get();
        RecyclerView issues = title.findViewById(R.id.issuesRecyclerView);
        // openTheOverflow uses the first child row, so at least one row must be laid out.
        Backend.idleUntil(() -> null != issues.getAdapter() && issues.getChildCount() > 0, 20);
        View dialog = openTheOverflow(title, issues);
        assertNotNull(Ui.text(dialog, "Low Tide"));
        assertNotNull(Ui.text(dialog, "Volume 1, Issue #1"));
        assertNotNull(Ui.text(dialog, "by Mara Quill"));

        // Another user likes the issue: the count follows each tap of the reader's.
        View like = dialog.findViewById(R.id.likesImageView);
        TextView likeCount = dialog.findViewById(R.id.likesTextView);
        // Waiting for the button to be enabled keeps the first tap from being lost before the like
        // state has loaded.
        Backend.idleUntil(() -> like.isEnabled() && "1".equals(likeCount.getText().toString()), 20);
        like.performClick();
        // The server row count is checked first, then the label: 1 + 1 = "2" while liked.
        Backend.idleUntil(() -> 1 == likes(), 20);
        assertEquals("2", likeCount.getText().toString());
        like.performClick();
        Backend.idleUntil(() -> 0 == likes(), 20);
        assertEquals("1", likeCount.getText().toString());

        TextView quickReads = dialog.findViewById(R.id.quickReadTTextView);
        Ui.idle(1100); // taps less than a second apart (on the clock since boot) count once
        quickReads.performClick();
        // Adding one issue makes the library list one longer than the snapshot, and all of its
        // rows still exist.
        Backend.idleUntil(() -> mLibraryItems.length() + 1 == libraryIssueItems(), 20);
        assertEquals("Remove from Quick Reads", quickReads.getText().toString());
        // Opened again, the dialog offers the removal from the start.
        dialog = openTheOverflow(title, issues);
        TextView again = dialog.findViewById(R.id.quickReadTTextView);
        assertEquals("Remove from Quick Reads", again.getText().toString());
        Ui.idle(1100);
        again.performClick();
        // Removal brings the count of existing items back to the snapshot's length.
        Backend.idleUntil(() -> mLibraryItems.length() == libraryIssueItems(), 20);
        assertEquals("Add to Quick Reads", again.getText().toString());

        dialog.findViewById(R.id.commentsImageView).performClick();
        Intent comments = shadowOf(title).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The -1 default makes a missing COMMENTS_FOR extra fail the check instead of matching by
        // chance.
        assertEquals(CommentsActivity.COMMENTS_ISSUE, comments.getIntExtra(CommentsActivity.COMMENTS_FOR, -1));
        // Opening comments also stores the issue as Engine's current issue.
        assertEquals("issComic01", Engine.getInstance().currentIssue.getObjectId());

        dialog.findViewById(R.id.viewPublisherTextView).performClick();
        assertEquals(PublisherDetailsActivity.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
        // The publisher comes from the one fetched with include in setup.
        assertEquals("Northlight Press", Engine.getInstance().currentPublisher.getPublisherName());

        dialog.findViewById(R.id.shareTextView).performClick();
        // The started activity is a chooser, so the share intent itself is nested in EXTRA_INTENT.
        Intent share = shadowOf(title).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://share.example/i/issComic01", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Taps "more" on the first issue row and returns the view of the newest overflow dialog. */
    private static View openTheOverflow(TitleDetailsActivity title, RecyclerView issues) {
        // Each call taps "more" again, so an earlier dialog may still be in the fragment list.
        issues.getChildAt(0).findViewById(R.id.moreButtonImageView).performClick();
        Ui.idle(500);
        View dialog = null;
        // The loop does not break, so it keeps the last IssueOverflowDialogFragment in the
        // manager's list; with none, the result stays null.
        for (Fragment fragment : title.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IssueOverflowDialogFragment) {
                dialog = fragment.requireView();
            }
        }
        return dialog;
    }

    private static int likes() {
        try {
            // The number of the reader's likes of the issue on the server.
            return Backend.find("IssueLike", READERS_LIKE).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The library's items that still exist on the server. */
    private static int libraryIssueItems() {
        // Each listed item costs one query by object id; an item listed but deleted finds no row
        // and adds 0.
        try {
            JSONArray items = library().getJSONArray("playlistItems");
            int existing = 0;
            for (int i = 0; i < items.length(); i++) {
                existing += Backend.find("PlaylistItem", "{\"objectId\":\"" + items.getJSONObject(i).getString("objectId") + "\"}").length();
            }
            return existing;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject library() throws Exception {
        // Throws, and so fails the caller, when the plLibrary1 playlist is missing.
        return Backend.find("Playlist", "{\"objectId\":\"plLibrary1\"}").getJSONObject(0);
    }
}
