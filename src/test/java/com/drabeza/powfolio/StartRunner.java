package com.drabeza.powfolio;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.screens.SplashActivity;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of the app's start (README): launches the launcher activity under the real
 * application, follows the activities it starts, lets the main looper run while the backend answers,
 * then prints the visible texts (and the ids of the icon buttons shown) and saves a PNG of the screen
 * to target/start/. A service that the screen starts is run as the system would run it.
 * Optional: -Dstart.activity=com.drabeza.powfolio.screens.X -Dstart.extras=key=value,flag=true,n=3
 * -Dstart.seconds=15 -Dstart.data=https://links.example/harbor (a VIEW intent's link)
 * -Dstart.login=user:password (logs in first). With -Dstart.issue=<issueId> the issue is then loaded
 * as a title page loads it and opened through IssueReaderHelper.openIssue from the screen in front
 * (with the extras, if any). -Dstart.taps=My World,Subscribed,@id/x then taps, in turn, what shows
 * each text (or has the id; @id/x/y: y within x; @id/list/2/y: y in the list's row 2), in a dialog
 * in front first; @end/x scrolls list x to its last row, @next/x swipes pager x to its next page,
 * @back presses back. A finished activity gives way to the one behind it, which gets its result and
 * resumes. A dialog showing at the end has its texts printed too.
 * Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartRunner {

    /** The activities behind the one in front, the last started on top. */
    private static final Deque<Activity> BEHIND = new ArrayDeque<>();
    /** The controller of each activity shown, and the activities started for a result. */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();
    private static final Set<Activity> FOR_RESULT = new HashSet<>();

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", SplashActivity.class.getName());
        Intent intent = new Intent().setClassName("com.graphite.graphitecomics", name);
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        if (null != System.getProperty("start.data")) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("start.data")));
        }
        String[] login = System.getProperty("start.login", "").split(":", 2);
        if (login.length == 2) ParseUser.logIn(login[0], login[1]);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        Activity activity = follow(controller.get());
        String issueId = System.getProperty("start.issue");
        if (null != issueId) {
            Issue issue = ParseQuery.getQuery(Issue.class).include("title").include("title.publisher").get(issueId);
            IssueReaderHelper.openIssue(issue, activity, intent.getExtras());
        }
        activity = settle(activity, Integer.getInteger("start.seconds", 12));
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            View root = activity.getWindow().getDecorView();
            if (tap.startsWith("@end/")) {
                RecyclerView list = (RecyclerView) find(root, "@id/" + tap.substring(5), activity);
                list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
                activity = settle(activity, 6);
                System.out.println("== scrolled " + tap + ": " + list.getAdapter().getItemCount() + " rows");
                continue;
            }
            if (tap.equals("@back")) {
                activity.onBackPressed();
                activity = settle(activity, 6);
                System.out.println("== back");
                continue;
            }
            if (tap.startsWith("@next/")) {
                ViewPager pager = (ViewPager) find(root, "@id/" + tap.substring(6), activity);
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                activity = settle(activity, 3);
                System.out.println("== swiped " + tap + ": page " + pager.getCurrentItem());
                continue;
            }
            // A dialog in front is searched first.
            Dialog shown = ShadowDialog.getLatestDialog();
            View view = null == shown || !shown.isShowing() ? null : find(shown.getWindow().getDecorView(), tap, activity);
            view = null == view ? find(root, tap, activity) : view;
            while (null != view && !view.isClickable()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            System.out.println("== tap " + tap + (null == view ? ": not shown" : ""));
            if (null != view) view.performClick();
            activity = settle(activity, 6);
        }
        System.out.println("== screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (null != dialog && dialog.isShowing()) {
            System.out.println("== dialog:");
            printTexts(dialog.getWindow().getDecorView(), "");
        }
        File dir = new File("target/start");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    /** Lets the screen run for the given seconds, following the activities it starts; returns the one in front. */
    private static Activity settle(Activity activity, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (System.currentTimeMillis() < end) {
            // The looper's clock moves on with the real one, so delayed work (Picasso's batches,
            // timers) runs as on a device.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity = follow(activity);
            Thread.sleep(100);
        }
        return activity;
    }

    /**
     * Goes back from a finished activity to the one behind it, handing back its result and
     * resuming it; starts the services and the activity that the one in front started, if any
     * (the one behind pauses); returns the one now in front.
     */
    @SuppressWarnings("unchecked")
    private static Activity follow(Activity activity) {
        while (activity.isFinishing() && !BEHIND.isEmpty()) {
            Activity finished = activity;
            activity = BEHIND.pop();
            System.out.println("== back to " + activity.getClass().getName());
            if (FOR_RESULT.remove(finished)) {
                Shadows.shadowOf(activity).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                        Shadows.shadowOf(finished).getResultIntent());
            }
            if (!activity.isFinishing()) CONTROLLERS.get(activity).resume();
            CONTROLLERS.remove(finished).close();
        }
        for (Intent service; null != (service = Shadows.shadowOf(activity).getNextStartedService()); ) {
            System.out.println("== service " + service.getComponent().getClassName());
            try {
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        while (null != next) {
            System.out.println("== started " + next.getComponent().getClassName());
            ShadowActivity.IntentForResult forResult = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                CONTROLLERS.get(activity).pause();
                ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next).setup();
                CONTROLLERS.put(started.get(), started);
                if (null != forResult && forResult.intent.filterEquals(next)) {
                    Shadows.shadowOf(activity).getNextStartedActivityForResult();
                    FOR_RESULT.add(started.get());
                }
                BEHIND.push(activity);
                activity = started.get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The view with the id (@id/x, or @id/x/y for y within x; @id/list/2/y: y in the list's row 2) or showing the text. */
    private static View find(View root, String tap, Activity activity) {
        if (!tap.startsWith("@id/")) return Ui.text(root, tap);
        for (String id : tap.substring(4).split("/")) {
            if (id.matches("\\d+") && root instanceof RecyclerView) {
                RecyclerView.ViewHolder row = ((RecyclerView) root).findViewHolderForAdapterPosition(Integer.parseInt(id));
                root = null == row ? null : row.itemView;
                continue;
            }
            root = null == root ? null : root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        }
        return root;
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ImageButton && View.NO_ID != view.getId()) {
            System.out.println(indent + "ImageButton: @id/" + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent + " ");
        }
    }
}
