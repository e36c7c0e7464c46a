/*
 * Creates a progress dialog that cannot be cancelled by the back key or an outside touch; the
 * caller must show and dismiss it.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogFactory {

	public ProgressDialog createProgressDialog(Activity activity, String title, String message) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		// A null title becomes an empty title.
		if (title != null) {
			progressDialog.setTitle(title);
		} else {
			progressDialog.setTitle("");
		}
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}
}
