/*
 * A base fragment hosting a WebView. onAttach picks up the activity's EventBus, if any, and a
 * resource helper. onViewCreated wraps the WebView in a JavaScript bridge, installs a client that
 * intercepts resources and routes navigation, then calls the onContentReady and initContent hooks.
 * The pageFinished and redirected flags, shared by the client callbacks and hide, make
 * onPageLoaded fire only for a load that was not redirected. onDestroy calls release, which
 * unsubscribes the listeners list and destroys the WebView.
 */
package ch.miretec.ilp.android.base.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.app.AppResourceIds;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.ServiceException;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.settings.AppState;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class BaseWebFragment extends Fragment implements
		BaseBookPresenter.NoteView {

	private static Logger log = Logger.getLogger(BaseWebFragment.class);

	protected View contentView;
	protected AndroidResourceHelper resourceHelper;

	// flag for pageFinished
	private boolean pageFinished = true;

	// flag to handle redirected page
	private boolean redirected = false;

	protected EventBus eventBus;
	protected int keyboardHeight;

	private ResourceStore browser;

	protected List<EventListener> listeners = new ArrayList<EventListener>();

	private WebResourceHandler webResourceLoader;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without a provider the bus stays null and createBrowser receives null.
		if (activity instanceof EventBusProvider) {
			eventBus = ((EventBusProvider) activity).getEventBus();
		}
		resourceHelper = new AndroidResourceHelper(AppContext.getInstance()
				.getAppCode(), getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onInitialize();
	}

	protected void onInitialize() {
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);

		final ExtendedWebView webView = (ExtendedWebView) view
				.findViewById(AppResourceIds.Ids.webView);
		// The browser must exist first, because the resource handler wraps getBrowser(). The
		// bridge gets the bus taken in onAttach, which is read again just below.
		initBrowser(webView);
		webResourceLoader = new WebResourceHandler(getBrowser());

		registerContextMenu(view, webView);

		if (getActivity() instanceof EventBusProvider) {
			eventBus = ((EventBusProvider) getActivity()).getEventBus();
		}

		onContentReady();
		initContent();
	}

	protected void onContentReady() {
		// to be overridden
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getWebView() != null) {
			getWebView().resumeTimers();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// pauseTimers and resumeTimers act on all WebViews in the process, not just this one.
		try {
			if (getWebView() != null) {
				getWebView().pauseTimers();
			}
		} catch (Exception ex) {
			log.warn("Exception on pausTimers, ignoring: " + ex);
		}
	}

	public void initBrowser(WebView webView) {
		setBrowser(createBrowser(webView, getActivity(), eventBus));
		if (webView == null) {
			log.warn("Could not create browser");
		} else {
			webView.setLongClickable(true);
			// File URLs may be loaded, but pages loaded from them may not read other files or
			// other origins.
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			setupWebViewClient(webView);
			onWebViewReady(webView);
		}
	}

	protected void onBrowserCreated(WebView webView) {
		// may be overridden
	}

	protected void onWebViewReady(WebView webView) {
		// may be overridden
	}

	protected ResourceStore createBrowser(WebView webView, Activity activity,
			EventBus eventBus) {

		return new IlpJavaScriptBridge(new WebViewController(webView, activity,
				eventBus));
	}

	public abstract Object createModel();

	public ResourceStore getBrowser() {
		return browser;
	}

	public void setBrowser(ResourceStore browser) {
		this.browser = browser;
	}

	public WebView getWebView() {
		return (WebView) (browser != null ? browser.getRaw() : null);
	}

	/**
	 * Leaves both flags as onPageStarted would, so the next finished load without a redirect fires
	 * onPageLoaded.
	 */
	@Override
	public void hide() {
		pageFinished = false;
		redirected = false;
	}

	protected abstract void initContent();

	protected void setupWebViewClient(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// a page that starts ends a redirect: a command the app took loads no page of its own
				pageFinished = false;
				redirected = false;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				return interceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Navigating before the current page finished marks a redirect. For example, page
				// A starts, then A jumps to B, so redirected becomes true. A's finish then skips
				// onPageLoaded and clears the flag, and B's own start and finish fire it once.
				if (!pageFinished) {
					redirected = true;
				}
				pageFinished = false;
				return shouldOverrideUrl(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Once a redirect is flagged, this finish is swallowed and only the flag is reset.
				if (!redirected) {
					pageFinished = true;
				}
				if (pageFinished && !redirected) {
					try {
						onPageLoaded();
					} catch (ILPException ex) {
						log.warn("Could not finish loading webView: "
								+ ex.toString());
					}
				} else {
					redirected = false;
				}
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				((DialogHelper) AppContext.getInstance().getMenu())
						.handleSslError(view, handler, error);
			}
		});
	}

	/**
	 * Passed to openApplicationUrl for app URLs. Subclasses may override it to change that choice.
	 */
	protected boolean shouldLoadInternally() {
		return true;
	}

	/**
	 * Method handle URL changes from within the web view
	 * 
	 * @param webView
	 *            webView
	 * @param url
	 *            url
	 */
	protected boolean shouldOverrideUrl(WebView webView, String url) {
		try {
			url = url.replace("ilp://", "http://");

			if ("about:blank".equals(url) || "about:blank#".equals(url)) {
				return false;
			} else if (url.startsWith("javascript:")) {
				return false;
			} else if (url.startsWith(AuthSettings.getInstance()
					.getUrlPrefix())) {
				AppState.getInstance().getEnvironment()
						.openApplicationUrl(url, shouldLoadInternally());
				return true;
			} else if (url.startsWith("file://www.")) {
				// This branch rewrites the URL and falls through to the checks below instead of
				// returning.
				url = url.replace("file://www.", "http://www.");
			} else if (url.startsWith("mailto:")) {
				String mailto = url.replace("mailto:", "");
				try {
					AppState.getInstance().getEnvironment().sendMail(mailto);
				} catch (ServiceException ex) {
					log.error("Could not send email to " + mailto, ex);
				}
				return true;
			} else if (url.startsWith("tel:")) {
				String callTo = url.replace("tel:", "");
				// The prefix is stripped and added back, so "tel:123" is dialled as "tel:123".
				AppState.getInstance().getEnvironment().dialPhone("tel:" + callTo);
				return true;
			}

			// The URL is built only to test it. A scheme java.net.URL cannot parse goes to the
			// resource helper, or else a not-available message, and is treated as handled.
			try {
				new URL(url);
			} catch (MalformedURLException mue) {
				if (((AndroidResourceHelper) AppContext.getInstance()
						.getResourceHelper()).canHandleUri(url)) {
					URI uri = new URI(url);
					AppContext.getInstance().getResourceHelper().openUri(uri);
				} else {
					AppContext
							.getInstance()
							.getMenu()
							.showMessage(Localizer.getCommon().get(
									"message.external.app.notAvailable"));
				}
				return true;
			}
			// The result is inverted: loadUrl returning true leaves the WebView to load the URL,
			// while false cancels the load.
			return !loadUrl(new UrlRequest(url));
		} catch (MalformedURLException mue) {
			log.error("Invalid URL to change location: " + url, mue);
		} catch (Exception ex) {
			log.error("Could not handle url: " + url, ex);
		}
		// Any exception lets the WebView try the URL itself.
		return false;
	}

	protected WebResourceResponse interceptRequest(WebView view, String url) {
		// A new handler is built from getBrowser on every request, replacing the one made in
		// onViewCreated.
		webResourceLoader = new WebResourceHandler(getBrowser());
		return webResourceLoader.handleRequest(url);
	}

	protected abstract boolean loadUrl(UrlRequest request);

	protected void onPageLoaded() throws ILPException {

	}

	protected void registerContextMenu(View contentView, WebView webView) {
		getActivity().registerForContextMenu(webView);
	}

	/**
	 * Disabling only turns off zoom support. The wide viewport and zoom control settings from an
	 * earlier enable remain in place.
	 */
	public void setZoomEnabled(boolean enabled) {
		if (getBrowser() != null) {
			WebSettings settings = getWebView().getSettings();
			settings.setSupportZoom(enabled);
			if (enabled) {
				settings.setUseWideViewPort(true);
				settings.setBuiltInZoomControls(true);
				settings.setDisplayZoomControls(false);
			}
		}
	}

	protected void addKeyboardListener() {
		getView().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Only SDK 22 and below resize here. Newer versions return at once.
						if (Build.VERSION.SDK_INT > 22) {
							return;
						}

						Rect r = new Rect();
						if (contentView != null) {
							contentView.getWindowVisibleDisplayFrame(r);
							int screenHeight = contentView.getRootView()
									.getHeight();
							// For example, a root height of 1920 with a visible frame from 0 to
							// 1200 gives 720.
							int keypadHeight = screenHeight - (r.bottom - r.top);

							// The resize runs only when the computed height changes, so repeated
							// layouts with the same keyboard do nothing.
							if (keypadHeight != keyboardHeight) {
								keyboardHeight = keypadHeight;
								WebView w = (WebView) contentView
										.findViewById(AppResourceIds.Ids.webView);
								if (w == null) {
									log.warn("Could not add softkeyboard listener, webview is null");
									return;
								}
								int height = w.getMeasuredHeight();
								// For example, a measured WebView height of 1500 with a 720
								// keyboard gives 780. A zero keyboard height passes -1 instead.
								if (keyboardHeight != 0) {
									height = height - keyboardHeight;
								} else {
									height = -1;
								}
								((DialogHelper) AppContext.getInstance()
										.getMenu()).setWebViewSize(w,
										height, -1);
							}
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}

	/**
	 * Both fields are set to null, so a second call does nothing. The WebView is removed from its
	 * parent before it is destroyed.
	 */
	public void release() {
		if (eventBus != null) {
			eventBus.unsubscribeAll(listeners);
			eventBus = null;
		}
		if (browser != null) {
			ViewGroup parent = (ViewGroup) ((WebView) browser.getRaw())
					.getParent();
			parent.removeView((View) browser.getRaw());
			browser.destroy();
			browser = null;
		}
	}
}
