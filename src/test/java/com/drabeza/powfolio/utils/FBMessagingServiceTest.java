/*
 * Drives FBMessagingService with Firebase data messages and follows each posted notification to
 * the screen it opens. A message carries its JSON under the "data" key. Tapping a notification
 * sends its PendingIntent, which starts the push-handling trampoline. The test then builds that
 * trampoline, waits for it to finish, and reads the activity it started. The tests also cover the
 * region lock, the settings switch that turns pushes off, several notifications shown at once, and
 * the new-token path that writes the installation to the Parse server.
 */
package com.drabeza.powfolio.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.PlaylistDetailActivity;
import com.drabeza.powfolio.screens.PublisherDetailsActivity;
import com.drabeza.powfolio.screens.PushNotificationsHandlingActivity;
import com.drabeza.powfolio.screens.ReadIssueActivity;
import com.drabeza.powfolio.screens.RepliesActivity;
import com.drabeza.powfolio.screens.SettingsActivity;
import com.drabeza.powfolio.screens.SplashActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push data message: its notification, the screen its tap opens, the setting and the token. */
@RunWith(RobolectricTestRunner.class)
public class FBMessagingServiceTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private FBMessagingService mService;
    private NotificationManager mManager;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        // Waits, with a limit of 20, until the current Parse user has an object id; the lookups
        // the trampoline makes rely on a saved user.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        // create() runs the service's onCreate, so onMessageReceived is called on a fully set-up
        // service.
        mService = Robolectric.buildService(FBMessagingService.class).create().get();
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists the notifications actually posted, so the count of shown notifications
        // can be checked.
        mNotifications = shadowOf(mManager);
    }

    @Test
    public void aPushWithAnIssueOpensItsReaderAtItsPage() {
        Intent reader = tap(push("{\"message\":{\"title\":\"New issue\",\"body\":\"Low Tide is out\"},"
                + "\"objectType\":\"Issue\",\"objectId\":\"issComic01\"}"));
        assertEquals(ReadIssueActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getBooleanExtra("IsOpenIssue", false));
        // An issue push opens the reader at page 0.
        assertEquals(0, reader.getIntExtra("IsOpenIssuePageNo", -1));

        Activity screen = Robolectric.buildActivity(ReadIssueActivity.class, reader).setup().get();
        // Pages load asynchronously, so the test waits for the adapter to hold at least one page
        // before it reads the current item.
        Backend.idleUntil(() -> 0 < ((ViewPager) screen.findViewById(R.id.readerViewPager)).getAdapter().getCount(), 20);
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.readerViewPager)).getCurrentItem());
        assertEquals("issComic01", Engine.getInstance().currentIssue.getObjectId());
    }

    @Test
    public void aPushWithAnIssueLockedForTheUsersRegionOpensNoReader() {
        // The device's region is US: Crossing is locked for US.
        assertNull(open("Issue", "issLocked1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The trampoline starts no screen and shows a dialog instead; the dialog's text is
        // collected from its whole view tree.
        assertTrue(null != dialog && Ui.texts(dialog.getWindow().getDecorView()).contains("Content unavailable in your region!"));
    }

    @Test
    public void eachObjectTypeOpensItsScreenAndAnyOtherTheStart() {
        // Each known object type puts the fetched object on the Engine before its detail screen
        // starts.
        assertEquals(TitleDetailsActivity.class.getName(), open("Title", "titComic01").getComponent().getClassName());
        assertEquals("titComic01", Engine.getInstance().currentTitle.getObjectId());
        assertEquals(PlaylistDetailActivity.class.getName(), open("Playlist", "plGlobal01").getComponent().getClassName());
        assertEquals("plGlobal01", Engine.getInstance().currentPlaylist.getObjectId());
        assertEquals(PublisherDetailsActivity.class.getName(), open("Publisher", "pubKite001").getComponent().getClassName());
        assertEquals("pubKite001", Engine.getInstance().currentPublisher.getObjectId());
        Intent replies = open("Comment", "cmtIssue01");
        assertEquals(RepliesActivity.class.getName(), replies.getComponent().getClassName());
        // A comment is not put on the Engine; its id travels as the "commentId" extra.
        assertEquals("cmtIssue01", replies.getStringExtra("commentId"));
        // An unknown type such as Genre, and an issue id with no matching row, both fall back to
        // the splash screen.
        assertEquals(SplashActivity.class.getName(), open("Genre", "genAdvntr1").getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), open("Issue", "noSuchIss1").getComponent().getClassName());
    }

    @Test
    public void aPushWithoutDataShowsNothing() {
        // A message with no "data" key posts no notification.
        mService.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("other", "x").build());
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void twoPushesShownTogetherEachOpenTheirOwnScreen() {
        mService.onMessageReceived(message("{\"message\":{\"title\":\"A title\",\"body\":\"New\"},\"objectType\":\"Title\",\"objectId\":\"titComic01\"}"));
        mService.onMessageReceived(message("{\"message\":{\"title\":\"A publisher\",\"body\":\"New\"},\"objectType\":\"Publisher\",\"objectId\":\"pubKite001\"}"));
        // Both stay shown, so a second notification does not replace the first.
        assertEquals(2, mNotifications.size());
        Notification title = null;
        Notification publisher = null;
        for (Notification shown : mNotifications.getAllNotifications()) {
            // The notifications are matched by title because the shadow's list order is not relied
            // on.
            if ("A title".equals(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                title = shown;
            } else {
                publisher = shown;
            }
        }
        // The later push first, then the earlier one.
        assertEquals(PublisherDetailsActivity.class.getName(), tap(publisher).getComponent().getClassName());
        assertEquals(TitleDetailsActivity.class.getName(), tap(title).getComponent().getClassName());
    }

    @Test
    public void pushesTurnedOffInSettingsShowNothingAndANewTokenIsStoredOnTheInstallation() throws Exception {
        // A message with only "alert" and no "message" object falls back to the title "Graphite".
        push("{\"alert\":\"Hello\"}");
        Notification shown = mNotifications.getAllNotifications().get(0);
        assertEquals("Graphite", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // One click on the switch turns pushes off, starting from the state left by the earlier
        // steps.
        settings.findViewById(R.id.pushNotificationsSwitch).performClick();
        // Clears the earlier notification so the size check counts only what the next message
        // posts.
        mManager.cancelAll();
        mService.onMessageReceived(message("{\"alert\":\"Hello again\"}"));
        assertEquals(0, mNotifications.size());

        // The nanoTime suffix makes the token unique, so the server query matches only the row
        // this run writes.
        String token = "token-" + System.nanoTime();
        mService.onNewToken(token);
        String where = "{\"deviceToken\":\"" + token + "\",\"pushType\":\"gcm\",\"installationId\":\""
                + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        // onNewToken saves the installation in the background; the test waits until exactly one
        // row has this token, the type "gcm" and this device's installation id.
        Backend.idleUntil(() -> {
            try {
                return 1 == Backend.find("_Installation", where).length();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20);
    }

    /**
     * Puts the whole JSON payload under the single "data" key the service reads.
     */
    private static RemoteMessage message(String data) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("data", data).build();
    }

    /** Hands the data message to the service and returns the notification it shows. */
    private Notification push(String data) {
        mService.onMessageReceived(message(data));
        List<Notification> shown = mNotifications.getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** Taps the notification and returns the screen its trampoline starts. */
    private Intent tap(Notification notification) {
        try {
            // Sends the content intent; the activity it starts is recorded on the application's
            // shadow.
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Intent intent = shadowOf(mContext).getNextStartedActivity();
        // The trampoline's work is asynchronous, so the test waits until it finishes and only then
        // reads what it started.
        Activity trampoline = Robolectric.buildActivity(PushNotificationsHandlingActivity.class, intent).setup().get();
        Backend.idleUntil(trampoline::isFinishing, 20);
        return shadowOf(trampoline).getNextStartedActivity();
    }

    private Intent open(String objectType, String objectId) {
        // Clears earlier notifications, because push requires exactly one to be shown.
        mManager.cancelAll();
        return tap(push("{\"message\":{\"title\":\"News\",\"body\":\"Something new\"},"
                + "\"objectType\":\"" + objectType + "\",\"objectId\":\"" + objectId + "\"}"));
    }
}
