package ch.miretec.ilp.android.base.extensions;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.event.EventBus;

/**
 * Lets native code read a JavaScript value from the page synchronously: getJSValue has the page
 * run the statement ("return X", as a function body) and hand the result back through setValue,
 * and waits for it (at most TIMEOUT_MILLIS; null when the page does not answer).
 */
public class SynchronousJavascriptInterface {

	private static final String INTERFACE_NAME = "SynchronousJavascriptInterface";
	private static final long TIMEOUT_MILLIS = 2000;

	private final Object lock = new Object();
	private String value;
	private boolean received;

	/** One interface serves one page; reading values needs neither its controller nor its bus. */
	public SynchronousJavascriptInterface(WebViewController controller, EventBus eventBus) {
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public String getJSValue(final WebView webView, String expression) {
		synchronized (lock) {
			received = false;
			value = null;
		}
		final String script = "javascript:" + INTERFACE_NAME + ".setValue(String((function(){" + expression + "})()));";
		Runnable load = new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(script);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			load.run();
		} else {
			webView.post(load);
		}
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		synchronized (lock) {
			try {
				for (long left = TIMEOUT_MILLIS; !received && left > 0; left = end - System.currentTimeMillis()) {
					lock.wait(left);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return value;
		}
	}

	/** Called by the page, on the JavaScript bridge thread. */
	@JavascriptInterface
	public void setValue(String result) {
		synchronized (lock) {
			value = result;
			received = true;
			lock.notifyAll();
		}
	}
}
