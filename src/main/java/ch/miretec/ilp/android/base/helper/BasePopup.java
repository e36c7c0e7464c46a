package ch.miretec.ilp.android.base.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups shown next to an anchor view: it holds the PopupWindow, which reports its
 * dismissal to a subclass that listens for it, and the window manager that measures the screen.
 */
public class BasePopup {

	protected PopupWindow popupWindow;
	protected WindowManager windowManager;
	private View rootView;

	public BasePopup(Context context) {
		popupWindow = new PopupWindow(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (this instanceof PopupWindow.OnDismissListener) {
			popupWindow.setOnDismissListener((PopupWindow.OnDismissListener) this);
		}
	}

	public void setContentView(View root) {
		rootView = root;
		popupWindow.setContentView(root);
	}

	/**
	 * A touch outside the popup closes it; the transparent background is what lets it see those
	 * touches.
	 */
	protected void preShow() {
		if (rootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display");
		}
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
