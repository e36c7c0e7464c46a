/*
 * Shows a full-screen web editor for one user answer and saves it on close. onCreate takes the
 * navigator's shared bus, wraps the web view in a WebViewController, installs the web clients and
 * buttons, and then calls loadAnswer. loadAnswer turns the questionUrl extra into a question, gets
 * or creates its user answer and builds the renderer. Once the page has loaded,
 * applyExerciseToPage gives the renderer the exercise. Close saves the answer and publishes reload
 * messages on the bus, cancel finishes without saving, and the back key does nothing.
 */
package ch.miretec.ilp.android.config;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ch.miretec.ilp.android.base.BaseWebActivity;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.exercise.render.ExerciseRenderer;
import ch.miretec.ilp.settings.AppState;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AnswerEditorActivity extends BaseWebActivity {

    private static Logger log = Logger.getLogger(AnswerEditorActivity.class);

    /**
     * The navigator's bus, so reload messages reach the listeners registered by the rest of the
     * app.
     */
    protected EventBus messenger;

    /**
     * Stays null when loadAnswer fails, and saveAnswer then does nothing.
     */
    private ExerciseRenderer exerciseView;

    private ILPAnswer answer;

    private WebViewController extensions;

    private TextView closeButton;
    private TextView cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ConfigResources.Layouts.answerEditor);

        // Requires the environment to be an ActivityNavigator.
        this.messenger = ((ActivityNavigator)AppState.getInstance().getEnvironment()).getMessenger();

        webView = (WebView) findViewById(ConfigResources.ViewIds.answerWebView);
        // Built before setupWebView and loadAnswer, because request interception and the renderer
        // both use it.
        extensions = new WebViewController(webView, this, this.messenger);

        setupWebView(webView);

        closeButton = (TextView)findViewById(ConfigResources.ViewIds.closeButton);
        closeButton.setText(Localizer.getCommon().get("label.close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set to RESULT_OK before saving. Cancel finishes without setting a
                // result, so it leaves the activity's default result.
                setResult(RESULT_OK);
                saveAnswer();
                finish();
            }
        });

        cancelButton = (TextView)findViewById(ConfigResources.ViewIds.cancelButton);
        cancelButton.setText(Localizer.getCommon().get("label.cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs last, once the web view and the controller exist.
        loadAnswer();
    }

    private void loadAnswer() {
        Bundle bundle = getIntent().getExtras();

        try {

            // Without extras the answer stays null. The next read then throws, and the outer catch
            // shows the load error message.
            if (bundle != null) {
                String questionUrl = bundle.getString("questionUrl");
                try {
                    ILPQuestion question = (ILPQuestion) PersistenceManager.getInstance().loadFromUrlString(questionUrl);
                    answer = BookRepository.getInstance().getOrCreateAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
                } catch (Exception e) {
                    log.error("Could not fetch question or answer with questionId: " + questionUrl);
                    // Rethrown so that the outer catch shows the message to the user.
                    throw e;
                }
            }

            ILPExercise.ExerciseType exerciseType = answer.getQuestion().getExercise().getExerciseType();

            // The SVG edit and sketchpad types are swapped for their full-screen variants. Other
            // types pass through unchanged.
            if (exerciseType == ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT) {
                exerciseType = ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN;
            }

            if (exerciseType == ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD) {
                exerciseType = ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN;
            }

            exerciseView = ExerciseRenderer.createRenderer(exerciseType, extensions, null);
            exerciseView.onAnswerChanged(answer);

        } catch (Exception e) {
            log.error("Could not load answer", e);
            AppContext.getInstance().getMenu().showMessage("message.exercise.load.error");
        }
    }

    protected void setupWebView(WebView view) {
        view.setWebChromeClient(new WebChromeClient());
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap favicon) {
                log.debug("WebView start to load");
                super.onPageStarted(webView, s, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                return interceptRequest(webView, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("WebView did finish load");
                try {
                    // The exercise is applied only after the page finishes. If loading failed, the
                    // error is caught here and logged as a warning.
                    applyExerciseToPage();
                } catch (Exception e) {
                    log.warn("Could not finish loading webView: " + e.toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                ((DialogHelper) AppContext.getInstance().getMenu()).handleSslError(webView, sslErrorHandler, sslError);
            }
        });
    }

    protected WebResourceResponse interceptRequest(WebView webView, String url) {
        WebResourceHandler requestHandler = new WebResourceHandler(extensions);
        WebResourceResponse response = requestHandler.handleRequest(url);
        if(response == null) {
            log.warn("No response for url: " + url);
        }
        return response;
    }

    protected void applyExerciseToPage() throws ILPException {
        exerciseView.onExerciseChanged(answer.getQuestion().getExercise());
    }

    /**
     * Left empty so the back key cannot close the editor. Only the close and cancel buttons finish
     * it.
     */
    @Override
    public void onBackPressed() {
        // don't send back press
    }


    protected void saveAnswer() {
        // Does nothing when loading failed. The content is persisted only when the renderer
        // reports that it took an answer from the editor: it stamps the time, marks the exercise
        // processed, updates both rows and touches the issue. Storage errors are only logged.
        if (exerciseView == null || answer == null) {
            return;
        }
        if(exerciseView.saveAnswerFromEditor(answer)) {
            // store answer
            answer.setLastUpdate(new Date());
            answer.getQuestion().getExercise().setProcessed(true);
            try {
                PersistenceManager.getInstance().getAnswerDao().update(answer);
                PersistenceManager.getInstance().getExerciseDao().update(answer.getQuestion().getExercise());
                BookRepository.getInstance().updateTouchDate(answer.getQuestion().getExercise().getIssue());
            } catch (Exception e) {
                log.error("Could not update answer: " + answer.getQuestion().getReference(), e);
            }
        }

        // Published whether or not anything was saved, so the exercise view and the table of
        // contents reload the stored state.
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("issue", answer.getQuestion().getExercise().getIssue());
        ctx.put("exercise", answer.getQuestion().getExercise());
        messenger.publish("reloadExercise", ctx);
        messenger.publish("refreshExerciseInTOC", ctx);
    }

    @Override
    protected void onDestroy() {
        log.debug("Answer Editor destroyed");
        super.onDestroy();
    }

}
