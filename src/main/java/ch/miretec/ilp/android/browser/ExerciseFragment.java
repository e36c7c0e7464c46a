/*
 * Shows one exercise at a time in a web player and builds a toolbar of icons for it: font size,
 * annotation tools, hint, answer popup, solution toggle, corrected toggle and bookmark. Event bus
 * messages, handled by the listener registered in onContentReady, select, reload, store, clear,
 * filter or share exercises; most of them are dropped unless they match this fragment's course id
 * and reference. The shared state is currentExercise together with answerMode. setExercise and
 * refreshView both call exerciseController.open with that state and then load. Answers are saved
 * before user mode is left or another exercise is opened, and updateButtonStates re-derives which
 * buttons are usable and may move answerMode back to user mode.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.miretec.ilp.android.base.dialog.BrowserPopupDialog;
import ch.miretec.ilp.android.base.dialog.QuestionDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.ui.R;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.board.SearchController;
import ch.miretec.ilp.exercise.render.ExerciseRenderer;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.course.ResourceEmbedder;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.AppState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExerciseFragment extends ReaderFragment implements ExerciseView.ExerciseHost {

    /**
     * Shared logger for the warnings and errors that this fragment catches and does not rethrow.
     */
    public static Logger LOG = Logger.getLogger(ExerciseFragment.class);

    /**
     * Placeholders that showHint replaces in the hint dialog template. The title is replaced
     * before the text, so a literal title placeholder inside the hint text survives; the CSS
     * placeholder is filled afterwards with a resource link.
     */
    static String hintTextPlaceholder = "${hintText}";
    static String hintTitlePlaceholder = "${hintTitle}";
    static String cssPlaceholder = "${ILPBookAdditionsCss}";

    /**
     * Each toolbar icon stays null until buildToolbar creates it, and some are created only when a
     * feature or setting is on, so every later use checks for null first.
     */
    private ImageView hintButton;
    private ImageView answerButton;
    private ImageView solutionToggleButton;
    private ImageView correctedToggleButton;
    private ImageView bookmarkButton;

    /**
     * Exercise on display. It is null before the first selection, after the fragment is hidden and
     * after clearDetailView; several methods refill it from exerciseController.getExercise() when
     * it is null.
     */
    protected ILPExercise currentExercise;
    /**
     * Starts in user mode. The toggles switch between user mode and solution or corrected mode,
     * and adjustAnswerMode and updateButtonStates may force it back to user mode.
     */
    protected ExerciseRenderer.ExerciseAnswerMode answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
    /**
     * Created in onInitialize and set to null in onDestroyView.
     */
    protected ExerciseView exerciseController;
    /**
     * Search state that applySearch, loadUrl, the filter events and showStatisticsDialog all read
     * or change.
     */
    protected SearchController exerciseFilter;

    /**
     * False until the fragment is shown for the first time, so hiding a fragment that was never
     * shown saves nothing.
     */
    private boolean initialized = false;
    /**
     * URL or text kept by openLink or showText until navigateTo hands it to createImageLink
     * together with the chosen file.
     */
    private String savedText;
    /**
     * Makes sure the "prevent answer toggle" info message appears at most once for each fragment
     * instance.
     */
    private boolean promptShown;

    /**
     * Returns the same object as getDataProvider. That method calls super.getBrowser() rather than
     * this one, so the two do not recurse into each other.
     */
    @Override
    public ResourceStore getBrowser() {
        return getDataProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, and registers this view's message anchor
        // with the app menu so that messages appear over the exercise.
        contentView = inflater.inflate(getLayoutResId(), container, false);
        AppContext.getInstance().getMenu().setContentView(contentView.findViewById(R.id.message_anchor));
        return contentView;
    }

    /**
     * Subclasses can override this to use another layout with the same ids.
     */
    protected int getLayoutResId() {
        return R.layout.exercise_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initContent();
    }

    /**
     * When the fragment is hidden after it has once been shown, the exercise is saved only if the
     * player has a loaded document. currentExercise is then dropped, so the next
     * updateButtonStates reads it again from the controller. When the fragment is shown, button
     * states are recomputed and the fragment is marked as initialized.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (hidden)
        {
            if (exerciseController != null && initialized)
            {
                if (getDataProvider()!= null && getDataProvider().isDocumentLoaded())
                    exerciseController.saveCurrentExercise(true);
                currentExercise = null;
            }
        }
        else
        {
            updateButtonStates();
            initialized = true;
        }
    }

    @Override
    protected ILPIssueDef getCurrentIssue() {
        // Falls back to the session's issue when no exercise is shown.
        if (currentExercise != null) {
            return currentExercise.getIssue();
        }
        return BookSession.getInstance().getIssue();
    }

    @Override
    protected void onInitialize() {
        // The controller comes from the app state's factory, so the concrete exercise view is
        // chosen there and not in this class.
        super.onInitialize();

        exerciseFilter   = new SearchController();
        this.exerciseController = AppState.getInstance().getFactory().createExerciseView();
    }

	/**
	 * Adds one right-aligned row of icons to viewGroup and does nothing without a current issue or
	 * an activity. The hint icon is always added. Annotation tools and the bookmark are added only
	 * outside e-testing issues and only when their property or setting is on. The answer, solution
	 * and corrected icons each depend on a license feature. The final updateButtonStates call sets
	 * their enabled state and opacity.
	 */
	public void buildToolbar(ViewGroup viewGroup, LinearLayout.LayoutParams iconParams, int width, int height, Activity mainActivity) {

    	if (getCurrentIssue() == null || mainActivity == null) {
            return;
        }

        boolean isEtestingIssue = CourseSettings.getInstance().isETestingIssue(getCurrentIssue());

        this.activity = mainActivity;
        this.toolbarContainer = viewGroup;
        LinearLayout lln = new LinearLayout(this.activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lln.setGravity(Gravity.RIGHT);
        lln.setLayoutParams(layoutParams);

        addFontSizeButton(iconParams, lln);
        if (!isEtestingIssue) {
            // The property defaults to false, so annotation tools appear only when it is set.
            if (AppProperties.getInstance().getBoolean("ILPView.show.exercises.annotation", false)) {
                addMarkerSettingsButton(iconParams, lln, getCurrentIssue());
                addPostItButton(iconParams, lln, getCurrentIssue());
                addSilentButton(iconParams, lln);
                if (exerciseController != null) {
                    // The silent icon mirrors the controller's pageReady flag, which onSilentClick
                    // flips.
                    updateSilentIcon(exerciseController.getPageReady());
                }
            }
        }


        // The hint icon has no isEnabled check in its handler. updateButtonStates hides it when
        // there is no text, and showHint itself does nothing on an empty message.
        hintButton = new ImageView(this.activity);
        hintButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/exercises/hint_off.png").getImage());
        hintButton.setLayoutParams(iconParams);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showHint();
            }
        });
        lln.addView(hintButton);

        if (CourseAccess.isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_POPUP)) {
            answerButton = new ImageView(this.activity);
            answerButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/exercises/answer_off.png").getImage());
            answerButton.setLayoutParams(iconParams);
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The extra isEnabled guard makes a dimmed icon do nothing even if it receives
                    // the click.
                    if (answerButton.isEnabled()) {
                        showAnswerDialog();
                    }
                }
            });
            lln.addView(answerButton);
        }

        if (CourseAccess.isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE)) {
            solutionToggleButton = new ImageView(this.activity);
            // updateSolutionIcon only works on a non-null button, so it must run after the
            // assignment above. The same holds for updateCorrectedIcon further down.
            updateSolutionIcon();
            solutionToggleButton.setLayoutParams(iconParams);
            solutionToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (solutionToggleButton.isEnabled()) {
                        toggleSolution();
                    }
                }
            });
            lln.addView(solutionToggleButton);
        }
        if (CourseAccess.isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)) {
            correctedToggleButton = new ImageView(this.activity);
            updateCorrectedIcon();
            correctedToggleButton.setLayoutParams(iconParams);
            correctedToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (correctedToggleButton.isEnabled()) {
                        toggleCorrected();
                    }
                }
            });
            lln.addView(correctedToggleButton);
        }

        if (!isEtestingIssue) {
            if (ApplicationSettings.getInstance().showExerciseSettings()) {
                bookmarkButton = new ImageView(this.activity);
                // Sets the initial bookmark icon. It has no effect yet when no exercise is
                // current.
                clearSelection();
                bookmarkButton.setLayoutParams(iconParams);
                bookmarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (bookmarkButton.isEnabled()) {
                            toggleBookmark();
                        }
                    }
                });
                lln.addView(bookmarkButton);
            }
        }
        this.toolbarContainer.addView(lln);
        updateButtonStates();
    }

    /**
     * Stores the opposite of isBookmarked. A SchemaException is only logged, and the TOC refresh
     * and icon update still run afterwards. The icon reads getBookmarkColorIndex, not
     * isBookmarked, so it shows whatever the repository left there.
     */
    private void toggleBookmark() {
        if (currentExercise == null) {
            return;
        }
        boolean bookmarkStatus = !currentExercise.isBookmarked();
        try {
            BookRepository.getInstance().setExerciseBookmarked(currentExercise, bookmarkStatus);
        } catch (SchemaException e) {
            LOG.warn("Could not bookmark current exercise: " + currentExercise.getTitle() + ". Reason: " + e);
        }
        refreshExerciseInToc(currentExercise);
        clearSelection();
    }

    /**
     * Enables or disables the hint, answer, solution and corrected icons together, using maxZoom
     * and minZoom from the base class as full and dimmed alpha. The bookmark icon is not touched.
     */
    public void setButtonsEnabled(boolean value) {
        float alpha;
        if (value) {
            alpha = maxZoom;
        } else {
            alpha = minZoom;
        }

        if (hintButton != null) {
            hintButton.setEnabled(value);
            hintButton.setAlpha(alpha);
        }
        if (answerButton != null) {
            answerButton.setEnabled(value);
            answerButton.setAlpha(alpha);
        }
        if (solutionToggleButton != null) {
            solutionToggleButton.setEnabled(value);
            solutionToggleButton.setAlpha(alpha);
        }
        if (correctedToggleButton != null) {
            correctedToggleButton.setEnabled(value);
            correctedToggleButton.setAlpha(alpha);
        }
    }


    /**
     * Both bitmaps are fetched on every call; only the one matching the solution mode is shown.
     */
    private void updateSolutionIcon() {
        if (solutionToggleButton != null) {
            Bitmap solutionOn = (Bitmap) AppProperties.getInstance().getImage("icons/exercises/solution_on.png").getImage();
            Bitmap solutionOff = (Bitmap) AppProperties.getInstance().getImage("icons/exercises/solution_off.png").getImage();
            Bitmap icon = answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION ? solutionOn : solutionOff;
            solutionToggleButton.setImageBitmap(icon);
        }
    }

    private void updateCorrectedIcon() {
        if (correctedToggleButton != null) {
            Bitmap correctedOn = (Bitmap) AppProperties.getInstance().getImage("icons/exercises/corrected_on.png").getImage();
            Bitmap correctedOff = (Bitmap) AppProperties.getInstance().getImage("icons/exercises/corrected_off.png").getImage();
            Bitmap icon = answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED ? correctedOn : correctedOff;
            correctedToggleButton.setImageBitmap(icon);
        }
    }

    /**
     * Repurposed here to refresh the bookmark icon: it is on when the exercise has a bookmark
     * color index, off when that is null. An exception while setting the bitmap is logged and
     * swallowed.
     */
    @Override
    public void clearSelection() {
        if (currentExercise != null && bookmarkButton != null) {
            Bitmap bookmarkOn = (Bitmap) AppProperties.getInstance().getImage("icons/edit/bookmark_on.png").getImage();
            Bitmap bookmarkOff = (Bitmap) AppProperties.getInstance().getImage("icons/edit/bookmark_off.png").getImage();
            Bitmap icon = currentExercise.getBookmarkColorIndex() == null ? bookmarkOff : bookmarkOn;
            try {
                bookmarkButton.setImageBitmap(icon);
            } catch (Exception ex) {
                LOG.warn("Could not configure bookmark tool item: " + ex);
            }
        }
    }

    /**
     * In user mode this shows the hint. In solution or corrected mode it shows the explanation,
     * unless that is blank. For example, in solution mode with a blank explanation, showHint
     * becomes true and the hint text is shown under the hint title. currentExercise must not be
     * null. Nothing opens when the chosen text is null or empty.
     */
    public void showHint() {
        boolean showHint = answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER
                || StringUtils.isBlank(currentExercise.getExplanationText());
        String message = showHint ? currentExercise.getHintText() : currentExercise.getExplanationText();
        if (message != null && message.length() > 0) {
            try {
                String urlPath = AppProperties.getInstance().getRequiredString("ILPView.exercises.hint.url");
                // The string that getFileUrl returns for the configured path is used directly as
                // the template text in the replacements below.
                String hintDialogTemplate = ApplicationSettings.getInstance().getFileUrl(urlPath);

                String title = showHint
                        ? Localizer.getCommon().get("label.showHint.title")
                        : Localizer.getCommon().get("label.explanation.title");
                message = hintDialogTemplate.replace(hintTitlePlaceholder, title).replace(hintTextPlaceholder, message);

                message = message.replace("${app.code}", AppProperties.getInstance().getString("ILPView.app.code"));

                // The stylesheet link is resolved against the current issue, so the popup can use
                // that issue's resources.
                String link = new ResourceEmbedder().resourceUrlForLink("http://localhost/assets/ILPBookAdditions.css", false, getCurrentIssue());

                message = message.replace(cssPlaceholder, link);
                String languageCode = currentExercise.getIssue().getCourse().getLanguageCode();
                // The course language code is inserted in lower case.
                message = message.replace("${language.code}", languageCode.toLowerCase());

                // URLs in the finished HTML are resolved before it is handed to the popup, which
                // is non-modal and stores no file.
                String html = AppUtils.resolveUrl(message);

                BrowserPopupDialog dialog = new BrowserPopupDialog();
                dialog.setModal(false);
                Bundle params = new Bundle();
                params.putString("html", html);
                params.putString("storeFilename", "");
                dialog.setArguments(params);
                dialog.show(getFragmentManager(), "BrowserPopupDialog");

            } catch (Exception ex) {
                // Any failure while building or showing the popup is logged and reported to the
                // user as an internal error.
                LOG.error("Could not show statistics: " + ex.getLocalizedMessage(), ex);
                AppContext.getInstance().getMenu().showMessage("message.internalError");
            }
        }
    }

    public void showAnswerDialog() {
        // The dialog lists whatever the controller returns as correct answers; updateButtonStates
        // enables the icon only when that list is non-empty.
        QuestionDialog dialog = new QuestionDialog(exerciseController.getCorrectAnswers());
        dialog.show(getFragmentManager(), "answer_dialog");
    }

    /**
     * Switches into solution mode when not already there. From user mode the answers are saved
     * first; from corrected mode the switch is direct. When already in solution mode, it only
     * re-renders and keeps that mode.
     */
    public void toggleAnswer() {
        if (answerMode != ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) {
            toggleSolution();
        } else {
            refreshView();
        }
    }

    /**
     * Audio is stopped and, in user mode only, the answers are saved before the page is
     * re-rendered. Solution mode goes back to user mode; user or corrected mode goes to solution
     * mode. Both icons are updated because leaving corrected mode also changes the corrected icon.
     */
    public void toggleSolution() {
        stopAudio();
        if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
            exerciseController.saveExerciseAnswers(currentExercise, false);
        }

        if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) {
            answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
        } else {
            answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION;
        }

        updateSolutionIcon();
        updateCorrectedIcon();
        refreshView();
    }

    /**
     * Works like toggleSolution, but with corrected mode: corrected goes back to user, and user or
     * solution goes to corrected.
     */
    public void toggleCorrected() {
        stopAudio();
        if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
            exerciseController.saveExerciseAnswers(currentExercise, false);
        }

        if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
            answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
        } else {
            answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED;
        }

        updateSolutionIcon();
        updateCorrectedIcon();
        refreshView();
    }

    /**
     * Forces corrected mode without saving answers or stopping audio. It is used by the
     * toggleCorrectedMode event.
     */
    public void switchToCorrected() {
        answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED;
        updateSolutionIcon();
        updateCorrectedIcon();
        refreshView();
    }

    /**
     * One listener handles every subscribed event name. Statistics and navigateExercise are
     * handled before the course check; all other events must match this fragment's course.
     */
    @Override
    protected void onContentReady() {

        super.onContentReady();

        // register events
        final EventListener listener = new EventListener() {
            @Override
            public void onEvent(final Event event) {

                if (event.getName().equals("exerciseToggleStatistics")) {
                    showStatisticsDialog();
                    return;
                }

                // The exercise is taken from "exercise", or else from the first entry of
                // "exercises". The issue comes from the event or the exercise, and the course id
                // and reference from the event or the issue's course.
                ILPExercise exercise = (ILPExercise) event
                        .getValue("exercise");
                if (exercise == null) {
                    List<ILPExercise> list = (List<ILPExercise>) event.getValue("exercises");
                    if (list != null && list.size() > 0) {
                        exercise = list.get(0);
                    }
                }
                ILPIssueDef issue = (ILPIssueDef) event.getValue("issue");
                if (issue == null && exercise != null) {
                    issue = exercise.getIssue();
                }
                String courseId = (String) event.getValue("courseId");
                String courseRef = (String) event.getValue("courseReference");

                if (courseId == null && issue != null) {
                    courseId = issue.getCourse().getCourseId();
                }
                if (courseRef == null && issue != null) {
                    courseRef = issue.getCourse().getReference();
                }
                // There is no return after this branch, so processing continues into the course
                // check below. showExercise ignores a null result, and setExercise ignores an
                // exercise from another course.
                if (event.getName().equals("navigateExercise")) {
                    String url = (String) event.getValue("exerciseUrl");

                    showExercise(exerciseController.findExerciseByUrl(url));
                }
                // If an event carries no course data and no issue, courseId stays null.
                // equals(null) is then false, the condition is true, and the event is dropped
                // here.
                if (!ExerciseFragment.this.courseId.equals(courseId)
                        || !ExerciseFragment.this.courseReference
                        .equals(courseRef)) {
                    return;
                }

                if ("tabActivated".equals(event.getName())) {
                    exerciseController.reloadController();
                    return;
                }

                // The fragment's disappear hook saves the answers.
                if (event.getName().equals("tabDeactivating")) {
                    onShowHook();
                    return;
                }
                if (event.getName().equals("reloadExercise")) {
                    refreshView();
                    return;
                }

                // Saves only while the fragment is visible and not editing. With no current
                // exercise, no later branch matches this name, so nothing happens.
                if (event.getName().equals("storeCurrentExercise") && currentExercise != null) {
                    if (!ExerciseFragment.this.isHidden() && !ExerciseFragment.this.isEditing()) {
                        exerciseController.saveCurrentExercise(false);
                    }
                    return;
                }

                // Applies only when the event's issue equals the one on display. It disables the
                // icons, drops the exercise and blanks the player.
                if (event.getName().equals("clearDetailView")
                        && issue != null
                        && ExerciseFragment.this.getCurrentIssue() != null
                        && issue.equals(ExerciseFragment.this.getCurrentIssue())) {

                    setButtonsEnabled(false);
                    currentExercise = null;
                    // The WebView load is posted to the UI thread, because WebView calls must run
                    // there.
                    ExerciseFragment.this.getActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    getDataProvider().loadHtmlWithAssetBaseUrl("", true);
                                }
                            });
                    return;
                }

                if (event.getName().equals("toggleCorrectedMode")) {
                    switchToCorrected();
                    return;
                }

                if (event.getName().equals("exerciseGroupChanged")) {
                    ILPExercise.ExerciseGroup group = (ILPExercise.ExerciseGroup) event.getValue("exerciseGroup");
                    // The group is stored in the filter settings; showStatisticsDialog falls back
                    // to it when no exercise is shown.
                    exerciseFilter.getSettingsFilter().setExerciseGroup(group);
                    return;
                }

                if (event.getName().equals("showExerciseFilter")) {
                    String searchWord = (String) event.getValue("searchWord");
                    // applySearch accepts a null search word and then keeps the previous search
                    // text.
                    applySearch(searchWord);
                    return;
                }

                if (event.getName().equals("exerciseFilterReset")) {
                    // A fresh aggregator replaces the old one, which discards the collected search
                    // items.
                    exerciseFilter.setAggregator(new ILPSearchItemAggregator());
                    return;
                }

                if (event.getName().equals("exerciseShareAllAnswers")) {
                    ILPExercise.ExerciseGroup group = (ILPExercise.ExerciseGroup) event.getValue("exerciseGroup");
                    // The event must carry onlyEmpty. Unboxing a missing value throws a
                    // NullPointerException.
                    boolean loadSubmittedAnswers = (Boolean) event.getValue("onlyEmpty");
                    exerciseController.copySolutions(issue, group, loadSubmittedAnswers);
                    return;
                }

                // When corrected mode is active, the toggle exists and the current exercise can be
                // corrected, the mode goes back to user. wasCorrectedMode then tells setExercise
                // not to save answers from the corrected page.
                if (event.getName().equals("exerciseChanged")) {

                    boolean wasCorrectedMode = false;
                    if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED && correctedToggleButton != null) {
                        if (CourseAccess.canCorrectExercise(currentExercise)) {
                            answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
                            updateCorrectedIcon();
                            wasCorrectedMode = true;
                        }
                    }
                    //Load sharing transaction
                    final ILPSharingTransaction transaction = (ILPSharingTransaction) event.getValue("transaction");
                    if (transaction != null) {
                        // The transaction is deferred through runInViewAfter with a delay argument
                        // of 200. It then sets the controller's sharing transaction and switches
                        // into solution mode through toggleAnswer.
                        AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
                            @Override
                            public void run() {
                                exerciseController.setSharingTransaction(transaction);
                                toggleAnswer();
                            }
                        }, 200);
                    }
                    // force defaults to false when the event carries no such value.
                    boolean force = event.getValue("force") != null ? (boolean) event.getValue("force") : false;
                    setExercise(exercise, wasCorrectedMode, force);
                }

                if (event.getName().equals("loadExerciseAndSynchToc")) {

                    // showExercise also publishes selectExercise, so the table of contents follows
                    // the selection.
                    showExercise(exercise);
                    return;
                }
            }
        };

        // The listener is kept in listeners even when there is no event bus.
        if (eventBus != null) {
            eventBus.subscribe("tabActivated", listener);
            eventBus.subscribe("tabDeactivating", listener);
            eventBus.subscribe("exerciseChanged", listener);
            eventBus.subscribe("reloadExercise", listener);
            eventBus.subscribe("navigateExercise", listener);
            eventBus.subscribe("storeCurrentExercise", listener);
            eventBus.subscribe("clearDetailView", listener);
            eventBus.subscribe("removeController", listener);
            eventBus.subscribe("toggleCorrectedMode", listener);
            eventBus.subscribe("exerciseToggleStatistics", listener);
            eventBus.subscribe("loadExerciseAndSynchToc", listener);
            eventBus.subscribe("exerciseGroupChanged", listener);
            eventBus.subscribe("showExerciseFilter", listener);
            eventBus.subscribe("exerciseFilterReset", listener);
            eventBus.subscribe("exerciseShareAllAnswers", listener);
        } else {
            LOG.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        listeners.add(listener);
    }

    /**
     * Saves the current exercise unless editing, clears the controller's exercise and turns
     * marking on. It then binds the filter to the player and passes it the search text, the issue
     * and finally the selected word. currentExercise itself is left unchanged.
     */
    private void applySearch(String searchWord) {
        hideOverlay();
        hideToolbar();
        if (!isEditing()) {
            exerciseController.saveCurrentExercise(false);
        }
        exerciseController.setExercise(null);
        setMarking(true);

        exerciseFilter.setView(getDataProvider());

        if (searchWord != null) {
            exerciseFilter.setSearchText(searchWord);
        }
        exerciseFilter.setIssue(getCurrentIssue());

        if (searchWord != null) {
            exerciseFilter.setSelectedWord(searchWord);
        }
    }

    @Override
    public Object createModel() {
        // The model handed out is the exercise controller itself.
        return this.exerciseController;
    }

    public void showExercise(ILPExercise exercise) {
        // The selection is published first, then the exercise is opened locally; null does
        // neither.
        broadcastSelectExercise(exercise);

        setExercise(exercise, false, false);
    }

    /**
     * Returns early for a null exercise or one from another course. It also returns early for the
     * same instance, unless forceReload is set or the fragment is editing. The previous exercise's
     * answers are saved only while the fragment is visible, in user mode, not coming from
     * corrected mode and not editing. This saving, like the TOC refresh, must happen before
     * currentExercise is replaced.
     */
    public void setExercise(final ILPExercise exercise, boolean wasCorrectedMode, boolean forceReload) {
        if (exercise == null) {
            return;
        }

        if (!exercise.getIssue().getCourse().getCourseId().equals(this.courseId) || !exercise.getIssue().getCourse().getReference().equals(this.courseReference)) {
            LOG.warn("Got an exercise not belonging to this view. Ignoring");
            return;
        }

        // Identity comparison: an equal but distinct exercise object is still reloaded.
        if (this.currentExercise == exercise && !forceReload && !isEditing()) {
            return;
        }

        setContentVisibility(false);
        final ILPExercise previousExercise = this.currentExercise;

        if (isVisible() && answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER && !wasCorrectedMode && !isEditing()) {
            exerciseController.saveExerciseAnswers(previousExercise, false);
        }
        // currentExercise still refers to the previous exercise here, so that exercise's TOC entry
        // is refreshed.
        refreshExerciseInToc(this.currentExercise);
        setMarking(false);
        this.currentExercise = exercise;

        // The mode is adjusted for the new exercise before open receives it.
        adjustAnswerMode(this.currentExercise);

        exerciseController.open(getDataProvider(), this.currentExercise, answerMode, this);
        updateButtonStates();
        // The session issue follows the displayed exercise, and getCurrentIssue and showDashboard
        // read it.
        BookSession.getInstance().setIssue(this.currentExercise.getIssue());
        exerciseController.load(exercise);
    }

    /**
     * Applies only in the simple UI. Corrected mode falls back to user mode when the exercise
     * cannot be corrected, and solution mode does the same when the exercise cannot be accessed.
     */
    private void adjustAnswerMode(ILPExercise romExercise) {
        if (ApplicationSettings.getInstance().isSimpleUi()) {


            if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED && !CourseAccess.canCorrectExercise(romExercise)) {
                answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
            }
            if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION && !CourseAccess.canAccessExercise(romExercise))
                answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
        }
    }

    /**
     * Re-opens and reloads the current exercise with the current mode, after hiding the overlay
     * and content. currentExercise is passed through even when it is null.
     */
    public void refreshView() {
        setMarking(false);

        hideOverlay();

        setContentVisibility(false);

        exerciseController.open(getDataProvider(), this.currentExercise, answerMode, this);
        exerciseController.load(this.currentExercise);
    }

    /**
     * Publishes selectExercise with the exercise and its issue, so other views can highlight it;
     * null publishes nothing.
     */
    private void broadcastSelectExercise(ILPExercise exercise) {
        if (exercise == null) {
            return;
        }

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exercise", exercise);
        args.put("issue", exercise.getIssue());
        eventBus.publish("selectExercise", args);
    }

    /**
     * The parameter holds an exercise. It is published with its issue as refreshExerciseInTOC;
     * null publishes nothing.
     */
    private void refreshExerciseInToc(ILPExercise issue) {
        if (issue == null) {
            return;
        }
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exercise", issue);
        args.put("issue", issue.getIssue());
        eventBus.publish("refreshExerciseInTOC", args);
    }


    @Override
    protected boolean shouldOverrideUrl(WebView webView, String url) {
        // Fills in the exercise from the controller before the base class decides on the URL.
        if (currentExercise == null && exerciseController != null) {
            currentExercise = exerciseController.getExercise();
        }
        return super.shouldOverrideUrl(webView, url);
    }

    /**
     * The controller is re-opened with the current exercise and mode before it handles the URL.
     * The filter handles the URL only when the controller returned true, so the result is true
     * only when both return true.
     */
    @Override
    protected boolean loadUrl(UrlRequest request) {

        // check if exercise link was clicked
        SearchUrls.NavigationType navType = getDataProvider().getNavigationType(request);

        exerciseController.open(getDataProvider(), this.currentExercise, answerMode, this);
        boolean result = exerciseController.handleUrl(getDataProvider(), request, navType);
        if (result) {
            result = exerciseFilter.handleUrl(getDataProvider(), request, navType);
        }
        return result;
    }

    @Override
    protected void onPageLoaded() throws ILPException {
        if (getDataProvider() != null) {
            exerciseController.onPageLoaded(getDataProvider());
            // The filter is refreshed after a page load only while the fragment is editing.
            if (isEditing()) exerciseFilter.refresh();
        }
    }

    /**
     * completed comes from canToggleAnswer; when it is false, user mode is forced. The hint icon
     * is shown when the text for the current mode exists. The answer icon needs its feature, popup
     * support, completion and at least one correct answer. The solution icon needs completion when
     * the exercise can be accessed, and shared answers otherwise. For example, an inaccessible,
     * uncompleted exercise with shared answers gets an enabled solution icon in user mode. The
     * corrected icon needs correction rights and completion.
     */
    protected void updateButtonStates() {
        if (currentExercise == null && exerciseController != null) {
            this.currentExercise = exerciseController.getExercise();
        }
        if (currentExercise == null) {
            setButtonsEnabled(false);
        } else {
            boolean completed = CourseAccess.canToggleAnswer(currentExercise);
            if (!completed) {
                answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
                // The info message appears only when this feature is on for the exercise, and only
                // once because of promptShown.
                if (CourseAccess.isFeatureEnabledForExercise(
                        LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_BEFORE_COMPLETED, currentExercise)) {
                    if (!promptShown) {
                        AppContext.getInstance().getMenu().showInfo("message.prevent.answer.toggle.info");
                        promptShown = true;
                    }
                }
            }

            if (hintButton != null) {
                boolean enabled = answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER
                        ? StringUtils.isNotBlank(currentExercise.getHintText()) : StringUtils.isNotBlank(currentExercise.getExplanationText());
                hintButton.setEnabled(enabled);
                if (!hintButton.isEnabled()) {
                    hintButton.setAlpha(minZoom);
                    // A hint icon without text is removed from the layout, not just dimmed.
                    hintButton.setVisibility(View.GONE);
                } else {
                    hintButton.setAlpha(maxZoom);
                    hintButton.setVisibility(View.VISIBLE);
                }
            }
            if (answerButton != null) {
                if (CourseAccess.isFeatureEnabledForExercise(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_POPUP, currentExercise) && currentExercise.isAnswerPopupSupported()) {
                    // The answer popup needs a completed exercise and at least one entry from
                    // getCorrectAnswers.
                    boolean enabled = completed && exerciseController.getCorrectAnswers().size() > 0;
                    if (enabled) {
                        answerButton.setAlpha(maxZoom);
                        answerButton.setEnabled(true);
                    } else {
                        answerButton.setAlpha(minZoom);
                        answerButton.setEnabled(false);
                    }
                } else {
                    answerButton.setAlpha(minZoom);
                    answerButton.setEnabled(false);
                }
            }
            if (solutionToggleButton != null) {
                boolean enabled = CourseAccess.canAccessExercise(currentExercise)
                        ? completed
                        : this.currentExercise.hasSharedAnswers();
                if (enabled) {
                    solutionToggleButton.setEnabled(true);
                    solutionToggleButton.setAlpha(maxZoom);
                } else {
                    solutionToggleButton.setEnabled(false);
                    solutionToggleButton.setAlpha(minZoom);
                    // A disabled solution icon cannot leave the fragment stuck in solution mode.
                    if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) {
                        answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
                    }
                }
            }
            if (correctedToggleButton != null) {
                if (CourseAccess.canCorrectExercise(currentExercise)) {
                    if (completed) {
                        correctedToggleButton.setEnabled(true);
                        correctedToggleButton.setAlpha(maxZoom);
                    } else {
                        correctedToggleButton.setEnabled(false);
                        correctedToggleButton.setAlpha(minZoom);
                        if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
                            answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
                        }
                    }
                } else {
                    correctedToggleButton.setEnabled(false);
                    correctedToggleButton.setAlpha(minZoom);
                    // Without correction rights, corrected mode is also dropped back to user mode.
                    if (answerMode == ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
                        answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
                    }
                }
            }
        }
    }

    /**
     * Publishes selectExercise with offset -1 relative to the current exercise; currentExercise
     * must not be null.
     */
    @Override
    protected void goPrevious()
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exercise", currentExercise);
        args.put("issue", currentExercise.getIssue());
        args.put("offset", -1);
        eventBus.publish("selectExercise", args);
    }

    /**
     * Same as goPrevious, but with offset 1 for the next exercise.
     */
    @Override
    protected void goNext()
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exercise", currentExercise);
        args.put("issue", currentExercise.getIssue());
        args.put("offset", 1);
        eventBus.publish("selectExercise", args);
    }

    /**
     * Keeps the URL for navigateTo, saves the answers and starts image capture with this fragment
     * as the target.
     */
    @Override
    public void openLink(BaseBookPresenter presenter, String url)
    {
        savedText = url;
        exerciseController.saveExerciseAnswers(currentExercise, false);
        resourceHelper.startImageCapture(this);
    }

    /**
     * Same as openLink, but keeps the given text and starts the image picker.
     */
    @Override
    public void showText(String result)
    {
        savedText = result;
        exerciseController.saveExerciseAnswers(currentExercise, false);
        resourceHelper.startImagePicker(this);
    }

    @Override
    protected void navigateTo(String file)
    {
        // Combines the chosen file with the text kept earlier by openLink or showText.
        exerciseController.createImageLink(file, savedText);
    }

    @Override
    public BaseBookPresenter getPresenter() {
        return exerciseController;
    }

    @Override
    public String toString()
    {
        // Adds the course id and reference, which helps tell fragments of different courses apart
        // in logs.
        return super.toString() + "(" + courseId + "_" +courseReference + ")";
    }

    @Override
    public void onShowHook()
    {
        super.onShowHook();
        // save current exercise
        LOG.info("viewWillDisappear");
        // Saves only when an exercise is shown, the player has a loaded document, the fragment is
        // visible and no editing is under way.
        if (currentExercise != null && getDataProvider().isDocumentLoaded() && !isHidden())
        {
            if (!isEditing())
            {
                exerciseController.saveExerciseAnswers(currentExercise, false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, the null checks in onHiddenChanged, buildToolbar, updateButtonStates and
        // shouldOverrideUrl skip the controller.
        exerciseController = null;
    }

    @Override
    protected void initContent() {

    }

    @Override
    public void reset() {

    }

    @Override
    public boolean closeDialog() {
        return false;
    }

    /**
     * The base browser is cast to WebPlayer, so it must be one, or a ClassCastException follows.
     */
    public WebPlayer getDataProvider() {
        return (WebPlayer) super.getBrowser();
    }

    /**
     * Saves and stops audio, flips the controller's pageReady flag, updates the silent icon to
     * match and re-renders the page with the new flag.
     */
    @Override
    public void onSilentClick() {
        exerciseController.saveCurrentExercise(false);
        stopAudio();
        exerciseController.setPageReady(!exerciseController.getPageReady());
        updateSilentIcon(exerciseController.getPageReady());
        refreshView();
    }

    /**
     * Renders statistics for the chosen group into a modal popup. Any exception is logged and
     * shown as an internal error, including the case where findFirstSelectedExercise yields null
     * and getPk fails.
     */
    protected void showStatisticsDialog() {
        try {
            // Statistics cover the exercises of the current exercise's group, in that group's sort
            // order; with no exercise shown, of the group the exercise list announced.
            ILPExercise.ExerciseGroup exerciseGroup = this.currentExercise != null ? this.currentExercise.getExerciseGroup() : exerciseFilter.getSettingsFilter().getExerciseGroup();
            String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(getCurrentIssue(), exerciseGroup);
            List<ILPExercise> exercises = BookRepository.getInstance().findExercisesSorted(getCurrentIssue(), exerciseGroup, sortField);
            String message = ExerciseRenderer.renderStatistics(getCurrentIssue(), exercises);

            String html = AppUtils.resolveUrl(message);
            BrowserPopupDialog dialog = new BrowserPopupDialog();
            dialog.setModal(true);

            int width = 800;
            int height = 600;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            float density = this.getResources().getDisplayMetrics().density;
            // The size is capped at 800 by 600 display-independent units. For example, at density
            // 2 a 1280 by 720 pixel screen gives 640 by 360.
            if (width > displaymetrics.widthPixels / density)
                width = (int) (displaymetrics.widthPixels / density);
            if (height > displaymetrics.heightPixels / density)
                height = (int) (displaymetrics.heightPixels / density);

            if (this.currentExercise == null) {
                // The dialog needs an exercise pk, so the first selected exercise of the group is
                // used when none is shown; it also becomes currentExercise.
                this.currentExercise = BookRepository.getInstance().findFirstSelectedExercise(getCurrentIssue(), exerciseGroup);
            }


            Bundle params = new Bundle();
            params.putString("html", html);
            params.putString("storeFilename", "");
            params.putInt("width", width);
            params.putInt("height", height);
            params.putInt("exercise.pk", this.currentExercise.getPk());
            dialog.setArguments(params);
            dialog.show(getFragmentManager(), "BrowserPopupDialog");

        } catch (Exception ex) {
            LOG.error("Could not show statistics: " + ex.getLocalizedMessage(), ex);
            AppContext.getInstance().getMenu().showMessage("message.internalError");
        }
    }

    @Override
    protected void showDashboard(String location) {
        // Reacts only to the "exercise" location. It saves, hides the toolbar and asks the
        // presenter for the dashboard of the session issue.
        if (!location.equals("exercise")) {
            return;
        }
        exerciseController.saveCurrentExercise(false);
        hideToolbar();
        getPresenter().showDashboard(BookSession.getInstance().getIssue());
    }
}
