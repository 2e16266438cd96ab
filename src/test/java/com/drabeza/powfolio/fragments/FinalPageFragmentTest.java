/*
 * Opens the first issue of a title through its title page and pages the reader to the page after
 * the issue's last one. It then checks the like button and the feedback form shown there against
 * the test backend. Before each test the reader logs in, the title is placed in Engine, and the
 * reader's open-issue and user rows are copied. Afterwards those counters are written back, and
 * the likes and feedback the test made are deleted. count turns lookup failures into assertion
 * errors so the polling conditions can use it.
 */
package com.drabeza.powfolio.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.ReadIssueActivity;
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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Liking an issue and sending feedback on the last page of the comic reader. */
@RunWith(RobolectricTestRunner.class)
public class FinalPageFragmentTest {
    private static final String READER = "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"usrReader1\"}";
    private static final String ISSUES_LIKES = "{\"issue\":{\"__type\":\"Pointer\",\"className\":\"Issue\",\"objectId\":\"issComic01\"}}";
    /**
     * Adds the reader to the issue filter. The "}}" that closes the issue pointer and the outer
     * object becomes "},\"user\":" plus the reader pointer and "}", so the filter matches only the
     * reader's likes of the issue.
     */
    private static final String READERS_LIKE = ISSUES_LIKES.replace("}}", "},\"user\":" + READER + "}");
    /**
     * Unique per run, so a search by this text finds only the feedback this test sent.
     */
    private final String mFeedback = "feedback " + System.nanoTime();
    /**
     * Copies of the reader's OpenIssue row and user row as they were before the test, for undo to
     * write back.
     */
    private JSONObject mReading;

    @Before
    public void logIn() throws Exception {
        ParseUser.logIn("reader", "reader-pass-1");
        mReading = new JSONObject()
                .put("open", Backend.find("OpenIssue", "{\"objectId\":\"opnReader1\"}").getJSONObject(0))
                .put("user", Backend.find("_User", "{\"objectId\":\"usrReader1\"}").getJSONObject(0));
        // Fetched with its publisher included and placed in Engine before readToTheLastPage builds
        // the title page with no intent of its own.
        Engine.getInstance().currentTitle = ParseQuery.getQuery(Title.class).include("publisher").get("titComic01");
    }

    @After
    public void undo() throws Exception {
        // Reading to the last page marks the reader's open issue finished and counts the reading.
        Ui.idle(2000);
        JSONObject open = mReading.getJSONObject("open");
        JSONObject user = mReading.getJSONObject("user");
        Backend.save("OpenIssue", "opnReader1", new JSONObject().put("pageNumber", open.getInt("pageNumber"))
                .put("highestPageNumber", open.getInt("highestPageNumber")).toString());
        Backend.save("_User", "usrReader1", new JSONObject().put("issues_opened", user.getInt("issues_opened"))
                .put("pages_viewed", user.getInt("pages_viewed")).toString());
        // Each pair is a class and a filter: the reader's likes of the issue, and feedback
        // carrying this run's text.
        for (String[] rows : new String[][]{{"IssueLike", READERS_LIKE}, {"UserFeedback", "{\"feedback\":\"" + mFeedback + "\"}"}}) {
            JSONArray found = Backend.find(rows[0], rows[1]);
            for (int i = 0; i < found.length(); i++) {
                Backend.delete(rows[0], found.getJSONObject(i).getString("objectId"));
            }
        }
        ParseUser.logOut();
    }

    @Test
    public void anIssueIsLikedAndUnlikedOnItsLastPage() throws Exception {
        View lastPage = readToTheLastPage();
        Ui.clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // the feedback form the last page offers
        View like = lastPage.findViewById(R.id.likeImageView);
        TextView likes = lastPage.findViewById(R.id.likesTextView);
        Backend.idleUntil(like::isEnabled, 20);
        // All likes of the issue before the tap. Undo deletes the reader's likes after each run,
        // so these belong to others.
        int others = count("IssueLike", ISSUES_LIKES);
        Backend.idleUntil(() -> String.valueOf(others).equals(likes.getText().toString()), 20);

        // The first tap adds the reader's like and the shown count goes up by one. The second tap
        // removes it and the count returns to its start.
        like.performClick();
        Backend.idleUntil(() -> 1 == count("IssueLike", READERS_LIKE), 20);
        assertEquals(String.valueOf(others + 1), likes.getText().toString());
        like.performClick();
        Backend.idleUntil(() -> 0 == count("IssueLike", READERS_LIKE), 20);
        assertEquals(String.valueOf(others), likes.getText().toString());
    }

    @Test
    public void feedbackFromTheLastPageIsStoredForTheUser() throws Exception {
        readToTheLastPage();
        Dialog form = ShadowDialog.getLatestDialog();
        // The dialog's first shown text is its heading.
        assertEquals("Send feedback", Ui.texts(form.getWindow().getDecorView()).split("\n")[0]);
        editText(form.getWindow().getDecorView()).setText(mFeedback);
        Ui.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Backend.idleUntil(() -> 1 == count("UserFeedback", "{\"feedback\":\"" + mFeedback + "\"}"), 20);

        JSONObject feedback = Backend.find("UserFeedback", "{\"feedback\":\"" + mFeedback + "\"}").getJSONObject(0);
        // The stored feedback points at the logged-in reader.
        assertEquals("usrReader1", feedback.getJSONObject("user").getString("objectId"));
    }

    /** Opens Harbor Lights #1 from the title page, pages to its last page and returns that page. */
    private static View readToTheLastPage() {
        TitleDetailsActivity title = Robolectric.buildActivity(TitleDetailsActivity.class).setup().get();
        RecyclerView issues = title.findViewById(R.id.issuesRecyclerView);
        Backend.idleUntil(() -> null != issues.getAdapter() && issues.getChildCount() > 0, 20);
        Ui.idle(1100); // taps less than a second apart (on the clock since boot) count once
        issues.getChildAt(0).performClick();
        // The issue opens for a result. Robolectric records the start but builds no activity, so
        // the reader is built here from the recorded intent.
        Backend.idleUntil(() -> null != shadowOf(title).peekNextStartedActivityForResult(), 20);
        ReadIssueActivity reader = Robolectric.buildActivity(ReadIssueActivity.class,
                shadowOf(title).getNextStartedActivityForResult().intent).setup().get();
        ViewPager pager = reader.findViewById(R.id.readerViewPager);
        // With n entries in getPages(), index n is one past them, where the final page is
        // expected. Passing false jumps there without scrolling.
        pager.setCurrentItem(Engine.getInstance().currentIssue.getPages().size(), false);
        Ui.idle(1000);
        // The final page is found by its fragment's type among the reader's fragments, and its
        // view is returned.
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FinalPageFragment) {
                return fragment.requireView();
            }
        }
        throw new AssertionError("no last page");
    }

    /**
     * Searches depth-first, the root itself and then each child in order, and returns null when
     * the tree holds no EditText.
     */
    private static EditText editText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    /**
     * Turns a failed lookup into an AssertionError, so the test fails on it even inside a polling
     * condition.
     */
    private static int count(String className, String where) {
        try {
            return Backend.find(className, where).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
