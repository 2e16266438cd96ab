/*
 * Handles the pause and cancel buttons of the download notification, reaching the running
 * DownloadIssueService through its static instance. A pause broadcast toggles the service's
 * isPaused flag and reposts the notification with its buttons rebuilt. A cancel broadcast calls
 * cancelDownload. Broadcasts are ignored when no service instance is recorded.
 */
package com.drabeza.powfolio.platform;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.StringUtil;

public class PauseDownloadReceiver extends BroadcastReceiver {

    public PauseDownloadReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction is checked for null before the switch because switching on a null string
        // throws NullPointerException.
        if (intent != null && intent.getAction() != null &&
                DownloadIssueService.isInstanceCreated() && !StringUtil.isNullOrEmpty(intent.getAction())) {
            switch (intent.getAction()) {
                case DownloadIssueService.ACTION_PAUSE:
                    // The flag is read by the worker's page loop, which waits while it is true; a
                    // second press sets it back.
                    DownloadIssueService.getInstance().isPaused = !DownloadIssueService.getInstance().isPaused;

                    // These intents match the service's own by component, action and request code
                    // 0, so getBroadcast with flags 0 returns the same PendingIntents.
                    Intent pauseReceiverIntent = new Intent(context, PauseDownloadReceiver.class);
                    pauseReceiverIntent.setAction(DownloadIssueService.ACTION_PAUSE);
                    pauseReceiverIntent.putExtra(DownloadIssueService.NOTIFICATION_ID_ACTION_PAUSE, DownloadIssueService.NOTIFICATION_ID);
                    PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context,0, pauseReceiverIntent, 0);
                    Intent cancelReceiverIntent = new Intent(context, PauseDownloadReceiver.class);
                    cancelReceiverIntent.setAction(DownloadIssueService.ACTION_CANCEL);
                    cancelReceiverIntent.putExtra(DownloadIssueService.NOTIFICATION_ID_ACTION_PAUSE, DownloadIssueService.NOTIFICATION_ID);
                    PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context,0, cancelReceiverIntent, 0);
                    // The actions are rebuilt so the first button shows resume while paused and
                    // pause otherwise, and the notification is posted again with them.
                    DownloadIssueService.getInstance().mNotificationBuilder.mActions.clear();
                    DownloadIssueService.getInstance().mNotificationBuilder
                            .addAction(DownloadIssueService.getInstance().isPaused ? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp,
                            context.getString(DownloadIssueService.getInstance().isPaused ? R.string.resume_label : R.string.pause_label), pausePendingIntent)
                            .addAction(R.drawable.ic_close_issue_24dp, context.getString(R.string.cancel_label),
                            cancelPendingIntent);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                            DownloadIssueService.NOTIFICATION_ID, DownloadIssueService.getInstance().mNotificationBuilder.build());
                    break;
                // Cancel deletes every queued issue's folder and stops the service, whether or not
                // the download is paused.
                case DownloadIssueService.ACTION_CANCEL:
                    DownloadIssueService.getInstance().cancelDownload();
                    break;
            }
        }
    }
}
