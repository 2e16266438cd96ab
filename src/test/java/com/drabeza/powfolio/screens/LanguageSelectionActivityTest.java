package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.User;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Content languages (from Settings' "other languages"): a checked language is saved on close. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionActivityTest {

    @Test
    public void aCheckedLanguageIsSavedWhenTheScreenCloses() throws Exception {
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId()
                && !((User) ParseUser.getCurrentUser()).getUserLanguages().isEmpty(), 20);
        // The start's save callback fetches the user, which replaces the language list; this fetch
        // waits behind it, so the screen edits the list the user keeps.
        shadowOf(Looper.getMainLooper()).idle();
        ParseUser.getCurrentUser().fetch();
        String id = ParseUser.getCurrentUser().getObjectId();
        ActivityController<LanguageSelectionActivity> controller = Robolectric.buildActivity(LanguageSelectionActivity.class,
                new Intent().putExtra("type", "others")).setup();
        RecyclerView list = controller.get().findViewById(R.id.languagesRecyclerView);
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 3 && null != list.findViewHolderForAdapterPosition(1), 20);

        // English, German, Spanish by name: German is the second row.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.languageCheckBox).performClick();
        controller.pause().stop().destroy();
        Backend.idleUntil(() -> String.valueOf(languages(id)).contains("rhBHbRg7LG"), 20);
        assertTrue(languages(id).toString().contains("a8YzJ5miMh"));
    }

    private static JSONArray languages(String userId) {
        try {
            return Backend.find("_User", "{\"objectId\":\"" + userId + "\"}").getJSONObject(0).optJSONArray("languages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
