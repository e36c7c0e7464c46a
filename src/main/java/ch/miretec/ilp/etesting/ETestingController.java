/*
 * Drives the eTesting workflow of the book viewer: login against an integration server, picking
 * and running a timed test, evaluating it, uploading the results and moving on to the evaluation
 * or entry pages. The current BaseEtestAction state gets every navigation, placeholder and
 * page-refresh call, and controller methods swap that state as the workflow moves on. Progress is
 * kept in ApplicationSettings under keys built from course, reference, issue and exercise group,
 * so a test can resume or skip straight to evaluation. Most work is deferred onto the view through
 * the navigator, and evaluation uploads on its own thread before it returns to the view to
 * navigate.
 */
package ch.miretec.ilp.etesting;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.TimerManager;
import ch.miretec.ilp.base.app.TimerManager.TimerListener;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.etesting.BaseEtestAction.EtestState;
import ch.miretec.ilp.exercise.render.ExerciseStatistics;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.params.TestDescription;
import ch.miretec.ilp.book.sync.CourseSynchronizer;
import ch.miretec.ilp.book.export.AnswerSynchExporter;
import ch.miretec.ilp.integration.server.IntegrationServerApi;
import ch.miretec.ilp.integration.server.IntegrationServerClient;
import ch.miretec.ilp.integration.server.LoginCredentials;
import ch.miretec.ilp.integration.server.ServerCommunicationException;
import ch.miretec.ilp.integration.server.UnauthorizedException;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Also serves as the TimerListener for the TimerManager it creates in startTimer, so clock ticks,
 * countdown ends and the forced-end timer all come back into this controller.
 */
public class ETestingController extends ch.miretec.ilp.board.ViewController implements TimerListener {
    public static final Logger log = Logger.getLogger(ETestingController.class);
    /**
     * Client for the integration server, used for the connection check, login, test retrieval and
     * result upload.
     */
    private IntegrationServerApi service;

    /**
     * Current workflow state; it gets navigation, placeholder and refresh calls, and its class is
     * what gets saved as the state code in the settings.
     */
    private BaseEtestAction state;

    /**
     * Created by startTimer and cancelled by reset or evaluation; stays null whenever no test is
     * running.
     */
    private TimerManager timer;

    /**
     * Set at the start of every login attempt, even one that is then rejected, and cleared by
     * reset; most test methods call getUsername on it and so need it non-null.
     */
    private LoginCredentials credentials;
    /**
     * True only after a successful server login; a login accepted through the secure code alone
     * leaves it false.
     */
    private boolean loggedIn;
    /**
     * Outcome of the last storeResults call; it is cleared when an upload starts and set only
     * after transmitETest returns without an exception.
     */
    private boolean stored;
    /**
     * The test that was selected, started or evaluated; the key helpers, duration and evaluation
     * all read this field.
     */
    private TestDescription eTest;

    /**
     * Starts in the not-logged-in state; the server client is created once and kept for the
     * controller's lifetime.
     */
    public ETestingController() {
        state = new NotLoggedInHandler(this);
        service = new IntegrationServerClient();
    }
    
    @Override
    public void display() {
    	// A course with a forced load issue sends the user back to the login state whenever this
    	// view is shown, but credentials and the selected test stay as they are.
    	if ( BookSession.getInstance().getCourse()!=null &&
    		 BookSession.getInstance().getCourse().getForceLoadIssue()!=null) {
    		setState(new NotLoggedInHandler(this));
    	}
    }
    
    @Override
    public void refresh() {
    	// Refreshing while a test is running drops the test, credentials and timer entirely, so
    	// the next visit has to log in again.
    	if ( state instanceof RunningEtestAction ) {
    		reset(); 
    	}
    }

	public boolean hasETest()
	{
		return eTest != null;
	}
    
    /**
     * Returns the controller to its just-built state except for the stored flag, which keeps the
     * last upload result.
     */
    public void reset() {
    	eTest = null;
    			
    	credentials = null;
        if (timer != null) {
            timer.cancelAll();
        }
        // Cancelling before nulling stops scheduled tasks, including the forced end, from reaching
        // this controller after the reset.
        timer = null;
        loggedIn = false;
        setState(new NotLoggedInHandler(this));
    }
    
    @Override
    public boolean handleNavigation(UrlRequest request, ResourceStore resourceStore, NavigationType navigation, BaseBookPresenter presenter) {
		// Any navigation handled here switches the book session to read-only; only exitToPortal
		// sets it back.
		BookSession.getInstance().setReadOnly(true);
    	final String url = request.getUrl().toExternalForm();
        final String relativeUrl = AppUtils.cleanUrl(url);
        final DefaultValueMap<String, String> params = TextUtils.parseQueryString(url);
    	// The current state decides what to do with the URL, using the cleaned relative URL plus
    	// the query parameters parsed from the full URL, and its answer is returned unchanged.
    	if (state.handleAction(relativeUrl, resourceStore, navigation, presenter, params)) {
    		return true;
    	}
    	
    	return false;
    }
    
    @Override
    public String processRequest(String text, BaseBookPresenter detailViewController) {
        try {
        	// The language code is substituted before the state runs, so if replacePlaceholders
        	// throws, the text returned below still has its language code filled in.
        	text = text.replace("${language.code}", AuthSettings.getInstance().getLanguage());
        	
            return state.replacePlaceholders(text, detailViewController);
        } catch (Exception ex) {
            log.error("Modify html failed: " + ex.getMessage() + ex);
        }

        return text;
    }

	@Override
	public void bindView(ResourceStore resourceStore) {
        try {
            // Failures are only logged so that a state error cannot break the page load.
            state.refreshPage(resourceStore);
        } catch (Exception e) {
            log.error("Web View did finish load call error." + e);
        }
    }
	
    @Override
    public void onTimerEvent(String timerId, Map<String, Object> data) {
        // Only the forced-end timer triggers evaluation; the test and presenter come from the data
        // map that startTimer filled.
        if (timerId.equals("forceEndETest")) {
            log.info("Timer task forced end eTest");
            evaluateETest((TestDescription) data.get("eTest"), (BaseBookPresenter) data.get("detailViewController"));
        }
    }

    @Override
    public void onTick(Map<String, Object> data) {
        // pastTimeKey and detailViewController come from the map startTimer built; the label and
        // seconds entries must be supplied in the same map by the timer when it calls back.
        addToolItems((String) data.get("clockTimePassedAsString"),
                (int) data.get("clockTimePassedInSec"),
                (String) data.get("pastTimeKey"),
                (BaseBookPresenter) data.get("detailViewController")
        );
    }

    @Override
    public void onFinish(Map<String, Object> data) {
        // At countdown end the label comes from the time-left string, while the seconds passed are
        // still what gets persisted.
        addToolItems((String) data.get("countdownTimeLeftAsString"),
                (int) data.get("clockTimePassedInSec"),
                (String) data.get("pastTimeKey"),
                (BaseBookPresenter) data.get("detailViewController")
        );
    }

    public boolean isAvailable() {
        try {
            // A communication failure counts as unavailable and returns false instead of
            // propagating.
            return service.checkConnection();
        } catch (ServerCommunicationException e) {
            log.error("Could not connect to eTesting service, reason: currently not available.");
            return false;
        }
    }

	public void login(String userName, String password, String secureCode, ILPIssueDef forceLoadIssueId) {
		doLogin(userName, password, secureCode, forceLoadIssueId);
	}
	
    /**
     * Checks run in order: missing username, then missing password while online, then server login
     * while online, else offline secure-code entry; every path that does not return ends in
     * LoggedInHandler with the topic reloaded.
     */
    protected void doLogin(String username, String password, String secureCode, ILPIssueDef forcedLoadIssue) {
        final LoginCredentials creds = new LoginCredentials(username, password, secureCode);
        // Credentials are stored before any validation, so a rejected attempt still leaves them
        // set for later calls.
        setCredentials(creds);

        final boolean connectionAvailable = SystemInfo.getInstance().isExternalAccessAllowed();
        // Computed up front because both the online failure paths and the offline path fall back
        // on it.
        final boolean usingSecureCode = SecureCodeChecker.isValidSecureCode(secureCode, forcedLoadIssue);
        if (StringUtils.isEmpty(username)) {
            AppContext.getInstance().getMenu().showNoticeWithTitle("message.etesting.login.missingUsername");
            return;
        } else if (connectionAvailable && StringUtils.isBlank(password))  {
            AppContext.getInstance().getMenu().showNoticeWithTitle("message.etesting.login.missingPassword");
            return;
        } else if (connectionAvailable && StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            log.info("Performing login for user: " + username + ", connectionAvailable: " + connectionAvailable + ", usingSecureCode: " + StringUtils.isNotBlank(secureCode));
            try {
                // The value returned by the server login is kept as the credentials' origin, which
                // is then sent along on later service calls through getCredentials.
                creds.setOrigin(service.login(creds));
                setLoggedIn(true);
            } catch (UnauthorizedException e) {
                // A rejected password is still accepted when the secure code is valid, but
                // loggedIn stays false to mark secure-code mode.
                if (usingSecureCode) {
                    setLoggedIn(false);
                } else {
                    log.warn("Authentification failed, could not log in with user: " + username + e);
                    AppContext.getInstance().getMenu().showNoticeMessage("message.invalid.password");
                    return;
                }
            } catch (ServerCommunicationException commE) {
                if (usingSecureCode) {
                    // If no network connection is available but the user has given a valid secure code,
                    // we allow input with the secure code
                    setLoggedIn(false);
                } else {
                    log.warn("Server down, could not log in with user: " + username + commE);
                    return;
                }
            }
        } else {
            // Without external access no server login is tried at all, so the secure code is the
            // only way in.
            if (usingSecureCode) {
                // If no network connection is available but the user has given a valid secure code,
                // we allow input with the secure code
                setLoggedIn(false);
            } else {
                AppContext.getInstance().getMenu().showNoticeWithTitle("message.etesting.login.useSecureCode");
                return;
            }
        }

        // Reached by every successful branch; the forced load issue is passed on so the navigator
        // reloads the topic for that issue.
        setState(new LoggedInHandler(this));
        AppState.getInstance().getEnvironment().reloadCurrentTopic(forcedLoadIssue);
    }

    /**
     * Needs credentials set by a login; retrieval failures are only logged.
     */
    protected List<TestDescription> retrieveETests() {
        log.info("Retrieving eTests for user: " + credentials.getUsername());
        List<TestDescription> eTests = new ArrayList<TestDescription>();
        try {
            eTests = service.retrieveETests(getCredentials());
            if (eTests != null && !eTests.isEmpty()) {
                log.info("Retrieved " + eTests.size() + " eTests");
            } else {
                log.error("Could not retrieve etests for user: " + credentials.getUsername());
            }
        } catch (UnauthorizedException e) {
            log.error("Could not retrieve eTest, invalid user credentials");
        } catch (ServerCommunicationException e) {
            log.error("Could not retrieve eTest, server error: " + e.getMessage());
        }
        // An empty list is returned when the service throws; if the service itself returns null,
        // null is returned.
        return eTests;
    }

	public void selectETest(final TestDescription etest, final ILPTopic topic) {
		// The selection runs 200 ms later on the view through the navigator, not on the caller's
		// thread.
		AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
			@Override
			public void run() {
				doSelectETest(etest, topic);
			}}, 200);
	}

	
	/**
	 * Stores the test before changing topic so the state handling the new topic sees it as
	 * selected.
	 */
	protected void doSelectETest(TestDescription etest, ILPTopic topic) {
        this.eTest = etest;
        log.info("Selected eTest: " + eTest);
        AppState.getInstance().getEnvironment().changeTopic(topic, true);
    }

    public void startETest(final TestDescription etest,final BaseBookPresenter presenter) {
        AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
            @Override
            public void run() {
                doStartETest(etest, presenter);
            }
        }, 200);
    }

    /**
     * A null argument keeps the test already selected; one of the two must be non-null, and
     * credentials must be set, because the keys and username checks read them.
     */
    protected void doStartETest(TestDescription etest, BaseBookPresenter presenter) {
        if (etest!=null)
            this.eTest = etest;

        log.info("Starting eTest: " + eTest);
        final AbstractNavigator navigator = AppState.getInstance().getEnvironment();
        // All three keys are scoped to course, reference, issue and exercise group, so each test
        // group keeps its own owner, state and elapsed time.
        final String usernameKey = usernameKeyOf(eTest);
        final String stateKey = stateKeyOf(eTest);
        final String pastTimeKey = pastTimeKeyOf(eTest);

        final ApplicationSettings settings = ApplicationSettings.getInstance();

        // No stored owner, or a different one, means a fresh start: old answers are wiped, group
        // settings removed and elapsed time reset to 0; the same owner with the FINISHED code goes
        // straight to evaluation; the same owner with any other state falls through and resumes
        // with the saved elapsed time.
        if ( TextUtils.isEmpty(settings.getStringSetting(usernameKey)) ||
             !settings.getStringSetting(usernameKey).equalsIgnoreCase(credentials.getUsername())) {
            // no eTest yet for this user. we can start fresh
            restartETest();
            // Must run after restartETest, which reads the same eTest field, so both clear data
            // for the same test group.
            settings.removeExerciseGroupSettingsFor(eTest);
            settings.setIntSetting(pastTimeKey, 0);
        } else if ( settings.getStringSetting(usernameKey).equalsIgnoreCase(credentials.getUsername()) &&
                    settings.getIntSettingOrMinusOne(stateKey)==EtestState.FINISHED.getCode()) {
            // this user has already finished the eTest. We go directly to evaluation
            evaluateCurrentETest(presenter);
            return;
        }

        // The state is set before it is saved, because the saved code is derived from the state's
        // class.
        setState(new RunningEtestAction(this));
        // Saving the username together with the running code is what lets a later start for the
        // same user be recognised as a resume.
        settings.setStringAndIntSettings(usernameKey,credentials.getUsername(),stateKey,EtestState.getCodeForClass(state.getClass()));
        navigator.showExerciseGroup(eTest.getIssue(), eTest.getGroup());
        // The timer reads the elapsed seconds saved under the past-time key, which is 0 after a
        // fresh start.
        startTimer(eTest, presenter);
        addTimeToolItem(presenter);
    }

    public void restartETest()
    {
        // Acts on the currently selected test; with none selected it does nothing.
        cleanupETest(getETest());
    }

    public void cleanupETest(final TestDescription etest)
    {
        // A null test or a test without an issue is ignored, so nothing is deleted.
        if (etest == null)
        	return;

        final ILPIssueDef issue = etest.getIssue();
        if (issue != null)
        {
            log.info("Cleaning eTest from course: " + etest.getCourse());
            // Only user answers of the test's exercise group are deleted; the deselection that
            // follows can fail on its own without stopping the rest of the cleanup.
            BookRepository.getInstance().deleteAnswers(issue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, etest.getGroup());
            try
            {
                BookRepository.getInstance().deselectAll(issue, etest.getGroup());
            }
            catch (SchemaException e)
            {
                log.warn("Could not unmark exercises from eTest issue " + issue);
            }
            // Exercises get a new random order for the next attempt, and the course's
            // synchronisation data is dropped too.
            ILPInitializer.getInstance().randomizeExercises(issue, etest.getGroup());
            CourseSynchronizer.getInstance().removeCourseSynchData(etest.getCourse());
        }
    }

    public void evaluateCurrentETest(final BaseBookPresenter presenter) {
        // The field is read once into a local, so the null check and the call use the same value.
        final TestDescription eTest = this.eTest;
        if (eTest != null) {
            evaluateETest(eTest, presenter);
        }
    }

	public void evaluateETest(final TestDescription etest, final BaseBookPresenter presenter) {
		// Unlike start and select, evaluation is queued on the view with no delay.
		AppState.getInstance().getEnvironment().runInView(new Runnable() {
			@Override
			public void run() {
				doEvaluateETest(etest, presenter);
			}
		});
	}

    /**
     * A null argument uses the test already selected; if neither is set, the getIssue call below
     * throws.
     */
    protected void doEvaluateETest(TestDescription etest, BaseBookPresenter presenter) {
        if (etest!=null)
            this.eTest = etest;

        log.info("Evaluating eTest: " + eTest);

        // Sent on the view thread before the worker starts, so the event goes out before the
        // answers are exported in storeResults.
        storeCurrentExercise(eTest.getIssue());
        // The upload in storeResults can block on the network, so it runs here off the view
        // thread, and only the final navigation is sent back to the view.
        Thread evalThread= new Thread(new Runnable() {
            @Override
            public void run() {
                // Switching to the finished state first makes the saved code FINISHED, so a later
                // doStartETest for this user skips straight to evaluation.
                setState(new FinishedEtestAction(ETestingController.this));
                final String usernameKey = usernameKey();
                final String stateKey = stateKey();
                final int etState = EtestState.getCodeForClass(state.getClass());
                // The keys come from the eTest field, which doEvaluateETest set before starting
                // this thread.
                ApplicationSettings.getInstance().setStringAndIntSettings(usernameKey, credentials.getUsername(),stateKey,etState);

                if (timer != null) {
                    timer.cancelAll();
                }
                // Runs after the timer is cancelled, so no tick or forced end can fire again
                // during the upload.
                storeResults();
                // Navigation goes back onto the view and happens whether or not the upload
                // succeeded.
                AppState.getInstance().getEnvironment().runInView(new Runnable() {
                    @Override
                    public void run() {
                        log.info("eTest evaluation complete, go to evaluation page");
                        navigateToEvaluation();
                    }
                });
            }
        });
        evalThread.start();
    }

    /**
     * Builds statistics for the test group, exports and encodes the answers, then uploads both;
     * the stored flag reports whether the upload went through.
     */
    protected void storeResults() {
        try {
            // Reset first so that any exit path below, including a schema failure, leaves the flag
            // false.
            stored = false;

            ExerciseGroup group = getETest().getGroup();
            ILPIssueDef issue = getETest().getIssue();
            String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue,group);
            List<ILPExercise> allExercises = BookRepository.getInstance().findExercisesSorted(issue,group,sortField);
            ExerciseStatistics stats = new ExerciseStatistics();
            stats.setIssueDef(issue);
            stats.setExercises(allExercises);
            // The points precision comes from the ILPETest.pointsPrecision book property,
            // defaulting to 0.01.
            stats.calculate(0.95f, 0.95f,issue.bookPropertyFloatForKey_defaultValue("ILPETest.pointsPrecision", 0.01f));

            // The rating precision comes from the ILPETest.ratingPrecision book property,
            // defaulting to 0.5.
            float grade = stats.getGrade(issue.bookPropertyFloatForKey_defaultValue("ILPETest.ratingPrecision", 0.5f));
            float minScore = stats.getReachedPoints();
            float maxScore = stats.getMaxPoints();

            // store statistics
            eTest.setMinScore(minScore);
            eTest.setWeight(maxScore);
            eTest.setMaxScore(grade);
            eTest.setAttempts(stats.getProcessedCount());
            eTest.setTimeLimit(stats.getUnprocessedCount()); // use the attempted/timeLimit fields as processedCount/unprocessedCount

            String strMinScore = NumberParser.formatFloat(minScore, 4);
            String strMaxScore = NumberParser.formatFloat(grade, 4); // the grade is sent as the maximum score

            String contentType = CourseSynchronizer.contentTypeOf(group);
            // Placeholder payload sent when exporting or reading the answer file fails.
            String answerDataXml = "<Test>No Data</Test>";
            File localFile = null;
            try {
                // The temp file only carries the exporter's output into memory; the finally block
                // deletes it whether or not the export worked.
                String localFileName = File.createTempFile("eTest", null).getAbsolutePath();
                localFile = new File(localFileName);
                AnswerSynchExporter exporter = new AnswerSynchExporter();
                exporter.exportIssueAnswers(
                		issue,
                		group,
                		contentType,
                        localFileName,
                        allExercises != null ? allExercises.size() : 0L);
                ByteData bd = ByteData.fromFile(localFile);
                byte[] fileData = bd.getData();

                // The exported bytes are turned into a string by the resource helper so they can
                // be passed to transmitETest as text.
                answerDataXml =  AppContext.getInstance().getResourceHelper().encodeBytes(fileData);
            } catch (IOException ioException) {
                log.error("Could not dump eTest results, reason: " + ioException);
            } finally {
                // localFile stays null only if creating the temp file failed, in which case there
                // is nothing to delete.
                if (localFile != null) {
                    localFile.delete();
                }
            }

            try {
                // Without external access the results are not sent and stored stays false.
                if (SystemInfo.getInstance().isExternalAccessAllowed()) {
                    service.transmitETest(getCredentials(), eTest, answerDataXml, strMinScore, strMaxScore);
                    stored = true;
                    log.info("eTest is stored successful");
                } else {
                    log.warn("Could not store eTest, no network available");
                }
            } catch (UnauthorizedException e) {
                stored = false;
                log.warn("Could not store eTest, wrong user credentials");
            } catch (ServerCommunicationException e) {
                stored = false;
                log.error("Could not store eTest, server error" + e);
            }
        } catch (SchemaException e) {
            stored = false;
            log.error("Could not store eTest, reason: " + e);
        }
    }

    // *********************** Timing stuff **********************************

    public void startTimer(TestDescription etest, BaseBookPresenter presenter) {
        // The presenter and test put here come back unchanged in onTimerEvent, onTick and
        // onFinish.
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("detailViewController", presenter);
        data.put("eTest", etest);

        // A duration of 0, the default when the issue defines none, runs an open clock instead of
        // a countdown.
        float durationMin = getDurationMin();
        boolean limitedDuration = (durationMin > 0);
        final String pastTimeKey= pastTimeKeyOf(etest);
        int storedSec = ApplicationSettings.getInstance().getIntSetting(pastTimeKey);
        data.put("pastTimeKey", pastTimeKey);

        timer = new TimerManager(this);
        if (limitedDuration) {
            // Minutes are converted to whole seconds, for example 45 min gives 2700 s, and the
            // countdown starts from the saved elapsed seconds.
            int timeLimitInSec = NumberParser.roundToInt(durationMin * 60);
            timer.startCountdown("updateTime", storedSec, timeLimitInSec, data);
            // With 2700 s and 600 s already saved, the forced end is due in 2,100,000 ms; if the
            // saved time exceeds the limit the negative value is clamped to 0.
            int remainingTimeInMs = (timeLimitInSec - storedSec) * 1000;
            if (remainingTimeInMs <= 0) {
                remainingTimeInMs = 0;
            }
            // This one-shot timer is what ends the test through onTimerEvent even if the user
            // never presses the exit button.
            timer.scheduleTimer("forceEndETest", data, remainingTimeInMs, 0);
        } else {
            // An unlimited test only counts elapsed time from the saved seconds and has no forced
            // end.
            timer.startClock("updateTime", storedSec, data);
        }
    }

    /**
     * Called on every tick: updates the time label, resends the exit button and saves the elapsed
     * seconds, which is what lets a restarted test resume its clock.
     */
    public void addToolItems(String label, int clockTimePassedInSec, String pastTimeKey, BaseBookPresenter presenter) {
        Map<String, Object> item = new HashMap<String, Object>();
        String pastTimeLabel = "timeLeft";
        item.put("itemId", pastTimeLabel);
        item.put("label", label);
        AppState.getInstance().getEnvironment().sendEvent("addCommandToolItem", item);

        item.clear();
        // The host URL plus the part of the evaluate URL after the protocol prefix, the same
        // command addTimeToolItem uses.
        String url = AppUtils.getHostUrl() + TextUtils.substringAfter(EtestConstants.evaluateEtestUrl, EtestConstants.protocolPrefix);

        Map<String, Object> exitButton = new HashMap<String, Object>();
        String exitItemId = "endETest";
        exitButton.put("itemId", exitItemId);
        exitButton.put("image", "icons/common/exit.png");
        exitButton.put("command", url);
        exitButton.put("tooltip", "label.etesting.exit.etest");
        AppState.getInstance().getEnvironment().sendEvent("addCommandToolItem", exitButton);
        // The elapsed time is saved on each tick, so at most one tick interval is lost if the
        // application stops.
        ApplicationSettings.getInstance().setIntSetting(pastTimeKey, clockTimePassedInSec);
    }

    public void openTopic(ILPTopic ilpTopic)
    {
        AppState.getInstance().getEnvironment().changeTopic(ilpTopic,true);
    }

    public void openTopicLater(final ILPTopic ilpTopic) {
        AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
            @Override
            public void run() {
                openTopic(ilpTopic);
            }
        },200);
    }

    /**
     * Nothing happens until the user confirms the dialog.
     */
    public void exitToPortal()
    {
        AbstractNotifier.Callback callback=new AbstractNotifier.Callback() {
			
			@Override
			public void onConfirm() {
                // Cleanup comes before reset because it reads the selected test, which reset
                // clears; the test's answers are wiped before leaving.
                restartETest();
                BookSession.getInstance().setIssue(null);
                BookSession.getInstance().setReadOnly(false);
                
                // Read-only mode is lifted above, undoing what handleNavigation set, before the
                // controller is reset and home is shown.
                reset();
                AppState.getInstance().getEnvironment().showHome();				
			}
			
			@Override
			public void onCancel() {
			}
		};
		// Both callbacks run only after the user answers the prompt.
		AppContext.getInstance().getMenu().showWithCallback("message.etesting.exit.to.portal",callback);
    }

    /**
     * With no test selected no dialog is shown.
     */
    public void exitToResults() {
    	if( eTest == null)
    		return;

    	AbstractNotifier.Callback callback = new AbstractNotifier.Callback() {
        	@Override
        	public void onConfirm() {
                final ILPIssueDef issue = eTest.getIssue();
                // The entry issue id defaults to the test's own issue id, which selects the else
                // branch below.
                String fallbackIssueId = issue.bookPropertyStringForKey_defaultValue("ILPETest.page.entryPoint.issueId", eTest.getIssue().getIssueId());

                String fallbackTopicAccessPath = issue.bookPropertyStringForKey_defaultValue("ILPETest.page.entryPoint.topicId", null);

                // Both must end up non-null for the navigation at the end to happen.
                ILPIssueDef fallbackIssueDef = null;
                ILPTopic targetTopic = null;

                // try to fetch issue and topic
                if ( !issue.getIssueId().equals(fallbackIssueId) ) {
                	// A different issue id is looked up in the same course; a null result or an
                	// exception is only logged and leaves the issue null.
                	ILPCourseDef course=issue.getCourse();
                	try {
                		fallbackIssueDef = BookRepository.getInstance().findIssueByIds(fallbackIssueId, course.getCourseId(), course.getReference());
                		if( fallbackIssueDef == null ) {
                			log.warn("No prologIssue with bookProperty ILPETest.page.entryPoint.issueId="+fallbackIssueId+" has been found");
                		}
                	} catch (Exception e) {
                		log.warn("Could not fetch prolog issue " + fallbackIssueDef + ", reason: " + e);
                	}
                }
                else {
                	// When staying on the test's issue id, the course's forced load issue is
                	// preferred, then the course default issue, then the test issue itself if the
                	// default lookup throws.
                	ILPIssueDef foundIssue = issue.getCourse().getForceLoadIssue();
                	if(foundIssue==null ) {
                		log.warn("No issue has been defined as forceLoadIssueId in course. Taking the defaultIssue to navigate.");
                		// stays on the eTest issue if the default issue cannot be fetched
                		foundIssue = issue;
                		try {
                			foundIssue = BookRepository.getInstance().getDefaultIssue(issue.getCourse().getCourseId(), issue.getCourse().getReference());
                		} catch (SchemaException e) {
                			log.warn("Could not fetch default issue for course: " + issue.getCourse(), e);
                		}
                	}
                	fallbackIssueDef=foundIssue;
                }

                // An exception while fetching the configured topic cancels the whole exit, while a
                // null result falls through to the first-topic fallback.
                if (fallbackTopicAccessPath != null) {
                    try {
                        targetTopic = BookRepository.getInstance().getTopicByAccessPath(fallbackTopicAccessPath, fallbackIssueDef);
                        if ( targetTopic == null ) {
                       		log.warn("No topic found with bookProperty ILPETest.page.entryPoint.topicId="+fallbackTopicAccessPath);
                        }
                    } catch (Exception e) {
                        log.warn("Could not fetch topic " + fallbackTopicAccessPath + " for prolog issue " + fallbackIssueDef + ", reason: " + e);
                        return;
                    }
                }

                // Used both when no topic path is configured and when the configured path matched
                // nothing.
                if (targetTopic == null) {
                    try {
                    	log.error("Could not find property to navigate for entry point. Specify in ILPBookAdditions.properties the following property: ILPETest.page.entryPoint.topicId. Navigating to first topic.");
                        targetTopic = BookRepository.getInstance().getFirstTopic(fallbackIssueDef);
                    } catch (Exception e) {
                    	log.warn("Could not fetch topic " + fallbackTopicAccessPath + " for prolog issue " + fallbackIssueDef + ", reason: " + e);
                    }
                }

                // Reset happens only when a target was found, so a failed lookup leaves the test
                // and login state untouched.
                if(fallbackIssueDef!=null && targetTopic!=null) {
	                reset();
                    // first navigate to the next issue
                    AppState.getInstance().getEnvironment().navigateToIssueHolder(fallbackIssueDef);
                    // then navigate to the topic
                    if ( targetTopic != null )
                    	AppState.getInstance().getEnvironment().navigateToTopicAt(targetTopic, null, 0, null);
                }
        	}
        			
        	@Override
        	public void onCancel() {
        	}
        };
        
        AppContext.getInstance().getMenu().showWithCallback("message.etesting.exit.results",callback);
    }

    /**
     * Called on the view after the results are stored; it needs the eTest field set.
     */
    public void navigateToEvaluation()
    {
        String issueId = null;
        String topicPath = null;
        ILPIssueDef evaluationIssue = null;
        ILPTopic evaluationTopic = null;
        ILPIssueDef issue = eTest.getIssue();
        // reload the book properties
        issue.reloadBookProperties();
        // Both values are read only after the book properties are reloaded; the topic path may
        // stay null.
        issueId = issue.bookPropertyStringForKey_defaultValue("ILPETest.page.evaluateETest.issueId",null);
        topicPath = issue.bookPropertyStringForKey_defaultValue("ILPETest.page.evaluateETest.topicId",null);

        // Without an evaluation issue id nothing is navigated and the user stays where they are.
        if( StringUtils.isBlank(issueId)) {
            log.error("Could not find property to navigate issue for etest evaluation. Specify in ILPBookAdditions.properties the following property: ILPETest.page.evaluateETest.issueId");
            return;
        }
        ILPCourseDef course=issue.getCourse();
        try {
        	evaluationIssue = BookRepository.getInstance().findIssueByIds(issueId, course.getCourseId(), course.getReference());
        } catch(Exception e) {
            log.warn("Could not fetch epliog issue " + evaluationIssue + ", reason: " + e);
        }
        // A failed or empty lookup also ends here without navigating.
        if(evaluationIssue==null) {
            log.error("Could not find issue with Id "+issueId+" to navigate for etest  evaluation. "
            		+ "Specify a valid property in ILPBookAdditions.properties the following property: ILPETest.page.evaluateETest.issueId");
            return;        	
        }

        // A null path or a failed lookup leaves the topic null and leads to the first-topic
        // fallback.
        try {
            evaluationTopic = BookRepository.getInstance().getTopicByAccessPath(topicPath, evaluationIssue);
        } catch(Exception e) {
            log.warn("Could not fetch topic " + topicPath + " for epliog issue " + evaluationIssue + ", reason: " + e);
        }

        if (evaluationTopic == null) {
            log.warn("Could not find topic for etest evaluation. Specify in ILPBookAdditions.properties the following property: ILPETest.page.evaluateETest.topicId. Taking first topic");
            evaluationTopic = evaluationIssue.getFirstTopic();
        }

        // Order matters: first the issue holder, then the main view, and only then the topic
        // change inside that issue.
        AppState.getInstance().getEnvironment().navigateToIssueHolder(evaluationIssue);
        // the reading view again, as the test's last exercise may still be shown
        AppState.getInstance().getEnvironment().showMainView();
        AppState.getInstance().getEnvironment().changeTopic(evaluationTopic,true);
    }


    /**
     * A blank id or a failed lookup shows the whole exercise group instead of one exercise; the
     * test must be selected.
     */
    public void showCorrection(String currentExerciseId) {
        ILPExercise exercise = null;
        if (!StringUtils.isBlank(currentExerciseId)) {
            try {
                exercise = BookRepository.getInstance().findExercise(currentExerciseId, eTest.getIssue(), eTest.getGroup());
            } catch (SchemaException e) {
                log.error("Could not fetch exercise by id: " + currentExerciseId + ", issue: " + eTest.getIssue() + ", and exercisegroup: " + eTest.getGroup());
            }

        }
        
        final AbstractNavigator navigator=AppState.getInstance().getEnvironment();
        // A found exercise is opened inside the test's group; otherwise the group's default view
        // is shown.
        if (exercise!=null) 
            navigator.showExerciseInGroup(eTest.getIssue(), eTest.getGroup(), exercise);
        else 
            navigator.showExerciseGroup(eTest.getIssue(), eTest.getGroup());

        // toggle correct mode
        Map<String,Object> params=new HashMap<String,Object>();		
		// The same params map is reused for the tool item below, so that event also carries
		// courseId and courseReference.
		ILPCourseDef course=eTest.getIssue().getCourse();
	    params.put("courseId", course.getCourseId());
	    params.put("courseReference", course.getReference());
		navigator.sendEvent("toggleCorrectedMode", params);

	    // add exit etest tool item
        String evaluationUrl= AppUtils.getHostUrl()+TextUtils.substringAfter(EtestConstants.evaluationPageUrl,EtestConstants.protocolPrefix);
        String endIconPath = "icons/common/exit.png";
        
        
        // The exit item here points to the evaluation page, not to the evaluate URL used while the
        // test runs.
        params.put("itemId", "endETest");
        params.put("image", endIconPath);
        params.put("command", evaluationUrl);
	    params.put("courseReference", course.getReference());
		navigator.sendEvent("addCommandToolItem", params);
    }
    
    /**
     * Sets up the initial "00:00" time item and the exit button; addToolItems later sends the same
     * item ids with the live time.
     */
    protected void addTimeToolItem(BaseBookPresenter presenter) {
        Map<String, Object> item = new HashMap<String, Object>();
        String pastTimeLabel = "timeLeft";
        item.put("itemId", pastTimeLabel);
        item.put("label", "00:00");
        item.put("tooltip", "label.etesting.time.left");
        AppState.getInstance().getEnvironment().sendEvent("addCommandToolItem", item);

        // Pressing the exit button navigates to this URL, which the running state is expected to
        // turn into evaluation.
        String url = AppUtils.getHostUrl() + TextUtils.substringAfter(EtestConstants.evaluateEtestUrl, EtestConstants.protocolPrefix);
        Map<String, Object> exitButton = new HashMap<String, Object>();
        String exitItemId = "endETest";
        exitButton.put("itemId", exitItemId);
        exitButton.put("image", "icons/common/exit.png");
        exitButton.put("command", url);
        exitButton.put("tooltip", "label.etesting.exit.etest");
        AppState.getInstance().getEnvironment().sendEvent("addCommandToolItem", exitButton);
    }

    protected String currentPastTimeKey() {
        return pastTimeKeyOf(eTest);
    }
    
    protected String usernameKey() { return usernameKeyOf(eTest); }

    protected String stateKey() { return stateKeyOf(eTest); }

    /**
     * A null test gives an empty key instead of throwing; otherwise course, reference, issue and
     * group code all have to be present.
     */
    protected String pastTimeKeyOf(TestDescription test) {
    	if(test==null)
    		return "";
        return buildPastTimeKey(
                test.getIssue().getCourse().getCourseId(),
                test.getIssue().getCourse().getReference(),
                test.getIssue().getIssueId(),
                test.getGroup().getCode()
        );
    }

    protected String usernameKeyOf(TestDescription eTest) {
    	if(eTest==null)
    		return "";    	
    	return buildUsernameKey(
    			eTest.getIssue().getCourse().getCourseId(),
    			eTest.getIssue().getCourse().getReference(),
    			eTest.getIssue().getIssueId(),
    			eTest.getGroup().getCode());
    }    
    
    protected String stateKeyOf(TestDescription eTest) {
    	if(eTest==null)
    		return "";
    	return buildStateKey(
    			eTest.getIssue().getCourse().getCourseId(),
    			eTest.getIssue().getCourse().getReference(),
    			eTest.getIssue().getIssueId(),
    			eTest.getGroup().getCode());    
    }
    
    /**
     * For course C1, reference R, issue I7 and group 3 this gives
     * etest.course.C1.reference.R.issueId.I7.exerciseGroupCode.3.pastTime; the fixed English
     * locale keeps the group number in plain digits.
     */
    protected String buildPastTimeKey(String courseId, String reference, String issueId, int groupCode){
        return String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.pastTime",
                courseId, reference, issueId, groupCode);
    }
    
    protected String buildUsernameKey(String courseId, String reference, String issueId, int groupCode){
        return String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.username",
                courseId, reference, issueId, groupCode);
    }

    protected String buildStateKey(String courseId, String reference, String issueId, int groupCode){
        return String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.state",
                courseId, reference, issueId, groupCode);
    }

    /**
     * RUNNING and FINISHED add their CSS class; any other state, or null, leaves the class part
     * empty. The link leads to the selectETest action with the topic, issue, group and event.
     */
    protected String buildETestListItem(String topicId, String issueId, int exerciseGroupCode, String event, String etestTitle, String etestDescription, EtestState state) {
        String host = AppUtils.getHostUrl();
        String stateCss = "";
        if ( state!=null ) {
        	if (state == EtestState.RUNNING)
        		stateCss = EtestConstants.runningEtestCss;
        	else if(state == EtestState.FINISHED)
        		stateCss = EtestConstants.finishedEtestCss;
        }

        return String.format("<a class=\"eTest-list list-item vertical-element %s\" " +
                "href=\"%setesting/selectETest?topicId=%s&issueId=%s&exerciseGroup=%d&event=%s\">" +
                "<p>%s</p><p class=\"small\">%s</p></a>", stateCss, host, topicId, issueId, exerciseGroupCode, event, etestTitle, etestDescription);
    }

    /**
     * Builds a link to showCorrection for one exercise, with points shown as label, points,
     * separator and maximum, for example "label: 3 sep 5" from the two label constants.
     */
    protected String buildCorrectionItem(String exerciseId, String exerciseText, float points, float maxPoints) {
        String pointsLabel = EtestConstants.resultPointsLabel;
        String pointsSeparator = EtestConstants.resultOfLabel;
        String host = AppUtils.getHostUrl();
        
        String strPoints = NumberParser.formatFloat(points, 4);
        String strMaxPoints = NumberParser.formatFloat(maxPoints, 4);
        // The English locale keeps the format stable, while the point values were already
        // formatted above.
        return String.format(Locale.ENGLISH, "<a class=\"list-item detail-list vertical-element\" href=\"%setesting/showCorrection?exerciseId=%s\">"
        		+ "<p class=\"col_9_l col_8_m\">%s</p><p class=\"col_3_l col_4_m align-right important\">%s: %s %s %s</p></a>",
                host,exerciseId,exerciseText,pointsLabel,strPoints,pointsSeparator,strMaxPoints);
    }

    protected String buildMessageItem(String message) {
        return String.format(Locale.ENGLISH, "<div class=\"eTest-list list-item vertical-element message\"><p>%s</p></div>", message);
    }

    /**
     * The issue is put into the event map under "issue".
     */
    protected void storeCurrentExercise(ILPIssueDef issueDef)
    {
        final Map<String, Object> items = new HashMap<String, Object>();
        items.put("issue", issueDef);
        AppState.getInstance().getEnvironment().sendEvent("storeCurrentExercise", items);
    }

    /**
     * Only swaps the reference; nothing is saved here, so callers that need persistence save the
     * state code themselves.
     */
    protected void setState(BaseEtestAction state) {
        log.info("Changing state of etesting controller to: " + state.getStateName());
        this.state = state;
    }

    public BaseEtestAction getState() {
        return state;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public TestDescription getETest() {
        return eTest;
    }
    
    public EtestState getETestState(TestDescription test){
    	return getStateForGroup(test.getIssue(), test.getGroup());
    }
    
    /**
     * Returns null when not logged in, or when the saved owner of this group is missing or is
     * another user; otherwise the saved state code is turned into an EtestState.
     */
    public EtestState getStateForGroup(ILPIssueDef issueDef, ExerciseGroup group) {
    	// The state check comes first: reset leaves credentials null together with the
    	// not-logged-in state, and the short-circuit keeps getUsername from being called then.
    	if( (state instanceof NotLoggedInHandler) || TextUtils.isEmpty(credentials.getUsername()))
    		return null;
    	
    	String usernameKey = buildUsernameKey(
    			issueDef.getCourse().getCourseId(),
    			issueDef.getCourse().getReference(),
    			issueDef.getIssueId(),
    			group.getCode());
    	String username = ApplicationSettings.getInstance().getStringSetting(usernameKey);

    	// The username is compared ignoring case, matching how doStartETest checks ownership.
    	if( username==null || !username.equalsIgnoreCase(credentials.getUsername()))
    		return null;

    	String stateKey = buildStateKey(
    			issueDef.getCourse().getCourseId(),
    			issueDef.getCourse().getReference(),
    			issueDef.getIssueId(),
    			group.getCode());

        // A missing state setting is read as -1 and handed to fromCode as is.
        return EtestState.fromCode(ApplicationSettings.getInstance().getIntSettingOrMinusOne(stateKey));
    }

    /**
     * Read from the issue's eTestDurationMin attribute or property; 0 without a selected test or
     * value, which startTimer treats as unlimited.
     */
    public float getDurationMin() {
		TestDescription currentETest = eTest;
		if (currentETest != null) {
			return currentETest.getIssue().attributeOrPropertyFloatForKey_defaultValue("eTestDurationMin", 0.0f);
		} else {
			return 0.0f;
		}
	}

    public LoginCredentials getCredentials() {
        return credentials;
    }

    @Override
    public String getControllerName() {
        return "eTestingController";
    }

    public void setCredentials(LoginCredentials credentials) {
        this.credentials = credentials;
    }

    public boolean isStored() {
        return stored;
    }

    /**
     * Compares the saved elapsed seconds with the limit, for example a 30 min limit and 1800 s
     * gives true while 1799 s, about 29.98 min, gives false.
     */
    public boolean isTimeUp() {
        float durationMin = getDurationMin();
        final String pastTimeKey= currentPastTimeKey();

        int storedSec = ApplicationSettings.getInstance().getIntSetting(pastTimeKey);
        float storedMin = (float)storedSec/60.0f;

        // With a duration of 0 and 0 saved seconds, 0 < 0 is false, so the result is true.
        return !(storedMin < durationMin);
    }
}
