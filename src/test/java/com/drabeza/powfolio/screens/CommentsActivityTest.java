/*
 * Posts, lists, replies to and votes on comments through the comments and replies screens, signed
 * in as the reader. Each result is checked both on screen and in the server's Comment and
 * CommentVote rows. Each test instance has its own message text, and after the test the rows
 * holding it are deleted along with their votes. start opens the comments of the issue that the
 * @Before step put in the engine and waits for its first rows; stored and votes read the server
 * rows of this test's comment.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.platform.Engine;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comments on an issue and replies to a comment (CommentsActivity, RepliesActivity, CommentsAdapter). */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {
    /**
     * Pointer JSON for the server queries and the rows this class writes.
     */
    private static final String ISSUE = "{\"__type\":\"Pointer\",\"className\":\"Issue\",\"objectId\":\"issComic01\"}";
    private static final String READER = "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"usrReader1\"}";
    /**
     * nanoTime makes the text unique per test, so cleanup and lookups find only this test's rows.
     */
    private final String mMessage = "comment " + System.nanoTime();

    @Before
    public void openIssueComments() throws Exception {
        ParseUser.logIn("reader", "reader-pass-1");
        // The issue is fetched with its title and publisher included, because a posted comment
        // carries their ids.
        Engine.getInstance().currentIssue = ParseQuery.getQuery(Issue.class).include("title.publisher").get("issComic01");
    }

    @After
    public void removeTheCommentsAndLogOut() throws Exception {
        // The reply text is cleaned up too; a test that posts no reply simply finds no rows for
        // it.
        for (String message : new String[]{mMessage, "reply to " + mMessage}) {
            JSONArray rows = Backend.find("Comment", "{\"message\":\"" + message + "\"}");
            for (int i = 0; i < rows.length(); i++) {
                String id = rows.getJSONObject(i).getString("objectId");
                JSONArray votes = Backend.find("CommentVote", "{\"comment\":{\"__type\":\"Pointer\",\"className\":\"Comment\",\"objectId\":\"" + id + "\"}}");
                for (int v = 0; v < votes.length(); v++) {
                    // Votes are deleted first so that no vote is left pointing at a deleted
                    // comment.
                    Backend.delete("CommentVote", votes.getJSONObject(v).getString("objectId"));
                }
                Backend.delete("Comment", id);
            }
        }
        ParseUser.logOut();
    }

    @Test
    public void aCommentPostedOnAnIssueIsListedFirstAndAReplyIsListedUnderIt() throws Exception {
        CommentsActivity comments = start();
        RecyclerView list = comments.findViewById(R.id.commentsRV);
        EditText input = comments.findViewById(R.id.leaveCommentEditText);
        input.setText(mMessage);
        comments.findViewById(R.id.sendImageButton).performClick();
        // The row's comment gets its id (which "Show replies" sends) when the app has its save's answer,
        // a moment after the server holds it.
        Backend.idleUntil(() -> stored(mMessage).length() == 1 && Ui.texts(list.getChildAt(0)).contains(mMessage) && Backend.quiet(), 20);

        // A successful send empties the input.
        assertEquals("", input.getText().toString());
        // The row's text starts with the author's username on its own line.
        assertTrue(Ui.texts(list.getChildAt(0)).startsWith("reader\n"));
        assertTrue(Ui.texts(list.getChildAt(0)).contains(mMessage));
        JSONObject comment = stored(mMessage).getJSONObject(0);
        assertEquals("usrReader1", comment.getJSONObject("user").getString("objectId"));
        assertEquals("issComic01", comment.getJSONObject("issue").getString("objectId"));
        assertEquals("titComic01", comment.getJSONObject("title").getString("objectId"));
        assertEquals("pubNorth01", comment.getJSONObject("publisher").getString("objectId"));

        list.getChildAt(0).findViewById(R.id.showRepliesTextView).performClick();
        Intent repliesIntent = shadowOf(comments).getNextStartedActivity();
        // The replies screen is opened for the comment's server id.
        assertEquals(comment.getString("objectId"), repliesIntent.getStringExtra("commentId"));
        // Robolectric only records the started activity, so the replies screen is built from that
        // intent.
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, repliesIntent).setup().get();
        RecyclerView thread = replies.findViewById(R.id.repliesRV);
        Backend.idleUntil(() -> null != thread.getAdapter() && null != Ui.text(thread, mMessage), 20);
        ((EditText) replies.findViewById(R.id.leaveCommentEditText)).setText("reply to " + mMessage);
        replies.findViewById(R.id.sendImageButton).performClick();
        Backend.idleUntil(() -> stored("reply to " + mMessage).length() == 1 && null != Ui.text(thread, "reply to " + mMessage), 20);

        // The thread lists the parent comment in row 0 and the reply under it.
        assertTrue(Ui.texts(thread.getChildAt(0)).contains(mMessage));
        assertTrue(Ui.texts(thread.getChildAt(1)).contains("reply to " + mMessage));
        assertEquals(comment.getString("objectId"),
                stored("reply to " + mMessage).getJSONObject(0).getJSONObject("parentComment").getString("objectId"));

        // Back on the comments, the comment shows the reply that the server counted.
        Backend.idleUntil(() -> 1 == stored(mMessage).optJSONObject(0).optInt("replyCount"), 20);
        replies.finish();
        // Resuming the comments screen by hand reloads its list, which now shows the reply count.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(comments);
        Backend.idleUntil(() -> null != Ui.text(list, "Show 1 replies"), 20);
    }

    @Test
    public void theRepliesOfATitlesCommentListAndAcceptAReply() throws Exception {
        // The comment is written to the server directly and belongs to a title, with no issue.
        String id = Backend.save("Comment", null, "{\"title\":{\"__type\":\"Pointer\",\"className\":\"Title\",\"objectId\":\"titComic01\"},"
                + "\"user\":" + READER + ",\"message\":\"" + mMessage + "\",\"replyCount\":0}").getString("objectId");
        // The screen is opened with the comment id alone, the way the comments screen sends it.
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, new Intent().putExtra("commentId", id)).setup().get();
        RecyclerView thread = replies.findViewById(R.id.repliesRV);
        Backend.idleUntil(() -> null != thread.getAdapter() && null != Ui.text(thread, mMessage), 20);
        ((EditText) replies.findViewById(R.id.leaveCommentEditText)).setText("reply to " + mMessage);
        replies.findViewById(R.id.sendImageButton).performClick();
        Backend.idleUntil(() -> stored("reply to " + mMessage).length() == 1 && null != Ui.text(thread, "reply to " + mMessage), 20);
        assertTrue(Ui.texts(thread.getChildAt(1)).contains("reply to " + mMessage));
    }

    @Test
    public void anEmptyCommentIsNotSentAndAnAnonymousUserIsSentToTheWelcomeScreen() throws Exception {
        CommentsActivity comments = start();
        String mine = "{\"user\":" + READER + ",\"issue\":" + ISSUE + "}";
        // Counted before the attempts, so any unwanted save would show up as a difference.
        int before = Backend.find("Comment", mine).length();
        View send = comments.findViewById(R.id.sendImageButton);
        EditText input = comments.findViewById(R.id.leaveCommentEditText);
        // The send button follows the input: it is disabled when the input is empty and enabled
        // with any text.
        assertFalse(send.isEnabled());
        input.setText("x");
        assertTrue(send.isEnabled());
        input.setText("");
        assertFalse(send.isEnabled());
        send.performClick();
        // The click on the disabled button gets two seconds to reach the server before the count
        // is compared.
        Ui.idle(2000);
        assertEquals(before, Backend.find("Comment", mine).length());

        ParseUser.logOut();
        // After logOut, the same screen opens without the comment input and the send button.
        CommentsActivity anonymous = start();
        assertFalse(anonymous.findViewById(R.id.leaveCommentEditText).isShown());
        assertFalse(anonymous.findViewById(R.id.sendImageButton).isShown());
        // Tapping the comment area first shows a dialog, and OK leads to the welcome screen.
        anonymous.findViewById(R.id.leaveCommentConstraintLayout).performClick();
        Ui.clickDialogButton(Ui.OK);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVoteChangesTheCountOnce() throws Exception {
        // Seeded with every counter at 0, so each count read below is exactly the effect of the
        // taps.
        Backend.save("Comment", null, "{\"issue\":" + ISSUE + ",\"user\":" + READER + ",\"message\":\"" + mMessage + "\","
                + "\"upvoteCount\":0,\"downvoteCount\":0,\"voteCount\":0,\"voteTotal\":0,\"replyCount\":0}");
        CommentsActivity comments = start();
        RecyclerView list = comments.findViewById(R.id.commentsRV);
        Backend.idleUntil(() -> null != Ui.row(list, mMessage), 20);
        View thumbUp = Ui.row(list, mMessage).findViewById(R.id.thumbUpImageView);
        View thumbDown = Ui.row(list, mMessage).findViewById(R.id.thumbDownImageView);
        TextView ups = Ui.row(list, mMessage).findViewById(R.id.thumbsUpTextView);
        TextView downs = Ui.row(list, mMessage).findViewById(R.id.thumbsDownTextView);
        // Votes are tapped only once the row's button is enabled.
        Backend.idleUntil(thumbUp::isEnabled, 20);

        thumbUp.performClick();
        // The counts are read back once the cloud function has answered, after it stored the vote.
        Backend.idleUntil(() -> "1".contentEquals(ups.getText()), 20);
        assertEquals(1, stored(mMessage).getJSONObject(0).getInt("upvoteCount"));

        // Down after up: the server counts the one vote as down, and the row shows 0/1.
        thumbDown.performClick();
        Backend.idleUntil(() -> "1".contentEquals(downs.getText()), 20);
        assertEquals("0", ups.getText().toString());
        assertEquals(0, stored(mMessage).getJSONObject(0).getInt("upvoteCount"));
        assertEquals(1, stored(mMessage).getJSONObject(0).getInt("downvoteCount"));
        // The vote row's updatedAt marks when the server last handled this comment's vote.
        String lastVote = votes().getJSONObject(0).getString("updatedAt");

        thumbDown.performClick();
        // A repeated down vote is awaited through that time changing, then given half a second
        // more; it must leave one vote row and the counts as they were.
        Backend.idleUntil(() -> !lastVote.equals(votes().optJSONObject(0).optString("updatedAt")), 20);
        Ui.idle(500);
        assertEquals(1, votes().length());
        assertEquals(1, stored(mMessage).getJSONObject(0).getInt("downvoteCount"));
        assertEquals("0", ups.getText().toString());
        assertEquals("1", downs.getText().toString());
    }

    /**
     * The issue comes from Engine.currentIssue, which openIssueComments sets; the wait for rows
     * needs at least one comment already on the issue.
     */
    private static CommentsActivity start() {
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                new Intent().putExtra(CommentsActivity.COMMENTS_FOR, CommentsActivity.COMMENTS_ISSUE)).setup().get();
        RecyclerView list = comments.findViewById(R.id.commentsRV);
        Backend.idleUntil(() -> null != list.getAdapter() && list.getChildCount() > 0, 20);
        assertNotNull(Ui.text(comments.getWindow().getDecorView(), "Comments: Low Tide"));
        return comments;
    }

    private JSONArray votes() {
        try {
            // Throws an AssertionError when this test's comment is not on the server, since index
            // 0 is then missing.
            String id = stored(mMessage).getJSONObject(0).getString("objectId");
            return Backend.find("CommentVote", "{\"comment\":{\"__type\":\"Pointer\",\"className\":\"Comment\",\"objectId\":\"" + id + "\"}}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray stored(String message) {
        try {
            // Matches the message text exactly, so with the unique text it finds only this test's
            // comment or its reply.
            return Backend.find("Comment", "{\"message\":\"" + message + "\"}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
