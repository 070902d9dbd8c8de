/*
 * Keeps a list of strings, the index of the selected one and a drag offset, mMoveLen. onDraw
 * places the selected entry and up to two on each side around the vertical centre, shifted by that
 * offset. It shrinks and fades each entry by its distance from the centre. onTouchEvent adds
 * finger movement to the offset. Each time the offset passes half a row, the selection moves one
 * step and one row is taken off the offset, so the drawing stays continuous. On release the offset
 * snaps back to zero. The listener hears only if the selection differs from the one at touch down.
 */
package io.almezo.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of strings: the selected one is drawn large in the middle, two neighbours on each side
 * smaller and fainter. Dragging up or down moves the selection; releasing on a new entry reports
 * it to the listener.
 */
public class PickerView extends View {

    private static final int SHOWN_NEIGHBOURS = 2;

    private List<String> mDataList = new ArrayList<>();
    private int mCurrentSelected;
    private int mSelectedAtDown;
    private float mMoveLen;
    private float mLastY;
    private float mTextSize;
    /**
     * Each row is twice the text height, and onMeasure asks for five rows.
     */
    private float mItemHeight;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private onSelectListener mSelectListener;

    public interface onSelectListener {
        void onSelect(String text);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        mItemHeight = mTextSize * 2;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.BLACK);
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Shows the list with its middle entry (size / 2) selected.
     */
    public void setData(List<String> data) {
        mDataList = data != null ? data : new ArrayList<String>();
        // An empty list gives 0. onDraw then skips every index, and onTouchEvent ignores touches,
        // so the 0 is never used.
        mCurrentSelected = mDataList.size() / 2;
        mMoveLen = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows tall by default: 20sp text gives 40sp rows and 200sp in all. resolveSize lets
        // a smaller height from the parent win.
        int height = resolveSize((int) (mItemHeight * (SHOWN_NEIGHBOURS * 2 + 1)), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        for (int i = -SHOWN_NEIGHBOURS; i <= SHOWN_NEIGHBOURS; i++) {
            int index = mCurrentSelected + i;
            if (index < 0 || index >= mDataList.size()) {
                continue;
            }
            float y = centerY + i * mItemHeight + mMoveLen;
            // Distance is 0 at the centre and reaches 1 three rows away. For example, an entry two
            // rows out with no drag gets 2/3: text at two thirds of full size and alpha 255 × (1 −
            // 0.533) ≈ 119.
            float distance = Math.min(1f, Math.abs(y - centerY) / (mItemHeight * (SHOWN_NEIGHBOURS + 1)));
            mPaint.setTextSize(mTextSize * (1f - distance * 0.5f));
            mPaint.setAlpha((int) (255 * (1f - distance * 0.8f)));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Subtracting the mean of ascent and descent centres the glyphs on y instead of using
            // y as their baseline.
            canvas.drawText(mDataList.get(index), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDataList.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mSelectedAtDown = mCurrentSelected;
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveLen += event.getY() - mLastY;
                mLastY = event.getY();
                // Dragging down (a positive offset) brings earlier entries to the middle. Each
                // step trades one row of offset for one index. For example, with 40px rows an
                // offset of 50 becomes index − 1 and offset 10.
                while (mMoveLen > mItemHeight / 2 && mCurrentSelected > 0) {
                    mCurrentSelected--;
                    mMoveLen -= mItemHeight;
                }
                while (mMoveLen < -mItemHeight / 2 && mCurrentSelected < mDataList.size() - 1) {
                    mCurrentSelected++;
                    mMoveLen += mItemHeight;
                }
                // At the first or last entry the loops stop, so the clamp lets the list be pulled
                // at most half a row past its end.
                mMoveLen = Math.max(-mItemHeight / 2, Math.min(mItemHeight / 2, mMoveLen));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMoveLen = 0;
                invalidate();
                // The comparison is with the selection at ACTION_DOWN, so a drag that comes back
                // to its start reports nothing.
                if (mCurrentSelected != mSelectedAtDown && mSelectListener != null) {
                    mSelectListener.onSelect(mDataList.get(mCurrentSelected));
                }
                break;
        }
        return true;
    }
}
