/*
 * Checks the genre screens against seeded server data under a paused main looper, where queued
 * work runs only while a test idles it. The first test goes from the genre list into one genre's
 * grid, switches the sort tab, and taps read now to reach the reader. The second test rebuilds the
 * grid after changing the current user's region and age-rating fields to see which titles remain.
 * adventureTitles builds a grid for one fixed genre, and titlesOf reads the titles by binding each
 * adapter position.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.platform.Engine;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The genre list, a genre's titles and "read now", and the filters the genre page rests on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GenreTitlesActivityTest {

    /**
     * Logging out drops the current user, so the region and rating edits made in one test do not
     * reach the next.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void aGenreFromTheListShowsItsTitlesSortedAndReadsOne() {
        GenreListActivity genreList = Robolectric.buildActivity(GenreListActivity.class).setup().get();
        RecyclerView genres = genreList.findViewById(R.id.genreRecyclerView);
        // The list fills asynchronously; the seeded data gives two genres.
        Backend.idleUntil(() -> null != genres.getAdapter() && genres.getAdapter().getItemCount() == 2, 20);
        genres.getChildAt(0).performClick();
        // The click only records the intent, which is taken here and used to build the genre
        // screen by hand.
        Intent intent = shadowOf(genreList).getNextStartedActivity();
        assertEquals("genAdvntr1", intent.getStringExtra(GenreTitlesActivity.GENRE_ID));

        GenreTitlesActivity genre = Robolectric.buildActivity(GenreTitlesActivity.class, intent).setup().get();
        RecyclerView grid = genre.findViewById(R.id.genreRecyclerView);
        Backend.idleUntil(() -> grid.getAdapter().getItemCount() > 0, 20);
        // Order under the first tab; selecting tab 1 re-sorts the same three titles so that the
        // second and third swap.
        assertEquals(Arrays.asList("Harbor Lights", "Skyline Diaries", "Paper Crane"), titlesOf(grid));

        TabLayout tabs = genre.findViewById(R.id.genreTabLayout);
        tabs.getTabAt(1).select();
        // The condition is always true, so this only idles the looper briefly to let the tab
        // change's work run.
        Backend.idleUntil(() -> true, 1);
        assertEquals(Arrays.asList("Harbor Lights", "Paper Crane", "Skyline Diaries"), titlesOf(grid));

        grid.getChildAt(0).findViewById(R.id.readNowTextView).performClick();
        // Read now sets Engine's current issue and then starts the reader, and both are awaited.
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns it.
        Backend.idleUntil(() -> null != Engine.getInstance().currentIssue
                && "issComic01".equals(Engine.getInstance().currentIssue.getObjectId())
                && shadowOf(genre).peekNextStartedActivity() != null, 20);
        assertEquals(ReadIssueActivity.class.getName(),
                shadowOf(genre).getNextStartedActivity().getComponent().getClassName());
        assertEquals("titComic01", Engine.getInstance().currentTitle.getObjectId());
    }

    @Test
    public void aGenreListsOnlyTitlesAllowedForTheUsersAgeRatingAndRegion() {
        // A fresh anonymous user: ratings up to PA, region US from the en_US device, so Border Tales (PA, locked for US) is hidden.
        assertEquals(Arrays.asList("Harbor Lights", "Skyline Diaries", "Paper Crane"), adventureTitles());

        // put changes only the local user object; the next screen built sees the new region, as
        // the fourth title appearing shows.
        ParseUser.getCurrentUser().put("region", "DE");
        assertEquals(Arrays.asList("Harbor Lights", "Skyline Diaries", "Paper Crane", "Border Tales"), adventureTitles());

        // With the maximum lowered to T, Paper Crane and Border Tales both drop out, leaving two
        // titles.
        ParseUser.getCurrentUser().put("max_age_rating", "T");
        assertEquals(Arrays.asList("Harbor Lights", "Skyline Diaries"), adventureTitles());
    }

    private static List<String> adventureTitles() {
        Intent intent = new Intent().putExtra(GenreTitlesActivity.GENRE_NAME, "Adventure")
                .putExtra(GenreTitlesActivity.GENRE_ID, "genAdvntr1");
        GenreTitlesActivity genre = Robolectric.buildActivity(GenreTitlesActivity.class, intent).setup().get();
        RecyclerView grid = genre.findViewById(R.id.genreRecyclerView);
        // The progress bar leaving view marks the end of loading even when the result is empty, a
        // case an item count could not detect.
        Backend.idleUntil(() -> genre.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE, 20);
        assertNotNull(grid.getAdapter());
        return titlesOf(grid);
    }

    /**
     * Reads every adapter position through Ui.bind rather than only the children currently
     * attached.
     */
    private static List<String> titlesOf(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Ui.bind(grid, i).findViewById(R.id.titleTextView)).getText().toString());
        }
        return names;
    }
}
