/*
 * Turns an incoming link URI into a screen. A single path segment is looked up as a named short
 * link. Longer paths are dispatched on their first segment to title, read list, issue, publisher
 * or password-reset handling. Each lookup is a Parse query run in the background with a callback
 * object built from this activity, and the public on...Loaded methods are written to take each
 * query's results. A found object is stored in a field of the Engine singleton before the next
 * screen starts, and failures show a toast; the handlers then finish this activity.
 */
package com.drabeza.powfolio.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.ShortLink;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ShortLinkHandlingActivity extends BaseActivity {

    /**
     * The short link matched by name. It is set in onShortLinkLoaded before handleShortLink runs,
     * and is read again later by onShortLinkIssuePagesLoaded and getShortLinkPageNo, so those must
     * not run before it is set.
     */
    private ShortLink mShortLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbar();

        // The intent's data URI. It is null when the activity is started without data, which leads
        // to the URL error.
        Uri data = getIntent().getData();

        if (data != null) {
            // A URI with no path, such as a bare host, has zero segments and gets the URL error.
            if (data.getPathSegments().size() > 0) {
                // short link -> /<name>
                if (data.getPathSegments().size() == 1) {
                    // Example: /summer has one segment, so a ShortLink whose name is "summer" is
                    // searched for.
                    ParseQuery<ShortLink> shortLinkQuery = ParseQuery.getQuery(ShortLink.class);
                    shortLinkQuery.whereEqualTo("name", data.getLastPathSegment() != null ? data.getLastPathSegment() : data.getHost());
                    // These includes pull in the pointers handleShortLink may follow (issue pages
                    // and title, title publisher, page, read list), so most of them arrive filled
                    // in with the link.
                    shortLinkQuery.include("publisher");
                    shortLinkQuery.include("title");
                    shortLinkQuery.include("title.publisher");
                    shortLinkQuery.include("title.genres");
                    shortLinkQuery.include("title.creator");
                    shortLinkQuery.include("issue");
                    shortLinkQuery.include("issue.pages");
                    shortLinkQuery.include("issue.regionLocks");
                    shortLinkQuery.include("issue.title");
                    shortLinkQuery.include("issue.title.genres");
                    shortLinkQuery.include("issue.title.publisher");
                    shortLinkQuery.include("issue.title.creator");
                    shortLinkQuery.include("page");
                    shortLinkQuery.include("playlist");

                    // This runs asynchronously and onCreate returns right away. The URI goes along
                    // so the search fallback can reuse its segment.
                    shortLinkQuery.findInBackground(new ShortLinkHandlingActivityShortLinkCallback(this, data));
                }
                // A one-segment path never reaches this switch, so every case here can rely on
                // index 1 existing. A case that reads index 2 or 3 checks the length first.
                if (data.getPathSegments().size() > 1) {
                    // Matching is case sensitive, so /T/abc or /Manga/... fall through to the
                    // default error.
                    String firstFragment = data.getPathSegments().get(0);
                    switch (firstFragment) {
                        // /t/<titleId> title short link
                        // /title/<publisher-slug>/<title-slug>
                        case "t":
                        case "title":
                            // find title
                            Intent navigationIntent = null;
                            ParseQuery<Title> titleShortLinkQuery = null;
                            if (firstFragment.contentEquals("t")) {
                                // The last segment is used, so /t/abc123 looks up objectId
                                // "abc123"; any segments in between are ignored.
                                String titleId = data.getLastPathSegment();
                                titleShortLinkQuery = ParseQuery.getQuery(Title.class);
                                titleShortLinkQuery.include("genres");
                                titleShortLinkQuery.include("publisher");
                                titleShortLinkQuery.include("creator");
                                titleShortLinkQuery.include("categories");
                                titleShortLinkQuery.whereEqualTo("objectId", titleId);
                                // Both filters limit results to what the current user may see. A
                                // title outside them yields no rows and so the title error toast.
                                titleShortLinkQuery.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());
                                titleShortLinkQuery.whereContainedIn("reviewStatus", User.getAllowedReviewStatus());
                                navigationIntent = new Intent(this, TitleDetailsActivity.class);
                            } else if (firstFragment.contentEquals("title")) {
                                if (data.getPathSegments().size() < 3) {
                                    errorLoading();
                                    // Leaves the switch before the query below runs, since the
                                    // query would still be null here.
                                    break;
                                }
                                String publisherId = data.getPathSegments().get(1);
                                String titleId = data.getPathSegments().get(2);
                                titleShortLinkQuery = ParseQuery.getQuery(Title.class);
                                titleShortLinkQuery.include("genres");
                                titleShortLinkQuery.include("publisher");
                                titleShortLinkQuery.include("creator");
                                titleShortLinkQuery.include("categories");

                                // the title is matched by its slug and validated against the publisher slug
                                titleShortLinkQuery.whereEqualTo("slug", titleId);
                                // Example: /title/acme/space-tales matches slug "space-tales" with
                                // publisher_slug "acme".
                                titleShortLinkQuery.whereEqualTo("publisher_slug", publisherId);
                                titleShortLinkQuery.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());
                                titleShortLinkQuery.whereContainedIn("reviewStatus", User.getAllowedReviewStatus());
                                navigationIntent = new Intent(this, TitleDetailsActivity.class);
                            }
                            // A lambda can only capture effectively final locals, and
                            // navigationIntent is assigned more than once, so a final copy is
                            // taken.
                            Intent finalNavigationIntent = navigationIntent;
                            // Only the list is checked. A null or empty result, whatever the
                            // exception, shows the title error and finishes.
                            titleShortLinkQuery.findInBackground((titles, e) -> {
                                if (titles == null || titles.size() == 0) {
                                    Toast.makeText(getApplicationContext(), R.string.error_loading_title, Toast.LENGTH_LONG).show();
                                    ShortLinkHandlingActivity.this.finish();
                                } else {
                                    //Everything ok, find title and open details page
                                    Engine.getInstance().currentTitle = titles.get(0);
                                    // The intent carries no extras; the chosen title reaches the
                                    // details screen only through Engine.currentTitle, set just
                                    // before.
                                    startActivity(finalNavigationIntent);
                                    ShortLinkHandlingActivity.this.finish();
                                }
                            });
                            break;
                        case "pl":
                            // Navigate to playlist -> /pl/<playlist-id>
                            loadPlaylist(data.getLastPathSegment());
                            break;
                        case "i":
                            // Stays empty for the short form. onIssueByIdLoaded treats an empty id
                            // as no page and opens at index 0.
                            String randomPageId = "";
                            ParseQuery<Issue> issueVideoShortLinkQuery = ParseQuery.getQuery(Issue.class);
                            // Example: /i/abc/x/pg7 has four segments, so issue "abc" is loaded
                            // and "pg7" is the page to open. With two or three segments the last
                            // one is taken as the issue id.
                            if (data.getPathSegments().size() == 4) {
                                randomPageId = data.getLastPathSegment();
                                issueVideoShortLinkQuery.whereEqualTo("objectId", data.getPathSegments().get(1)); //main issue id
                            } else {
                                issueVideoShortLinkQuery.whereEqualTo("objectId", data.getLastPathSegment());
                            }
                            issueVideoShortLinkQuery.whereContainedIn("reviewStatus", User.getAllowedReviewStatus());
                            // These dotted includes fetch the issue's pages along with those
                            // fields, and the page-id loop in onIssueByIdLoaded walks those pages.
                            issueVideoShortLinkQuery.include("pages.encPass");
                            issueVideoShortLinkQuery.include("pages.isEncrypted");
                            issueVideoShortLinkQuery.include("title");
                            issueVideoShortLinkQuery.include(Issue.REGION_LOCKS);
                            // The page id goes with the callback so the issue can be opened at
                            // that page.
                            issueVideoShortLinkQuery.findInBackground(new ShortLinkHandlingActivityIssueByIdCallback(this, randomPageId));
                            break;
                        case "p":
                            // Navigate to publisher -> /p/<publisherId>
                            String publisherId = data.getLastPathSegment();
                            ParseQuery<Publisher> publisherQuery = ParseQuery.getQuery(Publisher.class);
                            publisherQuery.whereEqualTo("objectId", publisherId);
                            publisherQuery.findInBackground(new ShortLinkHandlingActivityPublisherByIdCallback(this));
                            break;
                        case "reset_password":
                            // Open reset password -> /reset_password/<email>/<token>
                            if (data.getPathSegments().size() < 3) {
                                errorLoading();
                                break;
                            }
                            String resetPasswordUserName = data.getPathSegments().get(1);
                            String resetPasswordToken = data.getPathSegments().get(2);
                            // No lookup happens here. The raw segments go straight to
                            // ResetPasswordActivity as the "email" and "token" extras, and this
                            // activity finishes at once.
                            Intent intent = new Intent(this, ResetPasswordActivity.class);
                            intent.putExtra("email", resetPasswordUserName);
                            intent.putExtra("token", resetPasswordToken);
                            startActivity(intent);
                            ShortLinkHandlingActivity.this.finish();
                            break;
                        case "publisher":
                            // Navigate to publisher -> /publisher/<publisher-slug>
                            String publisherSlug = data.getPathSegments().get(1);
                            ParseQuery<Publisher> publisherSlugQuery = ParseQuery.getQuery(Publisher.class);
                            publisherSlugQuery.whereEqualTo("slug", publisherSlug);
                            publisherSlugQuery.findInBackground(new ShortLinkHandlingActivityPublisherBySlugCallback(this));
                            break;
                        // All seven path words share one slug-based issue lookup; the word itself
                        // does not change the query.
                        case "comic":
                        case "manga":
                        case "strip":
                        case "webcomic":
                        case "webtoon":
                        case "issue":
                        case "info":
                            // Navigate to issue -> /manga/<publisher-slug>/<title-slug>/<issue-slug>
                            if (data.getPathSegments().size() < 4) {
                                errorLoading();
                                break;
                            }
                            String publisherName = data.getPathSegments().get(1);
                            String titleName = data.getPathSegments().get(2);
                            String issueName = data.getPathSegments().get(3);
                            ParseQuery<Issue> issueQuery = ParseQuery.getQuery(Issue.class);
                            // Example: /manga/acme/space-tales/ep-1 matches an issue with slug
                            // "ep-1", title_slug "space-tales" and publisher_slug "acme".
                            issueQuery.whereEqualTo("slug", issueName);
                            issueQuery.whereEqualTo("title_slug", titleName);
                            issueQuery.whereEqualTo("publisher_slug", publisherName);
                            issueQuery.whereContainedIn("reviewStatus", User.getAllowedReviewStatus());
                            issueQuery.include("pages.encPass");
                            issueQuery.include("pages.isEncrypted");
                            issueQuery.include("title");
                            issueQuery.include(Issue.REGION_LOCKS);

                            // The callback carries no page id, so onIssueBySlugLoaded opens the
                            // issue without a page index.
                            issueQuery.findInBackground(new ShortLinkHandlingActivityIssueBySlugCallback(this));
                            break;
                        default:
                            // Any other first segment, such as /x/abc, is an unknown link type.
                            errorLoading();
                            break;
                    }
                }
            } else {
                // else error loading
                errorLoading();
            }
        } else {
            // else error loading
            errorLoading();
        }
    }

    /**
     * Looks up the read list by its id with its items; onPlaylistLoaded opens it.
     */
    private void loadPlaylist(String playlistId) {
        ParseQuery<Playlist> playlistParseQuery = ParseQuery.getQuery(Playlist.class);
        playlistParseQuery.include("playlistItems");
        playlistParseQuery.include("playlistItems.publisher");
        playlistParseQuery.include("playlistItems.title");
        playlistParseQuery.include("playlistItems.title.genres");
        playlistParseQuery.include("playlistItems.title.publisher");
        playlistParseQuery.include("playlistItems.title.creator");
        playlistParseQuery.include("playlistItems.title.categories");
        playlistParseQuery.include("playlistItems.title.age_rating");
        playlistParseQuery.include("playlistItems.issue");
        playlistParseQuery.include("playlistItems.issue.title");
        playlistParseQuery.include("playlistItems.issue.title.genres");
        playlistParseQuery.include("playlistItems.issue.title.publisher");
        playlistParseQuery.include("playlistItems.issue.title.creator");
        playlistParseQuery.include("playlistItems.issue.title.categories");
        playlistParseQuery.include("playlistItems.issue.title.age_rating");
        playlistParseQuery.include("playlistItems.page");
        // NETWORK_ELSE_CACHE asks the server first and falls back to Parse's query cache if the
        // network request fails.
        playlistParseQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        // The read list's own age rating must be one the current user may see. Otherwise no row
        // returns and onPlaylistLoaded shows the read list error.
        playlistParseQuery.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());
        playlistParseQuery.whereEqualTo("objectId", playlistId);
        playlistParseQuery.findInBackground(new ShortLinkHandlingActivityPlaylistCallback(this));
    }

    /**
     * Handles the short link found by its name, or searches for the name when none matches.
     */
    public void onShortLinkLoaded(Uri data, List<ShortLink> shortLinkSearchResult, ParseException e) {
        // An unknown name is not an error: it becomes a search. For example, /summer with no short
        // link opens SearchActivity with query "summer". Only the list is checked, not the
        // exception.
        if (shortLinkSearchResult == null || shortLinkSearchResult.size() == 0) {
            // if no short link is found goto default search view
            Intent navigationIntent = new Intent(ShortLinkHandlingActivity.this, SearchActivity.class);
            navigationIntent.putExtra("searchQuery", data.getLastPathSegment());
            startActivity(navigationIntent);
            finish();
        } else {
            // If several short links share the name, the first row returned is used. It is stored
            // before handleShortLink runs because that method and the page helpers read the field.
            mShortLink = shortLinkSearchResult.get(0);
            handleShortLink();
        }
    }

    /**
     * Opens the playlist found by its id, or shows an error and closes.
     */
    public void onPlaylistLoaded(List<Playlist> playlists, ParseException e) {
        if (playlists == null || playlists.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.error_loading_playlist, Toast.LENGTH_LONG).show();
            ShortLinkHandlingActivity.this.finish();
        } else {
            // The playlist is handed over through Engine; PlaylistDetailActivity gets no extras.
            Engine.getInstance().currentPlaylist = playlists.get(0);
            Intent playListIntent = new Intent(this, PlaylistDetailActivity.class);
            startActivity(playListIntent);
            ShortLinkHandlingActivity.this.finish();
        }
    }

    /**
     * Opens the issue found by its id at the linked page, or shows the URL error.
     */
    public void onIssueByIdLoaded(String finalRandomPageId, List<Issue> issues, ParseException e) {
        if (issues == null || issues.size() == 0) {
            errorLoading();
        } else {
            Engine.getInstance().currentTitle = issues.get(0).getTitle();
            Engine.getInstance().currentIssue = issues.get(0);
            // 0 is the default when no page id was given or none matched.
            int randomPageNo = 0;
            if (!finalRandomPageId.isEmpty()) {
                // The search starts at index 1, so a link to the first page leaves the default 0
                // in place, which names the same page. Example: pages [p0, p1, p2] with id "p2"
                // sets randomPageNo to 2.
                for (int i = 1; i < issues.get(0).getPages().size(); i++) {
                    Page issuePage = issues.get(0).getPages().get(i);
                    if (issuePage.getObjectId().contentEquals(finalRandomPageId)) {
                        randomPageNo = i;
                        break;
                    }
                }
            }
            Bundle extras = new Bundle();
            extras.putBoolean("IsOpenIssue", true);
            // Carries the index found above to the reader, alongside the IsOpenIssue flag.
            extras.putInt("IsOpenIssuePageNo", randomPageNo);
            IssueReaderHelper.openIssue(issues.get(0), this, extras);
            ShortLinkHandlingActivity.this.finish();
        }
    }

    /**
     * Opens the publisher found by its id, or shows the URL error.
     */
    public void onPublisherByIdLoaded(List<Publisher> publishers, ParseException e) {
        // Only the list is checked; an empty result for the id gives the URL error.
        if (publishers == null || publishers.size() == 0) {
            errorLoading();
        } else {
            Engine.getInstance().currentPublisher = publishers.get(0);
            Intent publisherIntent = new Intent(this, PublisherDetailsActivity.class);
            startActivity(publisherIntent);
            ShortLinkHandlingActivity.this.finish();
        }
    }

    /**
     * Opens the publisher found by its slug, or shows the URL error.
     */
    public void onPublisherBySlugLoaded(List<Publisher> publishers, ParseException e) {
        // Slug and id lookups both yield a publisher list, so they share the same handling.
        onPublisherByIdLoaded(publishers, e);
    }

    /**
     * Opens the issue found by its slugs, or shows the URL error.
     */
    public void onIssueBySlugLoaded(List<Issue> issues, ParseException e) {
        if (issues == null || issues.size() == 0) {
            errorLoading();
        } else {
            Engine.getInstance().currentTitle = issues.get(0).getTitle();
            Engine.getInstance().currentIssue = issues.get(0);
            // Unlike the id-based path, no extras are passed here, so no page index is given to
            // the reader.
            IssueReaderHelper.openIssue(issues.get(0), this);
            ShortLinkHandlingActivity.this.finish();
        }
    }

    /**
     * Shared failure exit: shows the URL error toast and closes this activity. Callers break or
     * return right after, since finish does not stop the current method.
     */
    private void errorLoading() {
        Toast.makeText(getApplicationContext(), R.string.error_loading_url, Toast.LENGTH_LONG).show();
        ShortLinkHandlingActivity.this.finish();
    }

    /**
     * Priority order is issue, then search term, then title, then publisher, then read list. The
     * first non-null field decides, and anything else in the row is ignored.
     */
    private void handleShortLink() {
        // handle issue
        Issue issueTemp = mShortLink.getShortLinkIssue();
        if (issueTemp != null) {
            // An AtomicInteger lets the same holder go to the pages callback, which fills it in
            // after the fetch. It starts at 0.
            AtomicInteger pageNoTemp = new AtomicInteger();
            // When all of the issue's pages are available, the page number is found right away.
            // Otherwise they are fetched first, since getShortLinkPageNo compares page ids.
            if (issueTemp.allPagesAreAvailable()) {
                pageNoTemp.set(getShortLinkPageNo(mShortLink, issueTemp));
            } else {
                // The last two arguments make the dialog indeterminate and not cancelable, so the
                // user cannot dismiss it before the fetch returns.
                ProgressDialog progressDialog = ProgressDialog.show(this,
                        getString(R.string.loading_issue), "", true, false);
                // This fetch is asynchronous. onShortLinkIssuePagesLoaded sets the page number,
                // opens the issue and finishes once the pages are loaded.
                ParseObject.fetchAllIfNeededInBackground(issueTemp.getPagesRawList(), new ShortLinkHandlingActivityIssuePagesCallback(this, progressDialog, pageNoTemp, issueTemp));
                // Returning here keeps the issue from being opened before its pages arrive.
                return;
            }
            Engine.getInstance().currentTitle = mShortLink.getShortLinkIssue().getTitle();
            Engine.getInstance().currentIssue = mShortLink.getShortLinkIssue();
            Bundle extras = new Bundle();
            extras.putBoolean("IsOpenIssue",true);
            // getShortLinkPageNo gives -1 when the link names no page or the page is not found, so
            // -1 is passed in that case.
            extras.putInt("IsOpenIssuePageNo",pageNoTemp.get());
            IssueReaderHelper.openIssue(issueTemp, this, extras);
            ShortLinkHandlingActivity.this.finish();
            return;
        } // handle search term
        else if (mShortLink.getShortLinkSearchTerm() != null) {
            // A search-term link opens SearchActivity with that term, the same screen an unknown
            // name falls back to.
            Intent navigationIntent = new Intent(ShortLinkHandlingActivity.this, SearchActivity.class);
            navigationIntent.putExtra("searchQuery", mShortLink.getShortLinkSearchTerm());
            startActivity(navigationIntent);
            ShortLinkHandlingActivity.this.finish();
        } // handle short link title
        else if (mShortLink.getShortLinkTitle() != null) {
            // Navigate to title
            Engine.getInstance().currentTitle = mShortLink.getShortLinkTitle();
            // As in the /t/ path, the title is passed only through Engine.currentTitle.
            Intent navigationIntent = new Intent(ShortLinkHandlingActivity.this, TitleDetailsActivity.class);
            startActivity(navigationIntent);
            ShortLinkHandlingActivity.this.finish();
        } // handle publisher
        else if (mShortLink.getShortLinkPublisher() != null) {
            // Navigate to publisher
            Engine.getInstance().currentPublisher = mShortLink.getShortLinkPublisher();
            // The publisher is passed only through Engine.currentPublisher, with no extras.
            Intent navigationIntent = new Intent(ShortLinkHandlingActivity.this, PublisherDetailsActivity.class);
            startActivity(navigationIntent);
            ShortLinkHandlingActivity.this.finish();
        } // handle read list, as /pl/<playlist-id> does
        else if (mShortLink.getShortLinkPlaylist() != null) {
            // Only the id is taken and the read list is queried again, so its items come back with
            // the includes in loadPlaylist and the user's age filter applies.
            loadPlaylist(mShortLink.getShortLinkPlaylist().getObjectId());
        } // nothing to open
        else {
            // A short link with none of these fields set has nothing to open.
            errorLoading();
        }
    }

    /**
     * Closes the loading dialog, sets the link's page number and opens the issue once the issue's
     * pages are fetched.
     */
    public void onShortLinkIssuePagesLoaded(ProgressDialog progressDialog, AtomicInteger pageNoTemp, Issue issueTemp, List<Page> pages, ParseException e) {
        // Dismissed before the error check so the dialog closes on both success and failure.
        progressDialog.dismiss();
        if (e != null) {
            errorLoading();
            return;
        }
        // Now that the pages are fetched, the page id can be matched. The result, possibly -1,
        // replaces the holder's initial 0.
        pageNoTemp.set(getShortLinkPageNo(mShortLink, issueTemp));
        Engine.getInstance().currentTitle = issueTemp.getTitle();
        Engine.getInstance().currentIssue = issueTemp;
        Bundle extras = new Bundle();
        extras.putBoolean("IsOpenIssue", true);
        extras.putInt("IsOpenIssuePageNo", pageNoTemp.get());
        IssueReaderHelper.openIssue(issueTemp, this, extras);
        ShortLinkHandlingActivity.this.finish();
    }

    /**
     * Returns the index of the short link's page within the issue's raw page list, recording that
     * index through OpenIssuesHelper.updateLocalCacheForIssue first. The search starts at index 1,
     * so a match at index 0, a page not in the list, or a link with no page all return -1.
     * Example: raw pages [a, b, c] with linked page c updates the cache with 2 and returns 2.
     */
    private int getShortLinkPageNo(ShortLink shortLink, Issue shortLinkIssue) {
        if (mShortLink.getShortLinkPage() != null) {
            for (int i = 1; i < shortLinkIssue.getPagesRawList().size(); i++) {
                Page p = shortLinkIssue.getPagesRawList().get(i);
                if (p.getObjectId().contentEquals(mShortLink.getShortLinkPage().getObjectId())) {
                    OpenIssuesHelper.updateLocalCacheForIssue(shortLinkIssue, i, this);
                    return i;
                }
            }
        }
        return -1;
    }
}
