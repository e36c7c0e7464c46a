/*
 * Shows the learning platform in a WebView with back and forward buttons, a title and a logo, and
 * hands file downloads to Android's DownloadManager. onAttach stores the host activity and its
 * event bus. onCreateView then builds the view and loads the current LMS URL from AuthSettings, or
 * the mandant registry's APP_WEBSITE_URL when there is none. A pending initialUrl is also sent
 * through loadRequest there. Each time the fragment becomes visible, onHiddenChanged has
 * MoodleLogin set up its URLs and log in through the WebViewController, or loads the registry
 * website URL instead.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.base.browser.SessionCookies;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.board.MoodleLogin;

import java.net.HttpCookie;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The selection listener is implemented with an empty onIndexSelected, so index selections do not
 * change the page.
 */
public class LmsFragment extends Fragment implements AbstractNotifier.SelectionListener {

	private final static Logger log = Logger.getLogger(LmsFragment.class);
	/**
	 * Created in onCreateView; onHiddenChanged uses it together with loginManager, so the view
	 * must have been created before the fragment is shown or hidden.
	 */
	private WebViewController webHelper;

	private Activity activity;
	private WebView webView;
	private View rootView;
	private Button backButton;
	private Button forwardButton;
	private TextView titleView;
	private MoodleLogin loginManager;
	private EventBus listener;
	/**
	 * When non-null at view creation, it is loaded once: an http or https value is used as it
	 * stands, and anything else is resolved as a local resource; loadRequest sets it back to null.
	 */
	private String initialUrl = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only an EventBusProvider host supplies the bus; for any other host both listener and
		// activity stay null.
		if (activity instanceof EventBusProvider) {
			listener = ((EventBusProvider) activity).getEventBus();
			this.activity = activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_weblms, container, false);

		webView = (WebView) rootView.findViewById(R.id.web_view);
		// The controller gets the bus stored in onAttach, so it is null when the host is not an
		// EventBusProvider.
		webHelper = new WebViewController(webView, getActivity(), listener);

		loginManager = new MoodleLogin();

		ImageView moodleLogo = (ImageView) rootView.findViewById(R.id.imWebLogo);
		// The logo path comes from the app properties; a missing view or a null image leaves the
		// ImageView unchanged.
		String path = AppProperties.getInstance().getString("ILPView.image.mandant.logo");
		Bitmap image = (Bitmap) AppProperties.getInstance().loadImage(path).getImage();
		if ((moodleLogo != null) && (image != null)) {
			moodleLogo.setImageBitmap(image);
		}

		// load Lms

		webView.getSettings().setJavaScriptEnabled(true);
		URL moodleUrl = AuthSettings.getInstance().getCurrentLmsUrl();
		// Example: with no current LMS URL in AuthSettings, the mandant's APP_WEBSITE_URL is
		// loaded instead.
		String url = moodleUrl != null ? moodleUrl.toString() : AppContext.getInstance().getMandantRegistry().getValue("APP_WEBSITE_URL");
		webView.loadUrl(url);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setDownloadListener(new DownloadListener() {

			// listen for downloads and hand them to the download manager
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Example: for .../files/report.bin?id=7 this gives report.bin?id=7, and the next
				// line cuts it to report.bin.
				String filename = StringUtils.substringAfterLast(url, "/");
				filename = StringUtils.substringBeforeLast(filename, "?");
				String fileExtensions = NumberParser.getFileExtension(mimetype);
				// If the MIME type maps to an extension, say pdf, the old extension is replaced:
				// report.bin becomes report.pdf; a name without a dot keeps its whole text before
				// the new extension.
				if (fileExtensions != null) {
					filename = StringUtils.substringBeforeLast(filename, ".");
					filename += "." + fileExtensions;
				}
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.allowScanningByMediaScanner();

				request.setMimeType(mimetype);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				try {
					// The Cookie header carries the value of the first cookie stored for the
					// current LMS URL, or an empty string when none is stored, so the request runs
					// in the browser session.
					List<HttpCookie> cookies = SessionCookies.getInstance().getCookies(AuthSettings.getInstance().getCurrentLmsUrl());
					String cookieString = cookies.isEmpty() ? "" : cookies.get(0).getValue();
					request.addRequestHeader("Cookie", cookieString);

					// The file goes to the public Downloads directory under the derived name; a
					// name that already exists there is left to the download manager.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
					((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
					// open download Manager
					Intent i = new Intent();
					// After enqueueing, the system downloads screen is opened so the user can
					// follow progress.
					i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
					activity.startActivity(i);
				} catch (Exception e) {
					// Any exception from the cookie lookup, enqueueing or starting the downloads
					// screen is only logged, and no download is started.
					log.error("Could not download file from lms, reason: " + e);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			// SSL errors are handed to the dialog helper
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The cast assumes the app menu is a DialogHelper; it receives the handler, which
				// WebView expects to be answered with proceed or cancel.
				DialogHelper helper = (DialogHelper) AppContext.getInstance().getMenu();
				helper.handleSslError(view, handler, error);
			}

			@SuppressWarnings("deprecation")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Every resource request, not only page loads, is shown to MoodleLogin; returning
				// the default null lets WebView load it normally. WebView calls this off the UI
				// thread.
				loginManager.handleLogoutRedirect(url);
				return super.shouldInterceptRequest(view, url);
			}
		});

		// add forward and back buttons

		backButton = (Button) rootView.findViewById(R.id.button_back);
		forwardButton = (Button) rootView.findViewById(R.id.button_forward);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guards make both buttons no-ops at the ends of the history.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});

		// add heading
		titleView = (TextView) rootView.findViewById(R.id.web_title);
		titleView.setText("LMS");

		if (initialUrl != null) {
			try {
				URL resourceUrl;
				if (initialUrl.startsWith("http://") || initialUrl.startsWith("https://")) {
					resourceUrl = new URL(initialUrl);
				} else {
					resourceUrl = FileHelper.resolveUrl(initialUrl);
					initialUrl = resourceUrl.toExternalForm();
				}
				UrlRequest request = new UrlRequest(resourceUrl);
				loadRequest(request);
			} catch (Exception e) {
				// The query part is stripped before logging, so parameters such as session values
				// do not reach the log.
				log.warn("Could not navigate to initalURLString: " + TextUtils.stripQuery(initialUrl));
			}
		}

		// Runs after the properties logo was set, so an environment config image replaces it when
		// present.
		showLogo();
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// The login result is only logged; a failed login leaves whatever page the WebView
			// has.
			if (loginManager.initUrls()) {
				if (loginManager.login(webHelper)) {
					log.info("Login into LMS successful");
				} else {
					log.warn("Login into LMS failed");
				}
			} else {
				// if we could not retrieve the URL from lms then at least load url from global settings
				webHelper.loadUrl(AppContext.getInstance().getMandantRegistry().getValue("APP_WEBSITE_URL"));
			}
		}
	}

	private void loadRequest(UrlRequest urlRequest) {
		this.initialUrl = null;
		try {
			if ((urlRequest.getUrl().toString().startsWith("http://bundle/") || (urlRequest.getUrl().toString().startsWith("file:/")))) {
				String localHtmlUrl = AppUtils.resolveUrl(FileHelper.readFileText(urlRequest.getFile()));
				webHelper.loadHtmlWithAssetBaseUrl(localHtmlUrl, true);
			} else {
				if (!urlRequest.getUrl().toString().startsWith("platform:/")) {
					webHelper.loadUrl(urlRequest.getUrl().toString());
				} else {
					String localHtmlUrl = AppUtils.resolveUrl(FileHelper.readUrlText(urlRequest.getUrl()));
					webHelper.loadHtmlWithAssetBaseUrl(localHtmlUrl, true);
				}
			}
		} catch (Exception e) {
			log.error("Could not load urlRequest: " + urlRequest);
		}
	}

	private void showLogo() {
		// Reads rootView, so this must only run after onCreateView.
		ImageView moodleLogo = (ImageView) rootView.findViewById(R.id.imWebLogo);
		ImageResource image = AuthSettings.getInstance().getEnvironmentConfig();
		if (image != null) {
			Bitmap logo = (Bitmap) image.getImage();
			if ((moodleLogo != null) && (logo != null)) {
				moodleLogo.setImageBitmap(logo);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ImageView view = (ImageView) rootView.findViewById(R.id.imWebLogo);
		// Only a logo ImageView with a background is toggled; without one the visibility is left
		// as it is.
		final boolean showingLogo = view.getBackground() != null;
		if (showingLogo) {
			WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			int rotation = windowManager.getDefaultDisplay().getRotation();
			// Rotation 90 or 270 hides the logo to free vertical space; 0 and 180 show it again.
			if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onIndexSelected(int index) {
	}
}
