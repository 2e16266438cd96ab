/*
 * Checks that the looping pager adapter passes each of its own positions to the wrapped three-page
 * adapter as that position wrapped into 0 to 2. It also checks that the looping adapter offers far
 * more positions than the real pages. A stub adapter records each position it is asked to build,
 * so the recorded list holds the calls in order.
 */
package com.drabeza.powfolio.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The featured header loops: every pager position maps onto one of the real pages. */
@RunWith(RobolectricTestRunner.class)
public class InfinitePagerAdapterTest {

    @Test
    public void positionsWrapAroundTheRealPages() {
        final List<Integer> made = new ArrayList<>();
        PagerAdapter pages = new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                made.add(position);
                return position;
            }
        };
        InfinitePagerAdapter looping = new InfinitePagerAdapter(pages);
        ViewGroup container = new FrameLayout(RuntimeEnvironment.getApplication());
        looping.instantiateItem(container, 0);
        looping.instantiateItem(container, 4);
        // 4 is 3 + 1 and 3002 is 3 × 1000 + 2, so these calls reach pages 1 and 2 after page 0.
        looping.instantiateItem(container, 3 * 1000 + 2);
        assertEquals(Arrays.asList(0, 1, 2), made);
        assertTrue(looping.getCount() > 3 * 1000);
    }
}
