/*
 * Builds HTML pages for exercises shown in an embedded web view, and reads the learner's answers
 * back out of that view. The static factory maps each exercise type to a concrete renderer and
 * binds it to a web view and an exercise session. Subclasses implement renderExercise and pass
 * their body markup to renderPage, which fills the header template, injects scripts and
 * stylesheets, resolves placeholders and loads the page. Answers come back through page script
 * calls in fetchAnswerText or saveAnswerFromEditor. applyAnswerText and countAnswer then update
 * the answer and a rating tally, which updateExerciseRating copies onto the exercise. Static
 * helpers build a statistics page and a printable answer summary with no web view at all.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.course.ResourceEmbedder;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Base class of every exercise renderer. Each instance holds its own view, session, mode and
 * flags, so one renderer serves one page of one exercise.
 */
public abstract class ExerciseRenderer {

    private static Logger logger = Logger.getLogger(ExerciseRenderer.class);
    /**
     * Placeholder in the statistics template that receives the issue title.
     */
    private static String issueTitlePlaceholder = "${issueTitle}";
    /**
     * Receives the scripts and the finished page. Renderers created for renderAnswers get null
     * here, and the summary path in this class does not touch it.
     */
    protected ResourceStore webView;
    /**
     * Source of quiz mode, the sharing transaction, navigation, the controller and the session
     * store that the progress counters read.
     */
    protected ExerciseView session;
    /**
     * Read by the link helpers and by renderQuizEvaluation, and never assigned in this class. It
     * must be set before renderQuizEvaluation runs, because that method calls equals on it. While
     * it is null, the reset and copy links are skipped.
     */
    protected ExerciseAnswerMode answerMode;
    /**
     * When true, getSelfEvaluation skips the page query, and the quiz uses the Auto evaluation
     * template instead of the Self one.
     */
    protected boolean autoEvaluated = false;
    /**
     * When true, renderPage adds the read-only stylesheet to the stylesheets placed at the end of
     * the head.
     */
    private boolean readOnly = false;

    /**
     * Returns this so that createRenderer can chain it right after construction. Being private,
     * only the factory can attach a view and a session.
     */
    private ExerciseRenderer bind(ResourceStore webView, ExerciseView session) {
        this.webView = webView;
        this.session = session;
        return this;
    }

    /**
     * Either argument may be null, as in renderAnswers. Only the methods that touch the view or
     * the session then fail.
     */
    public static ExerciseRenderer createRenderer(ILPExercise.ExerciseType exerciseType, ResourceStore webView,
                                                  ExerciseView session) {
        return createRendererFor(exerciseType).bind(webView, session);
    }

    /**
     * Returns a new unbound renderer for the type; it never returns null. On the other platform,
     * the editor settings can first swap drawing types between the SVG and sketchpad variants. A
     * null type then becomes an essay, and a type with no branch is logged and gets a short text
     * renderer.
     */
    public static ExerciseRenderer createRendererFor(ILPExercise.ExerciseType type) {
        // The sketchpad setting moves both SVG types to their sketchpad twins.
        if (ProgramInfo.isOtherPlatform()) {
            if (ApplicationSettings.getInstance().isSketchpadEditor()) {
                if (type == ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT)
                    type = ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD;
                if (type == ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN)
                    type = ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN;
            }
            // This check runs second, so with both settings on every drawing type ends as an SVG
            // type. For example, SVG_EDIT goes to SKETCHPAD and then back to SVG_EDIT, and
            // SKETCHPAD goes to SVG_EDIT.
            if (ApplicationSettings.getInstance().isSvgEditor()) {
                if (type == ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD)
                    type = ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT;
                if (type == ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN)
                    type = ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN;
            }
        }
        // The swaps above compare with ==, so a null type passes through them unchanged and is
        // only defaulted here.
        if (type == null) {
            type = ILPExercise.ExerciseType.EXERCISE_TYPE_ESSAY;
        }
        ExerciseRenderer exerciseStrategy;
        // Dispatch exerciseType to exercise strategy
        if (!ProgramInfo.isOtherPlatform() && (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN)
                || type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN))) {
            // Off the other platform, both fullscreen drawing types land here. The SVG and
            // sketchpad fullscreen branches further down are therefore only reached on the other
            // platform.
            exerciseStrategy = new DrawingExerciseHandler();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_ESSAY)) {
            exerciseStrategy = new EssayExerciseHandler();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_SHORTANSWER)) {
            exerciseStrategy = new ShortTextRenderer();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_PLAINANSWER)) {
            // Plain answers reuse the short text renderer with its plain text flag switched on.
            exerciseStrategy = new ShortTextRenderer();
            ((ShortTextRenderer) exerciseStrategy).setPlainText(true);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_MULTICHOICE)) {
            // The constructor flag is the only difference between the multi-choice type and the
            // single-choice type in the next branch.
            exerciseStrategy = new MultipleChoiceRenderer(true);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_SINGLECHOICE)) {
            exerciseStrategy = new MultipleChoiceRenderer(false);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_LEARNINGAPPS)) {
            exerciseStrategy = new LearningAppsExerciseStrategy();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_LMS)) {
            exerciseStrategy = new HttpAuthenticationExerciseStrategy();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_WEBPAGE)) {
            exerciseStrategy = new ExerciseWebPage();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_EXTERNAL_WEBPAGE)) {
            exerciseStrategy = new ExerciseWebPage(true);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_MATCH_POSITION)) {
            // Match-position exercises use the choice list renderer with its flag set to false.
            exerciseStrategy = new ChoiceListRenderer(false);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_MATCH_REUSE)) {
            // The two gap text variants differ only in the flag: true for the reuse type, false
            // for the single-use type.
            exerciseStrategy = new GapTextRenderer(true);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_MATCH_SINGLE_USE)) {
            exerciseStrategy = new GapTextRenderer(false);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_MATCH_KEYBOARD)) {
            // Keyboard matching gets its own gap renderer, constructed with false.
            exerciseStrategy = new KeyboardGapRenderer(false);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT)) {
            exerciseStrategy = new SvgPreviewRenderer();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN)) {
            exerciseStrategy = new SvgEditorRenderer();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD)) {
            exerciseStrategy = new SvgConverter();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN)) {
            exerciseStrategy = new SketchpadEditExercise();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_CROSSWORD)) {
            exerciseStrategy = new CrosswordExercise();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_IMAGEMAP_MULTI)) {
            exerciseStrategy = new ClickableImageMapStrategy(true);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_IMAGEMAP_SINGLE)) {
            exerciseStrategy = new ClickableImageMapStrategy(false);
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_INSERT_ELEMENT)) {
            exerciseStrategy = new InsertElementStrategy();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_CHANGE_CASE)) {
            exerciseStrategy = new ChangeCaseExercise();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_MARK)) {
            exerciseStrategy = new ExerciseMarkStrategy();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_INTRODUCTION)) {
            exerciseStrategy = new IntroductionStrategy();
        } else if (type.equals(ILPExercise.ExerciseType.EXERCISE_TYPE_FLASHCARD)) {
            exerciseStrategy = new FlashcardExerciseHandler();
        } else {
            // The English locale keeps the log text stable. The fallback renderer means callers
            // never have to handle a missing strategy.
            logger.error(String.format(Locale.ENGLISH, "Undefined exercise strategy for exercise of type: %s", type));
            exerciseStrategy = new ShortTextRenderer();
        }
        return exerciseStrategy;
    }

    /**
     * First asks the page to save the editor, then reads its content. The content may hold several
     * "id:answer" entries separated by semicolons, so findAnswerLine narrows it to this question
     * before the transformHtml hook runs. The method returns null when the view is empty, when the
     * page returns no content, or when any call throws.
     */
    public String fetchAnswerText(String questionId) {
        String answerText;
        // A disposed view cannot run scripts, so the method gives up before calling into it.
        if (webView.isEmpty()) {
            logger.warn("Could not extract answerText due to webView disposed");
            return null;
        }
        try {
            String saveCommand = String.format(Locale.ENGLISH, "saveEditor('%s') ;", questionId);
            // A failed save is only logged at debug level, and reading the content goes ahead
            // regardless.
            if (!webView.runScript(saveCommand)) {
                logger.debug("Could not save editor: " + questionId);
            }
            String script = String.format(Locale.ENGLISH, "return getContent('%s') ;", questionId);

            answerText = (String) webView.evaluateScript(script);
            // A null content is returned as it is, without passing through findAnswerLine or
            // transformHtml.
            if (answerText == null) {
                logger.warn("Got no answerText from question: " + questionId);
                return answerText;
            }
            answerText = findAnswerLine(answerText, questionId);
        } catch (Exception ex) {
            logger.error("Could not retrieve answer: " + questionId + ": " + ex.getMessage());
            return null;
        }
        // In this class transformHtml returns its input unchanged. Subclasses can override it to
        // convert page markup into stored form.
        return transformHtml(answerText);
    }

    /**
     * Returns the rating the learner chose in the page, or -1 for none. Auto-evaluated renderers
     * return -1 without asking the page. A string that cannot be parsed falls back to the -1
     * passed to parseFloatOr. Any exception, such as a non-string result, is logged and also
     * leaves -1.
     */
    public float getSelfEvaluation() {
        if (isAutoEvaluated())
            return -1;
        float selfEvaluation = -1;
        try {
            String script = String.format(Locale.ENGLISH, "return getSelfEvaluation();");
            String ratingString = (String) webView.evaluateScript(script);
            selfEvaluation = NumberParser.parseFloatOr(ratingString, -1f);
        } catch (Exception ex) {
            logger.error("Could not retrieve self evaluation.", ex);
        }
        return selfEvaluation;
    }

    /**
     * Splits on semicolons and returns the first part whose text before the first colon equals the
     * id; the part keeps its id prefix. For example, "q1:a;q2:b" with id "q2" gives "q2:b". With
     * no match, the whole input comes back. Input made only of semicolons splits into an empty
     * array and falls through to the same return.
     */
    protected String findAnswerLine(String multipleAnswers, String questionId) {
        String[] parts = multipleAnswers.split(";");
        if (parts.length > 0) {
            for (String part : parts) {
                String[] subParts = part.split(":");
                // subParts[0] should be questionId
                if (subParts.length > 0 && questionId.equals(subParts[0])) {
                    return part;
                }
            }
        }
        return multipleAnswers;
    }

    /**
     * Uses the same save-then-read script pair as fetchAnswerText, keyed by the question
     * reference. It applies the result without findAnswerLine or transformHtml. The rating tally
     * is created locally, so its counts are dropped after the call. Only ILPException is caught;
     * it is logged and reported to the user with the exercise id. The method returns true only if
     * the stored text changed.
     */
    public boolean saveAnswerFromEditor(ILPAnswer answer) {
        boolean changed = false;
        String questionRef = answer.getQuestion().getReference();
        try {
            String saveCommand = String.format(Locale.ENGLISH, "saveEditor ('%s') ;", questionRef);
            // Unlike fetchAnswerText, the result of the save script is not checked here.
            webView.runScript(saveCommand);

            String script = String.format(Locale.ENGLISH, "return getContent ('%s') ;", questionRef);
            String answerHtml = (String) webView.evaluateScript(script);
            // The tally starts from the exercise's rating type, so countAnswer increments a fresh
            // object on every call.
            ILPExerciseAnswerRating answerRating = new ILPExerciseAnswerRating(answer.getQuestion().getExercise().getRatingType());
            changed = applyAnswerText(answer, answerHtml, answerRating);
        } catch (ILPException ex) {
            logger.error("Could not update answer: " + questionRef + ": " + ex.getMessage());
            AppContext.getInstance().getMenu().showMessage("message.answer.store.error",
                    new Object[]{answer.getQuestion().getExercise().getExerciseId()});
        }
        return changed;
    }


    /**
     * Blank html never overwrites stored text, so clearing the editor leaves the old answer in
     * place, and identical text reports no change. Correctness is evaluated and counted on every
     * call, whether or not the text changed.
     */
    public boolean applyAnswerText(ILPAnswer answer, String answerHtml, ILPExerciseAnswerRating answerRating) {
        boolean changed = false;
        if (StringUtils.isNotBlank(answerHtml) && !answerHtml.equals(answer.getText())) {
            answer.setText(answerHtml);
            changed = true;
        }
        // Check/Set whether answer is correct
        answer.setCorrect(isAnswerCorrect(answer));
        countAnswer(answer, answerRating);
        return changed;
    }

    /**
     * Saves the provided string as an answer to the provided question if
     * necessary.
     */
    public List<ILPAnswer> createAnswers(String html, ILPQuestion question, ILPExerciseAnswerRating answerResult,
                                         float exerciseRating) throws SchemaException, NumberFormatException, CheckedException {
        // Gets or creates the user answer for the question's reference and applies the html. The
        // returned list holds that answer only when its text changed; otherwise the list is empty.
        // A SchemaException from the lookup is logged and also yields an empty list.
        List<ILPAnswer> answers = new ArrayList<>();
        boolean exerciseAnswered = false;
        try {
            ILPAnswer answer = createAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question.getReference(),
                    question.getExercise());
            boolean appliedAnswer = applyAnswerText(answer, html, answerResult);
            if (appliedAnswer) {
                answers.add(answer);
                // Markup that changed the text but has no visible characters, such as an empty
                // paragraph, does not count as answering.
                if (HtmlText.toPlainText(html).length() > 0) {
                    exerciseAnswered = true;
                }

            }
        } catch (SchemaException ex) {
            logger.error("Could not fetch or create answer with question: " + question.getReference(), ex);
        }
        // Once processed, an exercise stays processed. An unprocessed one takes this call's
        // outcome, so an unchanged or empty answer leaves it unprocessed.
        if (question.getExercise().isProcessed()) {
            question.getExercise().setProcessed(true);
        } else {
            question.getExercise().setProcessed(exerciseAnswered);
        }
        // The answered flag is sticky in the same way: it can only switch from false to true here.
        question.setAnswered(exerciseAnswered || question.isAnswered());
        return answers;
    }

    /**
     * Every answer adds to the total. Only a non-null verdict adds to the correct or wrong count.
     * For example, verdicts true, true and null give correct 2, wrong 0 and total 3. With the base
     * isAnswerCorrect, only the total grows.
     */
    protected void countAnswer(ILPAnswer answer, ILPExerciseAnswerRating answerRating) {
        Boolean result = isAnswerCorrect(answer);
        if (result != null) {
            if (result)
                answerRating.incrementNumCorrectAnswers();
            else
                answerRating.incrementNumWrongAnswers();
        }
        answerRating.incrementNumTotalAnswers();
    }

    /**
     * A null rating from the tally never overwrites the stored rating. A warning is logged only
     * when a stored rating exists; if both are null, nothing happens.
     */
    public void updateExerciseRating(ILPExercise exercise, ILPExerciseAnswerRating answerRating) {
        if (answerRating.getRating() != null) {
            exercise.setRating(answerRating.getRating());
        } else if (exercise.getRating() != null) {
            logger.warn("Skipping update of rating, due to null rating. Possibly numTotalAnswers "
                    + "= 0 due to empty answerText retrieved from webView");
        }
    }

    public boolean isAutoEvaluated() {
        return autoEvaluated;
    }

    /**
     * A null answer yields an empty string, without the rateImg span that buildRatingImage always
     * adds. A null correctness flag counts as wrong for the second argument.
     */
    protected String renderRating(ILPAnswer answer) {
        if (answer == null) {
            return "";
        }
        return buildRatingImage(answer.isCorrectValue(), answer.isCorrect() == null || !answer.isCorrect());
    }

    /**
     * The correct icon takes precedence over the wrong icon. When neither applies, an empty
     * rateImg span is still returned. Each icon path is looked up in the application properties,
     * with the key itself as the default.
     */
    private String buildRatingImage(boolean isCorrect, boolean isWrong) {
        String correctIconUrl = "http://bundle/" + AppProperties.getInstance().getString("icons/exercises/exercise_correct.png", "icons/exercises/exercise_correct.png");
        String wrongIconUrl = "http://bundle/" + AppProperties.getInstance().getString("icons/exercises/exercise_wrong.png", "icons/exercises/exercise_wrong.png");
        String markTag = "";
        if (isCorrect) {
            markTag = String.format("&nbsp;<img src='%s' height='20px'/>", correctIconUrl);
        } else if (isWrong) {
            markTag = String.format("&nbsp;<img src='%s' height='16px'/>", wrongIconUrl);
        }
        markTag = String.format("<span class='rateImg'>%s</span>", markTag);
        return markTag;
    }

    /**
     * Every occurrence of the placeholder is replaced, because String.replace replaces all
     * matches, and the buffer is then rewritten in place. Without a placeholder, the answer is
     * appended at the end. For example, "A ${answerBlock} B" with "x" becomes "A x B".
     */
    protected void replaceAnswerBlock(StringBuffer answerText, String answer) {
        String text = answerText.toString();

        if (text.contains("${answerBlock}")) {
            text = text.replace("${answerBlock}", answer);
            answerText.setLength(0);
            answerText.append(text);
        } else
            answerText.append(answer);
    }

    /**
     * Finds the question by reference within the exercise, then returns its answer of the given
     * type, creating it if the repository has none.
     */
    public ILPAnswer createAnswer(ILPAnswer.AnswerType answerType, String reference, ILPExercise exercise) throws SchemaException {
        BookRepository repository = BookRepository.getInstance();
        ILPQuestion question = repository.findQuestionByReference(reference, exercise);
        return repository.getOrCreateAnswer(answerType, question);
    }

    /**
     * Only looks up: it returns the first stored answer of the type for the question and creates
     * nothing.
     */
    public ILPAnswer createModelAnswer(ILPAnswer.AnswerType answerType, String reference, ILPExercise exercise)
            throws SchemaException {
        BookRepository repository = BookRepository.getInstance();
        ILPQuestion question = repository.findQuestionByReference(reference, exercise);
        return repository.findFirstAnswer(answerType, question);
    }

    /**
     * Looks up the answer with the given number without creating one, unlike createIndexedAnswer.
     */
    protected ILPAnswer createNumberedAnswer(ILPAnswer.AnswerType answerType, int answerNumber, String reference,
                                             ILPExercise exercise) throws SchemaException {
        BookRepository repository = BookRepository.getInstance();
        ILPQuestion question = repository.findQuestionByReference(reference, exercise);
        return repository.findAnswer(answerType, answerNumber, question);
    }

    /**
     * The numbered counterpart of createAnswer: gets the answer with this number, or creates it.
     */
    protected ILPAnswer createIndexedAnswer(ILPAnswer.AnswerType answerType, int answerNumber, String reference,
                                            ILPExercise exercise) throws SchemaException {
        BookRepository repository = BookRepository.getInstance();
        ILPQuestion question = repository.findQuestionByReference(reference, exercise);
        return repository.getOrCreateAnswer(answerType, answerNumber, question);
    }

    private List<ILPAnswer> listAnswers(ILPAnswer.AnswerType answerType, String reference, ILPExercise exercise)
            throws SchemaException {
        BookRepository repository = BookRepository.getInstance();
        ILPQuestion question = repository.findQuestionByReference(reference, exercise);
        return repository.findAnswers(answerType, question);
    }

    /**
     * Each answer's question link is cleared before the DAO deletes it. Any exception ends the
     * loop and is logged, so answers after the failing one stay stored.
     */
    protected void deleteAnswers(ILPAnswer.AnswerType answerType, String reference, ILPExercise exercise) {
        try {
            List<ILPAnswer> answers = listAnswers(answerType, reference, exercise);
            for (ILPAnswer answer : answers) {
                answer.setQuestion(null);
                PersistenceManager.getInstance().getAnswerDao().delete(answer);
            }
        } catch (Exception ex) {
            logger.error("Could not delete answers of question with reference: " + reference + ", exercise: "
                    + exercise.getExerciseId(), ex);
        }
    }

    /**
     * An answer shared through the session's current transaction wins. Without one, the correct
     * answer is returned, but only if the user may access the exercise; otherwise the result is
     * null.
     */
    protected ILPAnswer getSharedOrCorrectAnswer(ILPQuestion question) throws SchemaException {
        ILPSharingTransaction transaction = session.getSharingTransaction();
        ILPAnswer answer = (transaction != null) ? transaction.getSharedAnswerForQuestion(question) : null;
        return ((answer == null) && CourseAccess.canAccessExercise(question.getExercise()))
                ? BookRepository.getInstance().findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
                question)
                : answer;
    }

    /**
     * Only double-quoted src attributes that start with //www get the http scheme. Single-quoted
     * attributes and other hosts stay unchanged.
     */
    protected String fixProtocolRelativeUrls(String html) {
        if (html != null && html.contains("src=\"//www"))
            html = html.replace("src=\"//www", "src=\"http://www");
        return html;
    }

    /**
     * Callers treat the string returned by getFileUrl as template text. Every bundle-scheme prefix
     * in it is rewritten to the localhost bundle path.
     */
    protected String localizeUrls(String templateName) {
        return ApplicationSettings.getInstance().getFileUrl(templateName).replace("http://bundle",
                "http://localhost/bundle");
    }

    /**
     * Builds the exercise page from its template and loads it into the web view.
     */
    protected void renderPage(ILPExercise exercise, String template, StringBuffer answerText,
                              ExerciseAnswerMode answerMode) {
        // The exercise must not be null, because later steps call its methods directly. Only the
        // issue lookup guards against null.
        ILPIssueDef issue = exercise != null ? exercise.getIssue() : null;
        // Load HTML page template.
        template = localizeUrls(template);
        String pageHtml;
        // The solution dropdown appears only in solution mode outside a quiz. fillSolutions
        // returns an empty string on failure, which empties the whole header.
        if (answerMode != null && answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION && !session.isQuizMode())
            pageHtml = fillSolutions(localizeUrls("exercise/exerciseHeader.html"), exercise);
        else
            pageHtml = localizeUrls("exercise/exerciseHeader.html").replace("${solutionList}", "");
        // The share button needs four things: a subclass that enables sharing (the base returns
        // false), a licensed session, user mode and no quiz.
        boolean licensed = BookSession.getInstance().isLicensed();
        if (isShareEnabled() && licensed
                && answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER && !session.isQuizMode())
            pageHtml = pageHtml.replace("${shareButton}", localizeUrls("exercise/shareSolution.html"));
        else
            pageHtml = pageHtml.replace("${shareButton}", "");
        // From here on, pageHtml holds the whole page with the header merged in. The quiz exit
        // button is inserted only in quiz mode, and only when the cardsApp property does not parse
        // as "true".
        pageHtml = template.replace("${exerciseHeader}",
                (session.isQuizMode() && !Boolean.valueOf(AppProperties.getInstance().getString("ILPBase.application.cardsApp", "false"))) ?
                        pageHtml.replace("${quizExitButton}",
                                localizeUrls("exercise/quizExitButton.html").replace("${quiz.label.exit}",
                                        Localizer.getText("quiz.label.exit"))) :
                        pageHtml);
        // Set title, breadcrumb and reference
        String formattedBreadcrumb = createBreadcrumb(exercise);
        // Without a configured breadcrumb, the fallback is the localized group name, a space and
        // the id, for example "Exercise 3a".
        if (formattedBreadcrumb != null) {
            pageHtml = pageHtml.replace("${exercise.breadcrumb}", formattedBreadcrumb);
        } else {
            pageHtml = pageHtml.replace("${exercise.breadcrumb}",
                    exercise.getExerciseGroup().localizedSingularName() + " " + exercise.getExerciseId());
        }
        pageHtml = pageHtml.replace("${exercise.group}", exercise.getExerciseGroup().localizedSingularName());
        pageHtml = pageHtml.replace("${exercise.exerciseId}", exercise.getExerciseId());
        // The configured title pattern wins. Otherwise the first line of the exercise title is
        // used.
        String formattedTitle = createTitle(exercise);
        if (formattedTitle != null) {
            pageHtml = pageHtml.replace("${exercise.formattedTitle}", formattedTitle);
        } else {
            String title = TextUtils.substringBefore(
                    exercise.getTitle() != null ? exercise.getTitle() : "", "\n");
            // A title such as "Read the text..." whose text before the dots already appears in the
            // body is hidden. The rewrite consumes the ">" before the placeholder and adds a
            // display:none style to that element.
            if (title.endsWith("...") && answerText.indexOf(TextUtils.substringBefore(title, "...")) >= 0) {
                pageHtml = pageHtml.replace(">${exercise.formattedTitle}", " style='display: none'>");
            } else {
                pageHtml = pageHtml.replace("${exercise.formattedTitle}", title);
            }
            pageHtml = pageHtml.replace("${exercise.title}", title);
        }
        // The body goes in after the header placeholders are filled. Placeholders in the body that
        // this method fills later, such as the reference, issue pointer, max points, app code and
        // mode css, are still resolved. Earlier ones are removed by the final strip.
        pageHtml = pageHtml.replace("${text}", answerText);

        // A null reference leaves the placeholder for the final strip.
        if (exercise.getReference() != null) {
            pageHtml = pageHtml.replace("${exercise.reference}", exercise.getReference());
        }
        // No issue pointer is built in quiz mode. A SchemaException leaves the placeholder to be
        // stripped.
        if (!session.isQuizMode()) {
            try {
                pageHtml = pageHtml.replace("${exercise.issue.pointer}", session.buildTopicReference(exercise));
            } catch (SchemaException e) {
                logger.error("Could not format issuePointer", e);
            }
        }

        pageHtml = pageHtml.replace("${exercise.maxPoints}", formatMaxPoints(exercise, answerMode));
        // The session receives the page before head injection, link resolution and placeholder
        // stripping.
        session.setContent(pageHtml);

        // Meta tags are added only on macOS and Windows; the cache-control tags also need the
        // cache-disabled setting.
        String metaTags = "";
        if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS) {
            if (ApplicationSettings.getInstance().isBrowserCacheDisabled()) {
                metaTags = "<meta http-equiv='Cache-Control' content='no-cache, no-store, must-revalidate' />" +
                        "<meta http-equiv='Expires' content='-1'/>" +
                        "<meta http-equiv='Pragma' content='no-cache' />" +
                        "<meta http-equiv='expires' content='Thu, 01 Dec 1994 16:00:00 GMT' />";
            }
            metaTags += "<meta http-equiv='Content-Type' content='application/xhtml+xml charset=UTF-8' />";
        }
        // javascript tags, inserted right after the opening head tag
        String jsTags = metaTags + "<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-2.2.4.min.js'></script>" +
                " <script type='text/javascript' src='http://localhost/bundle/webBase/jquery-ui.min.js'></script>" +
                " <script type='text/javascript' src='http://localhost/bundle/webBase/ui-touch-punch.js'></script>" +
                " <script type='text/javascript' src='http://localhost/bundle/webBase/ILPWebBase.min.js'></script>" +
                " <script type='text/javascript' src='http://localhost/bundle/webV2/ILPWebV2Private.min.js'></script>" +
                " <script type='text/javascript' src='http://localhost/bundle/search/ILPSearchWeb.min.js'></script>" +
                " <script type='text/javascript' src='http://localhost/bundle/search/ILPWebAdditions.min.js'></script>" +
                " <script type='text/javascript' src='http://localhost/bundle/exercises/quiz.min.js'></script>";
        // The embedder resolves the book additions script for this issue. The issue may be null
        // when the exercise has none.
        ResourceEmbedder embedder = new ResourceEmbedder();
        String urlBookAdditionsJs = embedder.resourceUrlForLink("http://localhost/assets/ILPBookAdditions.js", false, issue);
        jsTags += "<script type='text/javascript' src='" + urlBookAdditionsJs + "'></script>";
        jsTags += "<script type='text/javascript' src='http://localhost/bundle/userContent/ILPAnnotationInline.min.js'></script>";
        // css tags
        String cssTags = "<link rel='stylesheet' type='text/css' href='http://bundle/webResources/webV2-default.css'/>"
                + "<link rel='stylesheet' type='text/css' href='http://bundle/webResources/editableFields.css'/>"
                + "<link type='text/css' href='http://localhost/bundle/webResources/annotationInline-default.css' rel='stylesheet'/> "
                + "<link type='text/css' href='http://localhost/bundle/webBase/jquery-ui.min.css' rel='stylesheet'/>"
                + "<link type='text/css' href='http://localhost/bundle/webResources/StyleAdditions.css' rel='stylesheet' /> ";

        // Scripts and the first stylesheets go right after the first head tag, so they load before
        // anything the template declares.
        String insertionPoint = TextUtils.regexGroup1(pageHtml, "(<head[^>]*?>)");
        pageHtml = StringUtils.replaceOnce(pageHtml, insertionPoint, insertionPoint + jsTags + cssTags);

        // Stylesheet locations specific to the issue, placed after the template's own sheets so
        // their rules come later.
        String urlName = embedder.resourceUrlForLink("http://localhost/assets/ILPBookAdditions.css", false, issue);
        String stylePath = embedder.resourceUrlForLink("http://localhost/stylesheet.css", false, issue);

        // stylesheets appended at the end of the head
        cssTags = String.format(Locale.ENGLISH, "<link type='text/css' href='http://localhost/bundle/exercises/uebungen.css' rel='stylesheet'/>"
                + "<link type='text/css' href='http://bundle/webResources/${app.code}.css' rel='stylesheet'/> "
                + "<link type='text/css' href='" + stylePath + "' rel='stylesheet'/> "
                + "<link type='text/css' href='" + urlName + "' rel='stylesheet'/>"
                + "<link type='text/css' href='http://localhost/bundle/webResources/${mode.css}' rel='stylesheet'/></head>");

        // Replacing the closing head tag with a string that ends in a new closing tag puts these
        // sheets last in the head. The read-only stylesheet is appended to that same replacement
        // string.
        pageHtml = StringUtils.replaceOnce(pageHtml, "</head>", isReadOnly() ? appendReadOnlyCss(cssTags) : cssTags);
        // Fills the language code placeholder from the course, in lower case.
        pageHtml = replaceLanguageCode(pageHtml, exercise);
        // Turns off spell checking by adding the attribute to the first body tag.
        pageHtml = StringUtils.replaceOnce(pageHtml, "<body", "<body spellcheck='false'");
        // Replace navigation links.
        ILPExercise previousExercise = session.getPreviousExercise(exercise.getExerciseGroup());
        // Neighbours within the same group, computed even when only the navigation branch uses
        // them.
        ILPExercise nextExercise = session.getNextExercise(exercise.getExerciseGroup());
        // A session that reports navigation as not enabled gets previous/next links appended
        // before the closing body tag. In quiz mode, the quiz class, header and evaluation group
        // fill their placeholders instead.
        if (!session.isQuizMode() && !session.isNavigationEnabled()) {

            String responseHtml = ILPInitializer.getInstance().buildExerciseNavigation(exercise, previousExercise,
                    nextExercise);
            pageHtml = StringUtils.replaceOnce(pageHtml, "</body>", responseHtml + "</body>");
        } else if (session.isQuizMode()) {
            pageHtml = pageHtml.replace("${quizModeCss}", "quizMode").replace("${quizHeader}", renderQuizHeader())
                    .replace("${evaluationGroup}", renderQuizEvaluation(exercise));
        }
        // Expands self-closing a, div and iframe tags into open/close pairs. For example, "<div
        // class='x'/>" becomes "<div class='x'></div>", while "<br/>" is untouched. An HTML parser
        // ignores the self-closing slash on these elements and would nest the following content
        // inside them.
        pageHtml = pageHtml.replaceAll("<(a|div|iframe)((?:\\s[^>]*?)?)/>", "<$1$2></$1>");
        // The session's controller processes the page first, and resolveUrl then runs on its
        // result.
        pageHtml = AppUtils.resolveUrl(session.getController().processRequest(pageHtml, session));
        // The app code and mode css placeholders sit in the stylesheet tags added at the end of
        // the head, so they can only be filled after that injection.
        pageHtml = pageHtml.replace("${app.code}", AppProperties.getInstance().getRequiredString("ILPView.app.code"));
        // User mode selects the edit stylesheet; solution and corrected modes select the
        // presentation one.
        String key = (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER)
                ? "ILPView.exercises.edit.css"
                : "ILPView.exercises.presentation.css";
        pageHtml = pageHtml.replace("${mode.css}", AppProperties.getInstance().getRequiredString(key));
        // Every placeholder still left, from templates, body or helper links, is removed so that
        // none shows as text.
        pageHtml = stripPlaceholders(session.wrapBodyHtml(pageHtml));

        // With the dumpHtml user default on, the final page is also written out under a name built
        // from the exercise type.
        if (UserDefaults.getDefault().getBoolean("dumpHtml", false)) {
            ILPInitializer.getInstance().dumpHtml(pageHtml, "exercise-" + exercise.getExerciseType() + ".html");
        }
        webView.loadHtmlWithBaseUrl(pageHtml, AppUtils.getBaseUrl());
        try {
            // Last access is recorded after loading. A failure is only logged and does not undo
            // the render.
            BookRepository.getInstance().updateLastAccess(exercise);
        } catch (SchemaException e) {
            logger.error("Could not mark exercise as accessed: " + exercise.getExerciseId());
        }
    }

    /**
     * Always appended, with no feature check. The question reference placeholder must be filled
     * before renderPage strips it, or the script receives an empty id.
     */
    protected void appendFullscreenViewLink(StringBuffer pageHtml) {
        pageHtml.append(String.format("<a href=\"javascript:fullscreenImage('%s') \"><img src='http://bundle/icons/imageviewer/fullscreen_view@2x.png' class='icon48' alt='%s'/></a>&#160; &#160; ",
                "${question.reference}", Localizer.getCommon().get("label.fullscreen")));
    }

    /**
     * Appended only when the catalog enables the fullscreen editor feature. It shares the
     * reference placeholder rule of the other links.
     */
    protected void appendFullscreenEditorLink(StringBuffer pageHtml) {
        if (BookSession.getInstance().getCatalog().isFeatureEnabled(
                LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_FULLSCREEN_EDITOR)) {
            pageHtml.append(String.format("<a href=\"javascript:fullscreenEditor('%s') \"><img src='http://bundle/icons/imageviewer/fullscreen_edit@2x.png' class='icon48' alt='%s' /></a>&#160; &#160; ",
                    "${question.reference}", Localizer.getCommon().get("label.fullscreen.edit")));
        }
    }

    /**
     * Uses the answerMode field, not renderPage's argument, so the link shows only when a subclass
     * has set user mode and the reset feature is on.
     */
    protected void appendResetQuestionLink(StringBuffer pageHtml) {
        if (answerMode != ExerciseAnswerMode.EXERCISE_ANSWER_USER)
            return;
        if (BookSession.getInstance().getCatalog().isFeatureEnabled(
                LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_RESET_EDITOR)) {
            pageHtml.append(String.format("<a href=\"javascript:resetEditor('%s') \"><img src='http://bundle/icons/exercises/release@2x.png' class='icon48'  alt='%s'/></a>&#160; &#160; ",
                    "${question.reference}", Localizer.getCommon().get("label.reset")));
        }
    }

    /**
     * The empty id passed to resetEditor marks the reset of all editors, under the same mode and
     * feature checks as a single reset.
     */
    protected void appendResetAllLink(StringBuffer pageHtml) {
        if (answerMode != ExerciseAnswerMode.EXERCISE_ANSWER_USER)
            return;
        if (BookSession.getInstance().getCatalog().isFeatureEnabled(
                LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_RESET_EDITOR)) {
            pageHtml.append(String.format("<a href=\"javascript:resetEditor('') \"><img src='http://bundle/icons/exercises/release@2x.png' class='icon48'  alt='%s'/></a>&#160; &#160; ",
                    Localizer.getCommon().get("label.reset")));
        }
    }

    /**
     * Needs exercise access, user mode, no quiz, the corrected-toggle feature and at least one
     * stored correct answer. A failed lookup leaves the list null, so no link is added.
     */
    protected void appendCopySolutionLink(StringBuffer pageHtml, ILPExercise exercise) {
        if (!CourseAccess.canAccessExercise(exercise)
                || answerMode != ExerciseAnswerMode.EXERCISE_ANSWER_USER
                || session.isQuizMode())
            return;
        List<ILPAnswer> answers = null;
        try {
            answers = BookRepository.getInstance().findExerciseAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
                    exercise);
        } catch (SchemaException e) {
            logger.error("Could not fetch correct answers of exercise: " + exercise, e);
        }
        if (BookSession.getInstance().getCatalog().isFeatureEnabled(
                LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)
                && answers != null && answers.size() > 0) {
            pageHtml.append(String.format("<a href=\"javascript:copySolution('%s')\"><img src='http://bundle/icons/common/copy_on@2x.png' class='icon48'  alt='%s'/></a>&#160; &#160; ",
                    "${question.reference}", Localizer.getCommon().get("label.toolitem.copy.solution")));
        }
    }

    /**
     * Needs the print feature and the course's toolbarPrint property, which defaults to true. It
     * reads the session's current exercise, which must have an issue and a course.
     */
    protected void appendPrintLink(StringBuffer pageHtml) {
        if (BookSession.getInstance().getCatalog().isFeatureEnabled(
                LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_PRINT) && session.getExercise().getIssue().getCourse().propertyBooleanForTarget_name_defaultValue(
                AppUtils.TargetType.TARGET_TYPE_ALL, "toolbarPrint", true)) {
            pageHtml.append(String.format("<a id='printExerciseId' href=\"javascript:printExercise('%s', 'printExerciseId')\"><img src='http://bundle/icons/common/print@2x.png' class='icon48'  alt='%s'/></a>&nbsp;&nbsp; ",
                    "${question.reference}", Localizer.getCommon().get("label.print")));
        }
    }

    /**
     * The progress text replaces its placeholder in the quiz header template.
     */
    protected String renderQuizHeader() {
        String quizHeader = localizeUrls("exerciseQuizHeaderTemplate.html");
        return quizHeader.replace("${progressIndication}", getProgressIndication());
    }

    /**
     * The template name ends in Auto or Self. The gHidden class hides parts of it. For example,
     * user mode with correction allowed shows the correction part and hides the kept-space part,
     * while solution mode outside review shows the user-answer part.
     */
    protected String renderQuizEvaluation(ILPExercise exercise) {
        String ratingType = isAutoEvaluated() ? "Auto" : "Self";
        String evaluationGroup = localizeUrls(String.format(Locale.ENGLISH, "exerciseQuizEvaluationGroup%s.html", ratingType));
        boolean solutionAllowed = CourseAccess.isFeatureEnabledForExercise(
                LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE, exercise);
        boolean correctionAllowed = CourseAccess.isFeatureEnabledForExercise(
                LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE, exercise);
        boolean solutionMode = answerMode.equals(ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION);
        boolean solution = answerMode.equals(ExerciseAnswerMode.EXERCISE_ANSWER_USER) && solutionAllowed;
        boolean correction = answerMode.equals(ExerciseAnswerMode.EXERCISE_ANSWER_USER) && correctionAllowed;

        evaluationGroup = evaluationGroup.replace("${quiz.label.continue}", Localizer.getText("quiz.label.continue"));
        evaluationGroup = evaluationGroup.replace("${keepSpaceCorrection}", (correction) ? "gHidden" : "");
        evaluationGroup = evaluationGroup.replace("${hideShowUserAnswer}", (solutionMode && !isReviewMode()) ? "" : "gHidden");
        evaluationGroup = evaluationGroup.replace("${hideShowSolution}", (solution && !isReviewMode()) ? "" : "gHidden");
        evaluationGroup = evaluationGroup.replace("${hideShowCorrection}", (correction) ? "" : "gHidden");
        return evaluationGroup;
    }

    /**
     * For example, a total of 10 with 7 completed leaves 3, formatted with 3 and 10. Missing
     * session keys default to 0, so no quiz data, or completed at or above the total, yields the
     * "no exercise left" text.
     */
    public String getProgressIndication() {
        int totalExercises = session.getSession().getIntOrDefault("session.quiz.total.exercises", 0);
        int completedExercises = session.getSession().getIntOrDefault("session.quiz.completed.exercises", 0);
        int remainingExercises = totalExercises - completedExercises;
        String progressText;
        if (remainingExercises >= 1) {
            // there are exercises left
            progressText = Localizer.getCommon().format("quiz.label.indicationExercisesLeft", remainingExercises, totalExercises);
        } else {
            progressText = Localizer.getCommon().get("quiz.label.indicationNoExerciseLeft");
        }
        return progressText;
    }

    /**
     * Loads a page template and a row template, computes the statistics, fills the labels and
     * totals, and then adds one row per exercise. Rows come from the statistics object's exercise
     * list, not directly from the argument.
     */
    public static String renderStatistics(ILPIssueDef issue, List<ILPExercise> exercises) throws IOException {
        // load statistics page
        String url = AppProperties.getInstance().getRequiredString("ILPView.exercises.statistics.url");
        String htmlPage = ApplicationSettings.getInstance().getFileUrl(url);
        // load exercise table content
        String urlTableContent = AppProperties.getInstance().getRequiredString("ILPView.exercises.statistics.tableContent.url");
        String htmlTableContent = ApplicationSettings.getInstance().getFileUrl(urlTableContent);
        // calculate statistics numbers
        ExerciseStatistics exerciseStatistics = new ExerciseStatistics();
        exerciseStatistics.setIssueDef(issue);
        exerciseStatistics.setExercises(exercises);
        // The precision comes from the book property, with 0.01 as the default.
        exerciseStatistics.calculate(0.95f, 0.95f,
                issue.bookPropertyFloatForKey_defaultValue("ILPETest.pointsPrecision", 0.01f));

        // The English locale keeps a dot as the decimal separator, and %.0f rounds percentages to
        // whole numbers. Max points are rounded to a 0.1 step before %.1f, for example 12.34 gives
        // 12.3.
        htmlPage = htmlPage.replace(issueTitlePlaceholder, issue.getTitle())
                .replace("${exercise.statistics.title}", Localizer.getCommon().get("exercise.statistics.title"))
                .replace("${exercise.statistics.tag.title}", Localizer.getCommon().get("exercise.statistics.tag.title"))
                .replace("${exercise.statistics.overview}", Localizer.getCommon().get("exercise.statistics.overview"))
                .replace("${exercise.statistics.statistics}", Localizer.getCommon().get("exercise.statistics.statistics"))
                .replace("${exercise.statistics.points}", Localizer.getCommon().get("label.exercise.points"))
                .replace("${exercise.statistics.number}", Localizer.getCommon().get("exercise.statistics.number"))
                .replace("${exercise.statistics.exercise.title}", Localizer.getCommon().get("exercise.statistics.exercise.title"))
                .replace("${exercise.statistics.exercises}", Localizer.getCommon().get("exercise.statistics.exercises"))
                .replace("${exercise.statistics.solved}", Localizer.getCommon().get("exercise.statistics.solved"))
                .replace("${exercise.statistics.unsolved}", Localizer.getCommon().get("exercise.statistics.unsolved"))
                .replace("${exercise.statistics.right}", Localizer.getCommon().get("exercise.statistics.right"))
                .replace("${exercise.statistics.wrong}", Localizer.getCommon().get("exercise.statistics.wrong"))
                .replace("${exercise.statistics.total}", Localizer.getCommon().get("exercise.statistics.total"))
                .replace("${exercise.statistics.reached}", Localizer.getCommon().get("exercise.statistics.reached"))
                .replace("${exercise.statistics.max}", Localizer.getCommon().get("exercise.statistics.max"))
                // answer and exercise summary
                .replace("${totalSolved}", String.format(Locale.ENGLISH, "%d", exerciseStatistics.getProcessedCount()))
                .replace("${totalUnsolved}", String.format(Locale.ENGLISH, "%d", exerciseStatistics.getUnprocessedCount()))
                .replace("${totalCorrect}", String.format(Locale.ENGLISH, "%d", exerciseStatistics.getPassedCount()))
                .replace("${totalIncorrect}", String.format(Locale.ENGLISH, "%d", exerciseStatistics.getFailedCount()))
                .replace("${percentSolved}", String.format(Locale.ENGLISH, "%.0f", exerciseStatistics.getProcessedPercent()))
                .replace("${percentUnsolved}", String.format(Locale.ENGLISH, "%.0f", exerciseStatistics.getUnprocessedPercent()))
                .replace("${percentCorrect}", String.format(Locale.ENGLISH, "%.0f", exerciseStatistics.getPassedPercent()))
                .replace("${percentIncorrect}", String.format(Locale.ENGLISH, "%.0f", exerciseStatistics.getFailedPercent()))
                .replace("${totalReachedPoints}", String.format(Locale.ENGLISH, "%.2f", exerciseStatistics.getReachedPoints()))
                .replace("${totalMaxPoints}",
                        String.format(Locale.ENGLISH, "%.1f", NumberParser.roundToStep(exerciseStatistics.getMaxPoints(), 0.1f)))
                .replace("${percentTotalReachedPoints}", String.format(Locale.ENGLISH, "%.0f", exerciseStatistics.getPercentage()));

        // A green check mark and a red cross used in the correct and wrong columns.
        String htmlRight = String.format("<span style='color:green'>\u2713</span>");
        String htmlWrong = String.format("<span style='color:red'>\u2717</span>");

        // Fill the table with data (implemented with table(!))
        StringBuffer tableContent = new StringBuffer(4000);
        String exName;
        String exTag;
        // Each exercise name links to the exercise page, addressed by its group number and
        // exercise id.
        for (ILPExercise exercise : exerciseStatistics.getExercises()) {
            // exercise number, name and tag
            exName = String.format("<a href='%s'>%s</a>",
                    String.format("http://localhost/exercises/type/%d/exerciseIds/%s", exercise.getGroup(),
                            exercise.getExerciseId()), exercise.getTitle() != null ? exercise.getTitle() : "");
            exTag = exercise.getTag() != null ? exercise.getTag() : "";

            boolean exCorrect = false;
            boolean exIncorrect = false;
            // exercises supporting auto rating
            if (exercise.isSupportAutoRating() && exercise.getRating() != null) {
                if (exercise.getRating() >= 0.95f) {
                    exCorrect = true;
                } else if (exercise.getRating() < 0.95f) {
                    exIncorrect = true;
                }
            }
            // Rows are inserted into the page only at the end, so the page-level percentCorrect
            // replacement above never touches a row's own percentCorrect. Per row, a rating of
            // 0.875 shows as 88.
            tableContent.append(htmlTableContent.replace("${exNumber}", exercise.getExerciseId())
                    .replace("${exNumber}", exercise.getExerciseId() != null ? exercise.getExerciseId() : "")
                    .replace("${exName}", exName).replace("${exTag}", exTag)
                    .replace("${exCorrect}", exCorrect ? htmlRight : "&nbsp;")
                    .replace("${exIncorrect}", exIncorrect ? htmlWrong : "&nbsp;")
                    .replace("${percentCorrect}", exercise.getRating() != null
                            ? String.format(Locale.ENGLISH, "%.0f", exercise.getRating() * 100f) : "")
                    .replace("${exReachedPoints}", exercise.formatReachedPointsWithMaxDigits(2))
                    .replace("${exMaxPoints}", exercise.formatMaxPointsWithMaxDigits(2)));
        }
        htmlPage = htmlPage.replace("${tableContentRows}", tableContent);
        return htmlPage;
    }

    /**
     * In contrast to renderPage, there is no "exercise view" document
     * constructed, instead just the relevant text of the issue is extracted
     * without any navigation link.
     */
    public static String renderAnswers(List<ILPExercise> exercises, ILPExercise.ExerciseGroup exerciseGroup, ILPIssueDef issue) {
        // Builds a standalone XHTML summary of the user's answers, with no web view or navigation.
        // On the other platform, the style block stays empty. Elsewhere the stylesheet is read
        // from resources, and if it cannot be read the whole result is an empty string.
        StringBuffer pageHtml = new StringBuffer(1000);
        String exerciseGroupName = exerciseGroup.localizedPluralName();
        pageHtml.append(
                "<?xml version='1.0' encoding='utf-8'?> <html xmlns='http://www.w3.org/1999/xhtml'>");
        String htmlHeader = null;
        if (ProgramInfo.isOtherPlatform()) {
            htmlHeader = "<head> <meta content='http://www.w3.org/1999/xhtml; charset=utf-8' http-equiv='Content-Type'/> <style type='text/css'>${cssContent}</style></head> <body>";
            htmlHeader = htmlHeader.replace("${cssContent}", "");
        } else {
            // Load css file
            String css = FileHelper.readResourceText("templates/exerciseAnswers.css",
                    ExerciseRenderer.class.getClassLoader(), "ch.miretec.ilp.config");
            if (css == null) {
                logger.error("Could not load file: templates/exerciseAnswers.css");
                return "";
            }
            htmlHeader = "<head> <meta content='http://www.w3.org/1999/xhtml; charset=utf-8' http-equiv='Content-Type'/> <style type='text/css'>${cssContent}</style></head> <body>";
            htmlHeader = htmlHeader.replace("${cssContent}", css);
        }
        pageHtml.append(htmlHeader);
        pageHtml.append(String.format(Locale.ENGLISH, "<h2>%s %s: %s, %s </h2>",
                Localizer.getCommon().get("label.exercise.answers.for"),
                exerciseGroupName, issue.getCourse().getTitle(), issue.getTitle()));
        ILPUser currentUser = BookSession.getInstance().getCurrentUser();
        String ownerName = currentUser != null ? currentUser.getFullname() : "";
        // The owner line appears only when a current user exists and has a non-empty full name.
        if (ownerName.length() > 0) {
            pageHtml.append(String.format(Locale.ENGLISH, "%s: %s<br/>",
                    Localizer.getCommon().get("label.exercise.answers.owner"), ownerName));
        }
        for (ILPExercise exercise : exercises) {
            // Each exercise gets its own renderer with no view and no session. The summary path
            // uses only the formatting methods, which subclasses may override.
            ExerciseRenderer renderer = ExerciseRenderer.createRenderer(exercise.getExerciseType(), null, null);
            renderer.appendExerciseAnswer(exercise, pageHtml);
        }
        pageHtml.append("</body></html>");
        return pageHtml.toString();
    }

    /**
     * Writes a heading with the exercise id and title, then the introduction with images stripped.
     * When the introduction's plain text already contains the title shown in the heading, only a
     * line break is written.
     */
    private void appendExerciseAnswer(ILPExercise exercise, StringBuffer pageHtml) {
        pageHtml.append(String.format(Locale.ENGLISH, "<div><br/><h3>%s %s</h3>", exercise.getExerciseId(),
                exercise.getTitle()));
        String introductionText = null;
        String html = exercise.getText();
        if (html != null && html.trim().length() > 0) {
            introductionText = HtmlText.removeTag(exercise.getText(), "img");
            String plainText = HtmlText.toPlainText(introductionText);
            if (plainText.length() > 0) {
                if (exercise.getTitle() != null && plainText.contains(exercise.getTitle())) {
                    pageHtml.append("<br/>");
                } else {
                    pageHtml.append(String.format(Locale.ENGLISH, "%s<br/>", introductionText));
                }
            }
        }
        StringBuffer exerciseText = new StringBuffer(300);
        appendQuestionAnswers(exercise, exerciseText);
        String text = HtmlText.removeTag(exerciseText.toString(), "img");
        // The answers go into the first answerBlock placeholder found anywhere in the page built
        // so far, for example one carried in the introduction text. Without one, they are
        // appended.
        replaceAnswerBlock(pageHtml, text);
        pageHtml.append("</div>");
    }

    /**
     * For each question, writes its text with images and the answerBlock placeholder removed,
     * skipping text with no visible characters. Then it writes a block with every user answer,
     * followed by a rule. A SchemaException drops that question's answer block but keeps its text.
     */
    protected void appendQuestionAnswers(ILPExercise exercise, StringBuffer exerciseText) {
        for (ILPQuestion question : exercise.getQuestions()) {
            String text;

            String html = question.getText();
            if (html != null && html.trim().length() > 0) {
                text = HtmlText.removeTag(question.getText(), "img");
                // remove the answerBlock placeholder
                text = text.replace("${answerBlock}", "");
                String questionText = HtmlText.toPlainText(text);
                if (questionText.length() > 0) {
                    exerciseText.append(String.format(Locale.ENGLISH, "<div class='questionText'>%s</div><br/>", text));
                }
            }

            try {
                StringBuffer answerBuffer = new StringBuffer();
                answerBuffer.append("<div class='answerBlock'>");
                appendAnswerParagraphs(
                        BookRepository.getInstance().findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question),
                        answerBuffer);
                answerBuffer.append("</div>");
                text = HtmlText.removeTag(answerBuffer.toString(), "img");
                exerciseText.append(String.format(Locale.ENGLISH, " %s<hr/>", text));
            } catch (SchemaException e) {
                logger.warn("Could not fetch answers for question: " + question.getText(), e);
            }
        }
    }

    /**
     * Null entries in the list are skipped, and each answer is rendered through the overridable
     * formatAnswer.
     */
    private void appendAnswerParagraphs(List<ILPAnswer> answers, StringBuffer exerciseText) throws SchemaException {
        for (ILPAnswer answer : answers) {
            if (answer != null) {
                String text = formatAnswer(answer);
                exerciseText.append(String.format("%s", text));
            }
        }
    }

    /**
     * Wraps the stored text in a paragraph as it is, so stored markup is rendered as HTML.
     * Subclasses override this for structured answers.
     */
    protected String formatAnswer(ILPAnswer answer) throws SchemaException {
        return String.format("<p>%s</p>", answer.getText());
    }

    /**
     * Returns an empty string for types without auto rating, and outside corrected mode when max
     * points are null or zero. In corrected mode, missing max points count as 1, and reached
     * points are rating times max, or 0 when unrated. For example, max 4 and rating 0.75 give 3 of
     * 4.
     */
    private String formatMaxPoints(ILPExercise exercise, ExerciseAnswerMode answerMode) {
        StringBuilder markText = new StringBuilder();
        if (answerMode != ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
            if (exercise.getMaxPoints() == null || exercise.getMaxPoints() == 0)
                return "";
        }
        if (!exercise.getExerciseType().isSupportsAutoRating())
            return "";
        float maxPoints;
        if (exercise.getMaxPoints() != null && exercise.getMaxPoints() != 0)
            maxPoints = exercise.getMaxPoints();
        else
            maxPoints = 1f;
        String strMaxPoints = NumberParser.formatFloat(maxPoints, 2);
        if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
            float reached = 0f;
            if (exercise.getRating() != null)
                reached = exercise.getRating() * maxPoints;
            String strReachedPoints = NumberParser.formatFloat(reached, 2);
            // The singular label is used only when exactly one point is reached; 0, 0.5 and 2 all
            // take the plural.
            if (reached == 1f)
                markText.append(String.format(Locale.ENGLISH, "<p class='exerciseMaxPoints'>%s %s (%s)</p>",
                        strReachedPoints, Localizer.getCommon().get("label.exercise.point"), strMaxPoints));
            else
                markText.append(String.format(Locale.ENGLISH, "<p class='exerciseMaxPoints'>%s %s (%s)</p>",
                        strReachedPoints, Localizer.getCommon().get("label.exercise.points"), strMaxPoints));
        } else {
            // Max points are non-null here, because the first check returned for null outside
            // corrected mode. Values up to 1, such as 0.5, take the singular label.
            if (exercise.getMaxPoints() <= 1)
                markText.append(String.format(Locale.ENGLISH, "<p class='exerciseMaxPoints'>%s %s</p>", strMaxPoints,
                        Localizer.getCommon().get("label.exercise.point")));
            else
                markText.append(String.format(Locale.ENGLISH, "<p class='exerciseMaxPoints'>%s %s</p>", strMaxPoints,
                        Localizer.getCommon().get("label.exercise.points")));
        }
        return markText.toString();
    }

    /**
     * The issue, its course and the course's language code must all be non-null.
     */
    protected String replaceLanguageCode(String pageHtml, ILPExercise exercise) {
        return pageHtml.replace("${language.code}", exercise.getIssue().getCourse().getLanguageCode().toLowerCase());
    }

    /**
     * Reads a pattern keyed by group number, for example "ILPLabel.breadcrumb.exerciseGroup.2". It
     * fills issue, classification and parent placeholders, trims the result, removes one trailing
     * separator and strips leftover placeholders. It returns null when no pattern is configured or
     * when any step throws; the exception is logged.
     */
    private String createBreadcrumb(ILPExercise exercise) {
        try {
            int exerciseGroup = exercise.getGroup();
            ILPIssueDef issue = exercise.getIssue();
            String breadcrumb = issue
                    .bookPropertyStringForKey_defaultValue(
                            String.format(Locale.ENGLISH, "ILPLabel.breadcrumb.exerciseGroup.%d", exerciseGroup), null);
            if (breadcrumb == null) {
                return null;
            }
            // Replace exercise issue specific variables
            breadcrumb = breadcrumb.replace("${issue.number}", "" + issue.getIssueNumber());
            breadcrumb = breadcrumb.replace("${issue.title}", issue.getTitle());

            // Replace exercise specific variables
            List<ILPClassification> classifications = exercise.getClassifications();
            ILPExercise sourceExercise = exercise;
            // An exercise with no classifications of its own borrows its parent's. The type check
            // below then asks the parent as well.
            if (classifications.size() == 0 && exercise.getParent() != null) {
                // Assign parent classifications (not for parent exercise itself!)
                classifications = exercise.getParent().getClassifications();
                sourceExercise = exercise.getParent();
            }
            if (classifications.size() > 0) {
                // Types the source exercise lacks are skipped. Replacing removes the placeholder,
                // so when several classifications share a type, only the first one's name is used.
                for (ILPClassification.ClassificationType classificationType : ILPClassification.ClassificationType
                        .values()) {
                    int typeId = classificationType.getCode();
                    if (!sourceExercise.hasClassificationType(classificationType)) {
                        continue;
                    }
                    for (ILPClassification classification : classifications) {
                        if (classification.getClassificationType() == classificationType) {
                            breadcrumb = breadcrumb.replace("${classificationType_" + typeId + "}",
                                    classification.localizedName() + "");
                        }
                    }
                }
            }
            ILPExercise parentExercise = exercise.getParent();
            // Without a parent, both parent placeholders become empty.
            breadcrumb = breadcrumb
                    .replace("${parentExercise.exerciseId}",
                            parentExercise != null ? parentExercise.getExerciseId() : "")
                    .replace("${parentExercise.title}",
                            parentExercise != null ? parentExercise.getTitle() : "");
            breadcrumb = StringUtils.trim(breadcrumb);
            breadcrumb = stripPlaceholders(
                    StringUtils.removeEnd(breadcrumb,
                            issue.bookPropertyStringForKey_defaultValue("ILPLabel.breadcrumb.separator", ""))
            );
            return breadcrumb;
        } catch (Exception ex) {
            logger.warn("Could not create formatted exercise breadcrumb, reason: " + ex);
        }
        return null;
    }

    /**
     * Follows the breadcrumb steps with a pattern keyed by group number and the id and title
     * placeholders. It reuses the breadcrumb separator for trimming the end, and returns null when
     * nothing is configured or on any exception.
     */
    private String createTitle(ILPExercise exercise) {
        try {
            int exerciseGroup = exercise.getGroup();
            ILPIssueDef issue = exercise.getIssue();
            String title = issue
                    .bookPropertyStringForKey_defaultValue(
                            String.format(Locale.ENGLISH, "ILPLabel.title.exerciseGroup.%d", exerciseGroup), null);
            if (title == null) {
                return null;
            }
            title = title.replace("${exerciseId}", exercise.getExerciseId());
            title = title.replace("${exercise.title}", exercise.getTitle() == null ? "" : exercise.getTitle());
            title = StringUtils.trim(title);
            title = StringUtils.removeEnd(title,
                    issue.bookPropertyStringForKey_defaultValue("ILPLabel.breadcrumb.separator", ""));
            title = stripPlaceholders(title);
            return title;
        } catch (Exception ex) {
            logger.warn("Could not create exercise title, reason: " + ex);
        }
        return null;
    }

    /* Remove all placeholders that were not replaced */
    private String stripPlaceholders(String text) {
        // Matches a dollar sign and brace followed by word characters, dots or hyphens, then a
        // closing brace. "${exercise.maxPoints}" and "${a-b}" are removed; "${a b}" is kept.
        return text.replaceAll("\\$\\{[\\w\\d\\.-]*\\}", "");
    }

    /**
     * The template text is passed through headerHtml. Any failure makes the whole result empty, which
     * removes the exercise header from the page, not only the solution list.
     */
    private String fillSolutions(String headerHtml, ILPExercise exercise) {
        // Inserts the solutions template and fills the copy tooltip and the title. The title is
        // the transaction's name if it shares answers for this exercise, otherwise the generic
        // solution label. The dropdown lists a solution entry, then one entry per transaction that
        // has answers. The current choice is marked dropdown-selected.
        String answerHtml;
        try {
            boolean canAccessCourse = CourseAccess.canAccessExercise(exercise);
            headerHtml = headerHtml.replace("${solutionList}", localizeUrls("exercise/solutions.html"));
            headerHtml = headerHtml.replace("${copyTooltip}", Localizer.getText("label.copy"));
            List<ILPSharingTransaction> transactions = exercise.getTransactionWithAnswersForExercise();
            StringBuffer builder = new StringBuffer();

            ILPSharingTransaction currentTransaction = session.getSharingTransaction();
            // With no session transaction, a user without access to the exercise falls back to the
            // first transaction. A user with access keeps none selected.
            if (currentTransaction == null && transactions.size() > 0 && !canAccessCourse)
                currentTransaction = transactions.get(0);
            headerHtml = headerHtml.replace("${solutionTitle}",
                    (currentTransaction != null && !currentTransaction.getSharedAnswers(exercise).isEmpty()) ?
                            currentTransaction.displayName() :
                            Localizer.getCommon().get("label.tooltip.solution"));
            // With no transactions, the caret and list are hidden. Otherwise the caret placeholder
            // stays and is removed by renderPage's final strip.
            if (transactions.isEmpty())
                headerHtml = headerHtml.replace("${hideCaret}", "gHidden").replace("${hideList}", "display:none");
            else
                headerHtml = headerHtml.replace("${hideList}", "");
            try {
                List<ILPAnswer> sharedAnswers = BookRepository.getInstance().findExerciseAnswers(
                        ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, exercise);
                // The solution entry needs stored correct answers, exercise access and permission
                // to toggle answers. It is selected only when no transaction is current.
                if (!sharedAnswers.isEmpty() && canAccessCourse && CourseAccess.canToggleAnswer(exercise)) {
                    // append the solution entry
                    String link = "<li><a href=\"http://localhost/showAnswer/${answerLink}\" " + "class=\"pDropdownListItem pjsCommandDropdown ${cssClass}\">" + "${displayTitle}"
                            + "</a></li>";
                    link = link.replace("${displayTitle}", Localizer.getCommon().get("label.tooltip.solution"));
                    link = link.replace("${answerLink}", "solution/");
                    builder.append(
                            (currentTransaction == null) ? link.replace("${cssClass}", "dropdown-selected") : link.replace("${cssClass}", "")).append("\n");
                }
            } catch (SchemaException ex) {
                logger.warn("Could not fetch user answer for solution dropdown, reason: " + ex);
            }
            // A transaction that fails to render is logged and skipped, and the rest of the list
            // is still built.
            for (ILPSharingTransaction transaction : transactions) {
                try {
                    String link = "<li><a href=\"http://localhost/showAnswer/${answerLink}\" class=\"pDropdownListItem pjsCommandDropdown ${cssClass}\">${displayTitle}"
                            + "</a></li>";
                    String title = transaction.displayName();
                    link = link.replace("${displayTitle}", title);
                    link = link.replace("${answerLink}", "shared?transaction=" + transaction.getPk());
                    builder.append((transaction == currentTransaction) ? link.replace("${cssClass}", "dropdown-selected") : link.replace("${cssClass}", "")).append("\n");
                } catch (Exception ex) {
                    logger.warn("Could not add sharing transaction to solution list, reason: ", ex);
                }
            }

            // Any exception outside the inner handlers discards all of this and returns an empty
            // string.
            answerHtml = headerHtml.replace("${solutions}", builder.toString());
        } catch (Exception ex) {
            logger.error("Could not format exerciseSolutions for exercise: " + exercise, ex);
            return "";
        }
        return answerHtml;
    }

    /**
     * Appends the read-only stylesheet after the given tags.
     */
    protected String appendReadOnlyCss(String cssTags) {
        cssTags += "<link type='text/css' href='http://localhost/bundle/exercises/readonly.css' rel='stylesheet'/>";
        return cssTags;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Implemented by each renderer the factory returns. The mode passed here is separate from the
     * answerMode field that the link helpers read.
     */
    public abstract void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) throws SchemaException;

    /**
     * Hook that is false by default, so no share button appears unless a subclass enables sharing.
     */
    protected boolean isShareEnabled() {
        return false;
    }

    /**
     * Hook with no default action, for subclasses that react to an answer change.
     */
    public void onAnswerChanged(ILPAnswer answer) throws SchemaException {
    }

    /**
     * Hook with no default action, for subclasses that react to an exercise change.
     */
    public void onExerciseChanged(ILPExercise exercise) throws ILPException {
    }

    /**
     * Identity hook applied to the text fetchAnswerText extracts from the page.
     */
    protected String transformHtml(String answerText) {
        return answerText;
    }

    /**
     * Hook read by renderQuizEvaluation. True hides the user-answer and solution parts of the
     * evaluation group.
     */
    public boolean isReviewMode() {
        return false;
    }

    /**
     * Null means "not judged". countAnswer then adds to the total only, and applyAnswerText stores
     * null as the correct flag.
     */
    protected Boolean isAnswerCorrect(ILPAnswer answer) {
        return null;
    }

    /**
     * Which view of an exercise is shown: the user's editable answer, the solution, or the
     * corrected answer with reached points. Each has a numeric code from 0 to 2.
     */
    public enum ExerciseAnswerMode {

        EXERCISE_ANSWER_USER(0),
        EXERCISE_ANSWER_SOLUTION(1),
        EXERCISE_ANSWER_CORRECTED(2);

        /**
         * Maps each numeric code to its constant; filled once when the enum class initializes.
         */
        private static final Map<Integer, ExerciseAnswerMode> modesByCode = new HashMap<Integer, ExerciseAnswerMode>();

        static {
            // Codes are unique, so each put adds a new entry and none is overwritten.
            for (ExerciseAnswerMode item : EnumSet.allOf(ExerciseAnswerMode.class)) {
                modesByCode.put(item.getCode(), item);
            }
        }

        private int code;

        ExerciseAnswerMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

}
