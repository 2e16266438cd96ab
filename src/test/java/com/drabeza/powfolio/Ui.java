package com.drabeza.powfolio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.adapters.mainfeed.RegularAdapter;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Test helper for screens: lets the main looper (and the clock) run, finds shown views by their
 * text, and acts as a finger does (a left swipe on a list row, a tap at a point, a dialog button).
 */
public final class Ui {

    private Ui() {
    }

    /** Runs the main looper, advancing its clock, for about the given milliseconds. */
    public static void idle(int millis) {
        for (int i = 0; i < millis / 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown text view under root whose text is the given one, or null. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list that shows the given text, or null. */
    public static View row(RecyclerView list, String text) {
        View view = text(list, text);
        while (null != view && view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * How many titles the main feed's trending row (row 3) holds, -1 until it has loaded. The row
     * sits at the screen's lower edge, so the feed is scrolled to it when the rows above grow. A row
     * bound on a holder that a genre row left keeps that genre's list, with its explore-all card
     * after the titles; the card is not a title.
     */
    public static int trendingCount(RecyclerView feed) {
        RecyclerView.ViewHolder row = null == feed.getAdapter() ? null : feed.findViewHolderForAdapterPosition(3);
        if (null == row && null != feed.getAdapter()) {
            feed.scrollToPosition(3);
        }
        RecyclerView list = null == row ? null : row.itemView.findViewById(R.id.mainFeedSectionRecyclerView);
        if (null == list || null == list.getAdapter()) {
            return -1;
        }
        int titles = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (RegularAdapter.TITLE == list.getAdapter().getItemViewType(i)) {
                titles++;
            }
        }
        return titles;
    }

    /** The row at the position, made and bound by the list's adapter, also when it is below the screen. */
    public static View bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    /** The texts the row shows, one a line. */
    public static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().length() > 0) {
            texts.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * Swipes the row to the left across the whole list, drawing the list on each step as the
     * screen does (ItemTouchHelper moves rows while drawing), then lets the swipe settle.
     */
    public static void swipeLeft(RecyclerView list, View row) {
        long down = SystemClock.uptimeMillis();
        float x = row.getRight() - 10;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x - step * list.getWidth() / 10f, y, 0));
            draw(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x - list.getWidth(), y, 0));
        for (int frame = 0; frame < 30; frame++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw(list);
        }
    }

    /** Taps the list at a point of the row, near its right edge (where a swiped row shows its buttons). */
    public static void tapRightOf(RecyclerView list, View row) {
        long down = SystemClock.uptimeMillis();
        float x = row.getRight() - 20;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog, an AlertDialog. */
    public static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The OK / positive button, for clickDialogButton. */
    public static final int OK = DialogInterface.BUTTON_POSITIVE;

    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
