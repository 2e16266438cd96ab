/*
 * Drives the title page with the main looper paused, so main-thread work runs only when idleUntil
 * or idleFor lets it. open() points Engine's currentTitle at a title id, builds
 * TitleDetailsActivity and waits until the progress bar is gone and the issue grid has children.
 * Tests then tap views and compare the screen with server rows read through Backend.find.
 * Where-clauses are built as JSON strings, with pointer() giving Parse pointer objects. Tests that
 * write read-list items, favorites, ratings or their own title and issues remove those writes
 * again, and @After logs out any user a test logged in.
 */
package com.drabeza.powfolio.screens;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.fragments.IssueOverflowDialogFragment;
import com.drabeza.powfolio.fragments.TitleOverflowDialogFragment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The title page and its rules: the issue grid by volume tabs, sort, info, overflow dialogs, read now. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TitleDetailsActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void aTitlePageShowsItsIssuesInfoAndOverflowsAndReadsTheFirstIssue() {
        // The title name is shown at once, but the publisher is filled in later, so it is waited
        // for.
        TitleDetailsActivity page = open("titComic01");
        assertEquals("Harbor Lights", text(page, R.id.titleNameTextView));
        Backend.idleUntil(() -> "Northlight Press".equals(text(page, R.id.titlePublisherTextView)), 20);
        // There is one tab per volume, with the volume's issue count on a second line, followed by
        // a final Info tab.
        assertEquals(Arrays.asList("VOL. 1\n3 ISSUES", "Info"), tabs(page));
        assertEquals(Arrays.asList("1. Low Tide", "2. The Lamp Room", "3. Fog Signal"), issues(page));

        ((TabLayout) page.findViewById(R.id.tabbedLayout)).getTabAt(1).select();
        // Selecting Info swaps the info scroll view in and hides the issue grid.
        assertEquals(View.VISIBLE, page.findViewById(R.id.moreInfoScrollView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.issuesRecyclerView).getVisibility());
        assertEquals("Harbor Lights: a seed title for the local backend.", text(page, R.id.titleDescriptionLabel));
        // The creator list loads separately from the rest of the page and is polled for.
        Backend.idleUntil(() -> text(page, R.id.creatorTextView).contains("Mara Quill"), 20);

        page.findViewById(R.id.moreButtonImageView).performClick();
        // The title's overflow is opened first and then the second issue's overflow. The fragment
        // list below keeps that order.
        grid(page).getChildAt(1).findViewById(R.id.moreButtonImageView).performClick();
        // The condition is already true, so this only gives the paused looper a turn to run queued
        // work before the fragments are read.
        Backend.idleUntil(() -> true, 1);
        List<Class<?>> dialogs = new ArrayList<>();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            dialogs.add(fragment.getClass());
        }
        assertEquals(Arrays.asList(TitleOverflowDialogFragment.class, IssueOverflowDialogFragment.class), dialogs);
        // Opening an issue's overflow puts that issue into Engine.currentIssue. Here the second
        // cell gives issComic02.
        assertEquals("issComic02", Engine.getInstance().currentIssue.getObjectId());

        page.findViewById(R.id.readNowButton).performClick();
        Backend.idleUntil(() -> null != shadowOf(page).peekNextStartedActivityForResult(), 20);
        assertEquals(ReadIssueActivity.class.getName(),
                shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Read now starts ReadIssueActivity for a result and sets currentIssue back to the first
        // issue.
        assertEquals("issComic01", Engine.getInstance().currentIssue.getObjectId());
    }

    @Test
    public void aTitleThatCannotBeLoadedClosesThePageWithAnError() {
        Engine.getInstance().currentTitle = ParseObject.createWithoutData(Title.class, "noSuchTit1");
        TitleDetailsActivity page = Robolectric.buildActivity(TitleDetailsActivity.class).setup().get();
        // For an id with no title, the page finishes itself and shows error_loading_title as a
        // toast.
        Backend.idleUntil(page::isFinishing, 20);
        assertEquals(page.getString(R.string.error_loading_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIssueLockedForTheUsersRegionIsRefusedFromTheTitlePageAndTheReadersPreviousIssue() {
        // The device's region is US: Crossing is locked for US, Checkpoint is not.
        TitleDetailsActivity page = open("titLocked1");
        assertEquals(Arrays.asList("1. Crossing", "2. Checkpoint"), issues(page));
        // Taps within a second of the last are dropped; the host's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid(page).getChildAt(0).performClick();
        // The locked issue shows the region dialog and starts no activity.
        assertTrue(regionRefused());
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid(page).getChildAt(1).performClick();
        Backend.idleUntil(() -> null != shadowOf(page).peekNextStartedActivityForResult(), 20);
        // The unlocked issue opens and becomes currentIssue.
        assertEquals("issLocked2", Engine.getInstance().currentIssue.getObjectId());
        // Clearing the dialogs makes regionRefused see only the dialog shown by the reader path
        // below.
        ShadowDialog.reset();
        // A one-element array lets the callback hand its result back out of the lambda.
        Issue[] previous = new Issue[1];
        // Fetches the one issue before Checkpoint and opens it through IssueReaderHelper, which
        // must also refuse it.
        PowFolioHelper.fetchPrevIssuesFor(Engine.getInstance().currentIssue, 1, (found, e) -> previous[0] = found.get(0));
        Backend.idleUntil(() -> null != previous[0], 20);
        IssueReaderHelper.openIssue(previous[0], page);
        assertTrue(regionRefused());
    }

    private static boolean regionRefused() {
        // The check needs the latest dialog to be showing and one of its views to hold the region
        // message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return null != dialog && dialog.isShowing()
                && Ui.texts(dialog.getWindow().getDecorView()).contains("Content unavailable in your region!");
    }

    @Test
    public void aReadListGetsTheTitleFromTheTitlesActionsAndTheIssueFromTheIssues() throws Exception {
        // This reader owns playlist plUser0001, which holds the Rainy Day List.
        ParseUser.logIn("reader", "reader-pass-1");
        // The item list is kept before any change, so the finally block can restore it.
        JSONArray before = Backend.find("Playlist", "{\"objectId\":\"plUser0001\"}").getJSONObject(0).getJSONArray("playlistItems");
        try {
            TitleDetailsActivity page = open("titComic01");
            // An issue's actions, opened and closed, leave that issue in the Engine.
            grid(page).getChildAt(1).findViewById(R.id.moreButtonImageView).performClick();
            Backend.idleUntil(() -> 1 == page.getSupportFragmentManager().getFragments().size(), 10);
            ((DialogFragment) page.getSupportFragmentManager().getFragments().get(0)).dismiss();
            Backend.idleUntil(() -> page.getSupportFragmentManager().getFragments().isEmpty(), 10);

            page.findViewById(R.id.moreButtonImageView).performClick();
            addToRainyDayList(page);
            Backend.idleUntil(() -> 1 == rainyDayItems("title", "Title", "titComic01"), 20);
            assertEquals(0, rainyDayItems("issue", "Issue", "issComic02"));

            grid(page).getChildAt(1).findViewById(R.id.moreButtonImageView).performClick();
            addToRainyDayList(page);
            Backend.idleUntil(() -> 1 == rainyDayItems("issue", "Issue", "issComic02"), 20);
        } finally {
            JSONArray after = Backend.find("Playlist", "{\"objectId\":\"plUser0001\"}").getJSONObject(0).getJSONArray("playlistItems");
            // The saved item list is put back, and each item past its old length is deleted. This
            // assumes new items are appended at the end.
            Backend.save("Playlist", "plUser0001", new JSONObject().put("playlistItems", before).toString());
            for (int i = before.length(); i < after.length(); i++) {
                Backend.delete("PlaylistItem", after.getJSONObject(i).getString("objectId"));
            }
        }
    }

    /** Picks "Rainy Day List" in the read lists that the newest actions dialog offers. */
    private static void addToRainyDayList(TitleDetailsActivity page) {
        Backend.idleUntil(() -> !page.getSupportFragmentManager().getFragments().isEmpty(), 10);
        List<Fragment> shown = page.getSupportFragmentManager().getFragments();
        // The last fragment is the most recently shown actions dialog.
        Fragment actions = shown.get(shown.size() - 1);
        actions.requireView().findViewById(R.id.readListTextView).performClick();
        Backend.idleUntil(() -> !actions.getChildFragmentManager().getFragments().isEmpty(), 10);
        // The read lists appear as a child fragment of the actions dialog, and their rows load
        // from the server.
        View lists = actions.getChildFragmentManager().getFragments().get(0).requireView();
        Backend.idleUntil(() -> null != Ui.row(lists.findViewById(R.id.readListRecyclerView), "Rainy Day List"), 20);
        Ui.row(lists.findViewById(R.id.readListRecyclerView), "Rainy Day List").performClick();
    }

    /** The items of the reader's "Rainy Day List" that hold the object, as the server has them. */
    private static int rainyDayItems(String key, String className, String objectId) {
        try {
            JSONArray items = Backend.find("Playlist", "{\"objectId\":\"plUser0001\"}").getJSONObject(0).getJSONArray("playlistItems");
            int count = 0;
            for (int i = 0; i < items.length(); i++) {
                // Each playlist item counts only if its row also points at the given object, so
                // the sum counts the list's items for that object.
                count += rows("PlaylistItem", "{\"objectId\":\"" + items.getJSONObject(i).getString("objectId") + "\",\""
                        + key + "\":" + pointer(className, objectId) + "}");
            }
            return count;
        } catch (Exception e) {
            // Checked exceptions are wrapped, so this helper can be called inside idleUntil
            // lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTitlesIssuesAreGroupedByVolumeAndSortedBothWays() throws Exception {
        // A title of the test's own, with issues in two volumes saved out of order.
        Title title = new Title();
        title.put("name", "Volume Test");
        title.put("publisher", ParseObject.createWithoutData(Publisher.class, "pubNorth01"));
        title.save();
        List<Issue> own = new ArrayList<>();
        // The issues are saved out of order: volume 2 issue 3, then volume 1 issues 2 and 1.
        for (Object[] spec : new Object[][]{{2, 3, "Third"}, {1, 2, "Second"}, {1, 1, "First"}}) {
            Issue issue = new Issue();
            issue.put("title", title);
            issue.put("volume_number", spec[0]);
            issue.put("number", spec[1]);
            issue.put("name", spec[2]);
            issue.put("reviewStatus", "approved");
            issue.put("readerType", "comic");
            issue.put("pages", new ArrayList<>());
            own.add(issue);
        }
        ParseObject.saveAll(own);
        try {
            TitleDetailsActivity page = open(title.getObjectId());
            TabLayout tabs = page.findViewById(R.id.tabbedLayout);
            // Volumes run in ascending order, and a volume with a single issue reads "1 ISSUE".
            assertEquals(Arrays.asList("VOL. 1\n2 ISSUES", "VOL. 2\n1 ISSUE", "Info"), tabs(page));
            // Within a volume, issues run in ascending number order.
            assertEquals(Arrays.asList("1. First", "2. Second"), issues(page));
            tabs.getTabAt(1).select();
            assertEquals(Arrays.asList("3. Third"), issues(page));

            page.findViewById(R.id.sortButton).performClick();
            // Sorting reverses the volume tabs, while the grid still shows Third.
            assertEquals(Arrays.asList("VOL. 2\n1 ISSUE", "VOL. 1\n2 ISSUES", "Info"), tabs(page));
            assertEquals(Arrays.asList("3. Third"), issues(page));
            tabs.getTabAt(1).select();
            // Within a volume, the reversed sort also puts the issues in descending order.
            assertEquals(Arrays.asList("2. Second", "1. First"), issues(page));
            tabs.getTabAt(0).select();
            assertEquals(Arrays.asList("3. Third"), issues(page));

            page.findViewById(R.id.sortButton).performClick();
            // A second sort goes back to ascending order.
            assertEquals(Arrays.asList("1. First", "2. Second"), issues(page));
        } finally {
            // The issues are deleted before their title.
            ParseObject.deleteAll(own);
            title.delete();
        }
    }

    @Test
    public void theLibraryButtonAddsTheTitleToTheUsersLibraryAndRemovesIt() {
        // The anonymous user's id is needed to find that user's library on the server.
        String user = anonymousUserId();
        TitleDetailsActivity page = open("titWebcm01");
        ImageView button = page.findViewById(R.id.addToPlaylistButton);
        // Taps within a second of the last are dropped; the host's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        button.performClick();
        Backend.idleUntil(() -> libraryItems(user, "titWebcm01") == 1, 20);
        // The first tap adds exactly one library item, and the button switches to the remove
        // drawable.
        assertEquals(R.drawable.button_readlist_remove, shadowOf(button.getDrawable()).getCreatedFromResId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        button.performClick();
        // The second tap removes the item, and the icon returns to the add drawable.
        Backend.idleUntil(() -> libraryItems(user, "titWebcm01") == 0, 20);
        assertEquals(R.drawable.button_readlist_add, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /** The items of the user's library read list that hold the title, as the server has them. */
    private static int libraryItems(String userId, String titleId) {
        try {
            JSONArray libraries = Backend.find("Playlist", "{\"type\":\"library\",\"user\":" + pointer("_User", userId) + "}");
            int count = 0;
            for (int i = 0; i < libraries.length(); i++) {
                // optJSONArray gives null for a library with no items, which the loop condition
                // guards against.
                JSONArray items = libraries.getJSONObject(i).optJSONArray("playlistItems");
                for (int j = 0; null != items && j < items.length(); j++) {
                    count += rows("PlaylistItem", "{\"objectId\":\"" + items.getJSONObject(j).getString("objectId")
                            + "\",\"title\":" + pointer("Title", titleId) + "}");
                }
            }
            return count;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void subscribingATitleIsStoredAndShownOnThePageAndInMyWorld() {
        // This where-clause matches the TitleFavorite row for this title and the current anonymous
        // user.
        String favorite = "{\"title\":" + pointer("Title", "titComic01") + ",\"user\":" + pointer("_User", anonymousUserId()) + "}";
        TitleDetailsActivity page = open("titComic01");
        View subscribe = page.findViewById(R.id.subscribeButton);
        // The subscribe button is enabled only after the page knows the subscription state.
        Backend.idleUntil(subscribe::isEnabled, 20);
        assertEquals("Subscribe", text(page, R.id.subscribeTextView));
        subscribe.performClick();
        // The label changes at once, before the server row exists. The row is waited for
        // separately.
        assertEquals("Subscribed", text(page, R.id.subscribeTextView));
        Backend.idleUntil(() -> rows("TitleFavorite", favorite) == 1, 20);

        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.myWorldTab);
        Backend.idleUntil(() -> null != main.findViewById(R.id.myWorldRecyclerView), 20);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView myWorld = main.findViewById(R.id.myWorldRecyclerView);
        Backend.idleUntil(() -> myWorld.getVisibility() == View.VISIBLE && myWorld.getChildCount() > 0, 20);
        assertEquals("Harbor Lights", ((TextView) myWorld.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());

        TitleDetailsActivity again = open("titComic01");
        // A fresh page reads the subscription back as Subscribed, and a tap removes it.
        assertEquals("Subscribed", text(again, R.id.subscribeTextView));
        again.findViewById(R.id.subscribeButton).performClick();
        assertEquals("Subscribe", text(again, R.id.subscribeTextView));
        Backend.idleUntil(() -> rows("TitleFavorite", favorite) == 0, 20);

        // Opened once more, the unsubscribed state comes from the cache and the user may subscribe again.
        TitleDetailsActivity third = open("titComic01");
        assertTrue(third.findViewById(R.id.subscribeButton).isEnabled());
        assertEquals("Subscribe", text(third, R.id.subscribeTextView));
    }

    @Test
    public void aTitleRatingIsStoredOncePerUserAndTitleAndCountedByTheServer() throws Exception {
        String mine = "{\"title\":" + pointer("Title", "titWebcm01") + ",\"user\":" + pointer("_User", anonymousUserId()) + "}";
        // The page updates its count and average at once, while the server row is polled for.
        TitleDetailsActivity page = rate(4, false);
        assertEquals("(1 rating)", text(page, R.id.totalTitleRatesTextView));
        assertEquals("4.0", text(page, R.id.titleCurrentRateTextView));
        Backend.idleUntil(() -> stored(mine, 4), 20);

        // Opened again, the page finds the stored rating, and a new one replaces it.
        rate(2, true);
        // Rating again updates the same row to 2, so the user still has exactly one rating for the
        // title.
        Backend.idleUntil(() -> stored(mine, 2), 20);
        JSONArray ratings = Backend.find("TitleRating", mine);
        assertEquals(1, ratings.length());
        // The rating's save carries the anonymous user, whom its answer would make current again after
        // the log-in below; it is to end first.
        Backend.idleUntil(() -> "1/2".equals(ratingCountAndTotal()) && Backend.quiet(), 20);

        // Another user sees the server's count and total.
        ParseUser.logIn("reader", "reader-pass-1");
        TitleDetailsActivity others = open("titWebcm01");
        assertEquals("(1 rating)", text(others, R.id.totalTitleRatesTextView));
        // The other user sees the server's aggregate of one rating with a 2.0 average.
        assertEquals("2.0", text(others, R.id.titleCurrentRateTextView));
        Backend.delete("TitleRating", ratings.getJSONObject(0).getString("objectId"));
        // Deleting the row brings the server's count and total back to 0/0.
        Backend.idleUntil(() -> "0/0".equals(ratingCountAndTotal()), 20);
    }

    private static String ratingCountAndTotal() {
        try {
            JSONObject title = Backend.find("Title", "{\"objectId\":\"titWebcm01\"}").getJSONObject(0);
            // optInt gives 0 for a missing field, so a title without ratings reads "0/0".
            return title.optInt("rating_count") + "/" + title.optInt("rating_total");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens Desk Cat, waits for the user's rating to be found (when there is one) and rates it in the dialog. */
    private static TitleDetailsActivity rate(int stars, boolean rated) {
        TitleDetailsActivity page = open("titWebcm01");
        MaterialButton rate = page.findViewById(R.id.rateTitleButton);
        // When a rating is expected, the icon on the rate button shows it has been found. Without
        // this, the click could open the dialog before the rating loads.
        Backend.idleUntil(() -> !rated || null != rate.getIcon(), 20);
        rate.performClick();
        Backend.idleUntil(() -> null != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing(), 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rateTitleBar)).setRating(stars);
        // Setting the stars closes the dialog, and the button then shows an icon.
        Backend.idleUntil(() -> !dialog.isShowing(), 10);
        assertNotNull(rate.getIcon());
        return page;
    }

    @Test
    public void anExternalLinkShowsItsColoursAndImagesAndOpensItsUrl() {
        TitleDetailsActivity page = open("titWebtn01");
        View link = page.findViewById(R.id.externalLinkLayout);
        // Both images fade in, so their alpha reaching 1 marks the link as fully shown.
        Backend.idleUntil(() -> link.getVisibility() == View.VISIBLE
                && page.findViewById(R.id.externalLinkImageView).getAlpha() == 1f
                && page.findViewById(R.id.externalLinkBG).getAlpha() == 1f, 20);
        assertEquals("Support the creators", text(page, R.id.externalLinkTextView));
        // The background and text colours are checked for the link.
        assertEquals(Color.parseColor("#222244"), ((ColorDrawable) link.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.externalLinkTextView)).getCurrentTextColor());
        assertNotNull(((ImageView) page.findViewById(R.id.externalLinkImageView)).getDrawable());
        assertNotNull(((ImageView) page.findViewById(R.id.externalLinkBG)).getDrawable());

        link.performClick();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Tapping the link starts ACTION_VIEW with its URL.
        assertEquals("https://example.org/support", browser.getDataString());
    }

    @Test
    public void aTitleAndItsIssueAreSharedByTheirLinks() {
        TitleDetailsActivity page = open("titComic01");
        Backend.idleUntil(() -> "Northlight Press".equals(text(page, R.id.titlePublisherTextView)), 20);
        page.findViewById(R.id.shareButton).performClick();
        // The share button and the overflow's share entry give different link forms for the same
        // title.
        assertEquals("https://links.example/t/titComic01", sharedText(page));

        page.findViewById(R.id.moreButtonImageView).performClick();
        Backend.idleUntil(() -> true, 1);
        ((DialogFragment) page.getSupportFragmentManager().getFragments().get(0)).requireView().findViewById(R.id.shareTextView).performClick();
        assertEquals("https://share.example/t/titComic01", sharedText(page));

        grid(page).getChildAt(0).findViewById(R.id.moreButtonImageView).performClick();
        Backend.idleUntil(() -> true, 1);
        ((DialogFragment) page.getSupportFragmentManager().getFragments().get(1)).requireView().findViewById(R.id.shareTextView).performClick();
        assertEquals("https://share.example/i/issComic01", sharedText(page));
    }

    private static String sharedText(TitleDetailsActivity page) {
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, and the link travels as its EXTRA_TEXT.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static boolean stored(String where, int rating) {
        try {
            JSONArray found = Backend.find("TitleRating", where);
            // Only the first matching row is compared with the rating.
            return found.length() > 0 && found.getJSONObject(0).getInt("rating") == rating;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int rows(String className, String where) {
        try {
            return Backend.find(className, where).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String pointer(String className, String objectId) {
        // Builds the Parse REST pointer object that where-clauses use to match a relation field.
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
    }

    /** The fresh anonymous user of this test, once the application has saved it. */
    private static String anonymousUserId() {
        // A fresh anonymous user has no objectId until the application saves it.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        return ParseUser.getCurrentUser().getObjectId();
    }

    static TitleDetailsActivity open(String titleId) {
        // currentTitle is set before the build, because the activity reads it when it is set up.
        Engine.getInstance().currentTitle = ParseObject.createWithoutData(Title.class, titleId);
        TitleDetailsActivity page = Robolectric.buildActivity(TitleDetailsActivity.class).setup().get();
        // A title with no issues never satisfies this wait.
        Backend.idleUntil(() -> page.findViewById(R.id.progressBarIndicator).getVisibility() == View.GONE
                && grid(page).getChildCount() > 0, 20);
        return page;
    }

    static String text(TitleDetailsActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static RecyclerView grid(TitleDetailsActivity page) {
        return page.findViewById(R.id.issuesRecyclerView);
    }

    private static List<String> tabs(TitleDetailsActivity page) {
        TabLayout tabs = page.findViewById(R.id.tabbedLayout);
        List<String> texts = new ArrayList<>();
        // Tab texts include the volume line breaks, so callers compare them with "\n" in place.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.add(tabs.getTabAt(i).getText().toString());
        }
        return texts;
    }

    private static List<String> issues(TitleDetailsActivity page) {
        // This gives the paused looper a turn, so a tab or sort change reaches the adapter first.
        Backend.idleUntil(() -> true, 1);
        List<String> texts = new ArrayList<>();
        // Every adapter position is read through Ui.bind, not only the attached children, so
        // issues off screen are listed too.
        for (int i = 0; i < grid(page).getAdapter().getItemCount(); i++) {
            texts.add(((TextView) Ui.bind(grid(page), i).findViewById(R.id.issueTitleTextView)).getText().toString());
        }
        return texts;
    }
}
