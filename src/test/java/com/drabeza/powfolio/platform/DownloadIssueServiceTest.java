/*
 * Runs DownloadIssueService under Robolectric from the same intents the app sends. It checks the
 * stored files, the notification's pause, resume and cancel actions, and the download and delete
 * buttons of the rows. The Events subscriber on the EventBus pauses each download at its first
 * progress event and records the worker thread, so a test can act on a half-done download and then
 * join that thread. Robolectric never runs a started service itself, so each test builds it with
 * buildService and startCommand, and tearDown destroys it.
 */
package com.drabeza.powfolio.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.messages.DownloadCanceledEvent;
import com.drabeza.powfolio.platform.messages.DownloadProgressEvent;
import com.drabeza.powfolio.screens.GraphiteMainActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.FileUtils;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading an issue for offline reading: the service, its notification actions and the rows. */
@RunWith(RobolectricTestRunner.class)
public class DownloadIssueServiceTest {
    /**
     * The application context: its files folder holds the downloads and its cache folder the pages
     * fetched from the network, and it also serves the preferences and the notification manager.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Kept for tearDown; it stays null if a test fails before building the service.
     */
    private ServiceController<DownloadIssueService> mService;

    @After
    public void tearDown() {
        // The system destroys a service that stopped itself; Robolectric leaves that to the test.
        if (null != mService) {
            mService.destroy();
        }
        ParseUser.logOut();
    }

    @Test
    public void aDownloadFromAnIssueRowStoresEveryPageForSubscribersToReadAndDeleteRemovesThem() throws Exception {
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        Issue issue = ParseObject.createWithoutData(Issue.class, "issManga01");
        // The title screen is open too: its grid row follows the download's events.
        Engine.getInstance().currentTitle = ParseObject.createWithoutData(Title.class, "titManga01");
        ActivityController<TitleDetailsActivity> details = Robolectric.buildActivity(TitleDetailsActivity.class).setup();
        RecyclerView grid = details.get().findViewById(R.id.issuesRecyclerView);
        Backend.idleUntil(() -> grid.getChildCount() > 0, 20);

        // The issue is liked first so that My World's liked list has a row for it; the finally
        // block undoes the like even when a step fails.
        like(issue, true);
        RecyclerView likedIssues;
        try {
            // commit writes the tab synchronously, so it is stored before the activity is built;
            // tab 3 is still selected by hand below.
            mContext.getSharedPreferences("GraphiteGeneralStuff", Context.MODE_PRIVATE).edit()
                    .putString("lastTab", "myWorldFragment").commit();
            ActivityController<GraphiteMainActivity> main = Robolectric.buildActivity(GraphiteMainActivity.class).setup();
            TabLayout tabs = main.get().findViewById(com.graphite.graphitecomics.R.id.tabLayout);
            tabs.getTabAt(3).select();
            likedIssues = main.get().findViewById(R.id.myWorldRecyclerView);
            Backend.idleUntil(() -> likedIssues.getChildCount() > 0, 20);

            // The row shows its download button; a tap starts the service.
            View download = likedIssues.getChildAt(0).findViewById(R.id.downloadButton);
            assertEquals(View.VISIBLE, download.getVisibility());
            download.performClick();
            // The click only records the service intent, so the service is built from that intent
            // with startId 1.
            Intent start = shadowOf(main.get()).getNextStartedService();
            assertEquals("issManga01", start.getStringExtra(DownloadIssueService.ISSUE_ID));
            mService = Robolectric.buildService(DownloadIssueService.class, start).create().startCommand(0, 1);
            // The download counts as done once the service has stopped itself.
            Backend.idleUntil(() -> shadowOf(mService.get()).isStoppedBySelf(), 30);

            // Coming back to My World binds the row again, now with delete in place of download.
            RecyclerView.Adapter<?> before = likedIssues.getAdapter();
            // A pause and resume rebind the list, and a new adapter instance is what tells the
            // rebuilt list from the old one.
            main.pause().resume();
            Backend.idleUntil(() -> before != likedIssues.getAdapter() && likedIssues.getChildCount() > 0, 20);
            assertEquals(View.VISIBLE, likedIssues.getChildAt(0).findViewById(R.id.deleteButton).getVisibility());
            assertEquals(View.GONE, likedIssues.getChildAt(0).findViewById(R.id.downloadButton).getVisibility());
        } finally {
            like(issue, false);
        }
        File folder = new File(mContext.getFilesDir(), "issManga01");
        assertEquals(5, folder.list().length); // the cover and the 4 pages
        // The title screen's grid, left open the whole time, now shows delete on its row as well.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.deleteButton).getVisibility());
        // The title screen is torn down before the signed-in user changes.
        details.pause().stop().destroy();

        // A subscriber reads the stored page, decrypted; nothing goes through the cache.
        ParseUser reader = ParseUser.logIn("reader", "reader-pass-1");
        // fetch loads the page row so its URL can be used; the cached path is where a network
        // fetch would leave the file.
        Page stored = ParseObject.createWithoutData(Page.class, "issManga01p1").fetch();
        File cached = new File(mContext.getCacheDir(), "issManga01p1.jpg.enc");
        Engine.getInstance().currentIssue = issue;
        // The valid-until time is one minute ahead, so the reader counts as subscribed for the
        // rest of the test; the key is the username plus a fixed suffix.
        mContext.getSharedPreferences(Constants.getSharedPreferences("GraphiteSubscriptions"), Context.MODE_PRIVATE)
                .edit().putLong(reader.getUsername() + "subscription_validUntilDate", System.currentTimeMillis() + 60000).commit();
        byte[] page = FileUtils.getImageFile(mContext, stored.getUrl(), new OkHttpClient(), true, "pagesecret01");
        // The first four bytes must be the start of the PNG signature, which shows the stored
        // bytes came back decrypted.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(page, 4));
        assertFalse(cached.exists());
        // Without a subscription the same page comes from the network into the cache.
        ParseUser.logOut();
        assertArrayEquals(page, FileUtils.getImageFile(mContext, stored.getUrl(), new OkHttpClient(), true, "pagesecret01"));
        // The cache file now exists, and the bytes equal those read from the stored copy.
        assertTrue(cached.exists());

        // My World's list is still open from the first part, and its delete button removes the
        // issue's folder.
        likedIssues.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertFalse(folder.exists());
        assertEquals(View.VISIBLE, likedIssues.getChildAt(0).findViewById(R.id.downloadButton).getVisibility());
    }

    @Test
    public void aCancelFromTheNotificationRemovesThePagesOfAPausedDownloadAndEndsIt() throws Exception {
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        // Registered before the download starts so the first progress event cannot be missed.
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            startDownload(events);
            File folder = new File(mContext.getFilesDir(), "issComic01");
            // Only one entry, because onProgress paused the download at progress 1.
            assertEquals(1, folder.list().length);

            // The notification's cancel action, while the download is paused after its first page.
            notification().actions[1].actionIntent.send();
            Backend.idleUntil(() -> null != events.mCanceled, 10);
            assertEquals("issComic01", events.mCanceled.issueId);
            assertFalse(folder.exists());
            // Joining for up to ten seconds gives the released thread time to end before its
            // liveness is checked.
            events.mWorker.join(10000);
            assertFalse("the paused download thread keeps running after the cancel", events.mWorker.isAlive());
            assertFalse(folder.exists()); // the released thread stores nothing more
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void aPauseFromTheNotificationOffersResumeAndASecondTapPauseAgain() throws Exception {
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            startDownload(events);
            // After onProgress has paused the download, the notification's first action reads
            // resume.
            assertEquals(mContext.getString(R.string.resume_label), notification().actions[0].title.toString());

            // The saved intent of the first action goes straight to a new receiver; the same
            // action that paused now resumes, and the label turns back.
            new PauseDownloadReceiver().onReceive(mContext, shadowOf(notification().actions[0].actionIntent).getSavedIntent());
            assertEquals(mContext.getString(R.string.pause_label), notification().actions[0].title.toString());
            // A resumed download runs to its end, so its thread finishes within the join.
            events.mWorker.join(10000);
            assertFalse("the resumed download does not end", events.mWorker.isAlive());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void anIssueThatCannotBeFetchedLeavesTheQueueAndTheServiceStops() {
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        // An id with no issue on the server makes the fetch fail.
        Intent start = new Intent(mContext, DownloadIssueService.class)
                .putExtra(DownloadIssueService.ISSUE_ID, "noSuchIss1").putExtra(DownloadIssueService.RELOAD_POSITION, 0);
        mService = Robolectric.buildService(DownloadIssueService.class, start).create().startCommand(0, 1);
        // The failed issue must leave the service with nothing queued, so the service stops
        // itself.
        Backend.idleUntil(() -> shadowOf(mService.get()).isStoppedBySelf(), 20);
    }

    /** Starts Low Tide's download in the service and waits for its worker. */
    private void startDownload(Events events) {
        // Returns once onProgress has recorded the worker, which happens after the pause was
        // requested.
        Intent start = new Intent(mContext, DownloadIssueService.class)
                .putExtra(DownloadIssueService.ISSUE_ID, "issComic01").putExtra(DownloadIssueService.RELOAD_POSITION, 0);
        mService = Robolectric.buildService(DownloadIssueService.class, start).create().startCommand(0, 1);
        Backend.idleUntil(() -> null != events.mWorker, 30);
    }

    private Notification notification() {
        // The notification is read anew at each call, so after a pause or resume this returns the
        // notification as last posted under NOTIFICATION_ID.
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(DownloadIssueService.NOTIFICATION_ID);
    }

    /** Pauses the download from its notification as soon as the first page is stored. */
    public class Events {
        /**
         * Both fields are written on posting threads and read on the test thread, hence volatile.
         */
        volatile Thread mWorker;
        volatile DownloadCanceledEvent mCanceled;

        @Subscribe
        public void onProgress(DownloadProgressEvent event) {
            // Only the first progress event pauses, so events after a resume pass through.
            if (1 == event.progress) {
                Intent pause = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
                new PauseDownloadReceiver().onReceive(mContext, pause);
                // @Subscribe in its default thread mode runs on the posting thread, so this is the
                // download's worker thread.
                mWorker = Thread.currentThread();
            }
        }

        @Subscribe
        public void onCanceled(DownloadCanceledEvent event) {
            mCanceled = event;
        }
    }

    private void like(Issue issue, boolean liked) {
        // Waits until the helper's cached like state matches, so the lists built next see the
        // change.
        PowFolioHelper.setIsLikedIssue(issue, liked, mContext);
        Backend.idleUntil(() -> liked == PowFolioHelper.getCacheIsLikedIssue(issue, mContext), 20);
    }
}
