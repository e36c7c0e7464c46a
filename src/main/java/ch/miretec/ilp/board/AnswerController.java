/*
 * Renders one exercise answer into a web view and acts as the navigation listener for links
 * clicked inside that view. showAnswer records the answer as current, fills the answer template,
 * adds script and stylesheet tags to the head, substitutes the app and language codes, resolves
 * URLs and loads the result into the ResourceStore given by setView. Topic, URL and search
 * requests from the page are forwarded to the AppState environment, and onPass saves its current
 * models. The remaining callbacks do nothing or only log.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Handles answers, will show the selected answer in the view.
 */
public class AnswerController implements WebNavigationHandler.NavigationListener {
    private static Logger logger = Logger.getLogger(AnswerController.class);
    private List<ILPAnswer> answers;
    /**
     * Set by showAnswer before rendering, and read back through getAnswer for the language code
     * and through the field for the dump file name.
     */
    private ILPAnswer currentAnswer;
    /**
     * Web view that receives the rendered answer; while it is null, showAnswer fails inside its
     * try block and only logs.
     */
    private ResourceStore view;
    /**
     * Name handed to ApplicationSettings.getFileUrl to obtain the markup that is filled in.
     */
    private String templateName = "exerciseAnswerTemplate.html";

    public AnswerController(List<ILPAnswer> answers) {
        setAnswers(answers);
    }

    /**
     * Navigates the main environment to the whole topic; the null and zero arguments are passed as
     * they stand.
     */
    private void showTopic(ILPTopic topic) {
        AppState.getInstance().getEnvironment().navigateToTopicAt(topic, null, 0, null);
    }

    public void showAnswer(ILPAnswer answer) {
        try {
            setAnswer(answer);
            // The returned string is used directly as the HTML to fill, so it must contain the
            // ${answer.text} placeholder for the answer to appear.
            String answerHtml = ApplicationSettings.getInstance().getFileUrl(templateName);

            String answerBlock = "";
            String answerText = answer.getText();

            // Replaces every ${answer.text} with two blocks: the question block, which gets the
            // empty answerBlock, and the solution block with the answer text, where a null text
            // becomes an empty string.
            answerHtml = answerHtml.replace("${answer.text}", String.format("<div class='questionText'>%s</div><br/><div class='Loesung'>%s</div>", answerBlock, answerText == null ? "" : answerText));

            // add javascript nesseccary for visualization
            String head = TextUtils.regexGroup1(answerHtml, "(<head[^>]*?>)");
            String jScript = "<meta http-equiv='Content-Type' content='application/xhtml+xml; charset=UTF-8' />"
                    + "<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-2.2.4.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-ui.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/webBase/ui-touch-punch.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/webBase/ILPWebBase.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/search/ILPSearchWeb.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/bundle/search/ILPWebAdditions.min.js'></script> "
                    + "<script type='text/javascript' src='http://localhost/assets/ILPBookAdditions.js'></script>"
                    + "<link type='text/css' href='http://localhost/bundle/webResources/StyleAdditions.css' rel='stylesheet'/> ";
            // String.replace swaps every copy of that exact tag, so the content-type meta, the
            // jQuery stack, the app bundles and one style addition come first in the head, ahead
            // of the template's own head content.
            answerHtml = answerHtml.replace(head, head + jScript);

            // Required property; its value fills every ${app.code} placeholder, including the one
            // in the stylesheet link built below, which is why that substitution runs later.
            String appCode = AppProperties.getInstance().getRequiredString("ILPView.app.code");
            // add base css
            String headTag = String.format(Locale.ENGLISH, "<link type='text/css' href='http://bundle/webResources/${app.code}.css' rel='stylesheet'/> " + "<link type='text/css' href='http://localhost/stylesheet.css' rel='stylesheet'/> "
                    + "<link type='text/css' href='http://localhost/bundle/exercises/uebungen.css' rel='stylesheet'/>"
                    + "<link type='text/css' href='http://localhost/assets/ILPBookAdditions.css' rel='stylesheet'/>" + "</head>");
            // The stylesheets go just before the closing head tag, so they load after the
            // template's styles and win ties under the normal CSS cascade order.
            answerHtml = answerHtml.replace("</head>", headTag);

            // add xhtml document properties
            if (!answerHtml.contains("<html")) {
                // Markup without an html element is wrapped in an XHTML skeleton with an XML
                // declaration and UTF-8 encoding.
                answerHtml = String.format(Locale.ENGLISH, "<?xml version='1.0' encoding='utf-8'?> <html xmlns='http://www.w3.org/1999/xhtml'> <head> </head> <body> %s </body></html>",
                        answerHtml);
            }

            // html resolve urls, local resources
            answerHtml = AppUtils.resolveUrl(answerHtml.replace("${app.code}", appCode)
                    .replace("${language.code}", getAnswer().getQuestion().getExercise().getIssue().getCourse().getLanguageCode().toLowerCase()).replaceAll("<(a|div|iframe)([^>]*?)/>", "<$1$2></$1>"));
            // show answer information
            view.loadHtmlWithBaseUrl(answerHtml, AppUtils.getBaseUrl());

            // Debug switch that stays off unless the user default dumpHtml is true; the dump is
            // named after the issue id, e.g. answerPopup-42.html.
            if (UserDefaults.getDefault().getBoolean("dumpHtml", false)) {
                ILPInitializer.getInstance().dumpHtml(answerHtml,
                        "answerPopup-" + currentAnswer.getQuestion().getExercise().getIssue().getIssueId() + ".html");
            }
        } catch (Exception e) {
            // Every rendering failure ends here and is only logged, including a missing view or a
            // null anywhere in the model chain.
            logger.error("Could not position at answer: " + answer.getNumber(), e);
        }
    }

    /**
     * Plain, popup and anchor topic requests all open the full topic in the main environment; the
     * anchor and the search hit are not used.
     */
    @Override
    public void openTopic(WebNavigationHandler webViewNavigationHandler, ILPTopic nextTopic) {
        showTopic(nextTopic);
    }

    @Override
    public void openTopicPopup(WebNavigationHandler webViewNavigationHandler, ILPTopic topic) {
        showTopic(topic);
    }

    @Override
    public void openTopicAnchor(WebNavigationHandler handler, ILPTopic topic, String anchor, SearchHit searchHit) {
        showTopic(topic);
    }

    /**
     * User topic links clicked inside an answer do nothing here.
     */
    @Override
    public void openUserTopic(ILPTopic topic, String urlText) {
    }

    @Override
    public void onMarkSelectedText(WebNavigationHandler handler, String selectedText) {
        // ignore
    }

    /**
     * Image, note, resource, exercise, popup and click callbacks are ignored in the answer view.
     */
    @Override
    public void openImage(WebNavigationHandler webViewNavigationHandler, ImageResource resource) {
        // nop
    }

    @Override
    public void openNote(WebNavigationHandler webViewNavigationHandler, ILPNote note) {
        // nop
    }

    @Override
    public void openResourcePopup(WebNavigationHandler webViewNavigationHandler, String href) {
        // nop
    }

    /**
     * Note updates are not supported from an answer, so the request is only logged as a warning.
     */
    @Override
    public void updateNoteAnchor(WebNavigationHandler handler, String anchor, String text) {
        logger.warn("Ignoring webViewNavigationHandler: requestedUpdateNote");
    }

    @Override
    public void updatePinnedNoteSize(WebNavigationHandler webViewNavigationHandler, String noteName, int width, int height) {
        // nop
    }

    @Override
    public void openResource(WebNavigationHandler webViewNavigationHandler, ILPResource resource) {
        // nop
    }

    @Override
    public void openImageEdit(WebNavigationHandler webViewNavigationHandler, ImageResource image, String tool, boolean selectAnnotations, String option) {
        // nop
    }

    /**
     * Links are handed to the environment by their URL alone.
     */
    @Override
    public void openUrl(WebNavigationHandler webViewNavigationHandler, UrlRequest urlRequest) {
        AppState.getInstance().getEnvironment().openUrl(urlRequest.getUrl());
    }

    @Override
    public void openImageAt(WebNavigationHandler webViewNavigationHandler, ImageResource image, String anchor) {
        // nop
    }

    @Override
    public void openExercises(WebNavigationHandler handler, List<ILPExercise> exercises) {
        // nop
    }

    @Override
    public void openTopicInPopup(WebNavigationHandler webViewNavigationHandler, ILPTopic topic, boolean animate) {
        // nop
    }

    /**
     * Search failures are logged and are not propagated to the web view handler.
     */
    @Override
    public void searchTopics(String searchText, boolean searchAll) {
        try {
            AppState.getInstance().getEnvironment().searchTopics(searchText, searchAll);
        } catch (Exception e) {
            logger.error("Could not search with searchText: " + searchText, e);
        }
    }

    @Override
    public void onClick(WebNavigationHandler webViewNavigationHandler, int x, int y, int screenWidth, int screenHeight) {
        // nop
    }

    /**
     * Saves the environment's current models whenever the page signals a pass.
     */
    @Override
    public void onPass(WebNavigationHandler handler) {
        AppState.getInstance().getEnvironment().saveCurrentModels();
    }

    /**
     * Must be called before showAnswer.
     */
    public void setView(ResourceStore view) {
        this.view = view;
    }

    /**
     * The answer list is only stored and returned; showAnswer does not consult it.
     */
    public List<ILPAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<ILPAnswer> answers) {
        this.answers = answers;
    }

    public ILPAnswer getAnswer() {
        return currentAnswer;
    }

    public void setAnswer(ILPAnswer answer) {
        this.currentAnswer = answer;
    }
}
