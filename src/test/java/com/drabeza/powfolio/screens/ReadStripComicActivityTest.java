/*
 * Runs the strip reader end to end under Robolectric, with a paused main looper and native
 * graphics. A seeded webcomic issue is loaded, opened and built through ReaderStart. The test
 * checks the first card's name and the colour of its first strip, then toggles the like button and
 * counts the matching IssueLike rows on the server. Because the looper is paused, each check waits
 * through ReaderStart.waitFor, which advances the looper clock in 50 ms steps until the condition
 * holds or the seconds run out.
 */
package com.drabeza.powfolio.screens;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;

/** The strip reader for webcomics, opened as the title page opens an issue, for a fresh anonymous user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReadStripComicActivityTest {

    /**
     * Running the reset both before and after each test means Engine state left by a reader
     * reaches neither this test nor the next test class.
     */
    @Before
    @After
    public void clearEngine() {
        ReaderStart.clearEngine();
    }

    @Test
    public void aWebcomicShowsItsStripsWithTheNextIssueAndStoresALike() throws Exception {
        // The issue is loaded with its title and publisher, and IssueReaderHelper opens it from
        // the application context. The started intent's class is then built with setup(), so the
        // cast holds only if that intent names the strip reader.
        ReadStripComicActivity reader = ReaderStart.build(ReaderStart.open(ReaderStart.load("issWebcm01")));
        RecyclerView strips = reader.findViewById(R.id.stripRecyclerView);
        // The issue, then the next one appended below it.
        ReaderStart.waitFor(() -> strips.getAdapter().getItemCount() == 2, 20);
        // A view holder exists only after layout, which runs as the looper is idled, so an item
        // count of 2 alone is not enough before reading item 0.
        ReaderStart.waitFor(() -> null != strips.findViewHolderForAdapterPosition(0), 20);
        View card = strips.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Desk Cat - #1 Monday", ((TextView) card.findViewById(R.id.issueNameTextView)).getText().toString());

        ViewPager pages = card.findViewById(R.id.viewPager);
        ReaderStart.waitFor(() -> null != pages.getAdapter() && pages.getChildCount() > 0, 20);
        ImageView strip = pages.getChildAt(0).findViewById(R.id.stripPageImageView);
        // An opaque centre pixel means the strip has finished loading and drawing, so its colour
        // can now be compared.
        ReaderStart.waitFor(() -> null != strip.getDrawable() && strip.getWidth() > 0 && strip.getHeight() > 0
                && Color.alpha(ReaderStart.centreColour(strip)) == 255, 20);
        // Worked example: pageColour(1, 60, 140, 80) adds 37, 74 and 111 times the page number to
        // each channel modulo 256, giving rgb(97, 214, 191).
        assertEquals(ReaderStart.pageColour(1, 60, 140, 80), ReaderStart.centreColour(strip));

        // The query matches rows by pointer to both this issue and the current user, so likes by
        // other users are not counted.
        String where = "{\"issue\":" + ReaderStart.pointer("Issue", "issWebcm01") + ",\"user\":"
                + ReaderStart.pointer("_User", ParseUser.getCurrentUser().getObjectId()) + "}";
        View like = card.findViewById(R.id.likeImageView);
        ReaderStart.waitFor(like::isEnabled, 20);
        like.performClick();
        try {
            // The second click sits in finally so the like is removed even when the first wait
            // times out, leaving no IssueLike row behind on the server.
            ReaderStart.waitFor(() -> rows(where) == 1, 20);
        } finally {
            like.performClick();
            ReaderStart.waitFor(() -> rows(where) == 0, 20);
        }
    }

    /**
     * Wraps checked exceptions in an AssertionError so rows can be called inside the
     * BooleanSupplier lambdas given to waitFor.
     */
    private static int rows(String where) {
        try {
            return Backend.find("IssueLike", where).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
