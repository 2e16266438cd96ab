/*
 * A Robolectric test of the Hot & New tab. openHotAndNew selects the tab and waits until its list
 * has items, and names reads the title names from the adapter's data. The test checks the order of
 * the four titles and the first row's "1." rank. A tap on that row must start TitleDetailsActivity
 * and leave titComic01 as Engine's current title.
 */
package com.drabeza.powfolio.fragments;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.TitlesListAdapter;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.GraphiteMainActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Hot & New tab against the seeded backend. */
@RunWith(RobolectricTestRunner.class)
public class HotAndNewFragmentTest {

    @Test
    public void hotAndNewListsTheTrendingTitlesInOrder() {
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        RecyclerView list = openHotAndNew(main);

        // Most viewed first; Border Tales is locked for the device's region US.
        assertEquals(Arrays.asList("Harbor Lights", "Skyline Diaries", "Paper Crane", "Desk Cat"), names(list));
        // Row 0 is on screen once the list has loaded, so its holder exists; rows further down
        // might not have one.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("1.", ((TextView) first.itemView.findViewById(R.id.rankTextView)).getText().toString());

        first.itemView.performClick();
        // The tap stores the title in the Engine singleton as well as starting the details screen.
        assertEquals(TitleDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("titComic01", Engine.getInstance().currentTitle.getObjectId());
    }

    private static RecyclerView openHotAndNew(GraphiteMainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.hotNewTab);
        // The list view only exists after the tab's fragment is attached, so the null check must
        // come before the adapter is read.
        Backend.idleUntil(() -> null != main.findViewById(R.id.hotAndNewRecyclerView)
                && ((RecyclerView) main.findViewById(R.id.hotAndNewRecyclerView)).getAdapter().getItemCount() > 0, 20);
        return main.findViewById(R.id.hotAndNewRecyclerView);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter's list, not from views, so rows that are not laid out still
        // count.
        for (Title title : ((TitlesListAdapter) list.getAdapter()).getTitles()) {
            names.add(title.getTitleName());
        }
        return names;
    }
}
