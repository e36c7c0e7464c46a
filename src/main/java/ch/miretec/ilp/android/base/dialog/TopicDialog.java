/*
 * Shows one topic in a dimmed, fixed-size dialog whose WebView is driven by a TopicViewController.
 * setTopic must be called before the view is created. onCreateView builds the bridge and the
 * controller with that topic, installs the WebViewClient, dismisses the dialog at once when there
 * is no topic and otherwise shows the topic. onViewCreated then enables pinch zoom for
 * fixed-layout courses. In the WebViewClient, the initialLoad and redirected flags decide after
 * each finished page whether renderTopic restores the controller's issue or a redirect is consumed
 * instead.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.TopicViewController;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;

import java.net.MalformedURLException;

import org.apache.log4j.Logger;

/**
 * Dialog showing a single topic in a web view.
 */
public class TopicDialog extends DialogFragment {
    private static Logger logger = Logger.getLogger(TopicDialog.class);

    /**
     * Null when the host activity is not an EventBusProvider, in which case the bridge gets a null
     * broker.
     */
    protected EventBus broker;
    private WebPlayer resourceManager;

    /**
     * Must be set through setTopic before onCreateView; a null topic makes the dialog dismiss
     * itself.
     */
    private ILPTopic topic;

    /**
     * True while the next finished page counts as the topic's own load; cleared as soon as a page
     * starts or a URL is overridden.
     */
    private boolean initialLoad = true;
    /**
     * Set by an override that comes after a page has started, so that the next onPageFinished
     * skips rendering and clears the flag.
     */
    private boolean redirected = false;

    private TopicViewController webController;
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EventBusProvider) {
            this.broker = ((EventBusProvider) activity).getEventBus();
        }
    }

    public void setTopic(ILPTopic topic) {
        this.topic = topic;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.topicDialog, container, false);
        AppContext.getInstance().getMenu().setContentView(rootView);
        float density = getResources().getDisplayMetrics().density;
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();

        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

        // Sizes are dp scaled to pixels: at density 1.5 the window is 750 by 600 px, offset 300 px
        // across and 75 px down.
        windowParams.x = (int) (density * 200);
        windowParams.y = (int) (density * 50);
        windowParams.width = (int) (density * 500);
        windowParams.height = (int) (density * 400);
        // Replaces all existing window flags with the dim flag alone.
        windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowParams.dimAmount = UpdateChecker.SCALE_FACTOR;
        window.setGravity(Gravity.TOP);
        // Must come before the dialog's content is set, which happens after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setAttributes(windowParams);

        WebView webView = (WebView) rootView.findViewById(ResourceIds.ItemIds.webView);
        resourceManager = new IlpJavaScriptBridge(new WebViewController(webView, getActivity(), broker));
        // Built from the topic given through setTopic, which may still be null at this point.
        webController = new TopicViewController(topic, resourceManager);
        configureWebView(webView);

        // The method carries on after dismissing: the close button is still wired, and updateTopic
        // skips a null topic.
        dismissIfNoTopic();

        ImageView closeButton = (ImageView) rootView.findViewById(ResourceIds.ItemIds.actionButton);
        Bitmap closeButtonBitmap = (Bitmap) AppProperties.getInstance().getImage("icons/common/action.png").getImage();
        closeButton.setImageBitmap(closeButtonBitmap);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webController.refresh();
                getDialog().dismiss();
            }
        });
        updateTopic(topic);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so resourceManager is set and the zoom settings reach the
        // WebView.
        setZoomEnabled(isFixedLayout());
    }

    /**
     * Determines if the layout is fixed.
     *
     * @return true if fixed layout
     */
    protected boolean isFixedLayout() {
        if (topic == null) {
            return false;
        }
        ILPIssueDef issueDef = topic.getIssue();
        if (issueDef == null) {
            // If the topic has no issue, the current issue from BookSession is used instead.
            issueDef = BookSession.getInstance().getIssue();
        }
        if (issueDef != null) {
            // Example: for a topic without an issue, while BookSession holds an issue of a
            // fixed-layout course, this returns true.
            return issueDef.getCourse().isFixedLayout();
        }
        return false;
    }

    /**
     * Enables the zoom controls.
     *
     * @param enabled whether zooming is supported
     */
    public void setZoomEnabled(boolean enabled) {
        // Does nothing before onCreateView has built the bridge.
        if (resourceManager != null) {
            WebSettings webSettings = getWebView().getSettings();
            webSettings.setSupportZoom(enabled);
            // Passing false only turns off zoom support; wide viewport and built-in controls set
            // by an earlier true call stay on.
            if (enabled) {
                webSettings.setUseWideViewPort(true);
                webSettings.setBuiltInZoomControls(true);
                // Pinch zoom stays available while the on-screen zoom buttons are hidden.
                webSettings.setDisplayZoomControls(false);
            }
        }
    }

    /**
     * Updates and renders the given topic.
     *
     * @param topic the topic to render
     */
    protected void updateTopic(ILPTopic topic) {
        this.topic = topic;
        // A null topic is stored but not shown.
        if (this.topic != null) {
            webController.showTopic(this.topic);
        }
    }

    /**
     * Check if there are topics and close the dialog if there are none to render.
     */
    public void dismissIfNoTopic() {
        if (topic == null) {
            super.dismiss();
        }
    }

    /**
     * Configures the web view.
     *
     * @param blueBoxWebView the web view showing the topic
     */
    protected void configureWebView(WebView blueBoxWebView) {

        blueBoxWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any page start makes later overrides count as redirects.
                initialLoad = false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An override that arrives after a page has started is flagged as a redirect; one
                // that arrives with initialLoad still true only clears it.
                if (!initialLoad) {
                    redirected = true;
                }
                initialLoad = false;
                return shouldOverrideUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // When no redirect is flagged, initialLoad is reset to true, so the branch below
                // renders; a flagged redirect is consumed instead. Example: start, then an
                // override, then a finish gives redirected true, so nothing renders and the flag
                // clears; the next finish then renders.
                if (!redirected) {
                    initialLoad = true;
                }
                if (!initialLoad || redirected) {
                    redirected = false;
                } else {
                    renderTopic();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((DialogHelper) AppContext.getInstance().getMenu()).handleSslError(view, handler, error);
            }
        });
    }

    protected WebResourceResponse interceptRequest(WebView view, String url) {
        // A new handler per request, built on the topic's bridge.
        return new WebResourceHandler(resourceManager).handleRequest(url);
    }

    /**
     * Wiretaps the URL to change location.
     *
     * @param webView web view
     * @param url  the URL to overwrite
     * @return true, if overwritten
     */
    protected boolean shouldOverrideUrl(WebView webView, String url) {
        // A navigation handler is created for every URL check, bound to this dialog's topic
        // controller.
        WebNavigationHandler readingHandler = AppState.getInstance().getFactory().createWebNavigationHandler(webController);
        boolean overridden;
        try {
            // about: URLs return true, so WebView never loads them.
            if (url != null && url.startsWith("about:")) {
                return true;
            }

            // Application-prefix URLs are opened by the environment and kept out of the WebView.
            if (url.startsWith(AuthSettings.getInstance().getUrlPrefix())) {
                AppState.getInstance().getEnvironment().openApplicationUrl(url, true);
                return true;
            }
            UrlRequest urlRequest = new UrlRequest(url);
            SearchUrls.NavigationType navigationType = resourceManager.getNavigationType(urlRequest);
            overridden = readingHandler.handleUrlForTopic(resourceManager, urlRequest, navigationType, topic);
        } catch (MalformedURLException e) {
            overridden = false;
            logger.error("Invalid URL to change location", e);
        } catch (Exception e) {
            overridden = false;
            logger.error("Could not retrieve resource", e);
        }
        // Inverted for WebView: a URL that handleUrlForTopic reports as handled returns false and
        // WebView loads it; an unhandled URL or any exception, including one from a null url,
        // returns true and stops the load.
        return !overridden;
    }

    /**
     * Called once the topic page has finished loading without a redirect.
     */
    protected void renderTopic() {
        // Rendering here consists only of restoring the controller's issue.
        webController.restoreIssue();
    }

    private WebView getWebView() {
        // Returns the WebView that the bridge was built around in onCreateView.
        return (WebView) resourceManager.getRaw();
    }
}
