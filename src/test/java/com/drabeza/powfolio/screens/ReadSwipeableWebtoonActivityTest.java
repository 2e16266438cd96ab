package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.OpenIssuesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The webtoon reader, opened as the title page opens an issue, for a fresh anonymous user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReadSwipeableWebtoonActivityTest {

    @Before
    @After
    public void clearEngine() {
        ReaderStart.clearEngine();
    }

    @Test
    public void aWebtoonShowsItsPagesSavesTheProgressAndResumesThere() throws Exception {
        Issue issue = ReaderStart.load("issWebtn01");
        ActivityController<ReadSwipeableWebtoonActivity> controller = ReaderStart.controller(ReaderStart.open(issue));
        ReadSwipeableWebtoonActivity reader = controller.get();
        RecyclerView list = list(reader);
        // Item 0 is the episode card, item 1 the cover, item 2 the first page.
        ImageView firstPage = page(list, 2);
        assertEquals(ReaderStart.pageColour(1, 90, 60, 150), ReaderStart.centreColour(firstPage));

        list.scrollToPosition(3);
        ReaderStart.waitFor(() -> null != list.findViewHolderForAdapterPosition(3), 20);
        controller.pause().stop().destroy();
        // Leaving the reader saves the last page that came into view (page 2, under item 3).
        assertEquals(2, OpenIssuesHelper.getOpenIssuePageNumber("issWebtn01", reader));
        ReaderStart.waitFor(() -> savedPage("issWebtn01") == 2, 20);

        Bundle extras = new Bundle();
        extras.putBoolean("IsOpenIssue", true);
        IssueReaderHelper.openIssueForResult(issue, reader, 101, extras);
        Intent again = shadowOf(reader).getNextStartedActivityForResult().intent;
        RecyclerView resumed = list(ReaderStart.build(again));
        // The list opens at the saved page's own item (page 2, item 3), which is still on screen
        // once the page images above it have loaded.
        page(resumed, 1);
        page(resumed, 2);
        RecyclerView.ViewHolder savedPage = resumed.findViewHolderForAdapterPosition(3);
        assertTrue(null != savedPage && savedPage.itemView.getTop() < resumed.getHeight());
    }

    private static RecyclerView list(ReadSwipeableWebtoonActivity reader) {
        ViewPager pager = reader.findViewById(R.id.webtoonViewPager);
        ReaderStart.waitFor(() -> null != pager.getAdapter()
                && null != ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView(), 20);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()))
                .requireView().findViewById(R.id.webIssueRecyclerView);
    }

    /** Waits for the page image at the list position to load and returns its view. */
    private static ImageView page(RecyclerView list, int position) {
        ReaderStart.waitFor(() -> null != list.findViewHolderForAdapterPosition(position), 20);
        ImageView image = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.webtoonImageView);
        // Picasso fades the image in; it is read once it is opaque.
        ReaderStart.waitFor(() -> null != image.getDrawable() && image.getHeight() > 0
                && Color.alpha(ReaderStart.centreColour(image)) == 255, 20);
        return image;
    }

    private static int savedPage(String issueId) {
        try {
            return ReaderStart.openIssues(issueId).length() == 1
                    ? ReaderStart.openIssues(issueId).getJSONObject(0).getInt("pageNumber") : -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
