/*
 * Lays out only the first two children, side by side across a vertical divider, and ignores any
 * others; splitX turns the current percent into a pixel column, and onMeasure, onLayout, onDraw
 * and the touch handlers each recompute it from the width. A percent set through
 * setSplitterPositionPercent or by dragging reaches the screen through requestLayout.
 */
package com.mobidevelop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for mobidevelop's SplitPaneLayout, which no registry serves. Lays out its first two
 * children side by side, split at a fraction of its width by a divider of splitterSize pixels,
 * which the user can drag while the splitter is movable.
 */
public class SplitPaneLayout extends ViewGroup {

    private int splitterSize;
    private float splitterPositionPercent = 0.5f;
    private boolean splitterMovable = true;
    private boolean dragging;
    private final Paint splitterPaint = new Paint();
    private View.OnLayoutChangeListener paneListener;
    private String laidOutPanes = "";

    public SplitPaneLayout(Context context) {
        this(context, null);
    }

    public SplitPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        splitterSize = (int) (2 * context.getResources().getDisplayMetrics().density);
        splitterPaint.setColor(Color.GRAY);
        setWillNotDraw(false);
    }

    public int getSplitterSize() {
        return splitterSize;
    }

    public void setSplitterSize(int size) {
        splitterSize = size;
        requestLayout();
    }

    public float getSplitterPositionPercent() {
        return splitterPositionPercent;
    }

    /**
     * Moves the splitter; the listener hears of the panes' new layout, each time their sizes change
     * (not on every layout pass, as a listener that lays out its content again would start another).
     */
    public void setSplitterPositionPercent(float percent, View.OnLayoutChangeListener listener) {
        splitterPositionPercent = Math.max(0f, Math.min(1f, percent));
        paneListener = listener;
        requestLayout();
    }

    public void setSplitterMovable(boolean movable) {
        splitterMovable = movable;
    }

    private int splitX(int width) {
        return Math.round((width - splitterSize) * splitterPositionPercent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int split = splitX(width);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (getChildCount() > 0) {
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(split, MeasureSpec.EXACTLY), heightSpec);
        }
        if (getChildCount() > 1) {
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - split - splitterSize), MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int split = splitX(r - l);
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, split, b - t);
        }
        if (getChildCount() > 1) {
            getChildAt(1).layout(split + splitterSize, 0, r - l, b - t);
        }
        String panes = split + " " + (r - l) + " " + (b - t);
        if (paneListener != null && !panes.equals(laidOutPanes)) {
            laidOutPanes = panes;
            paneListener.onLayoutChange(this, l, t, r, b, l, t, r, b);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int split = splitX(getWidth());
        canvas.drawRect(split, 0, split + splitterSize, getHeight(), splitterPaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int split = splitX(getWidth());
        dragging = splitterMovable && event.getAction() == MotionEvent.ACTION_DOWN
                && event.getX() >= split - splitterSize && event.getX() <= split + 2 * splitterSize;
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getWidth() > splitterSize) {
            splitterPositionPercent = Math.max(0f, Math.min(1f, event.getX() / (getWidth() - splitterSize)));
            requestLayout();
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }
}
