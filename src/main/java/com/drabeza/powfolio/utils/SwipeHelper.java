package com.drabeza.powfolio.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe-left on a row reveals buttons under it (see instantiateUnderlayButton); the row stays
 * open showing them until a button or anything outside the row is touched.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    private final RecyclerView mRecyclerView;
    private final float mButtonWidth;
    private final float mTextSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Buttons built while rows are being swiped, by adapter position. */
    private final Map<Integer, List<UnderlayButton>> mButtonsBuffer = new HashMap<>();
    /** Buttons of the row that is swiped open, at mSwipedPos (-1 when none). */
    private List<UnderlayButton> mButtons = new ArrayList<>();
    private int mSwipedPos = -1;
    private final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(this);
    private final RecyclerView.OnItemTouchListener mTouchListener;
    /** The adapter whose rows are swiped: the one the RecyclerView held at attachSwipe. */
    private RecyclerView.Adapter<?> mAdapter;

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        super(0, ItemTouchHelper.LEFT);
        mRecyclerView = recyclerView;
        mButtonWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                context.getResources().getDisplayMetrics());
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics());

        mTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                if (mSwipedPos < 0 || rv.getAdapter() != mAdapter) {
                    return false;
                }
                RecyclerView.ViewHolder swiped = rv.findViewHolderForAdapterPosition(mSwipedPos);
                // The row's laid out bounds (without its swipe translation) hold the buttons.
                boolean onSwipedRow = null != swiped
                        && event.getX() >= swiped.itemView.getLeft() && event.getX() <= swiped.itemView.getRight()
                        && event.getY() >= swiped.itemView.getTop() && event.getY() <= swiped.itemView.getBottom();
                if (!onSwipedRow) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        recoverSwipedItem();
                    }
                    return false;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    for (UnderlayButton button : mButtons) {
                        if (null != button.mClickRegion && button.mClickRegion.contains(event.getX(), event.getY())) {
                            int pos = mSwipedPos;
                            recoverSwipedItem();
                            button.mClickListener.onClick(pos);
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Adds the buttons to show under the row at pos when it is swiped.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder,
                                                   List<UnderlayButton> underlayButtons, int pos);

    /**
     * Attaches this helper in place of the one attached to the RecyclerView before, for the rows of
     * the adapter it holds now.
     */
    public void attachSwipe() {
        SwipeHelper previous = (SwipeHelper) mRecyclerView.getTag(R.id.swipeHelper);
        if (null != previous) {
            previous.mItemTouchHelper.attachToRecyclerView(null);
            mRecyclerView.removeOnItemTouchListener(previous.mTouchListener);
        }
        mRecyclerView.setTag(R.id.swipeHelper, this);
        mAdapter = mRecyclerView.getAdapter();
        mRecyclerView.addOnItemTouchListener(mTouchListener);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return recyclerView.getAdapter() == mAdapter ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * A swiped row stays open at the width of its buttons; an earlier open row is closed.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        if (mSwipedPos != pos) {
            recoverSwipedItem();
        }
        mSwipedPos = pos;
        List<UnderlayButton> buttons = mButtonsBuffer.get(pos);
        mButtons = null != buttons ? buttons : new ArrayList<>();
        mButtonsBuffer.clear();
    }

    /**
     * The row moves only as far as its buttons are wide: a full swipe shows all of them.
     */
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        if (pos >= 0 && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buttons = mButtonsBuffer.get(pos);
            if (null == buttons) {
                buttons = pos == mSwipedPos ? mButtons : new ArrayList<>();
                if (buttons.isEmpty()) {
                    instantiateUnderlayButton(viewHolder, buttons, pos);
                }
                mButtonsBuffer.put(pos, buttons);
            }
            translationX = Math.max(dX, -buttons.size() * mButtonWidth);
            drawButtons(canvas, viewHolder, buttons, translationX);
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Draws the buttons side by side in the space the row has left on its right.
     */
    private void drawButtons(Canvas canvas, RecyclerView.ViewHolder viewHolder,
                             List<UnderlayButton> buttons, float translationX) {
        float right = viewHolder.itemView.getRight();
        float buttonWidth = -translationX / buttons.size();
        for (UnderlayButton button : buttons) {
            RectF rect = new RectF(right - buttonWidth, viewHolder.itemView.getTop(), right,
                    viewHolder.itemView.getBottom());
            mPaint.setColor(button.mColor);
            canvas.drawRect(rect, mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(mTextSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(button.mText, rect.centerX(),
                    rect.centerY() - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
            button.mClickRegion = rect;
            right -= buttonWidth;
        }
    }

    /**
     * Closes the open row by rebinding it.
     */
    private void recoverSwipedItem() {
        if (mSwipedPos >= 0 && null != mRecyclerView.getAdapter()) {
            mRecyclerView.getAdapter().notifyItemChanged(mSwipedPos);
        }
        mSwipedPos = -1;
        mButtons = new ArrayList<>();
    }

    /**
     * A button under a swiped row: its text on a rectangle of its colour. Both callers pass 0 as
     * imageResId, so only the text is drawn.
     */
    public static class UnderlayButton {
        private final String mText;
        private final int mColor;
        private final UnderlayButtonClickListener mClickListener;
        private RectF mClickRegion;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            mText = text;
            mColor = color;
            mClickListener = clickListener;
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }
}
