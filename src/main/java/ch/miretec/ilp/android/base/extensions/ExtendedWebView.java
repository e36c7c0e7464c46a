/*
 * A WebView that swaps whatever callback the system passes when an action mode starts for its own
 * stored SelectionActionModeCallback, so text selection shows that menu. setCallback must run
 * before any selection, and a floating-mode request is turned into the plain startActionMode
 * overload.
 */
package ch.miretec.ilp.android.base.extensions;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;

public class ExtendedWebView extends WebView {
	private boolean contextMenuEnabled = true;
	private SelectionActionModeCallback callback;

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Up to API 22 the long click starts the mode itself; returning false leaves the
				// event unconsumed for the default handling.
				if (Build.VERSION.SDK_INT <= 22) {
					startActionMode(getCallback());
				}
				return false;
			}
		});
		
	}
	
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		return super.startActionMode(getCallback());
	}
	
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		if (type == ActionMode.TYPE_FLOATING) {
			return super.startActionMode(getCallback());
		} else {
			return super.startActionMode(getCallback(), type);
		}
	}

	public SelectionActionModeCallback getCallback() {
		return callback;
	}

	public void setCallback(SelectionActionModeCallback callback) {
		this.callback = callback;
	}
}
