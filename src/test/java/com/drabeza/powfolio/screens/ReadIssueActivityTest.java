/*
 * Robolectric tests, with native graphics and a paused looper, cover the comic reader for a user
 * who has not logged in. ReaderStart loads the issue, makes the intent the title page would use
 * and builds the activity from it; it also clears Engine before and after each test. Pages are
 * told apart by colour: shownPage waits for the front page to decode and returns its centre
 * colour, which is compared with the cover or with ReaderStart.pageColour. Saved progress is read
 * back through ReaderStart.openIssues, and likes are read from IssueLike rows.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comic reader, opened as the title page opens an issue, for a fresh anonymous user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReadIssueActivityTest {
    /**
     * Centre colour of issComic01's cover, the page the reader shows first.
     */
    private static final int COVER = Color.rgb(40, 110, 160);

    /**
     * Runs both before and after each test, so no Engine state leaks into a test or out of it.
     */
    @Before
    @After
    public void clearEngine() {
        ReaderStart.clearEngine();
    }

    @Test
    public void aComicShowsItsPagesSavesTheProgressAndResumesThere() throws Exception {
        Issue issue = ReaderStart.load("issComic01");
        ReadIssueActivity reader = ReaderStart.build(ReaderStart.open(issue));
        ViewPager pager = reader.findViewById(R.id.readerViewPager);
        assertEquals("Harbor Lights", ((TextView) reader.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(COVER, shownPage(pager));
        // Opening the issue saves progress at page 0 on the server.
        Backend.idleUntil(() -> savedPage("issComic01") == 0, 20);

        // Passing false jumps straight to position 2 without animation, so the page is current at
        // once.
        pager.setCurrentItem(2, false);
        assertEquals(ReaderStart.pageColour(2, 40, 110, 160), shownPage(pager));
        Backend.idleUntil(() -> savedPage("issComic01") == 2, 20);

        // Back finishes the reader; reopening it through the helper with IsOpenIssue true must
        // resume at the saved page 2.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        Bundle extras = new Bundle();
        extras.putBoolean("IsOpenIssue", true);
        IssueReaderHelper.openIssueForResult(issue, reader, 101, extras);
        // getNextStartedActivityForResult returns the intent the helper started for a result from
        // the reader.
        Intent again = shadowOf(reader).getNextStartedActivityForResult().intent;
        ViewPager resumed = ((ReadIssueActivity) ReaderStart.build(again)).findViewById(R.id.readerViewPager);
        assertEquals(2, resumed.getCurrentItem());
        assertEquals(ReaderStart.pageColour(2, 40, 110, 160), shownPage(resumed));
    }

    @Test
    public void theFinalPageShowsTheIssueAndStoresALike() throws Exception {
        ReadIssueActivity reader = ReaderStart.build(ReaderStart.open(ReaderStart.load("issComic01")));
        ViewPager pager = reader.findViewById(R.id.readerViewPager);
        // Comic pages take indices 0 to pages − 1, so the final page sits at index pages; with 5
        // pages, that is index 5.
        int pages = reader.getIssue().getPages().size();
        pager.setCurrentItem(pages, false);
        // instantiateItem returns the fragment the adapter holds for that position, whose view
        // carries the final page's widgets.
        View finalPage = ((Fragment) pager.getAdapter().instantiateItem(pager, pages)).requireView();
        TextView likes = finalPage.findViewById(R.id.likesTextView);
        TextView comments = finalPage.findViewById(R.id.commentsTextView);
        RecyclerView recommended = finalPage.findViewById(R.id.recommendedRecyclearView);
        // The likes, like button, premium block, comment count of 2 and recommendations each load
        // separately, so the test waits for all of them before asserting.
        Backend.idleUntil(() -> likes.getVisibility() == View.VISIBLE && finalPage.findViewById(R.id.likeImageView).isEnabled()
                && finalPage.findViewById(R.id.premiumLayout).getVisibility() == View.VISIBLE
                && "2".contentEquals(comments.getText())
                && null != recommended.getAdapter() && recommended.getAdapter().getItemCount() > 0, 20);
        assertEquals("#1 Low Tide", ((TextView) finalPage.findViewById(R.id.issueInfoIssueNameTextView)).getText().toString());
        // The next issue is premium and the user has no subscription: no post-final page leads into it.
        assertEquals(pages + 1, pager.getAdapter().getCount());

        // Where-clause for this issue's like by the current user, built from two pointers.
        String where = "{\"issue\":" + ReaderStart.pointer("Issue", "issComic01") + ",\"user\":"
                + ReaderStart.pointer("_User", ParseUser.getCurrentUser().getObjectId()) + "}";
        // The starting count is read from the screen, so the +1 check holds whatever likes already
        // exist.
        int before = Integer.parseInt(likes.getText().toString());
        finalPage.findViewById(R.id.likeImageView).performClick();
        // finally taps like again to remove it, so a failed assert still leaves no IssueLike row
        // behind.
        try {
            Backend.idleUntil(() -> rows(where) == 1, 20);
            assertEquals(String.valueOf(before + 1), likes.getText().toString());
            // The like stores no page for the cover that the reader shows first.
            assertEquals(0, Backend.find("Page", "{\"url\":\"" + reader.getIssue().getCoverImage() + "\"}").length());
        } finally {
            finalPage.findViewById(R.id.likeImageView).performClick();
            Backend.idleUntil(() -> rows(where) == 0, 20);
        }
    }

    /** Waits for the page in front to be decoded and returns the colour it shows. */
    private static int shownPage(ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        // The fragment's view can arrive after the position changes; the image's source width
        // stays 0 until it is decoded, and its view width stays 0 until it is laid out.
        Backend.idleUntil(() -> null != ((Fragment) adapter.instantiateItem(pager, pager.getCurrentItem())).getView(), 20);
        SubsamplingScaleImageView page = ((Fragment) adapter.instantiateItem(pager, pager.getCurrentItem()))
                .requireView().findViewById(R.id.pageImageViews);
        Backend.idleUntil(() -> page.getSWidth() > 0 && page.getWidth() > 0, 20);
        return ReaderStart.centreColour(page);
    }

    private static int savedPage(String issueId) {
        try {
            // −1 stands for no row or more than one, so a wait for page 0 cannot pass on missing
            // data.
            return ReaderStart.openIssues(issueId).length() == 1
                    ? ReaderStart.openIssues(issueId).getJSONObject(0).getInt("pageNumber") : -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps the checked exception so the count can be used inside wait conditions.
     */
    private static int rows(String where) {
        try {
            return Backend.find("IssueLike", where).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
