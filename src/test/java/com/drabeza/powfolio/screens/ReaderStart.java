package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the readers: loads a seeded issue as a title page loads its issues, opens it
 * through IssueReaderHelper as the app does and builds the reader it starts; reads what a view
 * shows and what the server stored.
 */
final class ReaderStart {

    private ReaderStart() {
    }

    /** Clears what another screen may have left in the Engine. */
    static void clearEngine() {
        Engine.getInstance().currentIssue = null;
        Engine.getInstance().currentTitle = null;
        Engine.getInstance().nextIssueCallbacks = null;
        Engine.getInstance().viewPagerControlCallbacks = null;
    }

    /** The issue with its title and publisher, as PowFolioHelper.loadIssues brings it. */
    static Issue load(String issueId) throws ParseException {
        return ParseQuery.getQuery(Issue.class).include("title").include("title.publisher").get(issueId);
    }

    /** Opens the issue from the application context and returns the intent of the reader started. */
    static Intent open(Issue issue) {
        Application app = RuntimeEnvironment.getApplication();
        IssueReaderHelper.openIssue(issue, app);
        Intent[] started = new Intent[1];
        Backend.idleUntil(() -> null != (started[0] = shadowOf(app).getNextStartedActivity()), 20);
        return started[0];
    }

    /** Builds the activity that the intent names. */
    static <T extends Activity> T build(Intent intent) throws ClassNotFoundException {
        return ReaderStart.<T>controller(intent).get();
    }

    /** Builds the activity that the intent names and returns its controller. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> controller(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Like Backend.idleUntil, but the looper's clock moves on as time passes, so that delayed work
     * such as Picasso's batched image deliveries runs.
     */
    static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The colour at the centre of what the view draws. */
    static int centreColour(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The colour the seed gives page n (1-based) of a title with the given colour. */
    static int pageColour(int n, int red, int green, int blue) {
        return Color.rgb((red + 37 * n) % 256, (green + 74 * n) % 256, (blue + 111 * n) % 256);
    }

    /** The current user's OpenIssue rows for an issue. */
    static JSONArray openIssues(String issueId) throws Exception {
        return Backend.find("OpenIssue", "{\"issue\":" + pointer("Issue", issueId) + ",\"user\":"
                + pointer("_User", ParseUser.getCurrentUser().getObjectId()) + "}");
    }

    static String pointer(String className, String objectId) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
    }
}
