/*
 * Hosts global search in a web view, using a ScriptApi model around a WebViewController and a
 * GlobalSearchController presenter that decides on navigation. onCreateView wires the toolbar
 * button, creates the model through initBrowser and then the presenter. It then installs its own
 * WebViewClient and loads an empty HTML page. onViewCreated reloads the presenter, and the toolbar
 * button reloads it again on each click. The client sends SSL errors to the app's DialogHelper,
 * link clicks to shouldOverrideUrl and resource requests to interceptRequest.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.base.browser.ScriptApi;
import ch.miretec.ilp.base.browser.ScriptApiImpl;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.board.render.GlobalSearchController;
import ch.miretec.ilp.settings.AppState;

import org.apache.log4j.Logger;

public class WebContentFragment extends BaseWebFragment {

    private final static Logger log = Logger.getLogger(WebContentFragment.class);

    private GlobalSearchController presenter;
    private ImageButton actionButton;


    @Override
    protected ResourceStore createBrowser(WebView webView, Activity activity, EventBus eventBus) {
        return createWebModel(webView, activity, eventBus);
    }

    @Override
    public ResourceStore getBrowser() {
        // getWebModel reads super.getBrowser, so this override does not call itself.
        return getWebModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutId(), container, false);
        // Runs before the presenter exists; the click handler only uses it when clicked.
        initToolbar();

        WebView webView = (WebView) contentView.findViewById(R.id.webView);
        initBrowser(webView);
        // The presenter needs the browser model, so it must be created after initBrowser. It must
        // also exist before the client is set and content is loaded, because loadUrl calls it.
        presenter = AppState.getInstance().getFactory().createGlobalSearchController(getWebModel(), this);
        setupWebViewClient(webView);
        // Called directly here; this class's version does nothing.
        onContentReady();
        registerContextMenu(contentView, webView);
        initContent();
        // An empty HTML string is loaded as the first document once the client and presenter are
        // in place.
        getWebModel().loadHtmlWithAssetBaseUrl("", true);
        return contentView;
    }


    protected int getLayoutId() {
        return R.layout.fragment_websearch;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Relies on onCreateView having created the presenter.
        presenter.reload();
        addKeyboardListener();
    }

    @Override
    protected void initContent() {
    }

    @Override
    protected boolean loadUrl(UrlRequest urlRequest) {
        // Every request, including about: URLs, is handed to the presenter.
        return presenter.handleUrl(getWebModel(), urlRequest, null);
    }

    @Override
    protected boolean shouldLoadInternally() {
        return false;
    }

    @Override
    public void showNote(ILPNote note) {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean closeDialog() {
        return false;
    }

    @Override
    public Object createModel() {
        // Returns the presenter from onCreateView, or null before it.
        return presenter;
    }

    protected void initToolbar() {
        actionButton = (ImageButton) contentView.findViewById(R.id.action_button);
        // The button starts with the disabled toolbar icon.
        updateButtonIcon(true);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click sets the icon twice, ending with updateButtonIcon(true), and then
                // reloads the presenter.
                disableButton();
                updateButtonIcon(true);
                presenter.reload();
            }
        });
    }

    private void updateButtonIcon(boolean disabled) {
        // Does nothing until initToolbar has found the button.
        if (actionButton != null) {
            Bitmap image = (Bitmap) AppProperties.getInstance().getImage("icons/common/toolbar_disabled.png").getImage();
            Bitmap image2 = (Bitmap) AppProperties.getInstance().getImage("icons/common/toolbar_disabled.png").getImage();
            Bitmap icon = disabled ? image : image2;
            actionButton.setImageBitmap(icon);
        }
    }

    private void disableButton() {
        updateButtonIcon(false);
    }

    public ScriptApi getWebModel() {
        return (ScriptApi) super.getBrowser();
    }

    @Override
    protected void onContentReady() {
    }


    @Override
    protected void onPageLoaded() throws ILPException {
        super.onPageLoaded();
    }

    protected ScriptApi createWebModel(WebView webView, Activity activity, EventBus eventBus) {
        // The controller is built with getActivity() and the given bus.
        final WebViewController webHelper = new WebViewController(webView, getActivity(), eventBus);
        return new ScriptApiImpl(webHelper);
    }

    @Override
    protected void setupWebViewClient(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            // SSL errors are handed to the dialog helper
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The cast assumes the app menu is a DialogHelper; it receives the handler, which
                // WebView expects to be answered with proceed or cancel.
                DialogHelper helper = (DialogHelper) AppContext.getInstance().getMenu();
                helper.handleSslError(view, handler, error);
            }

            // intercept clicked links
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
                // Whether WebView loads a clicked link itself is left to the fragment's
                // shouldOverrideUrl.
                return WebContentFragment.this.shouldOverrideUrl(webView, urlString);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // This is the deprecated String overload; WebView calls it off the UI thread, and
                // the fragment's interceptRequest supplies the response.
                return WebContentFragment.this.interceptRequest(view, url);
            }
        });
    }

}
