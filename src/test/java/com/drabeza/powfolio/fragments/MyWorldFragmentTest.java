/*
 * Robolectric tests of the My World tab. The first logs in the reader, records the profile image,
 * subscribes a title, likes an issue and adds a uniquely named read list. It then checks the
 * profile header, the four content tabs, swipe-to-delete on the lists tab and a camera photo
 * upload. The second resumes a continue-reading issue at its saved page 2 through two buttons. The
 * third checks the guest's log-in, sign-up and subscribe buttons. undo restores what each test
 * changed, resets two counters and logs out.
 */
package com.drabeza.powfolio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.screens.GraphiteMainActivity;
import com.drabeza.powfolio.screens.LoginActivity;
import com.drabeza.powfolio.screens.PurchasesActivity;
import com.drabeza.powfolio.screens.ReadIssueActivity;
import com.drabeza.powfolio.screens.SignUpActivity;
import com.drabeza.powfolio.screens.WelcomeActivity;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My World, the user's profile, photo and the tabs of what they read, subscribed, listed and liked. */
@RunWith(RobolectricTestRunner.class)
public class MyWorldFragmentTest {
    /**
     * A pointer to the seeded reader, used in where clauses and as the new list's owner.
     */
    private static final String READER = "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"usrReader1\"}";
    /**
     * The nanoTime suffix gives each test instance its own list name, so lookups and undo's delete
     * match only that list.
     */
    private final String mOldList = "Old list " + System.nanoTime();
    /**
     * Stays null unless the first test ran; then it holds whatever profileImage value was stored,
     * and undo writes it back.
     */
    private Object mProfileImage;
    /**
     * Set only by the resume test, so undo restores the open issue's pages only after that test.
     */
    private JSONObject mOpenIssue;

    @After
    public void undo() throws Exception {
        if (null != mProfileImage) {
            Backend.save("_User", "usrReader1", new JSONObject().put("profileImage", mProfileImage).toString());
        }
        // Each pair is a class and a where clause, and every match is deleted, so all of the
        // reader's favorites and likes go, not just the ones added here.
        for (String[] rows : new String[][]{{"TitleFavorite", "{\"user\":" + READER + "}"}, {"IssueLike", "{\"user\":" + READER + "}"},
                {"Playlist", "{\"name\":\"" + mOldList + "\"}"}}) {
            JSONArray found = Backend.find(rows[0], rows[1]);
            for (int i = 0; i < found.length(); i++) {
                Backend.delete(rows[0], found.getJSONObject(i).getString("objectId"));
            }
        }
        if (null != mOpenIssue) {
            Ui.idle(2000);
            // The page and highest page go back to the values read before the test.
            Backend.save("OpenIssue", "opnReader1", new JSONObject().put("pageNumber", mOpenIssue.getInt("pageNumber"))
                    .put("highestPageNumber", mOpenIssue.getInt("highestPageNumber")).toString());
        }
        // The counters on the subscribed title and liked issue go back to 0.
        Backend.save("Title", "titWebcm01", "{\"titleFavoriteCount\":0}");
        Backend.save("Issue", "issWebtn01", "{\"issueLikeCount\":0}");
        ParseUser.logOut();
    }

    @Test
    public void myWorldShowsTheProfileAndWhatTheUserReadSubscribedListedAndLiked() throws Exception {
        ParseUser.logIn("reader", "reader-pass-1");
        // opt gives the raw value or null, and either is kept as is for undo.
        mProfileImage = Backend.find("_User", "{\"objectId\":\"usrReader1\"}").getJSONObject(0).opt("profileImage");
        // A pointer made without fetching is enough to subscribe the title and, below, like the
        // issue.
        PowFolioHelper.setSubscribedTitle(ParseObject.createWithoutData(Title.class, "titWebcm01"), true, RuntimeEnvironment.getApplication());
        PowFolioHelper.setIsLikedIssue(ParseObject.createWithoutData(Issue.class, "issWebtn01"), true, RuntimeEnvironment.getApplication());
        // Exactly one favorite and one like must exist before the screen is built, so its tabs
        // load them.
        Backend.idleUntil(() -> 1 == count("TitleFavorite", "{\"user\":" + READER + "}") && 1 == count("IssueLike", "{\"user\":" + READER + "}"), 20);
        // A null id creates a new row: a user list rated "A" that anyone may read and only the
        // reader may write.
        Backend.save("Playlist", null, "{\"name\":\"" + mOldList + "\",\"type\":\"user\",\"age_rating\":\"A\",\"user\":" + READER
                + ",\"playlistItems\":[],\"ACL\":{\"*\":{\"read\":true},\"usrReader1\":{\"read\":true,\"write\":true}}}");

        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.myWorldTab);
        Backend.idleUntil(() -> null != main.findViewById(R.id.myWorldRecyclerView), 20);
        View screen = main.findViewById(R.id.mainContent);
        RecyclerView tab = main.findViewById(R.id.myWorldRecyclerView);
        assertNotNull(Ui.text(screen, "reader"));
        // The label shows the current user's pages_viewed count.
        assertNotNull(Ui.text(screen, "Pages read: " + ParseUser.getCurrentUser().getInt("pages_viewed")));
        // A logged-in user sees no log-in button.
        assertFalse(main.findViewById(R.id.loginButton).isShown());
        main.findViewById(R.id.createPremiumButton).performClick();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Each name is a text expected on the tab at the same position: read, subscribed, lists,
        // liked.
        String[] shown = {"Low Tide", "Desk Cat", "Rainy Day List", "Rooftops"};
        for (int position = 0; position < shown.length; position++) {
            tabs.getTabAt(position).select();
            String text = shown[position];
            // The next tab replaces these rows, which cancels their image loads: let those end first.
            Backend.idleUntil(() -> tab.isShown() && Ui.texts(tab).contains(text) && Backend.quiet(), 20);
        }

        // Read lists have loaded once; a swipe on the liked issue offers no read list's delete.
        View liked = Ui.row(tab, "1. Rooftops");
        Ui.swipeLeft(tab, liked);
        Ui.tapRightOf(tab, liked);
        // The test passes if no dialog was made or the last one is not showing, since liked issues
        // offer no delete.
        assertTrue(null == ShadowDialog.getLatestDialog() || !ShadowDialog.getLatestDialog().isShowing());

        // Back on the lists tab, the old list can be deleted.
        tabs.getTabAt(2).select();
        Backend.idleUntil(() -> tab.isShown() && null != Ui.row(tab, mOldList) && Backend.quiet(), 20);
        View oldList = Ui.row(tab, mOldList);
        Ui.swipeLeft(tab, oldList);
        Ui.tapRightOf(tab, oldList);
        Ui.clickDialogButton(Ui.OK);
        // The list must be gone both from the server and from the rows, while the seeded Rainy Day
        // List stays.
        Backend.idleUntil(() -> 0 == count("Playlist", "{\"name\":\"" + mOldList + "\"}") && !Ui.texts(tab).contains(mOldList), 20);
        assertTrue(Ui.texts(tab).contains("Rainy Day List"));

        // The photo: the camera writes its picture where the app asked, then the app uploads it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        main.findViewById(R.id.userProfileImageView).performClick();
        Ui.clickDialogButton(Ui.OK);
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // EXTRA_OUTPUT is the Uri where the app expects the picture to be written.
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64 by 64 red image, saved as JPEG at quality 90, is the camera's picture.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The file goes into the app's external pictures folder under the Uri's last segment, so
        // it lands where the app reads.
        try (OutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, because the picture is already in the file.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The upload is done once the server's file name ends with ProfileImage.jpg and differs
        // from the old value.
        Backend.idleUntil(() -> profileImage().endsWith("ProfileImage.jpg"), 20);
        assertNotEquals(String.valueOf(mProfileImage), profileImage());
    }

    @Test
    public void continueReadingResumesAnIssueAtItsSavedPage() throws Exception {
        ParseUser.logIn("reader", "reader-pass-1");
        // The saved row is read first so undo can put its page numbers back.
        mOpenIssue = Backend.find("OpenIssue", "{\"objectId\":\"opnReader1\"}").getJSONObject(0);
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        // The home feed caches the seeded open issue: Low Tide at page 2.
        Backend.idleUntil(() -> 2 == OpenIssuesHelper.getOpenIssuePageNumber("issComic01", main), 20);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.myWorldTab);
        Backend.idleUntil(() -> null != main.findViewById(R.id.myWorldRecyclerView), 20);
        RecyclerView tab = main.findViewById(R.id.myWorldRecyclerView);
        Backend.idleUntil(() -> tab.isShown() && null != Ui.row(tab, "1. Low Tide"), 20);
        View row = Ui.row(tab, "1. Low Tide");

        for (int button : new int[]{R.id.issueImageView, R.id.readButton}) {
            // Taps within a second of the last are dropped; the host's clock starts near 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            row.findViewById(button).performClick();
            Intent[] started = new Intent[1];
            // A one-slot array lets the lambda keep the intent, which is polled until the tap has
            // started an activity.
            Backend.idleUntil(() -> null != (started[0] = shadowOf(main).getNextStartedActivity()), 20);
            // The reader built from that intent must open at page 2, the saved page.
            ViewPager pager = Robolectric.buildActivity(ReadIssueActivity.class, started[0]).setup().get().findViewById(R.id.readerViewPager);
            assertEquals(2, pager.getCurrentItem());
            // Opening the reader leaves the cached page at 2.
            assertEquals(2, OpenIssuesHelper.getOpenIssuePageNumber("issComic01", main));
        }
    }

    @Test
    public void aGuestIsOfferedLogInSignUpAndAnAccount() {
        // A guest still has a server user id; the test waits for it before building the screen.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.myWorldTab);
        // The guest's no-results text is shown instead of the profile, which is hidden.
        Backend.idleUntil(() -> null != main.findViewById(R.id.noResultsTextView) && main.findViewById(R.id.noResultsTextView).isShown(), 20);
        assertFalse(main.findViewById(R.id.userNameTextView).isShown());
        assertFalse(main.findViewById(R.id.createPremiumButton).isShown());

        main.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.signupButton).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.subscribeCtaView).performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static String profileImage() {
        try {
            JSONObject file = Backend.find("_User", "{\"objectId\":\"usrReader1\"}").getJSONObject(0).optJSONObject("profileImage");
            // "" when no file is set, so the endsWith check stays false and the wait keeps
            // polling.
            return null == file ? "" : file.optString("name");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int count(String className, String where) {
        try {
            // The number of rows of a class that match the where clause; any lookup error fails
            // the test.
            return Backend.find(className, where).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
