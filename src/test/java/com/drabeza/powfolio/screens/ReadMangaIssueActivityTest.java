/*
 * The comic reader checks are repeated for the manga reader, whose pager runs right to left, and
 * its move into the next issue is checked as well. position turns a page number into a pager index
 * counted from the end, and shownPage compares decoded centre colours with the cover and with
 * ReaderStart.pageColour. The second test checks the slot count, jumps to index 0, waits for the
 * reader to start issManga02, and then shows that issue's second page.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.utils.IssueReaderHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The manga reader (right to left, encrypted pages), opened as the title page opens an issue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReadMangaIssueActivityTest {
    /**
     * Centre colour of issManga01's cover.
     */
    private static final int COVER = Color.rgb(170, 40, 60);

    @Before
    @After
    public void clearEngine() {
        ReaderStart.clearEngine();
    }

    @Test
    public void aMangaDecryptsItsPagesSavesTheProgressAndResumesThere() throws Exception {
        Issue issue = ReaderStart.load("issManga01");
        ReadMangaIssueActivity reader = ReaderStart.build(ReaderStart.open(issue));
        ViewPager pager = pager(reader);
        // The reader opens on page 0, which is the highest pager index.
        assertEquals(position(reader, pager, 0), pager.getCurrentItem());
        assertEquals(COVER, shownPage(pager));

        // position for page 1 is count − 2; with 10 slots, that is index 8.
        pager.setCurrentItem(position(reader, pager, 1), false);
        assertEquals(ReaderStart.pageColour(1, 170, 40, 60), shownPage(pager));
        Backend.idleUntil(() -> savedPage("issManga01") == 1, 20);

        // Back, then a reopen for a result with IsOpenIssue, as the title page does it; the new
        // reader must start at page 1's index.
        reader.onBackPressed();
        Bundle extras = new Bundle();
        extras.putBoolean("IsOpenIssue", true);
        IssueReaderHelper.openIssueForResult(issue, reader, 101, extras);
        Intent again = shadowOf(reader).getNextStartedActivityForResult().intent;
        ReadMangaIssueActivity resumed = ReaderStart.build(again);
        ViewPager resumedPager = pager(resumed);
        assertEquals(position(resumed, resumedPager, 1), resumedPager.getCurrentItem());
        assertEquals(ReaderStart.pageColour(1, 170, 40, 60), shownPage(resumedPager));
    }

    @Test
    public void swipingPastTheEndOpensTheNextIssueDecryptedWithItsTitlesKey() throws Exception {
        ReadMangaIssueActivity reader = ReaderStart.build(ReaderStart.open(ReaderStart.load("issManga01")));
        ViewPager pager = pager(reader);
        // Two slots after the last page: the final page, then the one that leads into issue 2.
        assertEquals(reader.getIssue().getPages().size() + 2, pager.getAdapter().getCount());

        // Index 0 is the leftmost slot, the one leading into the next issue; the next reader
        // starts asynchronously, so its intent is polled for.
        pager.setCurrentItem(0, false);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since
        // getNextStartedActivity consumes it.
        Backend.idleUntil(() -> null != (next[0] = shadowOf(reader).getNextStartedActivity()), 20);
        ReadMangaIssueActivity second = ReaderStart.build(next[0]);
        assertEquals("issManga02", second.getIssue().getObjectId());
        ViewPager secondPager = pager(second);
        secondPager.setCurrentItem(position(second, secondPager, 1), false);
        // Issue 2's page 1 is expected to show the same pageColour as issue 1's page 1; a match
        // means the page decoded.
        assertEquals(ReaderStart.pageColour(1, 170, 40, 60), shownPage(secondPager));
    }

    private static ViewPager pager(ReadMangaIssueActivity reader) {
        ViewPager pager = reader.findViewById(R.id.readerViewPager);
        // The position arithmetic needs the adapter's count, so the pager is returned only once it
        // has an adapter.
        Backend.idleUntil(() -> null != pager.getAdapter(), 20);
        return pager;
    }

    /** Pager position of a page: the pages run right to left, after the end slots. */
    private static int position(ReadMangaIssueActivity reader, ViewPager pager, int page) {
        // With 5 pages and the two end slots, the count is 7, so page 0 maps to index 6 and page 1
        // to index 5.
        return pager.getAdapter().getCount() - 1 - page;
    }

    /** Waits for the page in front to be decoded and returns the colour it shows. */
    private static int shownPage(ViewPager pager) {
        Backend.idleUntil(() -> null != ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView(), 20);
        SubsamplingScaleImageView page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()))
                .requireView().findViewById(R.id.pageImageViews);
        // The source width stays 0 until the page is decoded, and the view width stays 0 until it
        // is laid out.
        Backend.idleUntil(() -> page.getSWidth() > 0 && page.getWidth() > 0, 20);
        return ReaderStart.centreColour(page);
    }

    private static int savedPage(String issueId) {
        try {
            // −1 stands for no row or more than one, so a wait for a page number cannot pass on
            // missing data.
            return ReaderStart.openIssues(issueId).length() == 1
                    ? ReaderStart.openIssues(issueId).getJSONObject(0).getInt("pageNumber") : -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
