/*
 * Hosts the portal web page in a WebView and connects it to a portal controller built by the app
 * factory, which handles navigation, startup checks and help, feedback and about pages.
 * onCreateView builds everything in a fixed order: layout, settings fragment, toolbar buttons,
 * browser, controller, WebViewClient, event subscriptions, initial page load, then the startup
 * check. The toolbar buttons act as one group: a click clears every icon and selection through
 * resetToolbar, which also removes the settings fragment, then marks the clicked button. Bus
 * events can open or close settings, execute a URL request or start a download, and release
 * unsubscribes them.
 */
package ch.miretec.ilp.android.portal;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.widget.ImageView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.android.resources.R;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.StatusUpdater;
import ch.miretec.ilp.base.browser.StatusUpdaterImpl;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.portal.PortalController;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.settings.AppState;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * This is the main fragment where the portal is displayed.
 */
public class PortalFragment extends BaseWebFragment {

    private static Logger logger = Logger.getLogger(PortalFragment.class);
    /**
     * Created in onCreateView and also returned by createModel and getPresenter, so those return
     * null before the view exists.
     */
    private PortalController coursePresenter;

    private ImageButton downloadButton;
    private ImageButton helpButton;
    private ImageButton feedbackButton;
    private ImageButton aboutButton;
    private ImageButton settingsButton;
    /**
     * Replaced with a new instance on every onCreateView. Subclasses choose which container show
     * attaches it to.
     */
    protected SettingsFragment settingsFragment;
    /**
     * Captured in onAttach. Its FragmentManager is used to show and hide the settings fragment.
     */
    protected Activity activity;

    /**
     * The model handed to the base class is the controller itself, not the portal model.
     */
    @Override
    public Object createModel() {
        return getPresenter();
    }

    /**
     * Returns the base class browser typed as StatusUpdater, through getPortalModel.
     */
    @Override
    public ResourceStore getBrowser() {
        return getPortalModel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Registers a single listener for four event names and records it in listeners so release can
     * unsubscribe it. Without a bus, nothing is subscribed and only a warning is logged.
     */
    @Override
    protected void onContentReady() {
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events without a name are ignored before any equals call can fail.
                if (event.getName() == null) {
                    return;
                }

                // handleCommand is subscribed but triggers no action here.
                if (event.getName().equals("handleCommand")) {
                    return;
                }
                if (event.getName().equals("changeSelectedView")) {
                    // Verifica se requesta Ã© para SettingsFragment
                    if (event.getData().containsKey("view") && "settingsFragment".equals(event.getValue("view"))) {
                        // A true hide flag closes settings and clears the settings button. A
                        // missing or false flag opens settings, which does nothing if it is
                        // already added. No return follows, so the later name checks still run but
                        // cannot match.
                        Boolean done = (Boolean) event.getValue("hide");
                        if (done != null && done) {
                            updateSettingsIcon(false);
                            settingsButton.setSelected(false);
                            hideSettingsFragment();
                        } else {
                            showSettingsFragment();
                        }
                    }
                }
                if (event.getName().equals("executeRequest")) {
                    try {
                        // The value must be a complete URL string. A parse failure is logged with
                        // the event name, and the event is dropped.
                        String request = (String) event.getValue("request");
                        UrlRequest urlRequest = UrlRequest.of(new URL(request));
                        coursePresenter.executeRequest(urlRequest);
                    } catch (MalformedURLException e) {
                        logger.error("Could not parse URL to execute portal request: " + event.getName(), e);
                    }
                    return;
                }
                // Behaves the same as pressing the download button, including the busy check.
                if ("portalLoadCourses".equals(event.getName())) {
                    startDownload();
                }
            }
        };
        if (eventBus != null) {
            eventBus.subscribe("handleCommand", listener);
            eventBus.subscribe("changeSelectedView", listener);
            eventBus.subscribe("portalLoadCourses", listener);
            eventBus.subscribe("executeRequest", listener);
            listeners.add(listener);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again, the controller returns to the main page.
        if (!hidden) {
            coursePresenter.showMainPage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned first because initButtons and updateLogo look up their views in contentView.
        contentView = inflater.inflate(getLayoutId(), container, false);

        // A new settings fragment per view creation. show and hide both depend on this field being
        // set.
        settingsFragment = new SettingsFragment();

        initButtons();

        ExtendedWebView webView = (ExtendedWebView) contentView.findViewById(R.id.webView);
        initBrowser(webView);

        // Created after initBrowser with the portal model and this fragment. The listener
        // registered below and the button handlers call it, so it must exist before
        // onContentReady.
        coursePresenter = AppState.getInstance().getFactory().createPortalController(getPortalModel(), this);
        setupWebViewClient(webView);

        onContentReady();

        registerContextMenu(contentView, webView);

        initContent();

        // Loads initial content through the portal model before the startup check runs.
        getPortalModel().loadHtmlWithAssetBaseUrl("", true);

        // This startup check runs on the calling thread. startDownload runs the same check on a
        // background thread.
        coursePresenter.checkStartup();

        return contentView;
    }

    /**
     * Overridable so subclasses can inflate a different layout. initButtons expects the toolbar
     * ids to exist in this layout.
     */
    protected int getLayoutId() {
        return R.layout.f_ot_portal;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        addKeyboardListener();
    }

    @Override
    protected void initContent() {
    }

    @Override
    public void showNote(ILPNote aNote) {
    }

    /**
     * Each view button uses the same guard: it is ignored while the controller is busy or the
     * button is already selected. Otherwise the toolbar is reset and only that button is turned
     * on.
     */
    protected void initButtons() {

        downloadButton = (ImageButton) contentView.findViewById(R.id.download_button);
        helpButton = (ImageButton) contentView.findViewById(R.id.help_button);
        feedbackButton = (ImageButton) contentView.findViewById(R.id.feedback_button);
        aboutButton = (ImageButton) contentView.findViewById(R.id.about_button);
        settingsButton = (ImageButton) contentView.findViewById(R.id.settings_button);

        // Download starts with its icon on while the others start off. Its selected flag stays
        // false until startDownload runs.
        updateDownloadIcon(true);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload();
            }
        });
        updateHelpIcon(false);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coursePresenter.isBusy() || helpButton.isSelected()) {
                    // busy or already selected
                    return;
                }
                resetToolbar();
                updateHelpIcon(true);
                helpButton.setSelected(true);
                coursePresenter.showHelp();
            }
        });
        updateFeedbackIcon(false);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coursePresenter.isBusy() || feedbackButton.isSelected()) {
                    // busy or already selected
                    return;
                }
                resetToolbar();
                updateFeedbackIcon(true);
                feedbackButton.setSelected(true);
                coursePresenter.showFeedback();
            }
        });
        updateAboutIcon(false);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coursePresenter.isBusy() || aboutButton.isSelected()) {
                    // busy or already selected
                    return;
                }
                resetToolbar();
                updateAboutIcon(true);
                aboutButton.setSelected(true);
                coursePresenter.showAbout();
            }
        });
        updateSettingsIcon(false);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coursePresenter.isBusy() || settingsButton.isSelected()) {
                    // busy or already selected
                    return;
                }
                if (!settingsButton.isSelected()) {
                    resetToolbar();
                    updateSettingsIcon(true);
                    settingsButton.setSelected(true);
                    // Unlike the other buttons, settings opens a local fragment instead of asking
                    // the controller for a page.
                    showSettingsFragment();
                }
            }
        });

        updateLogo();
    }

    /**
     * Shows the logo only when the property ILPView.image.toolbar.mandant.logo is true (default
     * false) and an environment image resource exists. With the property off, the view is hidden.
     * With it on but no resource, the layout's own visibility is kept.
     */
    protected void updateLogo() {
        ImageView imgView = (ImageView) contentView.findViewById(R.id.logo_mandantLogo);
        if (AppProperties.getInstance().getBoolean("ILPView.image.toolbar.mandant.logo", false)) {
            ImageResource resource = AuthSettings.getInstance().getEnvironmentConfig();
            if (resource != null) {
                imgView.setVisibility(View.VISIBLE);
                Bitmap image = (Bitmap) resource.getImage();
                if (imgView != null && image != null) {
                    imgView.setImageBitmap(image);
                }
            }
        } else {
            imgView.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored while the controller reports busy. Otherwise it marks download active, which also
     * hides settings, and reruns the startup check on a new thread. Each call starts its own
     * thread, and isBusy is the only check against overlapping runs.
     */
    protected void startDownload() {
        if (coursePresenter.isBusy()) {
            // busy
            return;
        }
        resetToolbar();
        updateDownloadIcon(true);
        downloadButton.setSelected(true);
        // load in the background
        Runnable checkStart = new Runnable() {
            @Override
            public void run() {
                coursePresenter.checkStartup();
            }
        };
        Thread t = new Thread(checkStart);
        t.start();
    }


    /**
     * Both icons are fetched through AppProperties on every call. The null check lets the method
     * run before initButtons assigns the button.
     */
    private void updateDownloadIcon(boolean on){
        if(downloadButton != null){
            Bitmap imageOn = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_download_on.png").getImage();
            Bitmap imageOff = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_download_off.png").getImage();
            Bitmap image = on?imageOn:imageOff;
            downloadButton.setImageBitmap(image);
        }
    }

    /**
     * Same on/off pattern as the download icon, for the help button.
     */
    private void updateHelpIcon(boolean on){
        if(helpButton != null){
            Bitmap imageOn = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_help_on.png").getImage();
            Bitmap imageOff = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_help_off.png").getImage();
            Bitmap image = on?imageOn:imageOff;
            helpButton.setImageBitmap(image);
        }
    }

    private void updateFeedbackIcon(boolean on){
        if(feedbackButton != null){
            Bitmap imageOn = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_feedback_on.png").getImage();
            Bitmap imageOff = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_feedback_off.png").getImage();
            Bitmap image = on?imageOn:imageOff;
            feedbackButton.setImageBitmap(image);
        }
    }

    private void updateAboutIcon(boolean on){
        if(aboutButton != null){
            Bitmap imageOn = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_about_on.png").getImage();
            Bitmap imageOff = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_about_off.png").getImage();
            Bitmap image = on?imageOn:imageOff;
            aboutButton.setImageBitmap(image);
        }
    }

    /**
     * Also called from the event listener when an event closes settings.
     */
    private void updateSettingsIcon(boolean on){
        if(settingsButton != null){
            Bitmap imageOn = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_settings_on.png").getImage();
            Bitmap imageOff = (Bitmap) AppProperties.getInstance().getImage("icons/portalV2/portal_settings_off.png").getImage();
            Bitmap image = on?imageOn:imageOff;
            settingsButton.setImageBitmap(image);
        }
    }

    /**
     * Turns every icon off and clears every selection, then removes the settings fragment, which
     * keeps at most one button active. It dereferences the buttons directly, so initButtons must
     * have assigned them first.
     */
    private void resetToolbar(){
        updateDownloadIcon(false);
        updateHelpIcon(false);
        updateFeedbackIcon(false);
        updateAboutIcon(false);
        updateSettingsIcon(false);
        downloadButton.setSelected(false);
        helpButton.setSelected(false);
        feedbackButton.setSelected(false);
        aboutButton.setSelected(false);
        settingsButton.setSelected(false);

        hideSettingsFragment();
    }

    /**
     * Returns the portal model. Not to be confused with the presenter.
     */
    public StatusUpdater getPortalModel() {
        // The cast holds only if the base class browser is a StatusUpdater, as createBrowser
        // returns.
        return (StatusUpdater) super.getBrowser();
    }

    @Override
    protected void onPageLoaded() throws ILPException {
        super.onPageLoaded();
    }

    /**
     * Binds the WebViewController to getActivity() rather than the activity parameter. It then
     * wraps it in StatusUpdaterImpl, the type getPortalModel casts to.
     */
    @Override
    protected ResourceStore createBrowser(WebView webview, Activity activity, EventBus bus) {
        WebViewController browser = new WebViewController(webview, getActivity(), bus);
        return new StatusUpdaterImpl(browser);
    }

    /**
     * We use our own WebViewClient to override the URL handling.
     */
    @Override
    protected void setupWebViewClient(WebView webview) {
        // URL overrides and request interception are routed to this fragment's shouldOverrideUrl
        // and interceptRequest. SSL errors go to the app menu, cast to DialogHelper.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return PortalFragment.this.shouldOverrideUrl(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return PortalFragment.this.interceptRequest(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((DialogHelper) AppContext.getInstance().getMenu()).handleSslError(view, handler, error);
            }

        });
    }

    /**
     * Navigation is delegated to the controller with the portal model and a null third argument.
     * Its boolean result is returned as is.
     */
    @Override
    protected boolean loadUrl(UrlRequest request) {
        return coursePresenter.handleNavigation(getPortalModel(), request, null);
    }

    /**
     * Executes the transaction at once so isAdded turns true immediately, which makes repeated
     * calls do nothing. It returns silently if there is no FragmentManager.
     */
    protected void showSettingsFragment() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        if (settingsFragment != null && settingsFragment.isAdded()) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.containerView, settingsFragment);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Commits even when nothing was removed. Unlike show, the commit is not executed immediately,
     * so isAdded can still read true until the queued transaction runs.
     */
    private void hideSettingsFragment() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (settingsFragment.isAdded()) {
            fragmentTransaction.remove(settingsFragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unsubscribes every recorded listener and clears the bus, so a second call does nothing.
     */
    @Override
    public void release() {
        if (eventBus != null) {
            eventBus.unsubscribeAll(listeners);
            eventBus = null;
        }
    }

    @Override
    public void reset() {
    }

    /**
     * Returns the controller typed as WebPage. It is null until onCreateView has run.
     */
    public WebPage getPresenter() {
        return coursePresenter;
    }

    /**
     * Always reports that this fragment closed no dialog.
     */
    @Override
    public boolean closeDialog() {
        return false;
    }
}
