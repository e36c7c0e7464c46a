/*
 * Drawers, children whose gravity resolves to left or right, are hidden after inflation and shown
 * or hidden outright, with no sliding or touch dragging, unlike the support library.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout, which no registry serves. Children whose
 * layout_gravity is left/start or right/end are drawers: hidden until openDrawer(gravity) shows
 * them over the content, which is then covered by the scrim colour.
 */
public class DrawerLayout extends FrameLayout {

    private int scrimColor = 0x99000000;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (drawerSide(getChildAt(i)) != 0) {
                getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    public void setScrimColor(int color) {
        scrimColor = color;
        invalidate();
    }

    public void openDrawer(int gravity) {
        setDrawerVisibility(gravity, View.VISIBLE);
    }

    public void closeDrawer(int gravity) {
        setDrawerVisibility(gravity, View.GONE);
    }

    /**
     * A gravity with no matching drawer is ignored here; the support library throws
     * IllegalArgumentException.
     */
    private void setDrawerVisibility(int gravity, int visibility) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            if (drawerSide(getChildAt(i)) == side) {
                getChildAt(i).setVisibility(visibility);
            }
        }
        invalidate();
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer, 0 for content. */
    private int drawerSide(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean invalidated = super.drawChild(canvas, child, drawingTime);
        if (drawerSide(child) == 0) {
            for (int i = 0; i < getChildCount(); i++) {
                if (drawerSide(getChildAt(i)) != 0 && getChildAt(i).getVisibility() == View.VISIBLE) {
                    canvas.drawColor(scrimColor);
                    break;
                }
            }
        }
        return invalidated;
    }
}
