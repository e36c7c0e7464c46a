/*
 * Connects the app's browser abstraction to an Android WebView. The constructor enables cookies
 * and JavaScript, blocks cross access from file URLs, and installs the alert client, a synchronous
 * JavaScript interface, the selection callback and a download handler. runScript sends scripts
 * through javascript: URLs and gets nothing back, while evaluateScript reads values back through
 * the JavaScript interface. Content comes from URLs, optionally with header lines, or from HTML
 * strings with an asset or a given base URL. destroy removes the interface and destroys the view,
 * after which isEmpty reports true.
 */
package ch.miretec.ilp.android.base.extensions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.base.browser.AbstractBridge;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.settings.AppState;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewController extends AbstractBridge {
	/** The logger. */
	private static Logger logger = Logger.getLogger(WebViewController.class);

	/** The web view. */
	private WebView webView;

	/**
	 * The process-wide CookieManager singleton, so cookies set here are shared with every WebView
	 * in the app.
	 */
	private CookieManager cookieManager;

	@Override
	public Object getRaw() {
		return getWebViewInstance();
	}

	/** The javascript interface. */
	private SynchronousJavascriptInterface javascriptInterface;

	/** The activity. */
	private Activity activity;

	/**
	 * Instantiates a new web view wrapper.
	 * 
	 * @param webView
	 *            the web view
	 * @param activity
	 *            the activity
	 * @param actionDispatcher
	 */
	@TargetApi(16)
	public WebViewController(WebView webView, Activity activity, EventBus actionDispatcher) {
		this.webView = webView;
		setActivity(activity);

		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		// Pinned at 100 percent so pages render at their own font size, whatever the default zoom
		// would be.
		webSettings.setTextZoom(100);
		
		// Both settings exist from API 16 on; they stop pages loaded from file URLs from reaching
		// other origins or other local files.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
		}
		
		this.webView.setWebChromeClient(new JsAlertChromeClient(activity));
		this.javascriptInterface = new SynchronousJavascriptInterface(this, actionDispatcher);
		// Registered under the interface's own name, which destroy uses again to remove it.
		this.webView.addJavascriptInterface(this.javascriptInterface, this.javascriptInterface.getInterfaceName());

		// The cast below requires the view to be an ExtendedWebView; any other WebView throws a
		// ClassCastException here.
		SelectionActionModeCallback actionModeCallback = new SelectionActionModeCallback(this, activity, actionDispatcher);
		((ExtendedWebView) this.webView).setCallback(actionModeCallback);
		

		setupDownloadListener();
	}
	
	/**
	 * Each download the page starts goes to the system DownloadManager in the public Downloads
	 * folder, named after the text that follows the URL's last slash. The downloads screen is then
	 * opened. A URL ending in /files/a.pdf?x=1 is saved as a.pdf?x=1, because the query is kept.
	 */
	protected void setupDownloadListener() {
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				String filename = StringUtils.substringAfterLast(url, "/");
				
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
						
				DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
				dm.enqueue(request);
				
				Intent i = new Intent();
				i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
				activity.startActivity(i);
			}
		});
	}

	/**
	 * Gets the java script value.
	 * 
	 * @param param
	 *            the param
	 * @return the java script value
	 */
	protected String getJsValue(String param) {
		// Null after destroy, so evaluateScript then returns null instead of throwing.
		if (javascriptInterface != null) {
			return javascriptInterface.getJSValue(webView, param);
		} else {
			return null;
		}
	}

	/**
	 * Go back.
	 */
	public boolean goBack() {
		this.webView.goBack();
		// Always reports true; the WebView's goBack returns nothing to check.
		return true;
	}

	/**
	 * Executes a javascript within the webview and returns wether this was
	 * successful or on error
	 * 
	 * @param script
	 * @return true if the script was handed to the web view
	 */
	@Override
	public boolean runScript(String script) {
		// javascript can be used with our webview
		try {
			if (null != this.webView) {
				// Wrapping the script in an immediately invoked function lets it use return and
				// local variables. A javascript: URL gives no result back, so true only means the
				// script was handed to the view.
				this.webView.loadUrl("javascript:(function () { " + script + "})()");
				return true;
			} else {
				logger.warn("Could execute script: WebView is null");
				return false;
			}
		} catch (Exception e) {
			logger.warn("Could execute script: " + script, e);
			return false;
		}
	}

	/**
	 * Gets the javascript result synchronously
	 * 
	 * @param param
	 * @return
	 */
	@Override
	public Object evaluateScript(String param) {
		return getJsValue(param);
	}

	/**
	 * Go forward.
	 */
	public boolean goForward() {
		this.webView.goForward();
		return true;
	}

	/**
	 * Can go back.
	 * 
	 * @return true, if successful
	 */
	public boolean canGoBack() {
		return webView.canGoBack();
	}

	/**
	 * Can go forward.
	 * 
	 * @return true, if successful
	 */
	public boolean canGoForward() {
		return webView.canGoForward();
	}

	/**
	 * Stop loading.
	 */
	public void stopLoading() {
		webView.stopLoading();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ch.miretec.ilp.base.browser.AbstractBridge#getUrl()
	 */
	@Override
	public String getUrl() {
		return this.webView.getUrl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ch.miretec.ilp.base.browser.AbstractBridge#loadHtml(java.lang.String)
	 */
	@Override
	public boolean loadHtml(String _text) {
		return loadHtmlWithAssetBaseUrl(_text, false);
	}

	@Override
	public boolean loadHtmlWithAssetBaseUrl(String _text, boolean withBaseUrl) {
		try {
			String baseUrl = "file:///android_asset/";
			// withBaseUrl is ignored and the app's asset folder is always the base, so relative
			// links resolve to bundled assets.
			webView.loadDataWithBaseURL(baseUrl, _text, "text/html; charset=UTF-8", "UTF-8", null);
			return true;
		} catch (Exception e) {
			logger.error("Could not set text: " + e.getMessage());
			return false;
		}
	}
	
	@Override
	public boolean loadUrl(String _url) {
		try {
			webView.loadUrl(_url);
			return true;
		} catch (Exception e) {
			logger.error("Could not set url: " + e.getMessage());
			return false;
		}
	}
	
	@Override
	public boolean loadUrl(String _url, String[] _additionalHeaders) {
		Map<String,String> headers = buildHeaders(_additionalHeaders);
		try {
			webView.loadUrl(_url, headers);
			return true;
		} catch (Exception e) {
			logger.error("Could not set url: " + e.getMessage());
			return false;
		}
		
	}

	private Map<String, String> buildHeaders(String[] _additionalHeaders) {
		Map<String, String> headers = new HashMap<String, String>();
		// Each line is split around a colon into name and value; with a repeated name, the later
		// line's value wins in the HashMap.
		for (String header : _additionalHeaders) {
			headers.put(TextUtils.substringBefore(header, ":"), TextUtils.substringAfter(header, ":"));
		}
		return headers;
	}
	
	@Override
	public boolean loadHtmlWithBaseUrl(final String html, final URL _baseUrl) {
		if(this.webView != null){
			// The load runs inside the Runnable given to runInView, and the method returns true
			// even when the view is null or the load throws, since errors are only logged.
			AppState.getInstance().getEnvironment().runInView(new Runnable() {
				@Override
				public void run() {
					try{
						if(_baseUrl != null){
							webView.loadDataWithBaseURL(_baseUrl.toExternalForm(), html, "text/html", "UTF-8", null);
						}else{
							webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
						}
					}catch(Exception e){
						logger.error("Could not load html, reason: "+e);
					}
				}
			});
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.miretec.ilp.base.browser.AbstractBridge#isReady()
	 */
	@Override
	public boolean isReady() {
		if (webView != null) {
			// Ready means the view exists and is VISIBLE; INVISIBLE or GONE count as not ready
			// even after a page has loaded.
			if (webView.getVisibility() == WebView.VISIBLE) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
		
	}

	/**
	 * Gets the web view.
	 * 
	 * @return the web view
	 */
	public WebView getWebView() {
		return webView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ch.miretec.ilp.base.browser.AbstractBridge#setCookie(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean setCookie(String value, String url) {
		cookieManager.setCookie(url, value);
		// Success means the manager holds any cookie for the URL afterwards, so an earlier cookie
		// also yields true.
		return cookieManager.getCookie(url) != null;
	}

	/**
	 * Sets the activity.
	 * 
	 * @param activity
	 *            the new activity
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @See
	 * ch.miretec.ilp.base.browser.AbstractBridge#getSize()
	 */
	@Override
	public CGSize getSize() {
		if (this.webView != null) {
			// Pixel sizes are divided by the display density and rounded to density-independent
			// units: 1080 by 1920 pixels at density 3.0 gives 360 by 640. Before layout, both
			// sizes are 0.
			final DisplayMetrics metrics = this.webView.getResources().getDisplayMetrics();
			final float height = this.webView.getHeight();
			final float width = this.webView.getWidth();
			return new CGSize(Math.round(width / metrics.density), Math.round(height / metrics.density));

		} else {
			return new CGSize(0f, 0f);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.miretec.ilp.base.browser.AbstractBridge#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return webView == null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.miretec.ilp.base.browser.AbstractBridge#destroy()
	 */
	@Override
	public void destroy() {
		// The guard makes a second call do nothing. The interface is removed before the view is
		// destroyed, and both fields are cleared so isEmpty turns true and getJsValue returns
		// null.
		if(webView != null){
			logger.info("Dispose webview");
			webView.removeJavascriptInterface(this.javascriptInterface.getInterfaceName());
			webView.destroy();
			webView = null;
			javascriptInterface = null;
		}
	}

	public WebView getWebViewInstance() {
		return webView;
	}

}
