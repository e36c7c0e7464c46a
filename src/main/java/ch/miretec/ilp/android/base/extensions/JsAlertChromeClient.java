/*
 * Replaces the WebView's JavaScript alert with a native dialog under a fixed title that shows the
 * page's message and confirms the JsResult when OK is pressed. Without a Context it returns false,
 * leaving the alert to the WebView's default handling.
 */
package ch.miretec.ilp.android.base.extensions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.log4j.Logger;

/**
 * This overrides the default implementation of the WebChromeClient
 * 
 * 
 */
public class JsAlertChromeClient extends WebChromeClient {

	private static Logger logger = Logger.getLogger(JsAlertChromeClient.class);

	private Context context;

	public JsAlertChromeClient(Context context) {
		super();
		this.context = context;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		logger.warn("onJsAlert. url = " + url + ", message = " + message);

		if (context != null) {
			// The dialog is not cancelable and has only the OK button, so closing it always
			// confirms the result and lets the page script continue.
			new AlertDialog.Builder(this.context).setTitle("JavaScript Alert !").setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setCancelable(false).create().show();

			return true;
		} else {
			logger.warn("onJsAlert: activity is null. ");
			return false;
		}
	}
}
