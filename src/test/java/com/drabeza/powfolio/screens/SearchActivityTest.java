/*
 * Drives SearchActivity against the seeded backend. A query can arrive through the searchQuery
 * extra or be submitted through the field's IME search action, and results are checked by the
 * title names the adapter holds. The first test taps a result and expects TitleDetailsActivity to
 * start with Engine's current title set. It then expects a blank query to empty the list and leave
 * neither the no-results text nor the progress bar showing. The second test checks matching that
 * ignores case, region locking, and that the text is taken literally.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.TitlesListAdapter;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Title search against the seeded backend. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void aSearchFindsASeededTitleAndAnEmptyQueryDoesNothingHarmful() {
        // The extra makes the screen search on start, so the list fills without any typing.
        Intent intent = new Intent().putExtra("searchQuery", "crane");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.searchRecyclerView);
        Backend.idleUntil(() -> list.getAdapter().getItemCount() > 0, 20);

        assertEquals(Arrays.asList("Paper Crane"), names(list));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(TitleDetailsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Tapping the row leaves the chosen title in Engine.currentTitle; titManga01 is the title
        // the "crane" search returned.
        assertEquals("titManga01", Engine.getInstance().currentTitle.getObjectId());

        // Three spaces count as an empty query: the list empties and no indicator or message
        // remains visible.
        submit(search, "   ");
        assertEquals(Collections.emptyList(), names(list));
        assertEquals(View.GONE, search.findViewById(R.id.noResultsTextView).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void theSearchKeepsToTheUsersRegionAndReadsTheTextLiterally() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.searchRecyclerView);

        // Upper-case "CAT" still finds "Desk Cat", so matching ignores case.
        submit(search, "CAT");
        Backend.idleUntil(() -> list.getAdapter().getItemCount() > 0, 20);
        assertEquals(Arrays.asList("Desk Cat"), names(list));

        // Border Tales is locked for the device's region US; "." must not match any character.
        for (String text : new String[]{"Border", "Desk.Cat"}) {
            submit(search, text);
            // The no-results text marks that an answer came back; an empty list alone could also
            // mean the request is still pending.
            Backend.idleUntil(() -> search.findViewById(R.id.noResultsTextView).getVisibility() == View.VISIBLE, 20);
            // The query text is the assertion message, so a failure names the search that matched.
            assertEquals(text, Collections.emptyList(), names(list));
        }
    }

    private static void submit(SearchActivity search, String text) {
        EditText field = search.findViewById(R.id.searchEditText);
        field.setText(text);
        // onEditorAction with IME_ACTION_SEARCH fires the field's editor listener as the
        // keyboard's search key would; the idle that follows runs whatever the listener posted.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // The names come from the adapter's titles rather than from views, so rows not yet laid
        // out are still counted.
        for (Title title : ((TitlesListAdapter) list.getAdapter()).getTitles()) {
            names.add(title.getTitleName());
        }
        return names;
    }
}
