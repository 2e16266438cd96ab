/*
 * Builds a new read list from an issue's overflow menu as the seeded reader, then checks the rows
 * saved on the server. The flow is passed by hand from the title screen's overflow dialog and its
 * child fragment to NewReadListActivity. From there it goes to AddItemToReadListActivity, which is
 * started for a result; that result is fed back so the new-list screen finishes. The list name is
 * made unique with System.nanoTime, and both the assertions and the cleanup find the list by it.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.fragments.IssueOverflowDialogFragment;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new read list made from an issue's overflow (NewReadListActivity, AddItemToReadListActivity). */
@RunWith(RobolectricTestRunner.class)
public class NewReadListActivityTest {
    /**
     * Each test instance gets its own name, so finds by name match only the list this run created.
     */
    private final String mName = "List " + System.nanoTime();

    @After
    public void removeTheList() throws Exception {
        JSONArray lists = Backend.find("Playlist", "{\"name\":\"" + mName + "\"}");
        for (int i = 0; i < lists.length(); i++) {
            JSONArray items = lists.getJSONObject(i).optJSONArray("playlistItems");
            // The null check covers a list saved without items, and item rows are deleted before
            // the list that points to them.
            for (int j = 0; null != items && j < items.length(); j++) {
                Backend.delete("PlaylistItem", items.getJSONObject(j).getString("objectId"));
            }
            Backend.delete("Playlist", lists.getJSONObject(i).getString("objectId"));
        }
        ParseUser.logOut();
    }

    @Test
    public void aReadListWithoutANameIsRefusedAndANamedOneIsSavedWithTheIssue() throws Exception {
        ParseUser.logIn("reader", "reader-pass-1");
        // The title screen is built without an intent, so the title is set on Engine beforehand,
        // with its publisher included in the same query.
        Engine.getInstance().currentTitle = ParseQuery.getQuery(Title.class).include("publisher").get("titWebcm01");
        TitleDetailsActivity title = Robolectric.buildActivity(TitleDetailsActivity.class).setup().get();
        RecyclerView issues = title.findViewById(R.id.issuesRecyclerView);
        Backend.idleUntil(() -> null != issues.getAdapter() && issues.getChildCount() > 0, 20);
        issues.getChildAt(0).findViewById(R.id.moreButtonImageView).performClick();
        // The short idle lets the dialog fragment attach before the fragment manager is searched.
        Ui.idle(500);
        Fragment overflow = null;
        // If more than one overflow fragment is attached, the last one found is used.
        for (Fragment fragment : title.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IssueOverflowDialogFragment) {
                overflow = fragment;
            }
        }
        overflow.requireView().findViewById(R.id.readListTextView).performClick();
        Ui.idle(500);
        // Choosing read list opens a child fragment inside the overflow dialog, and its first
        // fragment holds the new-list button.
        overflow.getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.newReadListButton).performClick();

        // The intent started by the new-list button is replayed to build the new-list screen.
        NewReadListActivity newList = Robolectric.buildActivity(NewReadListActivity.class,
                shadowOf(title).getNextStartedActivity()).setup().get();
        View next = newList.findViewById(R.id.nextButton);
        EditText name = ((TextInputLayout) newList.findViewById(R.id.playlistNameTextInput)).getEditText();
        // Next is enabled only while the name is non-empty, including after the text is cleared
        // again.
        assertFalse(next.isEnabled());
        name.setText(mName);
        assertTrue(next.isEnabled());
        name.setText("");
        assertFalse(next.isEnabled());
        name.setText(mName);
        ((TextInputLayout) newList.findViewById(R.id.playlistDescriptionTextInput)).getEditText().setText("Cats at work");
        next.performClick();

        // The add-item screen is started for a result, and its result is later delivered back by
        // hand with receiveResult.
        ShadowActivity.IntentForResult addItem = shadowOf(newList).getNextStartedActivityForResult();
        AddItemToReadListActivity add = Robolectric.buildActivity(AddItemToReadListActivity.class, addItem.intent).setup().get();
        // The header joins a fixed prefix with the list name, which shows the name travelled in
        // the intent.
        assertNotNull(Ui.text(add.getWindow().getDecorView(), "Add to read list: " + mName));
        assertNotNull(Ui.text(add.getWindow().getDecorView(), "Monday"));
        add.findViewById(R.id.doneButton).performClick();
        Backend.idleUntil(add::isFinishing, 20);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(newList).receiveResult(addItem.intent, Activity.RESULT_OK, null);
        assertTrue(newList.isFinishing());

        // The saved list is checked for type user, age rating A, the description, the reader as
        // owner, and a first item that points at the issue.
        JSONObject list = Backend.find("Playlist", "{\"name\":\"" + mName + "\"}").getJSONObject(0);
        assertEquals("user", list.getString("type"));
        assertEquals("A", list.getString("age_rating"));
        assertEquals("Cats at work", list.getString("descriptionShort"));
        assertEquals("usrReader1", list.getJSONObject("user").getString("objectId"));
        String item = list.getJSONArray("playlistItems").getJSONObject(0).getString("objectId");
        assertEquals("issWebcm01", Backend.find("PlaylistItem", "{\"objectId\":\"" + item + "\"}")
                .getJSONObject(0).getJSONObject("issue").getString("objectId"));
    }
}
