/*
 * Exercises SettingsActivity for users made by ownUser: the account name and subscription label,
 * the push switch stored in shared preferences, the max age rating chips and their password guard,
 * the language screens, and a narrower rating narrowing the main feed. Changes are verified on the
 * server by reading the user row back with stored, and every wait in this file goes through
 * Backend.idleUntil. The guarded test depends on order: the guard is saved before the screen
 * opens, and each password check has to settle before the next tap. The session is logged out
 * after each test.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.utils.Constants;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.drabeza.powfolio.screens.ForgotPasswordActivityTest.ownUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: account, subscription, max age rating with its password check, push, languages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void theAccountIsShownAndRatingPushAndLanguagesAreSet() throws Exception {
        String name = ownUser("settings", "settings-pass-1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The subscription label is set asynchronously, so the test waits for it to read the
        // subscribe-today text before checking the name.
        Backend.idleUntil(() -> settings.getString(R.string.subscribe_today_label).equals(text(settings, R.id.subscriptionStatusTextView)), 20);
        assertEquals(name, text(settings, R.id.userNameTextView));

        settings.findViewById(R.id.pushNotificationsSwitch).performClick();
        // getBoolean defaults to true here, so the assertion passes only if the click actually
        // wrote false under allowPush.
        assertFalse(settings.getSharedPreferences(Constants.getSharedPreferences("GraphiteGeneralStuff"), Context.MODE_PRIVATE)
                .getBoolean("allowPush", true));

        settings.findViewById(R.id.imageViewT).performClick();
        // Tapping the T chip stores "T" as max_age_rating on the user row and sets RESULT_OK, the
        // result the main screen receives in the feed test.
        Backend.idleUntil(() -> "T".equals(stored(name).optString("max_age_rating")), 20);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        settings.findViewById(R.id.otherLanguagesLayout).performClick();
        Intent languages = shadowOf(settings).getNextStartedActivity();
        assertEquals(LanguageSelectionActivity.class.getName(), languages.getComponent().getClassName());
        // One LanguageSelectionActivity serves both lists, told apart by the type extra: "others"
        // here and "primary" in the next test.
        assertEquals("others", languages.getStringExtra("type"));
    }

    @Test
    public void thePrimaryLanguageIsTheUsersFirstAndItsChoiceIsSavedFirst() throws Exception {
        String name = ownUser("primary", "primary-pass-1");
        String id = ParseUser.getCurrentUser().getObjectId();
        // The user row gets two Language pointers; the screen shows the first of them as primary,
        // English here.
        Backend.save("_User", id, "{\"languages\":[" + ReaderStart.pointer("Language", "a8YzJ5miMh") + "," + ReaderStart.pointer("Language", "pbxtrXHBXN") + "]}");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Backend.idleUntil(() -> "English".equals(text(settings, R.id.primaryLanguageTextView)), 20);

        settings.findViewById(R.id.primaryLanguageLayout).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals("primary", opened.getStringExtra("type"));
        ActivityController<LanguageSelectionActivity> choice = Robolectric.buildActivity(LanguageSelectionActivity.class, opened).setup();
        RecyclerView list = choice.get().findViewById(R.id.languagesRecyclerView);
        // Three languages are listed by name; the wait also needs row 1's view holder, which
        // exists only after layout.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 3 && null != list.findViewHolderForAdapterPosition(1), 20);
        // English, German, Spanish by name: German is the second row.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.languageRadioButton).performClick();
        // The selection screen goes through pause, stop and destroy, as when the user leaves it,
        // before the saved array is read.
        choice.pause().stop().destroy();
        // Only the first pointer in languages is checked, since the chosen primary language must
        // be stored at the front.
        Backend.idleUntil(() -> "rhBHbRg7LG".equals(stored(name).optJSONArray("languages").optJSONObject(0).optString("objectId")), 20);
        // Settings is paused and resumed, as on return from the selection screen, before its
        // primary language is expected to read German.
        controller.pause().resume();
        Backend.idleUntil(() -> "German".equals(text(settings, R.id.primaryLanguageTextView)), 20);
    }

    @Test
    public void aGuardedRatingChangesOnlyWithTheRightPassword() throws Exception {
        String name = ownUser("guarded", "guarded-pass-1");
        // The guard is set on the server, so the switch shows it only once the screen's own fetch
        // of the user is done; that fetch would otherwise reset a switch tapped before it ends.
        Backend.save("_User", ParseUser.getCurrentUser().getObjectId(), "{\"change_max_age_rating_does_require_password\":true}");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat guard = settings.findViewById(R.id.passwordRequiredSwitch);
        Backend.idleUntil(guard::isChecked, 20);

        settings.findViewById(R.id.imageViewAll).performClick();
        // A wrong password must show the validation error somewhere in the activity's view tree,
        // found by the recursive shows helper, and leave the rating unchanged.
        confirm("not-the-password");
        Backend.idleUntil(() -> shows(settings.getWindow().getDecorView(), settings.getString(R.string.error_validating_password)), 20);
        assertFalse("A".equals(stored(name).optString("max_age_rating")));

        settings.findViewById(R.id.imageViewAll).performClick();
        confirm("guarded-pass-1");
        // The switch's password check logs in again; the rating's save, once answered, would make the
        // user it started with current again, so it is to end first.
        Backend.idleUntil(() -> "A".equals(stored(name).optString("max_age_rating")) && Backend.quiet(), 20);

        // Switching the guard off also asks for the password; optBoolean defaults to true, so a
        // missing field cannot pass as false.
        guard.performClick();
        confirm("guarded-pass-1");
        Backend.idleUntil(() -> !stored(name).optBoolean("change_max_age_rating_does_require_password", true), 20);
    }

    @Test
    public void aNarrowerMaxAgeRatingNarrowsTheFeed() {
        // The test starts from the main screen so the settings result flows back into a live feed,
        // which shows 4 trending items before the change.
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.mainFeedRecyclerView);
        // The current user must have an object id before its username is taken and its row looked
        // up by stored.
        Backend.idleUntil(() -> Ui.trendingCount(feed) == 4 && null != ParseUser.getCurrentUser().getObjectId(), 20);
        String name = ParseUser.getCurrentUser().getUsername();

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings is opened from the navigation menu, so its intent is taken as a for-result
        // start by the main screen.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        settings.findViewById(R.id.imageViewAll).performClick();
        Backend.idleUntil(() -> "A".equals(stored(name).optString("max_age_rating")), 20);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        settings.finish();
        // Finishing settings and handing RESULT_OK back through receiveResult stands in for the
        // system's return; under rating A the feed then drops from 4 trending items to 2.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Backend.idleUntil(() -> Ui.trendingCount(feed) == 2, 30);
    }

    /** Types the password into the confirm dialog that is showing and presses its OK button. */
    private static void confirm(String password) {
        // The latest dialog is the one the rating chip or the guard switch has just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The password field is found by type, walking the dialog's decor view, rather than by id.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static JSONObject stored(String name) {
        try {
            // Looks the user up by username; getJSONObject(0) throws when no row matched, and any
            // exception becomes an AssertionError so the wait lambdas can call this.
            return Backend.find("_User", "{\"username\":\"" + name + "\"}").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when none exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (null != found) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for any TextView whose whole text equals the given string exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
