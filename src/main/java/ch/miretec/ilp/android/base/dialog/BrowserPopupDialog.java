/*
 * Shows a web page or an HTML string in a frameless popup that is sized and placed from its
 * arguments, and routes link taps in that page through the app's navigation handler. Callers set
 * url and modal through the setters, and put html, size, fullscreen and the exercise, topic and
 * issue keys in the arguments before showing it. onCreateView reads these values, and onStart
 * wraps the web view in a web player, loads the page and installs the web view client. Link taps
 * reach handleUrlLoading, whose handler calls back the listener methods here; the ones with a body
 * dismiss the popup, and most then pass the target on to the app environment.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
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

import ch.miretec.ilp.android.application.support.ProblemReportSender;
import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.settings.AppState;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class BrowserPopupDialog extends DialogFragment implements ProblemReportSender.SendListener, WebNavigationHandler.NavigationListener {

    private static Logger LOG = Logger.getLogger(BrowserPopupDialog.class);

    /**
     * Taken from the activity in onAttach only when the activity provides an event bus; otherwise
     * it stays null and is passed as null to the web view controller.
     */
    protected EventBus eventBus;

    private boolean closeOnNavigate = true;
    /**
     * Read in onCreateView, so setModal must be called before the dialog's view is created to take
     * effect.
     */
    private boolean modal = false;
    private boolean enabled = true;
    /**
     * When non-blank in onStart, this is loaded instead of the html argument; set it through
     * setUrl before the dialog starts.
     */
    private String url;
    private String html;
    private String storeFilename;
    /**
     * Context for link handling, looked up from the pk arguments; handleUrlLoading uses the first
     * of topic, exercise and issue that is non-null.
     */
    private ILPExercise exercise;
    private ILPTopic topic;
    private ILPIssueDef issue;

    protected View contentView;

    /**
     * Created anew in each onStart around the dialog's web view; getWebView, interceptRequest and
     * handleUrlLoading all need it to exist.
     */
    private WebPlayer webPlayer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EventBusProvider)
            this.eventBus = ((EventBusProvider) activity).getEventBus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, ResourceIds.AnimStyleIds.dialog_theme );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(ResourceIds.LayoutIds.browser_popup_dialog, container, false );
        AppContext.getInstance().getMenu().setContentView( contentView );

        float density = this.getResources().getDisplayMetrics().density;

        int width = 0;
        int height = 0;
        boolean fullscreen = false;

		Bundle arguments = this.getArguments();
		if (arguments != null) {
			html = arguments.getString("html");
			width = arguments.getInt("width");
			height = arguments.getInt("height");
            fullscreen = arguments.getBoolean("fullscreen", false);
            storeFilename = arguments.getString("storeFilename");

            // Bundle.getInt yields 0 for a missing key, which passes the >= 0 test and is looked
            // up as pk 0; a caller skips a lookup only by putting a negative value. A failed query
            // is logged and leaves the field null.
            int iPk = arguments.getInt("exercise.pk");
            if (iPk >= 0) {
                try {
                    exercise = PersistenceManager.getInstance().getExerciseDao().queryForId(iPk);
                } catch (SQLException e) {
                    LOG.warn("Could not fetch exercise with pk: " + iPk);
                }
            }
            iPk = arguments.getInt("topic.pk");
            if (iPk >= 0) {
                try {
                    topic = PersistenceManager.getInstance().getTopicDao().queryForId(iPk);
                } catch (SQLException e) {
                    LOG.warn("Could not fetch topic with pk: " + iPk);
                }
            }
            iPk = arguments.getInt("issue.pk");
            if (iPk >= 0) {
                try {
                    issue = PersistenceManager.getInstance().getIssueDefDao().queryForId(iPk);
                } catch (SQLException e) {
                    LOG.warn("Could not fetch issue with pk: " + iPk);
                }
            }
        }

        // getDialog must return a dialog here, so the fragment has to be shown as a dialog rather
        // than embedded.
        Window window = this.getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent );

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

        // the density is used as the scale factor, fractions included
        float scale = density;
        // The offsets are multiplied by the scale, e.g. density 2.0 gives x=400,
        // y=160, while density 1.5 gives x=300, y=120.
        layoutParams.x = (int) (scale * 200);
        layoutParams.y = (int) (scale * 80);

        // Width and height arguments are in density-independent units: width 300 at density 2.0
        // becomes 600 pixels. A value of 0, which is also what a missing key gives, falls back to
        // MATCH_PARENT when fullscreen and to WRAP_CONTENT otherwise.
        if (width != 0) {
            layoutParams.width = (int) (width * scale);
        } else {
            if (fullscreen) {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            }
        }
        if (height != 0) {
            layoutParams.height = (int) (scale * height);
        } else {
            if (fullscreen) {
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
        }

        // Assigning flags rather than adding to them leaves dim-behind as the window's only flag.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = UpdateChecker.SCALE_FACTOR;

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.TOP);

        window.setAttributes(layoutParams);
        // A modal popup is not closed by a tap outside of it.
        getDialog().setCanceledOnTouchOutside(!modal);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        WebView webView = (WebView)contentView.findViewById(ResourceIds.ItemIds.web_view);
        if (webView != null) {

            // The bridge wraps a controller over the web view, the activity and the event bus; the
            // page comes from url when that is non-blank, and otherwise from the html argument,
            // which is null when no arguments were given.
            webPlayer = new IlpJavaScriptBridge(new WebViewController(webView, getActivity(), eventBus));

            if (TextUtils.isNotBlankString(url))
                webPlayer.loadUrl(url);
            else
                webPlayer.loadHtml(html);

        }

        // Requires the layout's web_view, since the client is installed on it whether or not the
        // lookup above found it.
        this.setupWebViewClient(webView);
    }

    public void setCloseOnNavigate(boolean closeOnNavigate) {
        this.closeOnNavigate = closeOnNavigate;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Valid only after onStart has created the web player.
     */
    public WebView getWebView() {
        return (WebView)webPlayer.getRaw();
    }

    /**
     * Public so the same client can be put on a given web view; it forwards resource requests and
     * link navigations to the overridable methods below, and SSL errors to the app menu object
     * cast to DialogHelper.
     */
    public void setupWebViewClient(WebView webView) {

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((DialogHelper)AppContext.getInstance().getMenu()).handleSslError(view, handler, error);
            }
        });
    }

    /**
     * A new handler is built for each request over the current web player; when it returns null,
     * the web view loads the resource itself as usual.
     */
    protected WebResourceResponse interceptRequest(WebView view, String url) {
        return new WebResourceHandler(webPlayer).handleRequest(url);
    }

    protected boolean handleUrlLoading(WebView view, String url) {

        // A fresh handler is made for each navigation with this dialog as its listener, so any
        // action it takes arrives at the listener methods below.
        WebNavigationHandler navigationHandler = AppState.getInstance().getFactory().createWebNavigationHandler( this );
        boolean  handled = false;

        try {

            // about: urls are always blocked, since returning true tells the web view not to load
            // them.
            if (url != null && url.startsWith("about:"))	// must not be handled as an url request
                return true;

            // Urls under the app's own prefix are handed to the environment to open and are kept
            // out of the web view. A null url fails at this check, is logged by the general catch,
            // and ends up blocked because handled is still false.
            if (url.startsWith( AuthSettings.getInstance().getUrlPrefix() )) {
                AppState.getInstance().getEnvironment().openApplicationUrl(url, true);
                return true;
            }

            UrlRequest urlRequest = new UrlRequest( url );

            SearchUrls.NavigationType navigationType = webPlayer.getNavigationType(urlRequest);

            // Only one context is used, checked in the order topic, exercise, issue; with none of
            // them set the url stays unhandled and is blocked. Example: a popup given both a topic
            // pk and an exercise pk routes links by the topic alone.
            if (topic != null) {

                handled = navigationHandler.handleUrlForTopic(webPlayer, urlRequest, navigationType, topic);
            } else if (exercise != null) {
                handled = navigationHandler.handleUrlForExercise(webPlayer, urlRequest, navigationType, exercise);
            } else if (issue != null) {
                handled = navigationHandler.handleUrlForIssue(webPlayer, urlRequest, navigationType, issue);
            }

        } catch (MalformedURLException e) {
            LOG.error( "Invalid URL to change location", e );

        } catch (Exception e) {
            LOG.error( "Could not retrieve resource", e );
        }

        // unhandled urls are blocked, handled ones are left to the web view
        return !handled;
    }

    /**
     * The callbacks with empty bodies leave those events without any effect in this popup.
     */
    @Override
    public void onPass(WebNavigationHandler navigationHandler) {

    }

    @Override
    public void onClick(WebNavigationHandler navigationHandler, int iClick, int iCount, int x, int y) {

    }

    @Override
    public void onMarkSelectedText(WebNavigationHandler navigationHandler, String text) {

    }

    @Override
    public void openTopicAnchor(WebNavigationHandler navigationHandler, final ILPTopic topic, final String anchor, final SearchHit m) {
        // Dismissed first; topic, anchor and hit are captured as finals so the delayed runnable
        // can still use them after the dialog is gone.
        this.dismiss();

        // the topic is opened after a short delay, once the dialog is dismissed
        Runnable r = new Runnable() {

            @Override
            public void run() {
                AppState.getInstance().getEnvironment().navigateToTopicAt(topic, anchor, 0, m);
            }
        };
        AppState.getInstance().getEnvironment().runInViewAfter(r, 200);
    }

    @Override
    public void openTopic(WebNavigationHandler navigationHandler, final ILPTopic topic) {
        // Same dismiss-then-delay sequence as openTopicAnchor, opening the topic with no anchor
        // and no search hit.
        this.dismiss();

        Runnable r = new Runnable() {

            @Override
            public void run() {
                AppState.getInstance().getEnvironment().navigateToTopicAt(topic, null, 0, null);
            }
        };
        AppState.getInstance().getEnvironment().runInViewAfter(r, 200);
    }

    @Override
    public void openTopicPopup(WebNavigationHandler navigationHandler, ILPTopic topic) {

    }

    @Override
    public void openResource(WebNavigationHandler navigationHandler, ILPResource resource) {
        // Unlike topics, the resource is opened at once after dismissing, with no delay.
        this.dismiss();
        AppState.getInstance().getEnvironment().openResource(resource, false);
    }

    @Override
    public void onReportSent() {
        // Closes the popup once a problem report has been sent.
        this.dismiss();
    }

    @Override
    public void searchTopics(String text, boolean searchTitles) {
        // The search runs at once after dismissing, with the text and the title flag passed on
        // unchanged.
        this.dismiss();
        AppState.getInstance().getEnvironment().searchTopics(text, searchTitles);
    }

    @Override
    public void openUrl(WebNavigationHandler navigationHandler, UrlRequest urlRequest) {
        // The request is loaded by the environment rather than in this popup's web view.
        this.dismiss();
        AppState.getInstance().getEnvironment().loadRequest(urlRequest);
    }

    @Override
    public void openNote(WebNavigationHandler navigationHandler, ILPNote note) {
    }

    @Override
    public void openExercises(WebNavigationHandler navigationHandler, final List<ILPExercise> list) {
        // The list is captured as final and shown 200 ms after dismissal, with no sharing
        // transaction.
        this.dismiss();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                AppState.getInstance().getEnvironment().showExercises(list, (ILPSharingTransaction) null);
            }
        };
        AppState.getInstance().getEnvironment().runInViewAfter(r, 200);
    }

    @Override
    public void updatePinnedNoteSize(WebNavigationHandler webNavigationHandler, String id, int width, int height) {

    }

    @Override
    public void openImage(WebNavigationHandler webNavigationHandler, ImageResource imageResource) {

    }

    @Override
    public void updateNoteAnchor(WebNavigationHandler webNavigationHandler, String id, String anchor) {

    }

    @Override
    public void openImageAt(WebNavigationHandler webNavigationHandler, ImageResource imageResource, String anchor) {

    }

    @Override
    public void openImageEdit(WebNavigationHandler webNavigationHandler, ImageResource imageResource, String anchor, boolean editable, String text) {

    }

    @Override
    public void openUserTopic(ILPTopic topic, String anchor) {

    }

    @Override
    public void openTopicInPopup(WebNavigationHandler webNavigationHandler, ILPTopic topic, boolean pinned) {

    }

    @Override
    public void openResourcePopup(WebNavigationHandler webNavigationHandler, String href) {

    }
}
