/*
 * Robolectric tests of the comics feed started through the launcher path. startFeed builds
 * SplashActivity and then GraphiteMainActivity from the intent the splash started. It then waits
 * for the feed adapter. One test waits for seven rows and reads the titles of genre rows 5 and 6.
 * The other marks two issues open through the UpdateOpenIssue cloud function before the feed
 * starts, and expects only the issue not locked for region US in the continue-reading row 2. row
 * and rowTitles scroll before reading holders, because rows off screen have none.
 */
package com.drabeza.powfolio.fragments;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.mainfeed.OpenIssuesAdapter;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.screens.GraphiteMainActivity;
import com.drabeza.powfolio.screens.SplashActivity;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The comics tab's feed, started from the launcher against the seeded backend. */
@RunWith(RobolectricTestRunner.class)
public class MainFeedFragmentTest {

    @Test
    public void theFeedShowsTheSeededGenresTitles() {
        RecyclerView feed = startFeed();
        // Seven is the full row count once every section has loaded; reading rows earlier could
        // find them empty.
        Backend.idleUntil(() -> feed.getAdapter().getItemCount() == 7, 20);

        // Rows 5 and 6 are the genres by orderStandard, each with its titles most viewed first;
        // Border Tales (Adventure) is locked for the device's region US.
        assertEquals(Arrays.asList("Harbor Lights", "Skyline Diaries", "Paper Crane"), rowTitles(feed, 5));
        assertEquals(Arrays.asList("Skyline Diaries", "Paper Crane", "Desk Cat"), rowTitles(feed, 6));
    }

    /** The test's own anonymous user opens two issues; the one locked for region US is left out. */
    @Test
    public void continueReadingLeavesOutAnOpenIssueLockedForTheUsersRegion() throws Exception {
        // The cloud call records open issues for the current user, so that user must first have a
        // server id.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        // Both issues are opened before the feed starts, so its first load already sees them.
        openIssue("titComic01", "issComic01");
        openIssue("titLocked1", "issLocked1");
        RecyclerView feed = startFeed();
        Backend.idleUntil(() -> null != row(feed, 2) && null != openIssuesList(feed).getAdapter(), 20);

        List<String> ids = new ArrayList<>();
        for (OpenIssue openIssue : ((OpenIssuesAdapter) openIssuesList(feed).getAdapter()).getItems()) {
            ids.add(openIssue.getIssue().getObjectId());
        }
        // Of the two opened issues, issLocked1 is the one left out.
        assertEquals(Arrays.asList("issComic01"), ids);
    }

    private static RecyclerView startFeed() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Building the main screen from the splash's started intent gives it whatever extras the
        // launch path adds.
        Activity main = Robolectric.buildActivity(GraphiteMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        RecyclerView feed = main.findViewById(R.id.mainFeedRecyclerView);
        Backend.idleUntil(() -> null != feed.getAdapter(), 20);
        return feed;
    }

    private static void openIssue(String titleId, String issueId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("titleId", titleId);
        params.put("issueId", issueId);
        // Page 1 for both the current and the highest page marks each issue as just begun.
        params.put("pageNumber", 1);
        params.put("highestPageNumber", 1);
        ParseCloud.callFunction("UpdateOpenIssue", params);
    }

    private static RecyclerView.ViewHolder row(RecyclerView feed, int position) {
        // RecyclerView binds only rows near the viewport, so the test scrolls first and then lets
        // layout run; the holder can still be null if the row is not bound yet.
        feed.scrollToPosition(position);
        Backend.idleUntil(() -> true, 1);
        return feed.findViewHolderForAdapterPosition(position);
    }

    private static RecyclerView openIssuesList(RecyclerView feed) {
        // Row 2's nested list holds the continue-reading issues.
        return row(feed, 2).itemView.findViewById(R.id.mainFeedSectionRecyclerView);
    }

    /** The title names a genre row lists, in order (its last item is the explore-all card). */
    private static List<String> rowTitles(RecyclerView feed, int position) {
        // More than one item means at least one title besides the trailing explore-all card.
        Backend.idleUntil(() -> null != row(feed, position) && ((RecyclerView) row(feed, position).itemView
                .findViewById(R.id.mainFeedSectionRecyclerView)).getAdapter().getItemCount() > 1, 20);
        RecyclerView list = row(feed, position).itemView.findViewById(R.id.mainFeedSectionRecyclerView);
        List<String> names = new ArrayList<>();
        // The bound stops before the last item, the explore-all card, so four items yield three
        // names.
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            // Each item is scrolled into view so that its holder is bound before its text is read.
            list.scrollToPosition(i);
            Backend.idleUntil(() -> true, 1);
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.titleIssueTextView)).getText().toString());
        }
        return names;
    }
}
