/*
 * Lays out the first two children at full height, to the left and right of a gray bar, and moves
 * that bar with a touch drag. One stored position feeds measuring, layout, drawing and hit testing
 * through firstWidth. Every change goes through setSplitterPosition, so a new layout and a redraw
 * follow.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two panes side by side with a splitter between them that the user drags. The splitter position
 * is the width of the first pane in pixels; -1 until it is set or first laid out (half the width).
 */
public class SplitPaneLayout extends ViewGroup {
    private final int splitterSize;
    private final Paint splitterPaint = new Paint();
    private int splitterPosition = -1;
    private boolean dragging = false;

    public SplitPaneLayout(Context context) {
        this(context, null);
    }

    public SplitPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Eight density-independent pixels; at density 2 the bar is 16 px wide.
        splitterSize = (int) (8 * context.getResources().getDisplayMetrics().density);
        splitterPaint.setColor(Color.GRAY);
        // ViewGroups skip onDraw by default; without this the bar would never be drawn.
        setWillNotDraw(false);
    }

    public int getSplitterPosition() {
        return splitterPosition;
    }

    public void setSplitterPosition(int position) {
        splitterPosition = position;
        requestLayout();
        invalidate();
    }

    /**
     * Example with width 1000 and a 16 px bar: an unset -1 becomes 500, and a stored 990 is
     * clamped to 984 so the bar stays inside the view. The clamp is not written back to the field.
     */
    private int firstWidth(int width) {
        if (splitterPosition < 0) {
            splitterPosition = width / 2;
        }
        return Math.max(0, Math.min(splitterPosition, width - splitterSize));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // With fewer than two children, only the view's own size is set; any child after the
        // second is never measured or laid out.
        if (getChildCount() < 2) {
            return;
        }
        int first = firstWidth(width);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(first, MeasureSpec.EXACTLY), heightSpec);
        // The second pane takes what remains after the first pane and the bar, and never less than
        // 0.
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - first - splitterSize), MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() < 2) {
            return;
        }
        int first = firstWidth(r - l);
        getChildAt(0).layout(0, 0, first, b - t);
        getChildAt(1).layout(first + splitterSize, 0, r - l, b - t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int first = firstWidth(getWidth());
        canvas.drawRect(first, 0, first + splitterSize, getHeight(), splitterPaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A down near the bar is taken from the children so they never see the drag; all other
        // touches reach the panes.
        return event.getAction() == MotionEvent.ACTION_DOWN && onSplitter(event.getX());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = onSplitter(event.getX());
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Subtracts half the bar so the bar's centre follows the finger.
                    setSplitterPosition((int) event.getX() - splitterSize / 2);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                return wasDragging;
        }
        return false;
    }

    private boolean onSplitter(float x) {
        int first = firstWidth(getWidth());
        // The hit zone reaches one bar width to the left and right of the bar: with the bar at 500
        // and 16 px wide, x from 484 to 532 counts.
        return x >= first - splitterSize && x <= first + 2 * splitterSize;
    }
}
