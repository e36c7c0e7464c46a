/*
 * Shows a frameless, dimmed dialog whose WebView renders HTML built by TabBarManager, and
 * publishes a "courseOrderChanged" event on the activity's EventBus when the dialog is dismissed.
 * The broker comes from the host activity in onAttach. The JavaScript bridge that wraps the
 * WebView is built in onCreateView. onViewCreated then installs the WebViewClient and loads the
 * HTML, so that order must hold. Resource requests from the page go to a WebResourceHandler and
 * link clicks go to the factory's web navigation handler, both through the same bridge.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.TabBarManager;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.settings.AppState;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Dialog to change the order of the courses.
 */
public class BundleDialog extends DialogFragment {
    private static Logger logger = Logger.getLogger(BundleDialog.class);

    private View rootView;

    /**
     * Bridge around the dialog's WebView, set in onCreateView; loading, request handling and
     * getWebView all read it, so none of them may run before onCreateView.
     */
    private WebPlayer resourceManager;
    /**
     * Stays null when the host activity is not an EventBusProvider.
     */
    private EventBus broker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EventBusProvider) {
            this.broker = ((EventBusProvider) activity).getEventBus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, ResourceIds.AnimStyleIds.dialogStyle);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.bundleDialog, container, false);
        WebView webView = (WebView) rootView.findViewById(ResourceIds.ItemIds.webView);
        // The broker passed here is the one captured in onAttach, which the fragment lifecycle
        // runs before onCreateView.
        resourceManager = new IlpJavaScriptBridge(new WebViewController(webView, getActivity(), broker));

        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // Offsets and width are dp scaled to pixels: on a density-2.0 screen the dialog sits 200
        // px from the left and 160 px from the top, and is 1000 px wide.
        float density = getResources().getDisplayMetrics().density;
        layoutParams.x = (int) (density * 100);
        layoutParams.y = (int) (density * 80);
        layoutParams.width = (int) (density * 500);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Assigning flags replaces any window flags already set instead of adding to them.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = UpdateChecker.SCALE_FACTOR;

        // requestFeature only takes effect before the window's content is set, which for a
        // DialogFragment happens after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // TOP|LEFT makes x and y count from the top-left corner.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        window.setAttributes(layoutParams);
        getDialog().setCanceledOnTouchOutside(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so the bridge exists; the client is installed before the load
        // so that the first requests are already intercepted.
        configureWebView(getWebView());
        loadBundleHtml();
    }

    /**
     * Load bundle html.
     */
    protected void loadBundleHtml() {
        String html = AppUtils.resolveUrl(TabBarManager.createHtml());
        try {
            resourceManager.loadHtmlWithBaseUrl(html, new URL("http://bundle/"));
        } catch (MalformedURLException e) {
            logger.warn("Could not load url http://bundle/, reason: " + e);
        }
    }

    /**
     * Configures the web view.
     *
     * @param webView the web view showing the bundle html
     */
    public void configureWebView(WebView webView) {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overridden;
                try {
                    UrlRequest urlRequest = new UrlRequest(url);
                    overridden = AppState.getInstance()
                            .getFactory()
                            .createWebNavigationHandler(null)
                            .handleUrlForIssue(resourceManager, urlRequest,
                                    SearchUrls.NavigationType.UIWebViewNavigationTypeOther, (ILPIssueDef) null);
                } catch (MalformedURLException e) {
                    logger.warn("Could not create NSURL request for reorderin tab bar");
                    return false;
                }
                // The handler's result is inverted for WebView: when handleUrlForIssue returns
                // false, true is returned and WebView does not load the URL itself; a URL that
                // UrlRequest rejects returns false, so WebView loads it.
                return !overridden;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((DialogHelper) AppContext.getInstance().getMenu()).handleSslError(view, handler, error);
            }
        });
    }

    /**
     * Wiretaps the request.
     *
     * @param webView web view
     * @param url     the requested URL
     * @return the web resource response
     */
    protected WebResourceResponse interceptRequest(WebView webView, String url) {
        // A new handler is built for each request; its result goes to WebView, where a null
        // response means WebView fetches the URL itself.
        return new WebResourceHandler(resourceManager).handleRequest(url);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Published with an empty payload before the super call, on every dismissal, including a
        // cancel by back or by an outside touch.
        broker.publish("courseOrderChanged", map);
        super.onDismiss(dialog);
    }

    /**
     * Gets the web view of the player.
     *
     * @return the web view to be shown
     */
    public WebView getWebView() {
        // Returns the WebView that the bridge was built around in onCreateView.
        return (WebView) resourceManager.getRaw();
    }
}
