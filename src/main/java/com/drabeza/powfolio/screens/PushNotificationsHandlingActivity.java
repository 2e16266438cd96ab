/*
 * Opens the screen for the object a push notification points to, using the objectId and objectType
 * extras of the launching intent. Titles, issues, playlists and publishers are fetched with a
 * background Parse query whose callback objects hold this activity. The on*Loaded methods take
 * those results, store the first match in the Engine singleton, start the matching detail or
 * reader screen, and finish. Comments open their replies screen at once, with no query. An unknown
 * type or an empty issue or publisher result falls back to the splash screen. An empty title or
 * playlist result shows a toast instead.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.ShortLink;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

public class PushNotificationsHandlingActivity extends BaseActivity {

    private ShortLink mShortLink;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbar();

        // Open the screen for the object named in the push notification
        final Intent intent = this.getIntent();
        if (intent != null) {

            String objectId = intent.getStringExtra("objectId");

            String objectType = intent.getStringExtra("objectType");


            // Each case either starts a query and waits for its callback, or navigates and
            // finishes at once; the activity stays open while a query runs.
            switch (objectType) {
                case "Title":
                    ParseQuery<Title> query = ParseQuery.getQuery(Title.class);
                    // The pointer fields are included so the title reaches TitleDetailsActivity
                    // with its genres, publisher, creator and categories already fetched.
                    query.include("genres");
                    query.include("publisher");
                    query.include("creator");
                    query.include("categories");
                    query.whereEqualTo("objectId", objectId);
                    query.findInBackground(new PushNotificationsHandlingActivityTitleCallback(this));
                    break;
                case "Issue":
                    ParseQuery<Issue> issueQuery = ParseQuery.getQuery(Issue.class);
                    issueQuery.whereEqualTo("objectId", objectId);
                    // Issues whose review status the current user may not see come back empty,
                    // which sends the user to the splash screen.
                    issueQuery.whereContainedIn("reviewStatus", User.getAllowedReviewStatus());
                    // Page fields are fetched along with the issue so that onIssueLoaded can match
                    // a page id and the reader can open pages without further queries.
                    issueQuery.include("pages.encPass");
                    issueQuery.include("pages.isEncrypted");
                    issueQuery.include("title");
                    issueQuery.include(Issue.REGION_LOCKS);
                    // The empty pageId skips the page search in onIssueLoaded, so the reader opens
                    // at page 0.
                    final String pageId = "";
                    issueQuery.findInBackground(new PushNotificationsHandlingActivityIssueCallback(this, pageId));
                    break;
                case "Playlist":
                    ParseQuery<Playlist> playlistQuery = ParseQuery.getQuery(Playlist.class);
                    playlistQuery.include("playlistItems");
                    playlistQuery.include("playlistItems.publisher");
                    playlistQuery.include("playlistItems.title");
                    playlistQuery.include("playlistItems.title.genres");
                    playlistQuery.include("playlistItems.title.publisher");
                    playlistQuery.include("playlistItems.title.creator");
                    playlistQuery.include("playlistItems.title.categories");
                    playlistQuery.include("playlistItems.title.age_rating");
                    playlistQuery.include("playlistItems.issue");
                    playlistQuery.include("playlistItems.issue.title");
                    playlistQuery.include("playlistItems.issue.title.genres");
                    playlistQuery.include("playlistItems.issue.title.publisher");
                    playlistQuery.include("playlistItems.issue.title.creator");
                    playlistQuery.include("playlistItems.issue.title.categories");
                    playlistQuery.include("playlistItems.issue.title.age_rating");
                    playlistQuery.include("playlistItems.page");
                    // The query tries the network first and falls back to a cached result when the
                    // network call fails.
                    playlistQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

                    // Playlists above the user's allowed age ratings are filtered out, which ends
                    // in the playlist error toast.
                    playlistQuery.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());
                    playlistQuery.whereEqualTo("objectId", objectId);

                    // Query for playlist object
                    playlistQuery.findInBackground(new PushNotificationsHandlingActivityPlaylistCallback(this));
                    break;
                case "Publisher":
                    ParseQuery<Publisher> publisherQuery = ParseQuery.getQuery(Publisher.class);
                    publisherQuery.whereEqualTo("objectId", objectId);
                    publisherQuery.findInBackground(new PushNotificationsHandlingActivityPublisherCallback(this));
                    break;
                case "Comment": {
                    // Comments need no fetch; RepliesActivity receives the id as the commentId
                    // extra.
                    Intent commentIntent = new Intent(this, RepliesActivity.class);
                    commentIntent.putExtra("commentId", objectId);
                    startActivity(commentIntent);
                    finish();
                }
                break;
                default:
                    // An objectType other than the five handled values goes to the splash screen.
                    errorHandling();
                    break;
            }
        } else {
            errorHandling();
        }
    }

    /**
     * Opens the title named by the notification, or shows an error and finishes.
     */
    public void onTitleLoaded(List<Title> titles, ParseException e) {
        if (titles != null && titles.size() != 0) {
            // The title is passed through the Engine singleton; the intent carries no extras.
            Engine.getInstance().currentTitle = titles.get(0);
            Intent titleIntent = new Intent(this, TitleDetailsActivity.class);
            startActivity(titleIntent);
            finish();
        } else {
            // An empty or failed result shows a toast and closes this activity, rather than
            // opening the splash screen.
            Toast.makeText(getApplicationContext(), R.string.error_loading_title, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Opens the issue named by the notification at the page given by pageId, or falls back to the
     * splash screen.
     */
    public void onIssueLoaded(String pageId, List<Issue> results, ParseException parseException) {
        if (results != null && results.size() != 0) {
            // The issue's title is stored as well as the issue, so screens reached from the reader
            // have both.
            Engine.getInstance().currentTitle = results.get(0).getTitle();
            Engine.getInstance().currentIssue = results.get(0);
            int pageNumber = 0;
            // The search starts at index 1 because page 0 is already the default; with pages a, b,
            // c and pageId c it yields pageNumber 2, and an unmatched id keeps 0.
            if (!pageId.isEmpty()) {
                for (int i = 1; i < results.get(0).getPages().size(); i++) {
                    if (results.get(0).getPages().get(i).getObjectId().contentEquals(pageId)) {
                        pageNumber = i;
                        break;
                    }
                }
            }
            Bundle extras = new Bundle();
            // These extras tell the reader to open the issue directly at IsOpenIssuePageNo.
            extras.putBoolean("IsOpenIssue", true);
            extras.putInt("IsOpenIssuePageNo", pageNumber);
            IssueReaderHelper.openIssue(results.get(0), this, extras);
            finish();
        } else {
            errorHandling();
        }
    }

    /**
     * Opens the playlist named by the notification, or shows an error and finishes.
     */
    public void onPlaylistLoaded(List<Playlist> playlists, ParseException e) {
        if (playlists != null && playlists.size() != 0) {
            // The playlist goes through Engine, as titles do, for PlaylistDetailActivity to read.
            Engine.getInstance().currentPlaylist = playlists.get(0);
            Intent playlistDetailIntent = new Intent(this, PlaylistDetailActivity.class);
            startActivity(playlistDetailIntent);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_loading_playlist, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Opens the publisher named by the notification, or falls back to the splash screen.
     */
    public void onPublisherLoaded(List<Publisher> publishers, ParseException e) {
        if (publishers != null && publishers.size() != 0) {
            // An empty publisher result does not show a toast; it falls back to the splash screen
            // through errorHandling.
            Engine.getInstance().currentPublisher = publishers.get(0);
            Intent pubclusherIntent = new Intent(this, PublisherDetailsActivity.class);
            startActivity(pubclusherIntent);
            finish();
        } else {
            errorHandling();
        }
    }

    /**
     * Shared fallback for bad or empty notification data: the splash screen starts and this
     * activity finishes, so it does not stay on the back stack.
     */
    private void errorHandling() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        startActivity(splashIntent);
        finish();
    }
}
