/*
 * Downloads issue pages to internal storage from a foreground service, one issue at a time, and
 * shows progress in an ongoing notification. Each start intent adds an issue id to an
 * insertion-ordered map and queues a run on a single-thread executor. Each run fetches the first
 * queued issue from Parse, writes its page images into a folder named after the issue, and posts
 * progress events on the EventBus. It then removes the id and goes on to the next one until the
 * map is empty. The notification's pause and cancel buttons broadcast to PauseDownloadReceiver,
 * which reaches this service through the static instance to flip isPaused or call cancelDownload.
 */
package com.drabeza.powfolio.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.platform.messages.DownloadCanceledEvent;
import com.drabeza.powfolio.platform.messages.DownloadProgressEvent;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.DownloadIssueHelper;
import com.drabeza.powfolio.utils.FileUtils;
import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/** 
 * Serves for downloading issues while the app is working in background.
 */
public class DownloadIssueService extends Service {
    /**
     * Public so PauseDownloadReceiver can swap the pause and resume actions; progress updates from
     * the worker thread reuse this same builder, so they carry whichever actions it last set.
     */
    public NotificationCompat.Builder mNotificationBuilder;
    /**
     * Used by the foreground notification, by the progress updates and by the receiver, so all of
     * them replace one notification rather than posting new ones.
     */
    public static final int NOTIFICATION_ID = 2456;
    private NotificationManager mNotificationManager;
    /**
     * Written by the receiver on the main thread and read by the worker's page loop; volatile
     * makes the change visible to the worker without locking.
     */
    public volatile boolean isPaused = false;
    public static final String ISSUE_ID = "issue_id";
    public static final String RELOAD_POSITION = "reload_position";
    /**
     * Maps each queued issue id to the reload position from its start intent (-1 when the extra is
     * missing). Insertion order is download order, and every change to the map synchronizes on the
     * map itself.
     */
    private LinkedHashMap<String, Integer> mIssueIds;
    // One worker at a time; its thread ends as soon as no run is queued.
    private final ExecutorService mExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Set on the first start command that carries an intent and cleared in onDestroy, so
     * isInstanceCreated stays false between service creation and that first command.
     */
    private static DownloadIssueService mInstance;

    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_CANCEL = "action_cancel";
    /**
     * Extra key under which both action intents carry NOTIFICATION_ID.
     */
    public static final String NOTIFICATION_ID_ACTION_PAUSE = "action_pause_notification_id";

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are new in API 26 (and not a part of the support library). There is no need to create a notification
        // channel on older versions of Android.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // Both broadcast intents use request code 0, but their actions differ, so the system keeps
        // them as two distinct PendingIntents; with flags 0, an existing matching PendingIntent is
        // reused as is.
        Intent notificationIntent = new Intent(this, TitleDetailsActivity.class);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Intent pauseReceiverIntent = new Intent(this, PauseDownloadReceiver.class);
        pauseReceiverIntent.setAction(ACTION_PAUSE);
        pauseReceiverIntent.putExtra(NOTIFICATION_ID_ACTION_PAUSE, NOTIFICATION_ID);
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this,0, pauseReceiverIntent, 0);
        Intent cancelReceiverIntent = new Intent(this, PauseDownloadReceiver.class);
        cancelReceiverIntent.setAction(ACTION_CANCEL);
        cancelReceiverIntent.putExtra(NOTIFICATION_ID_ACTION_PAUSE, NOTIFICATION_ID);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this,0, cancelReceiverIntent, 0);
        // Starts with an indeterminate bar until the issue's page count is known; setOngoing keeps
        // the user from swiping it away while pages download.
        mNotificationBuilder = new NotificationCompat.Builder(this, getString(R.string.download_issue_service_channel))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.download_issue))
                .setProgress(0, 0,true)
                .setOnlyAlertOnce(true)
                .setContentIntent(notificationPendingIntent).setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mNotificationBuilder.setPriority(4);

        // The pause and cancel buttons are added only from API 23 up, since the check is strictly
        // greater than API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            mNotificationBuilder
                    .addAction(new NotificationCompat.Action(R.drawable.ic_pause_black_24dp, getString(R.string.pause_label),
                            pausePendingIntent))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_close_issue_24dp, getString(R.string.cancel_label),
                            cancelPendingIntent));
        }

        // From API 26 the service is promoted to the foreground with this notification; older
        // versions only post it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
        } else {
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }

        mIssueIds = new LinkedHashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service with nothing redelivered;
        // with no issue to download, the service stops.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        mInstance = this;

        String id = intent.getStringExtra(ISSUE_ID);
        int reloadPosition = intent.getIntExtra(RELOAD_POSITION, -1);
        // A start without an issue id queues nothing and stops the service.
        if (StringUtil.isNullOrEmpty(id)) {
            stopSelf();
        } else {
            // Putting an id that is already queued keeps its place in the LinkedHashMap order and
            // only replaces its reload position.
            synchronized (mIssueIds) {
                mIssueIds.put(id, reloadPosition);
            }
            // Each start queues a run on the single worker thread, so queued issues are processed
            // one at a time.
            mExecutor.execute(this::downloadIssue);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void downloadIssue() {
        // A queued run whose issues were already drained by an earlier run's chain of
        // stopOrContinue calls finds the map empty and returns at once.
        if (mIssueIds == null || mIssueIds.size() == 0) return;
        String issueId;
        synchronized (mIssueIds) {
            // The size is checked again under the lock because another thread can empty the map
            // between the two checks.
            if (mIssueIds.size() == 0) return;
            // Takes the oldest queued id, since the keySet of a LinkedHashMap iterates in
            // insertion order.
            issueId = (String) mIssueIds.keySet().toArray()[0];
        }
        if (StringUtil.isNullOrEmpty(issueId)) stopOrContinue();
        ParseObject parseObject = ParseObject.createWithoutData(Issue.class, issueId);
        Issue issue = null;
        try {
            // fetchIfNeeded is a blocking network call, which is why this work runs on the
            // executor thread; on failure the issue is dropped from the queue and the next one
            // starts.
            issue = (Issue) parseObject.fetchIfNeeded();
        } catch (ParseException e) {
            e.printStackTrace();
            removeFromQueue(issueId);
            stopOrContinue();
            return;
        }

        // When the helper reports the issue can no longer be downloaded, it is dropped the same
        // way.
        if (DownloadIssueHelper.downloadPreconditionsInvalidated(issue, getApplicationContext())) {
            removeFromQueue(issueId);
            stopOrContinue();
            return;
        }

        // The progress maximum starts as the raw page count; later updates count the pages
        // downloaded, the cover among them, so the bar can only reach full if every page reports.
        mNotificationBuilder.setProgress(issue.getPagesRawList().size(), 0, false);
        mNotificationBuilder.setContentText(issue.getIssueName());
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

        // The first event reports 0 pages of the raw page count and carries the reload position
        // stored for this id.
        EventBus.getDefault().post(new DownloadProgressEvent(0, issue.getPagesRawList().size(), issueId, mIssueIds.get(issueId)));

        // Pages go under the app's internal files directory in a folder named by the issue's
        // object id, such as files/<objectId>/; cancelDownload deletes the same path.
        File directory = getFilesDir();
        File issueFolder = new File(directory, issue.getObjectId());
        if (!issueFolder.exists()) {
            if (!issueFolder.mkdir()) {
                stopSelf();
                return;
            }
        }
        // A page is skipped without a progress update if its fetch or download fails, and the
        // progress counts the saved pages, so the bar then stops short of its maximum.
        int savedPages = 0;
        // The size of this list, not the raw list, is the progress maximum in every later update.
        List<Page> pages = issue.getPagesUsingFetch();
        for (Page page : pages) {
            // Busy-wait while the download is paused from the notification
            while (isPaused) {

            }
            Page newPage = null;
            try {
                newPage = (Page) page.fetchIfNeeded();
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }
            String fileUrl = newPage.getUrl();
            Uri uri = Uri.parse(fileUrl);
            try {
                String oldUrl = page.getUrl();
                // Asks for the JPEG form of each image: a URL ending in page1.jp2 or page1.jpf is
                // requested as page1.jpg.
                String newUrl = oldUrl.replace(".jp2", ".jpg");
                newUrl = newUrl.replace(".jpf", ".jpg");
                URL url = new URL(newUrl);
                InputStream is = url.openStream();
                // The local file name is the last path segment of that URL, so .../page1.jp2 is
                // saved as issueFolder/page1.jpg, and a later page with the same name overwrites
                // the earlier file.
                String fileName = newUrl.split("/")[newUrl.split("/").length - 1];
                File newFilePath = new File(issueFolder, fileName);
                DataInputStream dataInputStream = new DataInputStream(is);

                byte[] buffer = new byte[1024];
                int length;

                FileOutputStream fileOutputStream = new FileOutputStream(newFilePath);
                // Copies 1 KB at a time until read returns -1 at the end of the stream.
                while ((length = dataInputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, length);
                }
                is.close();
                fileOutputStream.close();
            } catch (IOException | SecurityException ex) {
                ex.printStackTrace();
                continue;
            }

            // cancelDownload removes the id from the map, so after a cancel this check fails and
            // no further progress is posted for the issue.
            if (mIssueIds.get(issueId) != null) {
                int pagesIndex = ++savedPages;
                mNotificationBuilder.setProgress(pages.size(), pagesIndex, false);
                mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                EventBus.getDefault().post(new DownloadProgressEvent(pagesIndex, pages.size(), issueId, mIssueIds.get(issueId)));
            }
        }
        // The issue is removed from the queue only after its page loop ends.
        removeFromQueue(issueId);
        stopOrContinue();
    }

    private void removeFromQueue(String id) {
        synchronized (mIssueIds) {
            mIssueIds.remove(id);
        }
    }

    /**
     * Goes on to the next queued issue by calling downloadIssue directly on the same worker
     * thread, so one run drains the whole queue; once the map is empty it clears the notification
     * and stops the service.
     */
    private void stopOrContinue() {
        if (mIssueIds.size() > 0) {
            downloadIssue();
        } else {
            mNotificationManager.cancel(NOTIFICATION_ID);
            stopSelf();
        }
    }

    /**
     * Deletes the folder, posts a cancel event and removes the offline-issues preference entry for
     * every queued issue, releases a paused download, then stops the service.
     */
    public void cancelDownload() {
        if (isInstanceCreated()) {
            File dir = getFilesDir();

            // Entries keyed by each cancelled issue id are removed from this file; apply writes
            // the edits in the background after the loop.
            SharedPreferences sharedPreferences = getSharedPreferences(Constants.getSharedPreferences(
                    "GraphiteOfflineIssues"), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The map lock is held across the whole loop, so the worker's removeFromQueue waits
            // until every id is gone; each cancel event carries that id's reload position, read
            // before its removal.
            synchronized (mIssueIds) {
                while (mIssueIds.size() > 0) {
                    String id = (String) mIssueIds.keySet().toArray()[0];
                    File issueFile = new File(dir, id);
                    FileUtils.deleteRecursive(issueFile);
                    EventBus.getDefault().post(new DownloadCanceledEvent(id, mIssueIds.get(id)));
                    mIssueIds.remove(id);
                    editor.remove(id);
                }
            }
            editor.apply();
            // A paused download thread is released, so it ends instead of waiting for ever.
            isPaused = false;

            mNotificationManager.cancel(NOTIFICATION_ID);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown refuses new runs but lets a queued or running one finish; clearing the instance
        // makes the receiver ignore later button presses.
        mExecutor.shutdown();
        mInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isInstanceCreated() {
        return mInstance != null;
    }

    public static DownloadIssueService getInstance() {
        return mInstance;
    }

    /**
     * Adds an id only if it is not already queued and reports whether it did. No executor run is
     * queued here, so the id is downloaded when a running download's stopOrContinue finds it.
     * Requires isInstanceCreated to be true.
     */
    public static boolean addToDownloadQueue(String id, int reloadPosition) {
        synchronized (mInstance.mIssueIds) {
            if (!mInstance.mIssueIds.containsKey(id)) {
                mInstance.mIssueIds.put(id, reloadPosition);
                return true;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannel() {
        // The same string serves as the channel id and its visible name; IMPORTANCE_HIGH lets the
        // notification appear as a heads-up, and VISIBILITY_PRIVATE hides its content on a secure
        // lock screen.
        NotificationChannel notificationChannel = new NotificationChannel(
                getString(R.string.download_issue_service_channel),
                getString(R.string.download_issue_service_channel),
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableLights(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The group is created before the channel that names it.
            NotificationChannelGroup group = new NotificationChannelGroup(
                    getString(R.string.download_issue_group),
                    getString(R.string.download_issue));
            notificationManager.createNotificationChannelGroup(group);
            notificationChannel.setGroup(getString(R.string.download_issue_group));
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
