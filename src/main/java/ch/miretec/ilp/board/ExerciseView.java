package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.FileUrls;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.AbstractNotifier.Callback;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;
import ch.miretec.ilp.annotation.cards.CardsAnnotationStrategy;
import ch.miretec.ilp.etesting.ETestingController;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy;
import ch.miretec.ilp.imageannotation.SvgAnnotations;
import ch.miretec.ilp.exercise.render.ExerciseRenderer;
import ch.miretec.ilp.exercise.render.ExerciseRenderer.ExerciseAnswerMode;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.sharing.SharingManager;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import com.j256.ormlite.misc.TransactionManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Presenter bound to one web view and one host view; it holds mutable per-exercise state that is
 * replaced on every load and read by URL callbacks that may run later through runLater.
 */
public class ExerciseView extends BaseBookPresenter {
	
	private static Logger logger = Logger.getLogger(ExerciseView.class);
	/**
	 * Repository for looking up questions, answers, exercises and topics; other methods here also
	 * call BookRepository.getInstance() directly.
	 */
	private BookRepository dataAccess = BookRepository.getInstance();
	/**
	 * Exercise currently shown; null before the first load and after a failed render, and most
	 * methods read it without a null check.
	 */
	private ILPExercise exercise;
	/**
	 * Quiz driver set from outside; it stays null outside a quiz, and the startNow, exitQuiz and
	 * summary paths expect it to be set.
	 */
	private QuizSession quizInitializer;
	/**
	 * Renderer for the current exercise type, created anew by each showExercise; while it is null
	 * storeAnswersInTransaction stores nothing, whereas storeAnswer creates one on demand.
	 */
	private ExerciseRenderer exerciseHandler;
	/**
	 * Answers are stored only in EXERCISE_ANSWER_USER mode; the quiz commands switch between user,
	 * corrected and solution modes before re-rendering.
	 */
	private ExerciseAnswerMode answerMode = ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER;
	/**
	 * Chooses which shared answers are shown in solution mode; showAnswer sets or clears it and
	 * loadExercise replaces it when it does not belong to the new exercise.
	 */
	private ILPSharingTransaction sharingTransaction;
	private String content;

	@Override
	public BookView getBookView() {
		// Casts the host view, so a host that does not implement ExerciseHost makes this throw
		// ClassCastException.
		return getExerciseHost();
	}

	private AbstractNavigator getPlatformServices() {
		return AppState.getInstance().getEnvironment();
	}

	/**
	 * Only binds the web view and host and stores mode and exercise; nothing is rendered until
	 * load or loadExercise is called.
	 */
	public void open(WebPlayer webView, ILPExercise exercise, ExerciseAnswerMode answerMode, BookView view) {
		super.attachView(webView, view);
		this.answerMode = answerMode;
		this.exercise = exercise;
	}

	public void load(ILPExercise exercise) {
		loadExercise(exercise, false);
	}
	
	/**
	 * Runs access check, e-test time check, sharing-transaction fix-up, controller loading,
	 * optional reset and rendering, in that order; any exception is logged and the table of
	 * contents re-enabled.
	 */
	public void loadExercise(ILPExercise exercise, boolean clear) {
		try {
			// The table of contents stays disabled during loading; onPageLoaded re-enables it in
			// its finally block, and the catch below does so when loading fails.
			disableToc();
			if (BookSession.getInstance().getCatalog().canAccessExercise(exercise) == false) {			
				showUnauthorized();
				return;
			}
			ViewController controller = getController();
			// Under an e-testing controller whose running test has expired and is not yet in the
			// eTestFinished state, the evaluation page is shown instead of the exercise.
			if (controller != null && (controller instanceof ETestingController)) {
				ETestingController eTesting = (ETestingController)controller;
				if (eTesting.hasETest() && eTesting.isTimeUp() && !eTesting.getState().getStateName().equals("eTestFinished")) {
					logger.warn("Could not load exercise, eTest time is expired, go to evaluation page instead.");
					eTesting.evaluateCurrentETest(this);
					return;
				}
			}
			
			// In solution mode a transaction that carries no answers for this exercise is replaced
			// by the exercise's default one; this reads the new exercise, not the field, which is
			// only assigned afterwards.
			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION && !exercise.getTransactionWithAnswersForExercise().contains(sharingTransaction)) {
				sharingTransaction = exercise.getDefaultTransaction();
			}
			
			// Assigned only after both early returns, so a refused load leaves the previously
			// shown exercise and its state in place.
			this.exercise = exercise;
			loadAdditionalController();
			if (clear) {
				// An empty reference makes deleteAnswers remove all user answers of the exercise, not
				// just one question's.
				deleteAnswers("");
			}
			showExercise();
		} catch (Exception e) {
			// onPageLoaded will not follow a failed load, so the table of contents is re-enabled
			// here.
			logger.error("Could not load exercise: " + exercise, e);
			enableToc();
		}
	}

	@Override
	protected void reloadBook() {
		// Re-renders the current exercise in its current answer mode and sharing transaction.
		refresh();
	}

	private void refresh() {
		showExercise();
	}

	/**
	 * Builds a fresh renderer for the exercise type, read-only while highlights are visible, and
	 * renders in the current answer mode; the selection is cleared whether or not rendering
	 * worked.
	 */
	private void showExercise() {
		if (this.exercise == null) {
			return;
		}
		logger.info("Loading exercise: " + this.exercise.getIssue().getIssueId() + ", " + this.exercise.getExerciseId() + ", " + this.exercise.getReference() + ": " + this.exercise.getTitle());
		
		try {
			view.hideOverlay();
			exerciseHandler = ExerciseRenderer.createRenderer(this.exercise.getExerciseType(), webView, this);
			exerciseHandler.setReadOnly(getHighlightsVisible());
			exerciseHandler.renderExercise(exercise, this.answerMode);
		} catch (Exception e) {
			logger.warn("Could not load exercise: " + (exercise != null ? exercise.getExerciseId() : null), e);
			AppContext.getInstance().getMenu().showAlertFormatted("message.exercise.load.error");
			// Clearing the exercise makes later showExercise calls return early and getIssue
			// return null until another exercise is loaded.
			exercise = null;
			enableToc();
		}
		view.clearSelection();
	}

	/**
	 * Returns an empty list when no exercise is loaded or the lookup fails, never null.
	 */
	public List<ILPAnswer> getCorrectAnswers() {
		List<ILPAnswer> correctAnswers = new ArrayList<ILPAnswer>();
		try {
			if (exercise != null) {
				correctAnswers = dataAccess.findExerciseAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, exercise);
			}
		} catch (Exception e) {
			logger.error("Could not get correctAnswers for exerciseId: " + (exercise != null ? exercise.getExerciseId() : "null") + ". " + e.getMessage());
		}
		return correctAnswers;
	}

	/**
	 * Resolves the question by reference within the current exercise; null when no such question
	 * exists or it has no answer of that type.
	 */
	private ILPAnswer findAnswer(ILPAnswer.AnswerType answerType, String questionReference) throws SchemaException {
		return findAnswerForExercise(answerType, questionReference, exercise);
	}

	private ILPAnswer findAnswerForExercise(ILPAnswer.AnswerType answerType, String questionReference, ILPExercise exercise_) throws SchemaException {
		ILPQuestion question = dataAccess.findQuestionByReference(questionReference, exercise_);
		if (question != null) {
			ILPAnswer answer = dataAccess.findFirstAnswer(answerType, question);
			return answer;
		}
		return null;
	}

	private ILPAnswer findQuestionAnswer(AnswerType answerType, String questionReference) throws SchemaException {
		return findQuestionAnswerForExercise(answerType, questionReference, exercise);														
	}

	/**
	 * Unlike findAnswerForExercise this asks for getOrCreateAnswer, so a matching question yields
	 * an answer even if none of that type was stored yet.
	 */
	private ILPAnswer findQuestionAnswerForExercise(AnswerType answerType, String questionReference, ILPExercise exercise_) throws SchemaException {												
		ILPQuestion question = dataAccess.findQuestionByReference(questionReference, exercise_);
		return question != null ? dataAccess.getOrCreateAnswer(answerType, question) : null;
	}

	/**
	 * Reads the page's current answer text for one question through the renderer, turns it into
	 * answer objects and updates each of them, then the question, the exercise and the issue's
	 * touch date. Outside user mode it does nothing; a null question means the exercise's first
	 * question.
	 */
	private void storeAnswer(ILPQuestion question, ILPExerciseAnswerRating ratingType, float selfEvaluation, boolean skipOnError) throws CheckedException {
		if (this.answerMode != ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
			return;
		}
		
		if (exerciseHandler == null) {
			exerciseHandler = ExerciseRenderer.createRenderer(exercise.getExerciseType(), webView, this);
		}
		
		if (question == null) {
			question = exercise.getFirstQuestion();
		}
		String answerText = exerciseHandler.fetchAnswerText(question.getReference());
		
		// A null answer text is only logged when skipOnError is set; otherwise CheckedException is
		// thrown, which storeAnswersInTransaction counts as a store error for that question.
		if (answerText == null) {
			if (skipOnError) {
				logger.warn("Empty answer on exercise: " + question.getExercise());
				return;
			}
			throw new CheckedException("Could not get answerText of question: " + question);
		}
		
		String s = TextUtils.trimNull(HtmlText.toPlainText(answerText));
		// A plain text of exactly "undefined" is treated as no answer, so nothing is stored for
		// this question.
		if ("undefined".equals(s)) {			
			return;
		}
		
		try {
			List<ILPAnswer> answers = exerciseHandler.createAnswers(answerText, question, ratingType, selfEvaluation);
			if (answers.size() > 0) {
				// Persistence failures are logged and shown as an alert but not rethrown, so the
				// caller's transaction and its loop over the other questions go on.
				try {
					for (ILPAnswer answer : answers) {
						answer.setLastUpdate(new Date());
						PersistenceManager.getInstance().getAnswerDao().update(answer);
					}
					PersistenceManager.getInstance().getQuestionDao().update(question);
					PersistenceManager.getInstance().getExerciseDao().update(exercise);
					BookRepository.getInstance().updateTouchDate(question.getExercise().getIssue());
				} catch (Exception e) {
					ErrorLog.logException("Could not save answer of exercise: " + exercise.getExerciseId(), e);
					AppContext.getInstance().getMenu().showAlertFormatted("message.answer.store.error", exercise.getExerciseId());
				}
			}
		} catch (SchemaException e) {
			ErrorLog.logException("Could not update answers of exercise: " + exercise.getExerciseId(), e);
			AppContext.getInstance().getMenu().showAlertFormatted("message.answer.store.error", exercise.getExerciseId());
		}		
	}
	
	public void saveCurrentExercise(final boolean skipErrors) {
		saveExerciseAnswers(exercise, skipErrors);
	}
	
	/**
	 * Answers are read from the page, so nothing happens without an exercise or before the web
	 * view is ready.
	 */
	public void saveExerciseAnswers(final ILPExercise exercise_, final boolean skipErrors) {
		if (exercise_ == null) {
			return;
		}
		if (!webView.isReady()) {
			return;
		}
		
		storeAnswersInTransaction(exercise_, skipErrors);
	}

	/**
	 * Stores every question's answer, then rates the exercise, all in one transaction. Rating type
	 * and self-evaluation are captured once before the loop; with no renderer or outside user mode
	 * nothing is stored.
	 */
	private void storeAnswersInTransaction(final ILPExercise exercise_, final boolean skipOnError) {
		if (this.answerMode != ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
			return;
		}
		
		if (exerciseHandler == null) {
			return;
		}

		final ILPExerciseAnswerRating ratingType = new ILPExerciseAnswerRating(exercise_.getRatingType());		
		final float selfEvaluation = exerciseHandler.getSelfEvaluation();
		
		try {			
        	// ORMLite rolls back only when call throws; since each question's failure is caught
        	// inside, answers already written for the other questions are committed.
        	TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
        		
        		@Override
        		public Void call() throws Exception {

        			boolean storeError = false;
        			for (ILPQuestion question : exercise_.getQuestions()) {
        				try {
        					storeAnswer(question, ratingType, selfEvaluation, skipOnError);
        				} catch (Exception e) {
        					logger.error("Could not store answers for question: " + question.getNumber() + ", reason: " + e.getMessage());
        					storeError = true;
        				}
        			}

        			// Rating is updated only if no question failed. An auto-evaluated renderer
        			// computes the rating itself; otherwise the self-evaluation is used when it is
        			// at least -0.0001, which accepts 0 despite rounding, while -1 aborts with no
        			// rating, score or exercise update.
        			if (!storeError) {

        				if (exerciseHandler != null) {
        					if (exerciseHandler.isAutoEvaluated()) {
        						exerciseHandler.updateExerciseRating(exercise_, ratingType);
        					}
        					else {
        						if (selfEvaluation >= -0.0001) {
        							exercise_.setRating(selfEvaluation);
        						}
        						else {
        							logger.info("No selfEvaluation set, abort update of exercise: " + exercise_);
        							return null;
        						}
        					}
        					// Reports the new rating to the quiz, if one is running, before the
        					// exercise is written.
        					applyScore(exercise_.getRating());
        					try {
        						PersistenceManager.getInstance().getExerciseDao().update(exercise_);
        					} catch (Exception e) {
        						logger.error("Could not store exercise: " + exercise_.getExerciseId(), e);
        					}
        				}

        			} else {
        				logger.warn("Exercise not stored due to storeError: " + exercise_);
        				// Only on the other platform is the user alerted about a failed store;
        				// elsewhere it is just logged.
        				if (ProgramInfo.isOtherPlatform()) {
        					AppContext.getInstance().getMenu().showAlertFormatted("message.answer.store.error", exercise_.getExerciseId());        					
        				}
        			}
        			return null;
        		}
        	});
		} catch (Exception e) {
			logger.error("Could not store answers of questions, reason: ", e);
		}
	}

	/**
	 * Reads the issue's exerciseRatingType attribute or property, falling back to the name of
	 * kExerciseRatingTypeDefault; isBonusExercise compares this name.
	 */
	protected String getRatingType(ILPExercise exercise_) {
		return exercise_.getIssue().attributeOrPropertyStringForKey_defaultValue("exerciseRatingType", ILPExerciseAnswerRating.ExerciseRatingType.kExerciseRatingTypeDefault.name());
	}

	/**
	 * Submits the score only while a quiz driver is set and the session flag session.quiz.mode is
	 * true; a null or negative score is logged instead.
	 */
	private void applyScore(Float selfEvaluation) {
		if (getQuizInitializer() != null && getSession().getBooleanOrDefault("session.quiz.mode", Boolean.valueOf(false))) {
			if (selfEvaluation != null && selfEvaluation >= -0.0001f) {
				getQuizInitializer().submitScore(selfEvaluation);
			}
			else { 
				logger.error("Invalid score received, did not set rating for current exercise.");
			}
		}
	}
	
	/**
	 * Removes user answers: all of them for a blank reference, which also marks the exercise
	 * unprocessed, otherwise only the answer of that question. Each answer is first saved as
	 * deleted with empty text, then its question is marked unanswered, its links are deleted and
	 * finally the answer itself.
	 */
	private void deleteAnswers(String questionReference) {
		try {
			List<ILPAnswer> answers = new ArrayList<ILPAnswer>();
			if (StringUtils.isBlank(questionReference)) {
				answers = dataAccess.findExerciseAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, exercise);
				exercise.setProcessed(false);
				PersistenceManager.getInstance().getExerciseDao().update(exercise);
			} else {
				ILPAnswer answer = findAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, questionReference);
				if (answer != null) {
					answers.add(answer);
				}
			}
			
			for (ILPAnswer answer : answers) {
				answer.setAnswerDeleted(true);
				answer.setText(null);
				answer.setLastUpdate(new Date());
				try {
					PersistenceManager.getInstance().getAnswerDao().update(answer);
				} catch (SQLException e) {
					logger.error("Could store deletes answer: " + answer, e);
				}
			}
			for (ILPAnswer answer : answers) {	
				ILPQuestion answeredQuestion = answer.getQuestion();
				if (answeredQuestion != null) {
					answeredQuestion.setAnswered(false);
					try {
						PersistenceManager.getInstance().getQuestionDao().update(answeredQuestion);
					} catch (SQLException e) {
						logger.error("Could not store question of answer with number: " + answer.getNumber(), e);
					}
				}
				answer.setQuestion(null);

				// Iterates over a copy because deleting links may change the answer's own link
				// collection while it is being walked.
				List<ILPLink> links = new ArrayList<ILPLink>(answer.getLinks());
				for (ILPLink link : links) {
					try {
						PersistenceManager.getInstance().getLinkDao().delete(link);
					} catch (SQLException e) {
						logger.error("Could not delete link of answer with number: " + answer.getNumber(), e);
					}
				}

				PersistenceManager.getInstance().getAnswerDao().delete(answer);
			}

			// When the reference finds no question, as with a blank reference, the question of the
			// first deleted answer is reset instead so it no longer shows as answered.
			ILPQuestion question = dataAccess.findQuestionByReference(questionReference, exercise);
			if (question == null && answers.size() > 0) {
				question = answers.get(0).getQuestion(); 
			}
			if (question != null) {
				question.setAnswered(false);
				try {
					PersistenceManager.getInstance().getQuestionDao().update(question);
				} catch (SQLException e) {
					logger.error("Could not store question with reference: " + questionReference, e);
				}
			}

			// With fewer than two questions the reset covers the whole exercise, so its processed
			// flag, processed date, last access and rating are cleared as well.
			if (exercise.getQuestions().size() < 2) {	
				exercise.setProcessed(false);
				exercise.setProcessedDate((Date) null);
				exercise.setLastAccess((Date) null);
				exercise.setRating(null);
				try {
					PersistenceManager.getInstance().getExerciseDao().update(exercise);
				} catch (SQLException e) {
					logger.error("Could not prune answers of exercise with id: " + exercise.getExerciseId(), e);
				}
			}
			
			// Touching the issue records that its user data changed; a failure here is logged
			// without undoing the deletes.
			try {
				BookRepository.getInstance().updateTouchDate(getIssue());
			} catch (SchemaException e) {
				logger.error("Could not touch issue " + getIssue(), e);
			}
			
		} catch (Exception e) {
			ErrorLog.logException("Could not delete answer with questionReference: " + questionReference, e);
		}
	}

	/**
	 * Dispatches links clicked in the exercise page. The controller gets the first chance; then
	 * the cleaned URL is matched against pseudo hosts in order. Most commands return false once
	 * handled; unknown cards commands and exercise links that do not resolve to one exercise fall
	 * through to the generic handler at the end.
	 */
	public boolean handleUrl(ResourceStore resourceStore, UrlRequest urlRequest, NavigationType navType) {
		// adjustedUrl keeps the raw external form, while url is the cleaned form used for most
		// prefix checks. The about:blank, shouldOpenExternally, library, exercise and showAnswer paths
		// read the raw form.
		String adjustedUrl = urlRequest.getUrl().toExternalForm();
		String url = AppUtils.cleanUrl(adjustedUrl);

		if (adjustedUrl.startsWith("about:blank")) {			
			return false;
		}
		
		// Such URLs are opened in the external browser. True is returned only when that
		// fails.
		if (shouldOpenExternally(adjustedUrl)) {
			try {				
				AppContext.getInstance().getResourceHelper().openUri(new URI(url));
			} catch (Exception e) {
				logger.error("Could not open url in default browser: " + url);
				return true;
			}
			return false;
		}
		
		// When the controller (for example an e-test) claims the navigation, none of the commands
		// below run.
		if (getController().handleNavigation(urlRequest, resourceStore, navType, this)) {
			return false;
		}

		if (url.startsWith("http://resetEditor")) {
			final String path = TextUtils.substringAfter(url, "/resetEditor/");
			Callback callback = new Callback() {

				@Override
				public void onConfirm() {
					// On the other platform the work is passed to runLater with a delay of 200, so
					// it runs after this callback has returned; elsewhere it runs at once.
					if (ProgramInfo.isOtherPlatform()) {
						AppState.getInstance().getEnvironment().runLater(new Runnable() {

							@Override
							public void run() {
								saveExerciseAnswers(exercise, false);
								deleteAnswers(path);
								refresh();
							}
						}, 200);
					}
					else {
						saveExerciseAnswers(exercise, false);
						deleteAnswers(path);
						refresh();					
					}
				}

				@Override
				public void onCancel() {

				}
			};
			AppContext.getInstance().getMenu().showWithCallback("message.exercise.reset.confirm", callback);
			return false;
		}

		else if (url.startsWith("http://copySolution")) {
			// The question reference is the last path segment. Only the deferred branch shows the
			// copied message; the direct branch copies and re-renders silently.
			final String path = TextUtils.getFileName(url);
			Callback callback = new Callback() {

				@Override
				public void onConfirm() {
					if (ProgramInfo.isOtherPlatform()) {
						AppState.getInstance().getEnvironment().runLater(new Runnable() {
							@Override
							public void run() {
								saveCurrentExercise(false);
								if (copySolution(path, exercise)) {
									AppContext.getInstance().getMenu().showFormatted("message.solution.copied");						
								}
								refresh();
							}
						}, 200);
					}
					else {
						saveCurrentExercise(false);
						copySolution(path, exercise);
						refresh();					
					}
				};

				@Override
				public void onCancel() {
					// nothing
				}
			};
			AppContext.getInstance().getMenu().showWithCallback("message.exercise.override.confirm", callback);
			return false;
		}

		else if (url.startsWith("http://fullscreenImage")) {
			String questionReference = TextUtils.getFileName(url);
			showFullscreenImage(questionReference);
			return false;
		}

		else if (url.startsWith("http://fullscreenEditor")) {			
			// Before the fullscreen editor opens, the question's current text is stored with a
			// bonus rating type and a self-evaluation of -1, so the editor starts from what the
			// page showed.
			final String questionReference = TextUtils.getFileName(url);
			try {
				final ILPQuestion question = dataAccess.findQuestionByReference(questionReference, exercise);
				if (ProgramInfo.isOtherPlatform()) {
					AppState.getInstance().getEnvironment().runLater(new Runnable() {

						@Override
						public void run() {
							ILPExerciseAnswerRating ratingType = new ILPExerciseAnswerRating(ILPExerciseAnswerRating.ExerciseRatingType.ExerciseRatingTypeBonus);
							try {
								storeAnswer(question, ratingType, -1f, false);
							} catch (Exception e1) {
								logger.error("Could not store question: " + questionReference, e1);
							}						
							try {
								openFullscreenQuestion(questionReference);
							} catch (SchemaException e) {
								logger.error("Could not open question: " + questionReference + " in fullscreen", e);
							}
						}
					}, 200);
				}
				else {
					ILPExerciseAnswerRating ratingType = new ILPExerciseAnswerRating(ILPExerciseAnswerRating.ExerciseRatingType.ExerciseRatingTypeBonus);
					try {
						storeAnswer(question, ratingType, -1f, false);
					} catch (Exception e1) {
						logger.error("Could not store question: " + questionReference, e1);
					}
					openFullscreenQuestion(questionReference);
				}
			} catch (Exception e) {
				logger.error("Could not handle url: " + adjustedUrl, e);
			}

			return false;
		}

		else if (url.startsWith("http://pickPicture")) {
			final String questionReference = TextUtils.getFileName(url);
			if (ProgramInfo.isOtherPlatform()) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						pickPicture(questionReference);
					}
				}, 200);
			}
			else {
				pickPicture(questionReference);
			}
			return false;
		}

		else if (url.startsWith("http://takePicture")) {
			final String questionReference = TextUtils.getFileName(url);
			AppState.getInstance().getEnvironment().runLater(new Runnable() {

				@Override
				public void run() {
					takePicture(questionReference);
				}
			}, 200);
			return false;
		}

		else if (url.startsWith("http://printExercise")) {
			String reference = TextUtils.substringBetween(url, "http://printExercise/", "/");
			int xPos = (int)Float.parseFloat(TextUtils.substringBetween(url, "/x/", "/"));
			int yPos = (int)Float.parseFloat(TextUtils.substringBetween(url, "/y/", "/"));
			printExercise(reference, xPos, yPos);
			return false;
		}

		else if (url.startsWith("http://showResourceFromLink")) {
			// The link key sits between the prefix and the query; the query parameters are passed
			// on with an added imagePath holding the link's normalized, URL-encoded image path.
			String urlString = TextUtils.substringBetween(url, "http://showResourceFromLink/", "?");			
			final Map<String, String> parameters = TextUtils.parseQueryString(url);

			final ILPLink link = (ILPLink)PersistenceManager.getInstance().loadFromUrlString(urlString);
			parameters.put("imagePath", TextUtils.urlEncode(SvgAnnotations.normalizeImagePath(link.getUrl())));

			if (ProgramInfo.isOtherPlatform()) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						saveExerciseAnswers(exercise, false);
						AppState.getInstance().getEnvironment().navigateToLink(link, parameters, webView);
					}
				}, 200);
			}
			else {
				saveExerciseAnswers(exercise, false);
				AppState.getInstance().getEnvironment().navigateToLink(link, parameters, webView);								
			}

			return false;
		}

		else if (url.startsWith("http://deleteLink")) {
			// Deletes a link and, when the deleteAnnotation parameter names a note key, empties
			// that note's text. Saving and re-rendering follow even when the delete failed.
			String urlString = TextUtils.substringBetween(url, "http://deleteLink/", "?");
			Map<String, String> parameters = TextUtils.parseQueryString(url);
			try {
				ILPLink link = (ILPLink)PersistenceManager.getInstance().loadFromUrlString(urlString);

				String linkUrl = link.getUrl();
				// The count includes the link about to be deleted, so a count of 1 means no other
				// link uses the user file and the file can be removed with it.
				if (linkUrl.startsWith("userData://")) {					
					int linkCount = BookRepository.getInstance().findLinksByUrl(linkUrl, getIssue()).size(); // link is counted once more
					if (linkCount == 1) {
						deleteUserFile(linkUrl);
					}
				}

				PersistenceManager.getInstance().getLinkDao().delete(link);
				String deleteAnnotation = parameters.get("deleteAnnotation");
				if (!TextUtils.isEmpty(deleteAnnotation)) {
					ILPNote note = BookRepository.getInstance().findNoteByKey(deleteAnnotation);
					if (note != null) {
						note.setText("");
						BookRepository.getInstance().saveNote(note);
					}
				}
			} catch (Exception e) {
				logger.error("Could not query link with urlString: " + urlString, e);
			}

			if (ProgramInfo.isOtherPlatform()) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						saveExerciseAnswers(exercise, false);
						refresh();
					}
				}, 200);
			}
			else {
				saveExerciseAnswers(exercise, false);
				refresh();
			}
			return false;
		}

		else if (url.startsWith("http://cards")) {
			// Only loaded, startNow, cancelStart and closeQuiz are handled; any other segment
			// leaves this branch and reaches the generic handler below.
			String urlString = TextUtils.parseSegment(url, "http://cards/");
			if (urlString.equals("loaded")) {
				return false;
			}

			else if (urlString.equals("startNow")) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						quizInitializer.start();
					}
				}, 200);
				return false;
			}

			else if (urlString.equals("cancelStart")) {
				// The quizCancelStart event carries this presenter under the key
				// detailViewController.
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("detailViewController", this);
				AppState.getInstance().getEnvironment().sendEvent("quizCancelStart", data);
				return false;
			}

			else if (urlString.equals("closeQuiz")) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						ExerciseView.this.view.hide();
					}
				}, 200);
				return false;
			}
		}

		else if (url.startsWith("http://quiz")) {
			// Quiz commands save the answers before switching mode where answers may have changed;
			// showUserAnswer does not save, since nothing is stored outside user mode anyway.
			String command = TextUtils.parseSegment(url, "http://quiz/");

			if (command.equals("showCurrentStatistics")) {
				showQuizStatistics();
				return false;
			}

			else if (command.equals("showCorrection")) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						saveExerciseAnswers(exercise, false);
						answerMode = ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED;
						refresh();
					}
				}, 200);
				return false;
			}

			else if (command.equals("showSolution")) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						saveExerciseAnswers(exercise, false);
						answerMode = ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION;
						refresh();
					}
				}, 200);
				return false;
			}

			else if (command.equals("showUserAnswer")) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						answerMode = ExerciseAnswerMode.EXERCISE_ANSWER_USER;
						refresh();
					}
				}, 200);
				return false;
			}

			else if (command.equals("navigateToNext")) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						// navigateToNext returns to user mode before continuing so the next
						// exercise opens editable.
						saveExerciseAnswers(exercise, false);
						if (quizInitializer != null) {
							answerMode = ExerciseAnswerMode.EXERCISE_ANSWER_USER;
							quizInitializer.continueQuiz();
						}
						else {
							logger.error("No quizInitializer initiated, can not continue quiz.");
						}
					}
				}, 200);
				return false;
			}

			else if (command.equals("exitQuiz")) {
				AppState.getInstance().getEnvironment().runLater(new Runnable() {

					@Override
					public void run() {
						saveExerciseAnswers(exercise, false);
						quizInitializer.finishQuiz();
					}
				}, 200);
				return false;
			}

			logger.warn("No implementation for quiz command: " + command);
			return false;
		}

		else if (url.startsWith("http://library")) {
			String fileUrl = adjustedUrl.replace("http://localhost/library", ProgramInfo.getDataDir());
			try {
				webView.loadRequest(UrlRequest.of(FileUrls.toFileUrl(fileUrl)));
			} catch (MalformedURLException e) {
				logger.error("Could not load local library url: " + adjustedUrl, e);
			}
			return false;
		}

		else if (url.startsWith("http://topic/")) {
			int delay = ProgramInfo.isOtherPlatform() ? 200 : 0;			
			AppState.getInstance().getEnvironment().runLater(new Runnable() {

				@Override
				public void run() {
					saveCurrentExercise(false);
					String urlString = TextUtils.afterFirstMatch(url, "http://topic/");
					try {
						ILPTopic topic = (ILPTopic)PersistenceManager.getInstance().loadFromUrlString(urlString);
						if (topic != null) {
							AppState.getInstance().getEnvironment().navigateToTopicAt(topic, null, 0, null);								
						}
					} catch (Exception e) {
						logger.error("Could not query topic with urlString: " + urlString, e);
					}
				}
			}, delay);						
			return false;
		}

		else if (url.startsWith("http://exercise")) {
			// Parses .../exercises/group/G/exerciseReferences/R/ from the raw URL, taking the
			// group from type/T/ when group/ is empty. Only a single reference that resolves opens
			// directly; several references or none fall through.
			String path = TextUtils.substringAfterLast(adjustedUrl, "exercises/");
			String group = TextUtils.substringBetween(path, "group/", "/");

			ExerciseGroup exerciseGroup = ILPExercise.ExerciseGroup.get(group.length() == 0 ? TextUtils.substringBetween(path, "type/", "/") : group);
			String exerciseReferences = TextUtils.urlDecode(TextUtils.substringBetween(path, "exerciseReferences/", "/"));
			if (StringUtils.isNotBlank(exerciseReferences)) {
				String[] references = exerciseReferences.split(",");
				if (references.length == 1) {
					String reference = references[0];
					try {
						final ILPExercise exercise_ = dataAccess.findExercise(reference.trim(), getIssue(), exerciseGroup);
						if (exercise_ != null) {
							int delay = !ProgramInfo.isOtherPlatform() ? 0 : 200;
							AppState.getInstance().getEnvironment().runLater(new Runnable() {

								@Override
								public void run() {
									openExercise(exercise_);
								}
							}, delay);
							
							return false;
						}
					} catch (SchemaException e) {					
						logger.error("Could not get exercise with reference: " + reference, e);
						return false;
					}
				}
			}
		}

		else if (url.startsWith("http://asset") || url.startsWith("http://course")) {
			// Answers are saved here only off the other platform before the navigation handler
			// takes over with the exercise's issue.
			if (!ProgramInfo.isOtherPlatform()) {
				saveCurrentExercise(false);
			}
			return AppState.getInstance().getFactory().createWebNavigationHandler(this).handleUrlForIssue(webView, urlRequest, navType, exercise.getIssue());			
		}

		else if (url.startsWith("http://showAnswer")) {
			showAnswer(adjustedUrl);
			return false;
		}

		else if (url.startsWith("http://shareExerciseAnswer")) {
			// Saves first so that the shared answers include what is currently on the page.
			saveExerciseAnswers(exercise, false);
			SharingManager.getInstance().shareExerciseAnswers(Arrays.asList(exercise));
			return false;
		}

		else if (url.startsWith("http://dashboard")) {
			return new DashboardHandler(webView).handleUrl(webView, urlRequest, navType, getIssue());
		}

		else if (url.startsWith("http://board/")) {		
			// Board URLs are left to the default handling by returning true.
			return true;
		}

		// Remaining URLs go to the generic exercise handler; answers are saved only when it
		// handled the URL.
		boolean handled = AppState.getInstance().getFactory().createWebNavigationHandler(this).handleUrlForExercise(webView, urlRequest, navType, exercise);
		if (handled) {
			saveCurrentExercise(false);			
		}
		return handled;
	}

	/**
	 * In one transaction, copies the correct answer into the user answer for every question of
	 * each essay or short-answer exercise in the group, then re-renders. copySolutionText catches
	 * its own errors, so one failure does not roll back the rest.
	 */
	public void copySolutions(final ILPIssueDef issue, final ExerciseGroup group, final boolean overwrite) {

		try {	
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {					
					int copiedTotal = 0;
					List<ILPExercise> exercises = BookRepository.getInstance().findExercisesInGroup(issue, group);
					for (ILPExercise exercise : exercises) {

						ExerciseType exerciseType = exercise.getExerciseType();
						if (exerciseType == ExerciseType.EXERCISE_TYPE_ESSAY || 
								exerciseType == ExerciseType.EXERCISE_TYPE_SHORTANSWER) {

							List<ILPQuestion> questions = new ArrayList<ILPQuestion>(exercise.getQuestions());
							for (ILPQuestion question : questions) {								
								copySolutionText(question.getReference(), exercise, overwrite);
								// Counts every attempt, including questions where copySolutionText
								// returned false, so the copied message appears whenever at least
								// one question was tried.
								copiedTotal++;
							}
						}						
					}					
					if (copiedTotal > 0) {					
						AppContext.getInstance().getMenu().showFormatted("message.solution.copied");						
					}
					logger.info("Copied total " + copiedTotal + " question answers in issue " + issue.getReference());

					refresh();
					return null;
				}
			});
		} catch (Exception e) {
			logger.error("Could not copy solutions of exercises in issue, reason: ", e);
		}
	}

	public boolean copySolution(String questionReference, ILPExercise assessment) {
		return copySolutionText(questionReference, assessment, false);
	}

	/**
	 * With overwrite true, a user answer whose plain text is not blank is kept and false returned;
	 * with false that check is skipped and the correct text replaces the user's. Without a correct
	 * answer the user sees message.no.answer; other errors return false.
	 */
	public boolean copySolutionText(String questionReference, ILPExercise assessment, boolean overwrite) {
		try {
			if (overwrite) {
				// do not overwrite user answer text
				ILPAnswer intermediateAnswer = findAnswerForExercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, questionReference, assessment);
				if (intermediateAnswer != null) {
					if (!StringUtils.isBlank(HtmlText.toPlainText(intermediateAnswer.getText()))) {
						logger.info("Did prevent override of existing user answer with correct answer");
						return false;
					}
				}
			}

			ILPAnswer intermediateAnswer = findAnswerForExercise(AnswerType.ANSWER_TYPE_CORRECT, questionReference, assessment);
			if (intermediateAnswer == null) {
				AppContext.getInstance().getMenu().showAlertFormatted("message.no.answer");
				return false;
			}

			ILPAnswer answer = findQuestionAnswerForExercise(AnswerType.ANSWER_TYPE_USER, questionReference, assessment);
			// Strips the Loesung prefix from div and p class attributes, so a div with class
			// LoesungText becomes one with class Text in the user's copy.
			answer.setText(intermediateAnswer.getText().replace("<div class=\"Loesung", "<div class=\"").replace("<p class=\"Loesung", "<p class=\""));
			PersistenceManager.getInstance().getAnswerDao().update(answer);
			return true;
		} catch (Exception e) {
			logger.warn("Could not fetch user answers, reason: " + e);
			return false;
		}
	}

	/**
	 * The segment before the query picks the source: shared looks up the transaction whose key is
	 * in the transaction parameter, anything containing solution clears it, other values keep it.
	 * The exercise is re-rendered in every case without changing the answer mode.
	 */
	private void showAnswer(String url) {
		String urlString = TextUtils.substringBetween(url, "showAnswer/", "?");
		if (urlString.equalsIgnoreCase("shared")) {
			Map<String, String> parameters = TextUtils.parseQueryString(url);
			String transactionPk = parameters.get("transaction");
			sharingTransaction = BookRepository.getInstance().findSharingTransactionByPk(transactionPk);
		}
		
		else if (urlString.contains("solution")) {
			sharingTransaction = null;
		}
		showExercise();
	}

	private void openExercise(ILPExercise exercise_) {
		AppState.getInstance().getEnvironment().navigateToExercise(exercise_);
	}

	/**
	 * Runs after the browser finished loading: notifies the renderer, restores the scroll
	 * position, installs the double-click handler unless the course property imageActions is
	 * false, starts MathJax, refreshes, zooms fixed layouts and binds the controller. The table of
	 * contents is re-enabled even when a step fails.
	 */
	@Override
	public void onPageLoaded(ResourceStore resourceStore) throws ILPException {
		super.onPageLoaded(resourceStore);

		try {
			if (exercise != null && exerciseHandler != null) {
				exerciseHandler.onExerciseChanged(exercise);
				scrollToNodeIndex();
				boolean imageActions = exercise.getIssue().getCourse().propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "imageActions", true);
				if (imageActions) {
					webView.installDoubleClickHandler(isFixedLayout());
				}
				startMathJax();
				refreshView();

				if (isFixedLayout()) {
					// The web view's width serves as the default zoom level, which the settings
					// adjust per course.
					int defaultZoomLevel = (int) webView.getSize().width;
					float adjustedZoomLevel = ApplicationSettings.getInstance().getAdjustedZoomLevel(getIssue().getCourse(), defaultZoomLevel);
					webView.setZoom(adjustedZoomLevel);
				}
				getController().bindView(resourceStore);	

				if (getHighlightsVisible()) {
					webView.hideProgressIndicator(Localizer.getCommon().get("message.freeze.exercise.already.open"));
				}
			}
		} catch (Exception e) {
			logger.error("Could not finish load exercise: " + exercise, e);
		} finally {
			enableToc();
		}
	}

	@Override
	public void openTopic(final WebNavigationHandler i, final ILPTopic topic) {
		// Saves the answers before leaving for the topic; the delay is 200 on the other platform
		// and 0 elsewhere.
		int delay = ProgramInfo.isOtherPlatform() ? 200 : 0;
		AppState.getInstance().getEnvironment().runLater(new Runnable() {

			@Override
			public void run() {
				saveCurrentExercise(false);
				getPlatformServices().navigateToTopicInIssue(getIssue(), topic, null, null);
			}
		}, delay);
	}

	@Override
	public void openTopicPopup(WebNavigationHandler i, ILPTopic topic) {
		// A popup request opens the topic as a plain navigation without fragment or search hit.
		openTopicAnchor(i, topic, null, null);
	}

	@Override
	public void openTopicAnchor(WebNavigationHandler i, final ILPTopic topic, final String fragmentId, final SearchHit hit) {
		int delay = ProgramInfo.isOtherPlatform() ? 200 : 0;
		AppState.getInstance().getEnvironment().runLater(new Runnable() {

			@Override
			public void run() {
				saveCurrentExercise(false);
				getPlatformServices().navigateToTopicInIssue(exercise.getIssue(), topic, fragmentId, hit);
			}
		}, delay);
	}

	@Override
	public void openImageAt(WebNavigationHandler i, ImageResource imageResource, String contextParameters) {
		// Annotation is off unless the application property ILPView.image.annotation is true; the
		// default direct editor type is used.
		boolean allowAnnotation = AppProperties.getInstance().getBoolean("ILPView.image.annotation", false);
		String editorValue = ImageAnnotationStrategy.EditorType.IMAGE_ANNOTATION_DIRECT_DEFAULT.getValue();
		openImageEdit(i, imageResource, contextParameters, allowAnnotation, editorValue);
	}

	@Override
	public void openImageEdit(WebNavigationHandler i, ImageResource imageResource, String contextParameters, boolean allowAnnotation, String editorType) {	
		// The issue flag supressImageAnnotations disables both the viewer and the editor for this
		// exercise.
		if (exercise.getIssue().attributeOrPropertyBooleanForKey_defaultValue("supressImageAnnotations", false)) {
			return;
		}

		String context = exercise.getIssue().getTitle() + " \u00e2\u20ac\u201c " + exercise.getTitle();

		// When getPageReady is true the image is only shown; otherwise the annotation editor opens
		// with the exercise, the context parameters and the parsed editor type.
		if (getPageReady()) {
			AppState.getInstance().getEnvironment().showImage(imageResource, context);
		}
		else {
			ImageAnnotationStrategy.EditorType editorType_ = ImageAnnotationStrategy.EditorType.fromValue(editorType);			
			AppState.getInstance().getEnvironment().showImageEditorForExercise(imageResource, context, contextParameters, exercise, allowAnnotation, editorType_);
		}
	}

	@Override
	public void openExercises(WebNavigationHandler i, final List<ILPExercise> exercises) {
		int delay = ProgramInfo.isOtherPlatform() ? 200 : 0;
		AppState.getInstance().getEnvironment().runLater(new Runnable() {

			@Override
			public void run() {
				saveCurrentExercise(false);
				// Saves first, then shows the exercise list with no sharing transaction selected.
				getPlatformServices().showExercises(exercises, (ILPSharingTransaction) null);
			}
		}, delay);
	}

	@Override
	public ILPIssueDef getIssue() {
		return exercise != null ? exercise.getIssue() : null;
	}

	private void takePicture(String questionReference) {	
		view.openLink(this, questionReference);
	}

	private void pickPicture(String questionReference) {
		view.showText(questionReference);
	}

	/**
	 * Attaches an uploaded image to the user answer of a question, creating that answer if needed.
	 * A null path does nothing; otherwise a local image link with the resolved upload path is
	 * saved together with the answer and question, the issue is touched and the page re-rendered.
	 */
	public void createImageLink(String path, final String questionReference) {
		try {
			final ILPAnswer answer = findQuestionAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, questionReference);
			if (path != null) {	

				ILPLink link = BookRepository.getInstance().createLink(ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL, "");
				link.setAnswer(answer);
				String tmp = AppState.getInstance().getEnvironment().resolveUploadPath(path, exercise.getIssue());
				link.setUrl(tmp);
				answer.setLastUpdate(new Date());
				PersistenceManager.getInstance().getAnswerDao().update(answer);
				PersistenceManager.getInstance().getQuestionDao().update(answer.getQuestion());
				PersistenceManager.getInstance().getLinkDao().update(link);
				BookRepository.getInstance().updateTouchDate(getIssue());
				refresh();
			}
		} catch (Exception e) {
			logger.warn("Could not create link for answer with questionReference: " + questionReference + ". " + e.getMessage() + ", cause: " + e.getCause());
		}	
	}

	private void openFullscreenQuestion(String questionReference) throws SchemaException {		
		AppState.getInstance().getEnvironment().openExerciseView(exercise, questionReference, this);
	}

	/**
	 * In user mode the template answer's image is shown with the user answer's text as annotation
	 * data; in other modes the correct answer's image is shown without annotations. A missing
	 * answer ends in a caught exception and a warning.
	 */
	private void showFullscreenImage(String questionReference) {		
		try {
			ILPAnswer.AnswerType answerType = null;
			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
				answerType = ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE;
			}
			else {
				answerType = ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT;
			}
			ILPAnswer answer = findAnswer(answerType, questionReference);
			// The first src attribute is URL-decoded and its file name parsed as a resource key,
			// so .../resources/42 gives 42; a name that is not a number gives 0.
			String imgPath = TextUtils.urlDecode(TextUtils.substringBetween(answer.getText(), "src=\"", "\""));
			int resourceId = NumberParser.parseOrDefault(TextUtils.getFileName(imgPath), Integer.valueOf(0));
			ILPResource resource = BookRepository.getInstance().getResourceByPk(resourceId);

			ILPAnswer userAnswer = findAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, questionReference);
			String annotationData = "";
			if (userAnswer != null && answerType.equals(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE)) {
				annotationData = userAnswer.getText();
			}
			AppState.getInstance().getEnvironment().showResourceImage(resource, annotationData);
		} catch (Exception e) {
			logger.warn("Could not create show fullscreen image of questionReference: " + questionReference + ". " + e.getMessage());
		}	
	}

	private void showQuizStatistics() {

		// Statistics are only injected while the session flag session.quiz.mode is true.
		boolean isQuizMode = getSession().getBooleanOrDefault("session.quiz.mode", Boolean.valueOf(false)); 
		if (!isQuizMode) {
			logger.warn("Could not inject current quiz statistics. No quiz mode in session context");
			return;
		}

		String summary = buildQuizSummaryHtml(); 
		// The summary is quote-escaped before being injected into the .overlayPopupContainer
		// element.
		summary = TextUtils.htmlEscapeQuote(summary);		
		webView.injectHtmlIntoElement(summary, ".overlayPopupContainer");
	}

	public void showSummary(boolean isHalfTime) {
		CardsAnnotationStrategy strategy = new CardsAnnotationStrategy(null);
		// Replaces the whole page with statistics on the quiz's completed exercises; requires a
		// quiz driver to be set.
		String html = strategy.renderStatistics(quizInitializer.progress.getCompletedExercises(), isHalfTime);
		webView.loadHtml(html);
	}

	/**
	 * Builds the overlay HTML from session values: the exercises completed so far, the correct,
	 * unsure and failed percentages, the quickest response time and a comparison with the previous
	 * series.
	 */
	private String buildQuizSummaryHtml() {
		@SuppressWarnings("unchecked")
		List<Integer> exercisePksList = (List<Integer>)this.getSession().get("session.quiz.exercise.seriesPks");
		if (exercisePksList == null) {
			exercisePksList = new ArrayList<Integer>();
		}
		int completedIndex = getSession().getIntOrDefault("session.quiz.completed.exercises", 0);
		// Keeps only the completed part of the series; with 10 keys and 4 completed, the first 4
		// are used. When the count reaches or exceeds the list size, all keys are kept and a
		// warning logged.
		if (completedIndex < exercisePksList.size()) {
			exercisePksList = exercisePksList.subList(0, completedIndex);
		}
		else {
			logger.warn("CompletedIndex exeeds length of exercisePksList. All exercises kept, size: " + exercisePksList.size());
		}
		List<ILPExercise> exercises = BookRepository.getInstance().findExercisesByIds(exercisePksList);			

		String htmlTemplate = "<h2>${titleStat}</h2>\n<div class=\"ratingGroup\">\n\t" +
				"<div class=\"ratingGroupItem\">\n\t\t<div class=\"icon thumbDown\"></div>\n\t\t" +
				"<p>${valueFail}</p>\n\t</div>\t\n\t" +
				"<div class=\"ratingGroupItem\">\n\t\t" +
				"<div class=\"icon thumbSideways\"></div>\n\t\t" +
				"<p>${valueUnsure}</p>\n\t" +
				"</div>\n\t" +
				"<div class=\"ratingGroupItem\">\n\t\t" +
				"<div class=\"icon thumbUp\"></div>\n\t\t" +
				"<p>${valueSuccess}</p>\n\t</div>\n" +
				"</div>\n${facts}";

		htmlTemplate = htmlTemplate.replace("${titleStat}", Localizer.getCommon().get("quiz.label.statistics.current"));
		htmlTemplate = htmlTemplate.replace("${valueSuccess}", getSession().getIntOrDefault("session.quiz.percent.correct", 0) + "%");
		htmlTemplate = htmlTemplate.replace("${valueUnsure}", getSession().getIntOrDefault("session.quiz.percent.unsure", 0) + "%");
		htmlTemplate = htmlTemplate.replace("${valueFail}", getSession().getIntOrDefault("session.quiz.percent.failed", 0) + "%");

		// Insertion order keeps the quickest response first and the comparison second; each fact
		// is keyed by its localized label.
		Map<String, String> facts = new LinkedHashMap<String, String>(2);
		float minAnswerTimeSecs = QuizHelper.getMinAnswerTimeSecs(exercises);
		// Formatted with two decimals in the default locale, so 3.456 seconds shows as 3.46
		// followed by the seconds label.
		facts.put(Localizer.getCommon().get("quiz.label.quickestResponse"), String.format("%.2f %s", minAnswerTimeSecs, Localizer.getCommon().get("quiz.label.seconds")));
		float averageScoreLastRun = ApplicationSettings.getInstance().getAverageScoreLastSeries();
		String quality = "";
		if (averageScoreLastRun >= 0) {
			float averageScoreCurrentRun = ApplicationSettings.getInstance().getAverageScoreCurrentSeries();
			// diff is last series minus current series: below -0.5 is much better, up to -0.1
			// better, up to 0.1 equal, below 0.5 worse, else much worse. For last 2.0 and current
			// 2.3, diff is -0.3, which is better.
			float diff = averageScoreLastRun - averageScoreCurrentRun;
			if (diff < -0.5f) {
				quality = Localizer.getCommon().get("quiz.label.performance.muchBetter");
			}
			else if (diff <= -0.1f) {
				quality = Localizer.getCommon().get("quiz.label.performance.better");
			}
			else if (diff <= 0.1f) {
				quality = Localizer.getCommon().get("quiz.label.performance.equal");
			}
			else if (diff < 0.5f) {
				quality = Localizer.getCommon().get("quiz.label.performance.worse");
			}
			else {
				quality = Localizer.getCommon().get("quiz.label.performance.muchWorse");
			}
		}
		// The comparison fact is added only when a previous series exists and at least one
		// exercise of this one is completed.
		if (ApplicationSettings.getInstance().getAverageScoreLastSeries() >= 0 && getSession().getIntOrDefault("session.quiz.completed.exercises", 0) > 0) {
			facts.put(Localizer.getCommon().get("quiz.label.comparedToPreviousRun"), quality);
		}

		StringBuilder factsString = new StringBuilder(200);
		for (Map.Entry<String, String> entry : facts.entrySet()) {
			String factTemplate = "<div class=\"fact\">\n\t<p class=\"important\">${factValue}</p>\n\t<p>${factLabel}</p>\n</div>";
			factTemplate = factTemplate.replace("${factValue}", entry.getValue());
			factTemplate = factTemplate.replace("${factLabel}", entry.getKey());
			factsString.append(factTemplate);
		}		
		htmlTemplate = htmlTemplate.replace("${facts}", factsString.toString());

		String overlayTemplate = 
				"<div class=\"overlayPopup\"><div class=\"overlayPopupHeader\">" +
						"<a class=\"icon close closeAndRemove\" onclick=\"$(this).parents(&quot;.overlayPopup&quot;).first().remove()\">close</a></div>" +
						"<div class=\"overlayPopupContent centered\">%s</div>" +
						"</div>";

		// The filled template is passed as the argument, not as the format string, so its percent
		// signs are not read as format specifiers.
		return String.format(Locale.ENGLISH, overlayTemplate, htmlTemplate);
	}

	/**
	 * Prints the question's image at the given position; print errors are logged and shown as a
	 * notice.
	 */
	private void printExercise(String reference, int x, int y) {
		String context = exercise.getExerciseId();
		Object object = getPrintImage(reference);
		try {
			sendToPrinter(object, context, x, y);
		} catch (ILPException e) {
			logger.warn("Could not print exercise: " + context + ". Reason: " + e.getLocalizedMessage());
			AppContext.getInstance().getMenu().showNotice("message.print.error", e.getLocalizedMessage());
		}
	}

	/**
	 * Hook returning what gets printed; the default loads the question's image resource and
	 * returns null when none can be loaded.
	 */
	protected Object getPrintImage(String questionReference) {
		return loadPrintImage(questionReference);		
	}

	private ImageResource loadPrintImage(String questionReference) {
		ImageResource imageResource = null;
		try {	
			// Uses the template answer in user mode and the correct answer otherwise, as
			// showFullscreenImage does.
			ILPAnswer.AnswerType answerType = answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER ? ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE : ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT;
			ILPAnswer answer = findAnswer(answerType, questionReference);
			if (answer != null) {
				String imgPath = TextUtils.substringBetween(answer.getText(), "src=\"", "\"");
				// The local host prefix and the host URL are removed so the rest can match a
				// resource by name; failing that, the file name is read as a resource key, with 0
				// for non-numbers.
				imgPath = imgPath.replace("http://localhost/", "").replace(AppUtils.getHostUrl(), "");
				ILPResource resource = BookRepository.getInstance().findResourceByFuzzyName(imgPath, exercise.getIssue());
				if (resource == null) {
					int resourceId = NumberParser.parseOrDefault(TextUtils.getFileName(imgPath), Integer.valueOf(0));
					resource = BookRepository.getInstance().getResourceByPk(resourceId);						
				}
				imageResource = ImageResource.fromBytesNamed(resource.getData(), resource.getHref());
			}
		} catch (Exception e) {
			logger.warn("Could not print image of questionReference: " + questionReference + ". " + e.getMessage());
		}
		return imageResource;
	}

	protected void sendToPrinter(Object object, String context, int x, int y) throws ILPException {
		// Without a print handler, printing does nothing and raises no error.
		if (AppState.getInstance().getPrintHandler() != null) {
			AppState.getInstance().getPrintHandler().process(object, context, x, y);
		}
	}

	/**
	 * Finds the exercise's topic by its topic reference in three lookups, then by its tag in two,
	 * and returns a link to it labelled with access path and title. Without a topic it builds a
	 * course search link from the course's exerciseReferencePattern, or returns an empty string
	 * when that pattern is empty.
	 */
	public String buildTopicReference(ILPExercise exercise) throws SchemaException {
		ILPTopic topic = null;
		String topicReference = exercise.getTopicReference();
		if (StringUtils.isNotBlank(topicReference)) {
			topic = dataAccess.getTopicByReference(topicReference, exercise.getIssue());
			if (topic == null) {
				topic = BookRepository.getInstance().findTopic(null, topicReference, null, null, exercise.getIssue());
			}
			if (topic == null) {
				topic = BookRepository.getInstance().findTopic(topicReference, null, null, null, exercise.getIssue());
			}
		}

		if (topic == null && StringUtils.isNotBlank(exercise.getTag())) {
			topic = BookRepository.getInstance().findTopic(null, null, exercise.getTag(), null, exercise.getIssue());
			if (topic == null) {
				topic = BookRepository.getInstance().findTopic(null, exercise.getTag(), null, null, exercise.getIssue());
			}
		}

		if (topic != null) {
			String urlString = String.format("http://localhost/topic/%s", PersistenceManager.getInstance().toUrlString(topic));
			String label = topic.getAccessPath() + " " + topic.getTitle();
			return String.format("&nbsp;<a href='%s' class='topicBackreference'>%s</a>",	urlString, label);
		}

		else {
			String exerciseReferencePattern = exercise.getIssue().getCourse().propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "exerciseReferencePattern", "");
			if (exerciseReferencePattern.length() > 0) {
				String exerciseGroup = exercise.getExerciseGroup().localizedSingularName();
				// Each placeholder is filled with Pattern.quote of the exercise value, so an id
				// such as 1.2 is matched literally as \Q1.2\E; a blank title becomes an empty
				// quoted text.
				exerciseReferencePattern = exerciseReferencePattern.replace("${exercise.exerciseId}", Pattern.quote(exercise.getExerciseId()));
				exerciseReferencePattern = exerciseReferencePattern.replace("${exercise.group}", Pattern.quote(exerciseGroup));
				exerciseReferencePattern = exerciseReferencePattern.replace("${exercise.title}", Pattern.quote(StringUtils.isNotBlank(exercise.getTitle()) ? exercise.getTitle() : ""));
				exerciseReferencePattern = exerciseReferencePattern.replace("${exercise.reference}", Pattern.quote(exercise.getReference()));
				exerciseReferencePattern = TextUtils.urlEncode(exerciseReferencePattern);

				String urlString = String.format("http://localhost/course/%s/topicFind/%s", exercise.getIssue().getCourse().getCourseId(), exerciseReferencePattern);
				String label = "<img class='topicReference' src='http://bundle/icons/common/topic_reference@2x.png'/>";
				return String.format("&nbsp;<a href='%s'>%s</a>", urlString, label);
			}
		}
		return "";
	}

	/**
	 * Sorts by the issue's sort field for the group, or ZORDER when none is set; a lookup failure
	 * yields an empty list.
	 */
	private List<ILPExercise> fetchExercises(ExerciseGroup group) {
		String sortBy = ILPExercise.sortFieldForIssue_exerciseGroup(getIssue(), group);
		if (sortBy == null) {
			sortBy = "ZORDER";
		}
		try {
			return dataAccess.findExercisesSorted(exercise.getIssue(), group, sortBy);
		} catch (SchemaException e) {
			logger.error("Could not fetch exercises with issue: " + exercise.getIssue().getIssueId() + ", group: " + group + ", sortBy: " + sortBy);
			return new ArrayList<ILPExercise>();
		}
	}

	/**
	 * Null when the list is empty, the current exercise is first, or it is not in the list.
	 */
	public ILPExercise getPreviousExercise(ExerciseGroup exerciseGroup) {
		List<ILPExercise> exercises = fetchExercises(exerciseGroup);
		if (exercises.size() > 0) {
			int index = exercises.indexOf(exercise);
			if (index > 0) {
				return exercises.get(index-1);
			}
		}
		return null;
	}

	public ILPExercise getNextExercise(ExerciseGroup exerciseGroup) {
		List<ILPExercise> exercises = fetchExercises(exerciseGroup);
		if (exercises.size() > 0) {
			// When the current exercise is not in a non-empty list, indexOf gives -1 and the first
			// exercise is returned; the last exercise gives null.
			int index = exercises.indexOf(exercise);
			if (index < exercises.size() - 1) {
				return exercises.get(index+1);
			}
		}
		return null;
	}

	public ILPExercise findExerciseByUrl(String url) {
		String path = TextUtils.substringAfterLast(url, "exercises/");
		String group = TextUtils.substringBetween(path, "group/", "/");

		ExerciseGroup exerciseGroup = ILPExercise.ExerciseGroup.get(group.length() == 0 ? TextUtils.substringBetween(path, "type/", "/") : group);
		String exerciseReferences = TextUtils.urlDecode(TextUtils.substringBetween(path, "exerciseReferences/", "/"));
		if (StringUtils.isNotBlank(exerciseReferences)) {
			String[] references = exerciseReferences.split(",");
			if (references.length == 1) {
				String reference = references[0];
				try {
					return dataAccess.findExercise(reference.trim(), getIssue(), exerciseGroup);
				} catch (SchemaException e) {					
					logger.error("Could not get exercise with reference: " + reference, e);
					return null;
				}
			}
		}
		return null;
	}

	@Override
	protected String getModelName() {
		// Requires a loaded exercise; with none this throws NullPointerException.
		return exercise.getExerciseId() + " " + exercise.getTitle();
	}

	public ILPExercise getExercise() {
		return exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	@Override
	protected AbstractCoreDataModel getModel() {
		return exercise;
	}

	public ExerciseHost getExerciseHost() {
		// The host view is expected to implement ExerciseHost; any other view makes this cast
		// throw.
		return (ExerciseView.ExerciseHost) view;
	}

	@Override
	public boolean isFixedLayout() {
		// Reads the exercise's fixedLayout property; false when no exercise is loaded.
		return exercise == null ? false : exercise.propertyBoolean_defaultValue("fixedLayout", false);
	}

	@Override
	public boolean isTopicView() {
		return false;
	}

	@Override
	protected List<ILPNote> getNotesOfType(ILPNote.NoteType li) {
		// Returns an empty list when the lookup fails, while findNotesByPath and findNotesByType
		// return null in that case.
		List<ILPNote> notes = new ArrayList<ILPNote>();
		try {
			notes = BookRepository.getInstance().findExerciseNotesOfType(exercise, li);
		} catch (Exception e) {
			logger.error("Could not fetch note from exercise " + exercise.getTitle() + ", reason: " + e);
		}
		return notes;
	}

	@Override
	protected ILPNote findNote(String uid) {
		ILPNote note = null;
		try {
			note = BookRepository.getInstance().findExerciseNoteByKey(exercise, uid);
		} catch (Exception e) {
			logger.error("Could not fetch note ");
		}
		return note;
	}

	@Override
	protected List<ILPNote> findNotesByPath(String path, NoteType li) {
		List<ILPNote> notes = null;
		try {
			notes = BookRepository.getInstance().findExerciseNotes(exercise, path, li);
		} catch (Exception e) {
			logger.error("Could not fetch note ");
		}
		return notes;
	}

	@Override
	public void openTopicInPopup(WebNavigationHandler i, ILPTopic topic, boolean afterNav) {
		// NOP	
	}

	@Override
	public boolean isInline() {
		// Reports the presenter as inline.
		return true;
	}

	@Override
	protected List<ILPNote> findNotesByType(ILPNote.NoteType li, String sortBy) {
		List<ILPNote> notes = null;
		try {
			notes = BookRepository.getInstance().findExerciseNotesSortedBy(exercise,  li, sortBy);
		} catch (Exception e) {
			logger.error("Could not fetch note ");
		}
		return notes;
	}

	/**
	 * The exercise page as rendered, before its head scripts and styles are added.
	 */
	public void setContent(String html) {
		this.content = html;
	}

	/**
	 * True when the presenter's host navigates between the exercises itself, so the page needs no
	 * inline previous/next links (session entry "session.navigation.enabled").
	 */
	public boolean isNavigationEnabled() {
		return getSession().getBooleanOrDefault("session.navigation.enabled", Boolean.FALSE);
	}

	public void setQuizInitializer(QuizSession quizInitializer) {
		this.quizInitializer = quizInitializer;
	}

	public QuizSession getQuizInitializer() {
		return quizInitializer;
	}

	public ILPSharingTransaction getSharingTransaction() {
		return sharingTransaction;
	}

	public void setSharingTransaction(ILPSharingTransaction sharingTransaction) {
		this.sharingTransaction = sharingTransaction;
	}

	@Override
	public void openUserTopic(ILPTopic topic, String anchor) {
		// NOP
	}

	@Override
	public void onPass(WebNavigationHandler i) {
		// Hands saving of all current models to the environment.
		AppState.getInstance().getEnvironment().saveCurrentModels();		
	}

	public boolean isBonusExercise() {
		// Compares the issue's rating type name with the bonus type name; requires a loaded
		// exercise.
		return getRatingType(getExercise()).equals(ILPExerciseAnswerRating.ExerciseRatingType.ExerciseRatingTypeBonus.name());
	}

	/**
	 * Marker type for host views of this presenter; getExerciseHost and getBookView cast the bound
	 * view to it.
	 */
	public interface ExerciseHost extends BookView {

	}

}
