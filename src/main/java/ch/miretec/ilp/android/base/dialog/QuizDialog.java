/*
 * Runs a quiz of the given exercises inside a full-frame dialog's WebView and acts as the BookView
 * for the exercise view; most of its callbacks here are no-ops. The two-argument constructor
 * passes the exercise keys to a QuizSession linked to an ExerciseView. onCreateView builds the
 * JavaScript bridge, subscribes to quiz events and opens the view, and onStart then installs the
 * WebViewClient and starts the session. Quiz events on the activity's EventBus either close the
 * dialog or show the summary. Closing or destroying the dialog removes its course from AppState's
 * open courses, and destroying it also drops the event subscriptions.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.board.QuizSession;
import ch.miretec.ilp.exercise.render.ExerciseRenderer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.settings.AppState;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Dialog showing a quiz of exercises in a web view.
 */
public class QuizDialog extends DialogFragment implements BaseBookPresenter.BookView {
    private static Logger logger = Logger.getLogger(QuizDialog.class);

    protected EventBus broker;
    /**
     * Every listener made by registerListeners is kept here, even one that had no broker to
     * subscribe to, so that onDestroy can unsubscribe all of them.
     */
    protected List<EventListener> listeners = new ArrayList<EventListener>();

    protected ExerciseView quizController = new ExerciseView();
    /**
     * Both objects are created with the fragment, so the constructor can wire the session into the
     * view; the session is built around this same view.
     */
    protected QuizSession answerSession = new QuizSession(quizController, true);

    protected ILPCourseDef courseDef;

    protected View rootView;

    private WebPlayer resourceManager;
    private ResourceStore webController;

    /**
     * BookView callbacks with empty bodies: this dialog ignores link and text requests.
     */
    @Override
    public void openLink(BaseBookPresenter presenter, String event) {

    }

    @Override
    public void showText(String text) {

    }

    /**
     * Used by the system to recreate the dialog (rotation, process restore), which closes it: the
     * exercises and the course are gone.
     */
    public QuizDialog() {
    }

    /**
     * Instantiates an exercise dialog.
     *
     * @param exerciseIds    the P_K list of exercises to show
     * @param courseDef      the course definition
     */
    public QuizDialog(List<Integer> exerciseIds, ILPCourseDef courseDef) {
        // The session is set as the view's quiz initializer and given the exercise keys; it is
        // only started later, in onStart.
        quizController.setQuizInitializer(answerSession);
        answerSession.setExercisePks(exerciseIds);
        this.courseDef = courseDef;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, ResourceIds.AnimStyleIds.dialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog recreated through the no-argument constructor has no course. It is dismissed
        // without a view, and dialog showing is turned off first because there is no content view
        // to show.
        if (courseDef == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        rootView = inflater.inflate(ResourceIds.LayoutIds.quizDialog, container, false);

        WebView webView = (WebView) rootView.findViewById(ResourceIds.ItemIds.webView);
        initBrowser(webView);
        // Registered before open, so any quiz event raised from then on reaches the listener.
        registerListeners();
        // The WebViewClient is not installed until onStart, which runs after this call.
        quizController.open(getWebController(), null, ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER, this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start: each time, a new client of the same kind replaces the old one and
        // answerSession.start runs again.
        WebView webView = (WebView) rootView.findViewById(ResourceIds.ItemIds.webView);
        configureWebView(webView);
        answerSession.start();
    }

    /**
     * Configures the web view.
     *
     * @param webView a web view to configure
     */
    public void configureWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrl(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((DialogHelper) AppContext.getInstance().getMenu()).handleSslError(view, handler, error);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EventBusProvider) {
            this.broker = ((EventBusProvider) activity).getEventBus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A quiz closed in any way (back, "Quiz beenden") no longer runs, so the course can start another.
        AppState.getInstance().removeOpenCourse(courseDef);
        // broker is null here if the activity was not an EventBusProvider or if an earlier
        // onDestroy already cleared it.
        if (broker != null) {
            broker.unsubscribeAll(listeners);
            broker = null;
        } else {
            logger.warn("Event broker null. Could not unregister. Maybe a dangling object.");
        }
    }

    /**
     * Registers event listener.
     */
    protected void registerListeners() {
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events carry the ExerciseView that raised them; events from any other view on
                // the same bus are ignored.
                if (!event.getValue("detailViewController").equals(quizController)) {
                    return;
                }
                if (event.getName().equals("quizCancelStart")) {
                    closeDialog();
                }
                if (event.getName().equals("quizFinished")) {
                    // With the cards-app flag true, showSummary gets false; when the property is
                    // absent, the default false gives showSummary(true).
                    boolean clear = AppProperties.getInstance().getBoolean("ILPBase.application.cardsApp", false);
                    quizController.showSummary(!clear);
                }
            }
        };
        // Without a broker the listener is still stored but never subscribed, so no quiz event
        // reaches it.
        if (broker != null) {
            broker.subscribe("quizFinished", listener);
            broker.subscribe("quizCancelStart", listener);
        }

        listeners.add(listener);
    }

    protected WebResourceResponse interceptRequest(WebView view, String url) {
        // One handler per request, built on the same bridge that the quiz view was opened with.
        return new WebResourceHandler(getWebController()).handleRequest(url);
    }

    /**
     * Wiretaps the URL to change location.
     *
     * @param view web view
     * @param url  the URL to overwrite
     * @return true, if overwritten
     */
    protected boolean shouldOverrideUrl(WebView view, String url) {
        boolean overridden;
        try {
            // about: URLs return true, so WebView never loads them.
            if (url != null && url.startsWith("about:")) {
                return true;
            }

            // URLs under the configured application prefix go to the environment, and WebView does
            // not load them.
            if (url.startsWith(AuthSettings.getInstance().getUrlPrefix())) {
                AppState.getInstance().getEnvironment().openApplicationUrl(url, true);
                return true;
            }
            UrlRequest urlRequest = new UrlRequest(url);
            SearchUrls.NavigationType navigationType = getWebController().getNavigationType(urlRequest);
            overridden = quizController.handleUrl(getWebController(), urlRequest, navigationType);
        } catch (MalformedURLException e) {
            overridden = false;
            logger.error("Invalid URL to change location", e);
        } catch (Exception e) {
            overridden = false;
            logger.error("Could not retrieve resource", e);
        }
        // Inverted for WebView: a URL the quiz view reports as handled returns false and WebView
        // loads it, otherwise true stops the load. Any exception, including one from a null url,
        // leaves overridden false and so also stops the load.
        return !overridden;
    }

    @Override
    public void reset() {

    }

    /**
     * "Quiz beenden" on the end page closes the dialog.
     */
    @Override
    public void hide() {
        dismiss();
    }

    @Override
    public void showNote(ILPNote note) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void hideOverlay() {

    }

    /**
     * Initializes the web browser.
     *
     * @param webView the web view to render quiz
     */
    public void initBrowser(WebView webView) {
        // The controller is created and stored before the null check, so a missing WebView is only
        // logged.
        setWebController(createController(webView, getActivity(), broker));
        if (webView == null) {
            logger.warn("Could not create browser");
            return;
        }
    }

    /**
     * Factory hook for the bridge. A subclass that overrides it must return an object that is also
     * a WebPlayer, because getWebController casts to that type.
     */
    protected ResourceStore createController(WebView webView, Activity activity, EventBus broker) {
        return new IlpJavaScriptBridge(new WebViewController(webView, activity, broker));
    }

    public WebPlayer getWebController() {
        // Casts the stored ResourceStore; the IlpJavaScriptBridge from createController serves as
        // both types.
        return (WebPlayer) webController;
    }

    public void setWebController(ResourceStore webController) {
        this.webController = webController;
    }

    @Override
    public boolean closeDialog() {
        // The course is removed here as well as in onDestroy, so it leaves the open courses as
        // soon as the quiz is cancelled; the method always reports true.
        AppState.getInstance().removeOpenCourse(courseDef);
        getDialog().dismiss();
        return true;
    }

    @Override
    public boolean isEditing(){
        return false;
    }

    @Override
    public void clearSelection() {

    }
}
