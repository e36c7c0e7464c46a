package ch.miretec.ilp.etesting;

import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.params.TestDescription;
import ch.miretec.ilp.settings.AppState;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BaseEtestAction {

    public static Logger log = Logger.getLogger(BaseEtestAction.class);

    /**
     * Controller shared with the rest of the eTesting flow; subclass constructors set it, and
     * runStatusScript reads it from its worker thread.
     */
    protected ETestingController session;

    /**
     * Maps state codes 0 to 3 to handler classes; fromCode returns null for any other code.
     */
    public enum EtestState {

        NOT_LOGGED(0, NotLoggedInHandler.class),
        LOGGED_IN(1, LoggedInHandler.class),
        RUNNING(2, RunningEtestAction.class),
        FINISHED(3, FinishedEtestAction.class);
        
        /**
         * The lookup maps are filled in the static block below, because an enum's constructors run
         * before its static fields are initialized and so cannot register themselves in these
         * maps.
         */
        private static final Map<Integer, EtestState> byCode = new HashMap<Integer, EtestState>();
        private static final Map<Class, Integer> codeByClass = new HashMap<Class, Integer>();

        private int code;

        private Class<BaseEtestAction> handlerClass;

        /**
         * Unboxes the stored Integer, so a class that is not one of the four handlers throws a
         * NullPointerException instead of returning a code.
         */
        public static int getCodeForClass(Class handlerClass) {
            return codeByClass.get(handlerClass);
        }

        public static EtestState fromCode(int code) {
            return byCode.get(code);
        }

        EtestState(int code, Class handlerClass) {
            this.code = code;
            this.handlerClass = handlerClass;
        }

        public int getCode() {
            return code;
        }

        public Class getHandlerClass() {
            return handlerClass;
        }

        static {
            for (EtestState state : EnumSet.allOf(EtestState.class)) {
                byCode.put(state.getCode(), state);
                codeByClass.put(state.getHandlerClass(), state.getCode());
            }
        }
    }

    public abstract String getStateName();

    public abstract String replacePlaceholders(String html, BaseBookPresenter presenter);

    public abstract void refreshPage(ResourceStore resourceStore);

    /**
     * Catch-all that runs after a subclass finds no match. Any URL under EtestConstants.baseUrl is
     * logged as invalid for the current state and reported as handled (true), so it goes no
     * further; any other URL returns false and is left to the caller.
     */
    public boolean handleAction(String action, ResourceStore resourceStore, SearchUrls.NavigationType navigationType, BaseBookPresenter presenter, DefaultValueMap<String,String> params) {
        if (action.startsWith(EtestConstants.baseUrl)) {
            logInvalidAction(action);
            return true;
        }
        return false;
    }

    public void logInvalidAction(String url) {
        log.info(String.format("Invalid action url: %s with state %s", url, getStateName()));
    }

    /**
     * Course id and reference come from params when present, else from CourseSettings; the issue
     * id comes only from params. A SchemaException and a missing issue both end with null returned
     * and the params logged.
     */
    protected ILPIssueDef fetchIssue(DefaultValueMap<String,String> params) {
        ILPIssueDef issue = null;
        try {
            String courseId = params.getOrElse("courseId", CourseSettings.getInstance().getCourseId());
            String courseReference = params.getOrElse("courseReference", CourseSettings.getInstance().getCourseReference());
            String issueId = params.get("issueId");
            issue = BookRepository.getInstance().findIssueByIds(issueId, courseId, courseReference);
        } catch (SchemaException ex) {
            log.warn("Could not fetch issue, reason: " + ex);
        }
        if (issue == null) {
            log.error("Could not extract issue from parameters: " + params.toString());
        }
        return issue;
    }

    /**
     * Only topicId comes from params; course, reference and issue all come from CourseSettings, so
     * the topic is always looked up in the currently configured issue.
     */
    protected ILPTopic fetchTopic(DefaultValueMap<String,String> params) {
        ILPTopic topic = null;
        try {
            String courseId = CourseSettings.getInstance().getCourseId();
            String courseReference = CourseSettings.getInstance().getCourseReference();
            String issueId = CourseSettings.getInstance().getIssueId(courseId, courseReference);
            ILPIssueDef issue = BookRepository.getInstance().findIssueByIds(issueId, courseId, courseReference);
            String topicId = params.get("topicId");
            topic = BookRepository.getInstance().getTopicByAccessPath(topicId, issue);
        } catch (SchemaException ex) {
            log.warn("Could not fetch issue, reason: " + ex);
        }
        if (topic == null) {
            log.error("Could not extract topic from ILPBookSettingsHelper and parameters: " + params.toString());
        }
        return topic;
    }

    /**
     * Each of courseId, courseReference and issueId may be overridden by params, and the default
     * issue id is looked up with the already resolved course values. Java evaluates arguments
     * first, so CourseSettings.getIssueId runs even when params supply issueId.
     */
    protected ILPTopic fetchTopicForIssue(DefaultValueMap<String,String> params) {
        ILPTopic topic = null;
        try {
            String courseId = params.getOrElse("courseId", CourseSettings.getInstance().getCourseId());
            String courseReference = params.getOrElse("courseReference", CourseSettings.getInstance().getCourseReference());
            String issueId = params.getOrElse("issueId", CourseSettings.getInstance().getIssueId(courseId, courseReference));
            ILPIssueDef issue = BookRepository.getInstance().findIssueByIds(issueId, courseId, courseReference);
            String topicId = params.get("topicId");
            topic = BookRepository.getInstance().getTopicByAccessPath(topicId, issue);
        } catch (SchemaException ex) {
            log.warn("Could not fetch issue, reason: " + ex);
        }
        if (topic == null) {
            log.error("Could not extract topic from ILPBookSettingsHelper and parameters: " + params.toString());
        }
        return topic;
    }

    /**
     * Any exception from ExerciseGroup.get, for example for an unknown or absent name, is logged
     * and gives null.
     */
    protected ILPExercise.ExerciseGroup parseExerciseGroup(DefaultValueMap<String,String> params) {
        ILPExercise.ExerciseGroup group = null;
        try {
            group = ILPExercise.ExerciseGroup.get(params.get("exerciseGroup"));
        } catch (Exception e) {
            log.error("Parse error when getting valueOf: " + params.get("exerciseGroup"));
        }
        return group;
    }

    protected String getEvent(DefaultValueMap<String,String> params) {
        return params.getOrElse("event", "?");
    }

    /**
     * Returns null unless both the issue and the group resolved; each helper has already logged
     * its own failure, and the event is never null because of the "?" default.
     */
    protected TestDescription createETestData(DefaultValueMap<String,String> params) {
        ILPIssueDef issue = fetchIssue(params);
        ILPExercise.ExerciseGroup group = parseExerciseGroup(params);
        String event = getEvent(params);

        return issue != null && group != null ? new TestDescription(BookSession.getInstance().getCourse(), issue, group, event) : null;
    }

    /**
     * lastUpdate stays empty when the presenter has no issue or the issue has no date. On any
     * exception the html is returned with whatever replacements were already made.
     */
    protected String replaceStatusPlaceholders(String html, BaseBookPresenter presenter) {
        try {
            String lastUpdate = "";
            if (presenter.getIssue() != null && presenter.getIssue().getLastUpdate() != null) {
                lastUpdate = NumberParser.formatDate(presenter.getIssue().getLastUpdate().toDate());
            }
            html = html.replace(EtestConstants.appVersionPlaceholder, ProgramInfo.getProgramVersion());
            html = html.replace(EtestConstants.lastUpdatePlaceholder, lastUpdate);
        } catch (Exception e) {
            log.error("Could not format status info", e);
        }
        return html;
    }

    protected String replaceTitlePlaceholder(String html, TestDescription testDescription, BaseBookPresenter presenter) {
        String title = testDescription.describe();

        return html.replace(EtestConstants.eTestTitlePlaceholder, title);
    }

    protected void updateStatus(final ResourceStore resourceStore) {
        runStatusScript(resourceStore);
    }

    /**
     * Runs on a new thread so that the availability checks do not block the caller; the results
     * reach the page only through runInView.
     */
    protected void runStatusScript(final ResourceStore resourceStore) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Starts as the template so that the error log below has a script to show if
                // SystemInfo throws before formatting.
                String networkScript = "setNetworkStatusActive(%d);";
                try {
                    boolean externalAccessAllowed = SystemInfo.getInstance().isExternalAccessAllowed();
                    int networkActive = 0;
                    if (externalAccessAllowed) {
                        networkActive = 1;
                    }
                    // Locale.ENGLISH keeps %d as ASCII digits, so the JavaScript call stays valid
                    // whatever the default locale is.
                    networkScript = String.format(Locale.ENGLISH, "setNetworkStatusActive(%d);", networkActive);

                    // the integration server is only queried when the network is available
                    boolean isIntegrationActive = false;
                    if (networkActive == 1) {
                        isIntegrationActive = session.isAvailable();
                    }
                    int integrationActive = 0;
                    if (isIntegrationActive) {
                        integrationActive = 1;
                    }

                    final String integrationScript = String.format(Locale.ENGLISH, "setIntegrationServerStatusActive(%d);", integrationActive);
                    // A final copy is needed because networkScript is reassigned above and so
                    // cannot be captured by the inner Runnable.
                    final String capturedNetworkScript = networkScript;

                    // Both script calls are handed to runInView so that resourceStore is used
                    // there and not from this worker thread; network status is set before
                    // integration status.
                    AppState.getInstance().getEnvironment().runInView(new Runnable() {
                        @Override
                        public void run() {
                            resourceStore.runScript(capturedNetworkScript);
                            resourceStore.runScript(integrationScript);
                        }
                    });
                } catch (Exception e) {
                    log.error("Javascript call error: " + networkScript, e);
                }
            }
        }).start();
    }
}
