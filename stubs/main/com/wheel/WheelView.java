// Stand-in for the wheel widget library's WheelView: a vertical wheel that shows its adapter's
// current item in a band with two neighbours above and below. A drag moves the current item step
// by step and a fling moves it further; every change is told to the changing listeners.
package com.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    /** How far (in seconds of its speed) a fling carries the wheel. */
    private static final float FLING_SECONDS = 0.2f;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    /** One reusable item view per drawn slot: the visible ones and one more at each edge. */
    private final View[] slotViews = new View[VISIBLE_ITEMS + 2];
    private final Paint backgroundPaint = new Paint();
    private final Paint bandPaint = new Paint();
    private final int touchSlop;
    private final int minFlingVelocity;

    private WheelViewAdapter adapter;
    private int currentItem;
    private int itemHeight;
    /** How far the items are drawn shifted while a drag is between two steps. */
    private float dragOffset;
    private float lastY;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public WheelView(Context context) {
        super(context);
        backgroundPaint.setColor(0xFFF2F2F2);
        bandPaint.setColor(0xFFC8DCF0);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        Arrays.fill(slotViews, null);
        // Keeps the current item, moved to the last one if the new list is shorter.
        setCurrentItem(currentItem);
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Moves to index, kept within the list; the move is shown at once, animated or not. */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        dragOffset = 0;
        changeCurrentItem(Math.max(0, Math.min(index, count - 1)));
        invalidate();
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeCurrentItem(int index) {
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /** As wide as the widest item and as tall as the visible items. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int count = itemsCount();
        if (count > 0) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            View view = null;
            int height = 0;
            for (int i = 0; i < count; i++) {
                view = adapter.getItem(i, view, null);
                view.measure(unspecified, unspecified);
                width = Math.max(width, view.getMeasuredWidth());
                height = Math.max(height, view.getMeasuredHeight());
            }
            itemHeight = height;
        }
        width += getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        float centerTop = top + (bottom - top - itemHeight) / 2f;
        canvas.drawRect(left, centerTop, right, centerTop + itemHeight, bandPaint);

        int count = itemsCount();
        int contentWidth = right - left;
        if (count == 0 || contentWidth <= 0 || itemHeight <= 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
        int edge = slotViews.length / 2;
        for (int slot = -edge; slot <= edge; slot++) {
            int index = currentItem + slot;
            if (index < 0 || index >= count) {
                continue;
            }
            View view = adapter.getItem(index, slotViews[slot + edge], null);
            if (view == null) {
                continue;
            }
            slotViews[slot + edge] = view;
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, contentWidth, itemHeight);
            canvas.save();
            canvas.translate(left, centerTop + slot * itemHeight + dragOffset);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragging = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                float dy = event.getY() - lastY;
                if (!dragging && Math.abs(dy) < touchSlop) {
                    return true;
                }
                dragging = true;
                lastY = event.getY();
                drag(dy);
                return true;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                if (dragging) {
                    fling();
                } else {
                    performClick();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return true;
        }
    }

    /** Finger down (dy > 0) brings earlier items to the centre; a step is taken each half item. */
    private void drag(float dy) {
        int count = itemsCount();
        dragOffset += dy;
        while (dragOffset > itemHeight / 2f && currentItem > 0) {
            dragOffset -= itemHeight;
            changeCurrentItem(currentItem - 1);
        }
        while (dragOffset < -itemHeight / 2f && currentItem < count - 1) {
            dragOffset += itemHeight;
            changeCurrentItem(currentItem + 1);
        }
        dragOffset = Math.max(-itemHeight / 2f, Math.min(dragOffset, itemHeight / 2f));
        invalidate();
    }

    /** Settles on the centred item, moved further by whole steps when the drag ended fast. */
    private void fling() {
        int steps = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getYVelocity();
            if (Math.abs(velocity) >= minFlingVelocity && itemHeight > 0) {
                steps = Math.round(velocity * FLING_SECONDS / itemHeight);
            }
        }
        setCurrentItem(currentItem - steps, true);
    }

    private void endTouch() {
        dragging = false;
        dragOffset = 0;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        invalidate();
    }
}
