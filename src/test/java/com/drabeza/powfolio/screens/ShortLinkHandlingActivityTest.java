/*
 * Checks how ShortLinkHandlingActivity turns a links.example URL into a screen. The open helper
 * builds the handler with a VIEW intent, waits until it finishes, and returns the intent it
 * started, or null if it started none. The tests cover named short links, the short and long path
 * forms, which hosts resolve to the handler, links that lead nowhere, and an issue locked for the
 * device's region. Besides the started screen, they check the object left in Engine's current
 * fields and the extras put on the intent.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.platform.Engine;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening the app from a link: every path form, the share hosts, and links that lead nowhere. */
@RunWith(RobolectricTestRunner.class)
public class ShortLinkHandlingActivityTest {

    @Test
    public void eachLinkFormOpensItsScreenAndAnUnknownNameSearches() {
        // Links are opened only once the current user has an object id.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        // Named short links resolve as follows: "harbor" to a title, "crane-1" to an issue, "kite"
        // to a publisher, "picks" to a playlist and "cats" to a search for "cat".
        assertEquals(TitleDetailsActivity.class.getName(), screen(open("harbor")));
        assertEquals("titComic01", Engine.getInstance().currentTitle.getObjectId());
        Intent issue = open("crane-1");
        assertEquals(ReadMangaIssueActivity.class.getName(), screen(issue));
        assertEquals("issManga01", Engine.getInstance().currentIssue.getObjectId());
        // An issue opened from a link carries IsOpenIssue set to true.
        assertTrue(issue.getBooleanExtra("IsOpenIssue", false));
        assertEquals(PublisherDetailsActivity.class.getName(), screen(open("kite")));
        assertEquals("pubKite001", Engine.getInstance().currentPublisher.getObjectId());
        assertEquals(PlaylistDetailActivity.class.getName(), screen(open("picks")));
        assertEquals("plGlobal01", Engine.getInstance().currentPlaylist.getObjectId());
        assertEquals(3, Engine.getInstance().currentPlaylist.getPlaylistItems().size());
        // The playlist's three items arrive with their data fetched, not as bare pointers.
        assertTrue(Engine.getInstance().currentPlaylist.getPlaylistItems().get(0).isDataAvailable());
        Intent search = open("cats");
        assertEquals(SearchActivity.class.getName(), screen(search));
        assertEquals("cat", search.getStringExtra("searchQuery"));
        // A name with no ShortLink row falls back to a search for the name itself.
        Intent unknown = open("no-such-link");
        assertEquals(SearchActivity.class.getName(), screen(unknown));
        assertEquals("no-such-link", unknown.getStringExtra("searchQuery"));

        // The path forms are t/<id> and title/<publisher>/<title> for titles, pl/<id> for
        // playlists, i/<id> with an optional p/<pageId> for issues, and p/<id> or publisher/<slug>
        // for publishers.
        assertEquals(TitleDetailsActivity.class.getName(), screen(open("t/titWebtn01")));
        assertEquals("titWebtn01", Engine.getInstance().currentTitle.getObjectId());
        assertEquals(TitleDetailsActivity.class.getName(), screen(open("title/kite-studio/desk-cat")));
        assertEquals("titWebcm01", Engine.getInstance().currentTitle.getObjectId());
        assertEquals(PlaylistDetailActivity.class.getName(), screen(open("pl/plGlobal01")));
        assertEquals("plGlobal01", Engine.getInstance().currentPlaylist.getObjectId());
        Intent page = open("i/issComic01/p/issComic01p3");
        assertEquals(ReadIssueActivity.class.getName(), screen(page));
        assertEquals(3, page.getIntExtra("IsOpenIssuePageNo", -1)); // after the cover page
        // Without a page part the issue opens at page 0, the cover.
        assertEquals(0, open("i/issComic01").getIntExtra("IsOpenIssuePageNo", -1));
        assertEquals(PublisherDetailsActivity.class.getName(), screen(open("p/pubNorth01")));
        assertEquals("pubNorth01", Engine.getInstance().currentPublisher.getObjectId());
        assertEquals(PublisherDetailsActivity.class.getName(), screen(open("publisher/kite-studio")));
        assertEquals("pubKite001", Engine.getInstance().currentPublisher.getObjectId());
        // reset_password/<email>/<token> hands both segments to the reset screen as the email and
        // token extras.
        Intent reset = open("reset_password/reader@example.com/some-token");
        assertEquals(ResetPasswordActivity.class.getName(), screen(reset));
        assertEquals("reader@example.com", reset.getStringExtra("email"));
        assertEquals("some-token", reset.getStringExtra("token"));
        // Every reader word in the path, even "info" and "issue", opens issManga02 in
        // ReadMangaIssueActivity, so the screen follows the issue that was found, not the word.
        for (String reader : new String[]{"comic", "manga", "strip", "webcomic", "webtoon", "issue", "info"}) {
            assertEquals(ReadMangaIssueActivity.class.getName(), screen(open(reader + "/kite-studio/paper-crane/issue-2")));
            assertEquals("issManga02", Engine.getInstance().currentIssue.getObjectId());
        }
    }

    @Test
    public void theShareLinksTheAppBuildsOpenThisScreenAndNoOtherHost() {
        for (String link : new String[]{"https://share.example/t/titComic01", "https://share.example/i/issComic01",
                "https://share.example/p/pubKite001", "https://links.example/t/titComic01",
                "https://links.example/pl/plGlobal01", "https://comics.example/i/issComic01"}) {
            // Each of the three share hosts must resolve, as a browsable VIEW intent, to exactly
            // one activity, the short-link screen; the link is the assertion message.
            List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), 0);
            assertEquals(link, 1, handlers.size());
            assertEquals(ShortLinkHandlingActivity.class.getName(), handlers.get(0).activityInfo.name);
        }
        // A host outside that set resolves to no activity at all, even without the browsable
        // category.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/t/titComic01")), 0).isEmpty());
    }

    @Test
    public void linksToNothingShowAnErrorAndClose() {
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        String error = RuntimeEnvironment.getApplication().getString(com.drabeza.powfolio.R.string.error_loading_url);
        // Unknown kinds and ids, and paths too short for their kind, fail the same way.
        for (String path : new String[]{"x/titComic01", "p/noSuchPub1", "i/noSuchIss1", "comic/a/b/c",
                "comic/kite-studio/paper-crane", "title/kite-studio", "reset_password/reader@example.com"}) {
            // The toast shadow is reset on each round so the assertion reads this path's toast and
            // not one left by the previous path.
            ShadowToast.reset();
            assertNull(path, open(path));
            assertEquals(path, error, ShadowToast.getTextOfLatestToast());
        }
        // A t/ link to titLocked1x fails with the title-loading error rather than the URL error.
        assertNull(open("t/titLocked1x"));
        assertEquals(RuntimeEnvironment.getApplication().getString(com.drabeza.powfolio.R.string.error_loading_title),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIssueLockedForTheUsersRegionOpensFromNoLink() throws Exception {
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        // The device's region is US: Crossing is locked for US.
        String link = Backend.create("ShortLink", "{\"name\":\"crossing\",\"issue\":{\"__type\":\"Pointer\",\"className\":\"Issue\",\"objectId\":\"issLocked1\"}}");
        try {
            // The locked issue is tried by id, by slug path and by the new short name; each must
            // close without starting a screen and must show the region dialog.
            for (String path : new String[]{"i/issLocked1", "comic/kite-studio/border-tales/issue-1", "crossing"}) {
                ShadowDialog.reset();
                assertNull(path, open(path));
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(path, null != dialog && Ui.texts(dialog.getWindow().getDecorView()).contains("Content unavailable in your region!"));
            }
        } finally {
            Backend.delete("ShortLink", link);
        }
    }

    /** Opens the link and returns the screen it started, or null when it closed without one. */
    private static Intent open(String path) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/" + path));
        Activity activity = Robolectric.buildActivity(ShortLinkHandlingActivity.class, view).setup().get();
        // The handler finishes whether or not it started a screen, so finishing is the point at
        // which its result can be read.
        Backend.idleUntil(activity::isFinishing, 20);
        // getNextStartedActivity returns null when nothing was started, which the error tests
        // assert.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }
}
