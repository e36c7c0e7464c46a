/*
 * Drives navigation between courses, issues, topics, exercises, notes and resources. It updates
 * the shared BookSession, picks the matching ItemInfo from the holders list and broadcasts named
 * events with parameter maps through the abstract sendEvent and requestEvent hooks that concrete
 * subclasses implement. A holder is matched to a course by its label (course id) and description
 * (course reference). activateHolder is the central step: it loads the course, applies its
 * mandant, picks the issue to show and starts the holder's perspective. Application URLs are
 * parsed by navigateToCourse, which may reinstall content before it locates a topic, exercise,
 * note or resource and routes to the matching show method.
 */
package ch.miretec.ilp.navigation;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.browser.FileUrls;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.Marker;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.ReportSender;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.ServiceException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.DashboardHandler;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy.EditorType;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.download.ResourceDownloader;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.sync.CourseSynchronizer;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.CourseKeys;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractNavigator {
    private static Logger LOG = Logger.getLogger(AbstractNavigator.class);

    /**
     * Marker exposed only through getPerspective and setPerspective; no navigation logic in this
     * class reads it.
     */
    private Marker host;

    /**
     * Holders in tab order, matched by label = course id and description = course reference. Order
     * matters because findCurrentHolder falls back to index 1. getHolders returns this same list
     * object, so callers fill and change it directly.
     */
    private List<ItemInfo> holders = new ArrayList<>();

    /**
     * Returns the bootstrap CourseKeys from AppState, whose startWith is called with a holder URL
     * to switch perspective.
     */
    protected CourseKeys getPerspectiveManager() {
        return AppState.getInstance().getBootstrap();
    }


    /**
     * Shows the home view first, then hands the request's URL string to listeners in an
     * "executeRequest" event.
     */
    public void executeRequest(UrlRequest request) {
        showHome();
        Map<String, Object> params = new HashMap<>();
        params.put("request", request.getUrlString());
        sendEvent("executeRequest", params);
    }

    public void navigateToSupportWebsite() {
        try {
            // The URL comes from the mandant registry. A missing entry logs an error and stops. A
            // malformed URL or any other failure is logged as a warning and not rethrown.
            String supportWebsite = AppContext.getInstance().getMandantRegistry().getValue("SUPPORT_WEBSITE_URL");
            if (supportWebsite == null) {
                LOG.error("No Support Website URL found");
                return;
            }
            openUrl(new URL(supportWebsite));
        } catch (Exception e) {
            LOG.warn("Could not navigate to support website: " + e, e);
        }
    }

    public void navigateToTopic(ILPTopic selectedTopic, SearchHit searchItem) {
        // Passes no anchor and scroll position 0, which navigateToTopicAt treats as "no scroll
        // position".
        navigateToTopicAt(selectedTopic, null, 0, searchItem);
    }

    public void navigateToTopicAt(ILPTopic selectedTopic, String anchor, int scrollPosition, SearchHit searchItem) {
        // Returns silently for a null topic, or when no holder exists for the topic's course.
        // Otherwise it activates the holder, which loads the course and issue into the session,
        // and then shows it. Only after that are issueChanged, synchToc and topicChanged sent with
        // one shared map, in that order.
        if (selectedTopic == null)
            return;

        ItemInfo holder = findHolderForCourse(selectedTopic.getIssue().getCourse());
        if (holder == null)
            return;

        activateHolder(holder);

        showHolder(holder);

        Map<String, Object> params = new HashMap<>();
        params.put("topic", selectedTopic);
        // Course id and reference are taken from the holder's label and description, the same pair
        // that findHolderByCourse matched on.
        params.put("courseId", holder.getLabel());
        params.put("courseReference", holder.getDescription());

        params.put("markPreviousAsProcessed", true);
        // Optional keys are added only when set. A scrollPosition of 0 leaves the key out, so
        // listeners see no key rather than 0.
        if (anchor != null)
            params.put("anchor", anchor);
        if (scrollPosition != 0)
            params.put("scrollPosition", scrollPosition);
        if (searchItem != null)
            params.put("searchItem", searchItem);

        sendEvent("issueChanged", params);
        sendEvent("synchToc", params);
        sendEvent("topicChanged", params);

        // Goes through AppState's environment instance rather than calling this object directly.
        AppState.getInstance().getEnvironment().showEbookDetail(selectedTopic.getIssue());
    }

    /**
     * Takes course id and reference from the topic's own course and needs no holder. It puts the
     * anchor even when null, adds the issue, and sends only synchToc and topicChanged, without
     * issueChanged or holder activation.
     */
    private void notifyTopicChanged(ILPTopic selectedTopic, String anchor) {
        Map<String, Object> params = new HashMap<>();
        params.put("topic", selectedTopic);
        params.put("courseId", selectedTopic.getIssue().getCourse().getCourseId());
        params.put("courseReference", selectedTopic.getIssue().getCourse().getReference());

        params.put("markPreviousAsProcessed", true);
        params.put("anchor", anchor);
        params.put("issue", selectedTopic.getIssue());

        sendEvent("synchToc", params);
        sendEvent("topicChanged", params);
    }

    public void navigateToExercise(ILPExercise selectedExercise) {
        // A null exercise is ignored. Otherwise one combined loadExerciseAndSynchToc event carries
        // the exercise and its issue; no holder is activated here.
        if (selectedExercise == null)
            return;
        Map<String, Object> params = new HashMap<>();
        params.put("exercise", selectedExercise);
        params.put("issue", selectedExercise.getIssue());
        sendEvent("loadExerciseAndSynchToc", params);

    }

    public void askAndNavigateToPage(ILPIssueDef selectedIssue, String pageNumberText) {
        try {
            // Resolves the topic from the page number text. When found, it switches from
            // selectedIssue to the topic's issue (nothing happens if they are equal) and notifies
            // with an anchor such as "page-12" for the text "12". When not found, a message is
            // shown. Any exception is only logged.
            ILPTopic selectedTopic = BookRepository.getInstance().findTopic(selectedIssue, pageNumberText);
            if (selectedTopic != null) {
                switchIssue(selectedTopic.getIssue(), selectedIssue);
                String anchor = "page-" + pageNumberText;
                AppState.getInstance().getEnvironment().notifyTopicChanged(selectedTopic, anchor);
            } else {
                AppContext.getInstance().getMenu().showMessage("message.no.topic.found");
            }
        } catch (Exception e) {
            LOG.error("Could not ask and navigate to page", e);
        }
    }

    public void navigateToTopicInIssue(ILPIssueDef selectedIssue, ILPTopic selectedTopic, String anchor, SearchHit searchItem) {
        //Switch issue if changed
        if (!selectedIssue.equals(selectedTopic.getIssue())) {
            if (!selectedIssue.getCourse().equals(selectedTopic.getIssue().getCourse())) {
                navigateToIssueHolder(selectedTopic.getIssue());
            }
            // reset issue
            switchIssue(selectedTopic.getIssue(), selectedIssue);
        }
        // Re-activates and shows the current holder before the topic is selected without
        // scroll-to-top, so the topic events reach an active view.
        navigateToCurrentIssue();
        AppState.getInstance().getEnvironment().showEbookDetail(selectedTopic.getIssue());
        selectTopic(selectedTopic, false, anchor, searchItem);
    }

    protected void switchTopic(ILPTopic selectedTopic, ILPTopic forceTopic, String anchor, SearchHit searchItem) {
        // selectedTopic is only compared by issue. For a different issue, the forced topic's issue
        // holder is opened and the topic selected without scroll-to-top. Within the same issue,
        // scroll-to-top follows the isNavigateNextTopic setting.
        if (!selectedTopic.getIssue().equals(forceTopic.getIssue())) {
            navigateToIssueHolder(forceTopic.getIssue());
            selectTopic(forceTopic, false, anchor, searchItem);
        } else {
            selectTopic(forceTopic, ApplicationSettings.getInstance().isNavigateNextTopic(), anchor, searchItem);
        }
    }

    public void showExercise(ILPExercise exercise, ILPSharingTransaction sharingTransaction) {
        // Wraps the single exercise in a one-element list so both entry points share
        // showExercises.
        List<ILPExercise> exercises = new ArrayList<>();
        exercises.add(exercise);
        showExercises(exercises, sharingTransaction);
    }

    public void showExercises(List<ILPExercise> exercises, ILPSharingTransaction sharingTransaction) {
        // A null list is ignored. A non-empty list takes its course and holder from the first
        // exercise's issue. An empty list falls back to the current holder and the session course.
        if (exercises == null)
            return;

        ILPCourseDef course;
        ItemInfo holder;
        if (exercises.size() > 0) {
            ILPIssueDef issue = exercises.get(0).getIssue();
            try {
                // Reloads the issue from the database so getCourse is populated. An SQLException
                // is swallowed, and the issue object as it stands is used anyway.
                PersistenceManager.getInstance().getIssueDefDao().refresh(issue);
            } catch (SQLException e) {
            }
            course = issue.getCourse();
            holder = AppState.getInstance().getEnvironment().findHolderForCourse(course);
        } else {
            holder = AppState.getInstance().getEnvironment().findCurrentHolder();
            course = BookSession.getInstance().getCourse();
        }

        // Activate, then prepare the holder, then prepare the exercise view, so the events below
        // reach a prepared view.
        activateHolder(holder);
        prepareHolder(holder);
        prepareExerciseView();

        Map<String, Object> params = new HashMap<>();
        params.put("exercises", exercises);
        params.put("courseId", course.getCourseId());
        params.put("courseReference", course.getReference());

        if (sharingTransaction != null) {
            params.put("transaction", sharingTransaction);
        }

        // The simple UI opens a detail view, otherwise focus moves to the exercise list. In both
        // cases exerciseChanged follows with the same parameters.
        if (ApplicationSettings.getInstance().isSimpleUi()) {
            sendEvent("loadExerciseDetailview", params);
        } else {
            sendEvent("focusOnExercises", params);
        }

        sendEvent("exerciseChanged", params);
    }

    public void showExerciseGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup) {
        // Navigates to the issue (holder plus loadIssue event) and prepares its course's holder
        // before loadExercises is sent for the whole group.
        navigateToIssue(issue);
        prepareHolder(findHolderForCourse(issue.getCourse()));
        Map<String, Object> params = new HashMap<>();
        params.put("exerciseGroup", exerciseGroup);
        params.put("courseId", issue.getCourse().getCourseId());
        params.put("courseReference", issue.getCourse().getReference());
        sendEvent("loadExercises", params);
    }

    public void showExerciseInGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup, ILPExercise exercise) {
        // Same sequence as showExerciseGroup, but the loadExercises event also names the exercise
        // to select inside the group.
        navigateToIssue(issue);
        prepareHolder(findHolderForCourse(issue.getCourse()));
        Map<String, Object> params = new HashMap<>();
        params.put("exerciseGroup", exerciseGroup);
        params.put("courseId", issue.getCourse().getCourseId());
        params.put("courseReference", issue.getCourse().getReference());
        params.put("exercise", exercise);
        sendEvent("loadExercises", params);
    }

    public void activateHolder(ItemInfo holder) {
        // A null holder is logged and ignored. Otherwise the course is looked up from the holder's
        // label and reference. A blank label, a failed lookup or a schema error leave newCourse
        // null, which counts as a course change.
        if (holder == null) {
            LOG.warn("Empty holder, ignoring");
            return;
        }

        ILPCourseDef currentCourse = BookSession.getInstance().getCourse();
        BookSession.getInstance().getIssue();

        //- restore last course, if any
        ILPCourseDef newCourse = null;
        try {
            String courseId = holder.getLabel();
            String courseReference = holder.getDescription();
            // Holders with a null or empty label skip the repository lookup entirely, so they
            // activate with no course.
            if (courseId != null && courseId.length() > 0) {
                newCourse = BookRepository.getInstance().findCourseByIdAndReference(courseId, courseReference);
            }
        } catch (SchemaException e) {
            LOG.error("Could not retrieve course with courseId: " + holder.getLabel() + ", courseReference: " + holder.getDescription(), e);
        }

        // Example: moving from a course holder to a label-less holder gives newCourse null, so
        // courseChanged is true. Re-activating the holder of the session's course gives false.
        boolean courseChanged = newCourse == null || !newCourse.equals(currentCourse);

        // Deactivation is requested only if a previous course existed and it changes. It runs
        // before setCourse, so handlers still find the old course in the session.
        if (currentCourse != null && courseChanged) {
            notifyTabDeactivating(currentCourse.getCourseId(), currentCourse.getReference());
        }

        BookSession.getInstance().setCourse(newCourse);
        if (newCourse != null) {
            // The course's mandant configuration is applied through ILPInitializer before any
            // issue is shown.
            MandantConfig mandantConfig = AppContext.getInstance().getMandantRegistry().getMandant(newCourse.getMandantId());
            ILPInitializer.getInstance().setMandant(mandantConfig, true);
            // In every case this evaluates to the course's force-load issue, which may be null. A
            // null result is replaced by the issue stored in CourseSettings for the course, and a
            // schema error there leaves it null.
            ILPIssueDef issue = courseChanged || newCourse.getForceLoadIssue() != null ? newCourse.getForceLoadIssue() : null;
            if (issue == null) {
                try {
                    //Restore last issue of course
                    issue = CourseSettings.getInstance().findIssue(newCourse.getCourseId(), newCourse.getReference(), "");
                } catch (SchemaException e) {
                    LOG.warn("Could not fetch currentIssue from settings", e);
                }
            }
            // select first topic of forced issue
            if (newCourse.getForceLoadIssue() != null) {
                // With a forced issue, only the first topic whose order is 1 is marked selected in
                // the repository. A failure to mark it is logged, and the loop stops after that
                // topic.
                for (ILPTopic topic : issue.getTopics()) {
                    if (topic.getOrder() == 1) {
                        try {
                            BookRepository.getInstance().selectTopic(topic);
                        } catch (SchemaException e) {
                            LOG.error("Could not mark selected topic: " + topic.getTitle());
                        }
                        break;
                    }
                }
            }

            // Shows the issue and writes it into the session, and resets the session course to the
            // issue's own course.
            if (issue != null) {
                showIssue(issue);
                BookSession.getInstance().setIssue(issue);
                BookSession.getInstance().setCourse(issue.getCourse());
            }
        } else {
            // With no course, null is passed so the issue view is cleared.
            showIssue((ILPIssueDef) null);
        }

        // The perspective id is the holder's URL. Bootstrap switches to it only after the session
        // has been updated.
        String perspectiveId = getPerspectiveId(holder);
        AppState.getInstance().getBootstrap().startWith(perspectiveId);

        // Each condition sends its own tabActivated request, so a changed course on an enabled
        // holder produces two requests.
        if (courseChanged) {
            notifyTabActivated(holder.getLabel(), holder.getDescription());
        }

        if (holder.isEnabled()) {
            notifyTabActivated(holder.getLabel(), holder.getDescription());
        }
    }

    private void notifyTabActivated(String courseId, String courseReference) {
        // Skipped only when both values are null; a single null value is still sent. It uses
        // requestEvent rather than sendEvent.
        if (courseId == null && courseReference == null)
            return;

        Map<String, Object> params = new HashMap<>();
        params.put("courseId", courseId);
        params.put("courseReference", courseReference);

        requestEvent("tabActivated", params);
    }

    private void notifyTabDeactivating(String courseId, String courseReference) {
        // Counterpart to notifyTabActivated with the same null rule, sent as a "tabDeactivating"
        // request.
        if (courseId == null && courseReference == null)
            return;

        Map<String, Object> params = new HashMap<>();
        params.put("courseId", courseId);
        params.put("courseReference", courseReference);

        requestEvent("tabDeactivating", params);
    }

    public void activateCourse(ILPCourseDef course) {
        // Logs an error instead of activating when no holder matches the course; course must not
        // be null.
        ItemInfo holder = findHolderForCourse(course);
        if (holder != null) {
            activateHolder(holder);
        } else {
            LOG.error("No holder found for course: " + course.getCourseId() + ", reference: " + course.getReference());
        }
    }

    public void navigateToIssueHolder(ILPIssueDef selectedIssue) {
        try {
            // An issue without a loaded course is refreshed from the database first so the course
            // id and reference can be read. Any failure, including a still-missing course, is
            // caught and logged.
            if (selectedIssue.getCourse() == null) {
                PersistenceManager.getInstance().getIssueDefDao().refresh(selectedIssue);
            }

            ItemInfo holder = findHolderByCourse(selectedIssue.getCourse().getCourseId(), selectedIssue.getCourse().getReference());
            if (holder != null) {
                // For a matching holder, the issue is shown and stored in the session. The holder
                // is then looked up again, and the perspective starts with its URL.
                showIssue(selectedIssue);
                BookSession.getInstance().setIssue(selectedIssue);
                holder = findHolderByCourse(selectedIssue.getCourse().getCourseId(), selectedIssue.getCourse().getReference());
                getPerspectiveManager().startWith(holder.getUrl());
            } else {
                LOG.warn("No holder found for issue: " + selectedIssue.getIssueId());
            }

        } catch (Exception e) {
            LOG.error("Could not navigate to Holder with issue: " + selectedIssue, e);
        }

    }

    public void navigateToCurrentIssue() {
        // With a current holder, it is activated and shown, then the main view. Without one, the
        // app website URL is loaded instead, and a malformed URL falls back to the home view.
        ItemInfo holder = findCurrentHolder();
        if (holder != null) {
            activateHolder(holder);
            showHolder(holder);
            showMainView();
        } else {
            String url = AuthSettings.getInstance().getAppWebsiteUrl();
            try {
                loadRequest(UrlRequest.of(new URL(url)));
            } catch (MalformedURLException e) {
                LOG.warn("Could not navigate to url: " + url, e);
                showHome();
            }

        }

    }

    public void navigateFromPortalToCourse(ILPCourseDef course) {
        // A null course is logged and ignored. The session course is set first so
        // navigateToCurrent finds this course's holder. The issue from CourseSettings is loaded
        // only if one exists.
        if (course == null) {
            LOG.warn("navigateFromPortalToIssue with null course called");
            return;
        }
        try {
            BookSession.getInstance().setCourse(course);
            ILPIssueDef currentIssue = CourseSettings.getInstance().findCurrentIssue(course.getCourseId(), course.getReference(), true);

            navigateToCurrent();
            if (currentIssue != null) {
                navigateToIssue(currentIssue);
            }
        } catch (Exception e) {
            LOG.error("Could not navigate to course: " + course, e);
        }
    }


    public void navigateFromPortalToIssue(ILPIssueDef issue) {
        if (issue == null) {
            LOG.warn("navigateFromPortalToIssue with null issue called");
            return;
        }
        try {
            // Captures the previously current issue before the course switch, so switchIssue
            // compares against it; equal issues make it a no-op.
            ILPIssueDef currentIssue = CourseSettings.getInstance().getCurrentIssue();
            navigateFromPortalToCourse(issue.getCourse());
            switchIssue(issue, currentIssue);
        } catch (Exception e) {
            LOG.error("Could not navigate to issue: " + issue, e);
        }
    }

    public void showNote(ILPNote note, boolean openPopup) {
        // The note must not be null. Topic notes open their topic, others open their exercise.
        // noteSelected then carries every field, null ones included, and the openPostit flag.
        if (note.getTopic() != null) {
            navigateToTopic(note.getTopic(), null);
        } else {
            showExercise(note.getExercise(), null);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("note", note);
        params.put("topic", note.getTopic());
        params.put("exercise", note.getExercise());
        params.put("issue", note.getIssue());
        params.put("openPostit", openPopup);
        sendEvent("noteSelected", params);
    }

    public void navigateToCurrent() {
        // Alias kept for callers. It runs the full navigateToCurrentIssue sequence.
        navigateToCurrentIssue();
    }

    public ItemInfo findCurrentHolder() {
        // The course comes from the session, otherwise from CourseSettings; with neither, the
        // result is null.
        ILPCourseDef currentCourse = BookSession.getInstance().getCourse();

        if (currentCourse == null) {
            currentCourse = CourseSettings.getInstance().getCurrentCourse();
        }
        if (currentCourse != null) {
            //Check for existing course perspective
            ItemInfo holder = findHolderByCourse(currentCourse.getCourseId(), currentCourse.getReference());
            // A course with loaded content but no holder yet gets a tab order and is shown through
            // showCourse, and the lookup is then repeated.
            if (holder == null && CourseAccess.hasLoadedContent(currentCourse)) {
                try {
                    if (currentCourse.getTabOrder() == null) {
                        // Example: highest stored tab order 3 gives 4, placing the course after
                        // the existing ones. A failed database update is only logged, and
                        // showCourse still runs.
                        currentCourse.setTabOrder(BookRepository.getInstance().getHighestTabOrder() + 1);
                        PersistenceManager.getInstance().getCourseDefDao().update(currentCourse);
                    }
                } catch (SQLException e) {
                    LOG.warn("Could not update course for tabOrder: " + currentCourse, e);
                }
                showCourse(currentCourse);
            }

            holder = findHolderByCourse(currentCourse.getCourseId(), currentCourse.getReference());
            // If there is still no match and more than one holder exists, index 1 is returned.
            // Example: holders [A, B, C] with no match return B. Index 0 is never chosen by this
            // fallback.
            if (holder == null && holders.size() > 1) {
                //Fall back to the second holder
                holder = holders.get(1);
            }
            return holder;
        }

        return null;
    }

    public ItemInfo findHolderById(String perspectiveId) {
        // Exact match on the holder URL. Unlike findHolderByPerspectiveId, a miss returns null
        // without logging.
        for (ItemInfo h : getHolders()) {
            if (h instanceof ItemInfo) {
                ItemInfo lh = h;
                if (lh.getUrl().equals(perspectiveId)) {
                    return lh;
                }
            }
        }
        return null;
    }

    public String getPerspectiveId(ItemInfo holder) {
        return holder.getUrl();
    }

    public ItemInfo findHolderForCourse(ILPCourseDef course) {
        // The course must not be null. It delegates with the course's id and reference.
        return findHolderByCourse(course.getCourseId(), course.getReference());
    }

    public ItemInfo findHolderByCourse(String courseId, String courseReference) {
        // Both arguments are the receivers of equals, so they must be non-null. The first holder
        // whose label and description both match wins, and a miss logs a warning and returns null.
        for (ItemInfo holder : holders) {
            if (courseId.equals(holder.getLabel()) && courseReference.equals(holder.getDescription())) {
                return holder;
            }
        }
        LOG.warn(String.format(Locale.ENGLISH, "Could not find matching holder for courseId: %s, courseReference: %s", courseId, courseReference));
        return null;
    }

    public ItemInfo findHolderByPerspectiveId(String perspectiveId) {
        // Matches the holder URL against the perspective id; perspectiveId must be non-null, and a
        // miss is logged.
        for (ItemInfo holder : holders) {
            if (perspectiveId.equals(holder.getUrl())) {
                return holder;
            }
        }
        LOG.warn(String.format(Locale.ENGLISH, "Could not find matching holder for perspectiveId: %s", perspectiveId));
        return null;
    }

    public List<ItemInfo> getHolders() {
        return holders;
    }

    public void navigateToIssue(ILPIssueDef issue) {
        // Opens the issue's holder first, then sends loadIssue so the loaded content lands in that
        // perspective.
        navigateToIssueHolder(issue);
        loadIssue(issue);
    }

    /**
     * Reloads the current issue of the session
     */
    public void reloadCurrentCourse() {
        // A null session issue is passed through unchanged into the reloadIssue event.
        ILPIssueDef issue = BookSession.getInstance().getIssue();
        reloadIssue(issue);
    }

    private void loadIssue(ILPIssueDef issue) {
        // Private event wrapper used by navigateToIssue and switchIssue.
        Map<String, Object> params = new HashMap<>();
        params.put("issue", issue);
        sendEvent("loadIssue", params);
    }

    public void reloadIssue(ILPIssueDef currentIssue) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", currentIssue);
        sendEvent("reloadIssue", params);
    }

    public void changeTopic(ILPTopic topic, boolean force) {
        // The force flag travels with topicChanged. Unlike selectTopic, no issueChanged or
        // synchToc is sent.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", topic.getIssue());
        params.put("topic", topic);
        params.put("force", force);
        sendEvent("topicChanged", params);
    }

    public void reloadCurrentTopic(ILPIssueDef issue) {
        Map<String, Object> params = new HashMap<>();
        params.put("issue", issue);
        sendEvent("reloadCurrentTopic", params);
    }

    public void reloadCurrentExercise(ILPIssueDef issue) {
        Map<String, Object> params = new HashMap<>();
        params.put("issue", issue);
        sendEvent("reloadCurrentExercise", params);
    }

    public void searchTopics(String searchText, boolean storeRecentSearchItem) {
        // Searches in the holder that AppState's environment reports as current.
        searchInHolder(searchText, storeRecentSearchItem, AppState.getInstance().getEnvironment().findCurrentHolder());
    }

    public void searchTopicsInCourse(String searchText, boolean storeRecentSearchItem, String courseId, String courseReference) {
        searchInHolder(searchText, storeRecentSearchItem, findHolderByCourse(courseId, courseReference));
    }

    private void searchInHolder(String searchText, boolean storeRecentSearchItem, ItemInfo holder) {
        // The holder must not be null. It is selected before the search event, and the
        // storeRecentSearchItem flag travels under the key "ebook".
        selectHolder(holder);
        Map<String, Object> params = new HashMap<>();
        params.put("searchText", searchText);
        params.put("ebook", storeRecentSearchItem);
        params.put("courseId", holder.getLabel());
        params.put("courseReference", holder.getDescription());
        sendEvent("search", params);
    }

    public void searchLexikon(String searchText) {
        try {
            // The course is resolved from a fixed course id. If no course or no holder is found, a
            // message is shown instead; any exception is logged.
            ILPCourseDef currentCourse = BookRepository.getInstance().findMostAppropriateCourse("LABU");
            if (currentCourse == null) {
                AppContext.getInstance().getMenu().showMessage("message.course.not.loaded", "Lexikon ABU");
                return;
            }
            getPerspectiveManager();
            String perspectiveId = CourseKeys.perspectiveKey(currentCourse);

            // The holder is found by the course's perspective key and activated. A title match
            // selects the topic directly, otherwise a search event is sent to the holder.
            ItemInfo holder = findHolderById(perspectiveId);
            if (holder != null) {
                activateHolder(holder);
                ILPTopic topic = BookRepository.getInstance().findTopicByTitle(searchText, -2, true, true, null, currentCourse);
                if (topic != null) {
                    //Navigate to Holder to change perspective
                    showHolder(holder);
                    selectTopic(topic, false, null, null);
                } else {
                    selectHolder(holder);
                    Map<String, Object> params = new HashMap<>();
                    params.put("searchText", searchText);
                    params.put("courseId", findHolderById(perspectiveId).getLabel());
                    params.put("courseReference", findHolderById(perspectiveId).getDescription());
                    sendEvent("search", params);
                }
            } else {
                AppContext.getInstance().getMenu().showMessage("message.course.not.loaded", "Lexikon ABU");
            }
        } catch (Exception e) {
            LOG.error("Could not fetch course for LABU", e);
        }
    }

    public ReportSender getReportSender() {
        // A new ReportSender is requested from the database provider on each call.
        return AppContext.getInstance().getDatabaseProvider().createReportSender();
    }

    public void sendMail(String to) throws ServiceException {
        // Sends an empty body with a subject formatted from the application name and program
        // version; a ServiceException propagates to the caller.
        getReportSender().sendReportTo("",
                ch.miretec.ilp.base.app.Localizer.getCommon().getFormatted("label.aboutApp.sendMail.subject",
                        ch.miretec.ilp.base.text.ProgramInfo.getApplicationName(),
                        ch.miretec.ilp.base.text.ProgramInfo.getProgramVersion()),
                to);
    }

    public void sendFeedbackMail() {
        String label_mail_feedbackFor = ch.miretec.ilp.base.app.Localizer.getCommon().get("label.mail.feedbackFor");
        String label_mail_feedbackText = ch.miretec.ilp.base.app.Localizer.getCommon().get("label.mail.feedbackText");

        // Example subject: label "Feedback for", title "App", version "2.1" give "Feedback for
        // App, Version 2.1". Recipients and cc come from AuthSettings, and a failure shows a
        // warning instead of throwing.
        String subject = String.format("%s %s, Version %s", label_mail_feedbackFor, AppContext.getInstance().getTitle(), ProgramInfo.getProgramVersion());
        String[] to = AuthSettings.getInstance().getFeedbackGeneralTo();
        String[] cc = AuthSettings.getInstance().getFeedbackGeneralCc();
        String feedback = label_mail_feedbackText;
        try {
            getReportSender().sendReportWithFiles(feedback, subject, to, cc);
            LOG.info("Sending feedback mail");
        } catch (ServiceException e) {
            LOG.warn("Error sending feedback mail: ", e);
            AppContext.getInstance().getMenu().showWarning("message.email.failed");
        }
    }

    public void sendRecommendationMail() {
        String brand = AppContext.getInstance().getTitle();
        String subject = String.format("%s %s", ch.miretec.ilp.base.app.Localizer.getCommon().get("label.mail.recommend"), brand);
        // The localized template is filled in order with title, owner genitive text, app website
        // URL and brand, so the template's placeholders must follow that order.
        String feedback = String.format(ch.miretec.ilp.base.app.Localizer.getCommon().get("label.mail.recommendText"),
                brand, AuthSettings.getText("label.app.owner.genitiv"), AuthSettings.getInstance().getAppWebsiteUrl(), AppContext.getInstance().getBrand());

        try {
            getReportSender().sendReport(feedback, subject);
            LOG.info("Sending recommendation mail");
        } catch (ServiceException e) {
            LOG.warn("Error sending recommendation mail: ", e);
            AppContext.getInstance().getMenu().showWarning("message.email.failed");
        }
    }

    public void sendProblemMail() {
        // zip the logs into temp dir
        File logsZip = new File(ProgramInfo.getTempDir(), "logs.zip");
        // Collects every file directly inside the working dir's ".logs" folder; the null extension
        // filter accepts all names, and false disables recursion.
        Collection<File> logs = FileUtils.listFiles(new File(AppContext.getInstance().getWorkingDir(), ".logs"), null, false);
        try {
            // A zip failure is only logged. The mail below is still sent with the zip path,
            // whether or not the file was written.
            FileHelper.zipFiles(logs, logsZip);
        } catch (IOException e) {
            LOG.error("Could not generate zipFile of logs. " + e);
        }

        // get data for mail
        String brand = AppContext.getInstance().getTitle();
        String subject = String.format("%s %s", ch.miretec.ilp.base.app.Localizer.getCommon().get("label.mail.problemWith"), brand);
        // Template arguments in order: brand, owner genitive, app website URL, brand again.
        String feedback = String.format(ch.miretec.ilp.base.app.Localizer.getCommon().get("label.mail.problemText"),
                AppContext.getInstance().getBrand(),  AuthSettings.getText("label.app.owner.genitiv"), AuthSettings.getInstance().getAppWebsiteUrl(), AppContext.getInstance().getBrand());
        String[] recipients = AuthSettings.getInstance().getFeedbackTechnicalTo();
        String[] cc = AuthSettings.getInstance().getFeedbackTechnicalCc();
        String path = logsZip.getAbsolutePath();

        // send mail
        try {
            // Uses the technical recipients and attaches the zip by absolute path; failures show a
            // warning.
            getReportSender().sendReportWithFilesTo(feedback, subject, recipients, cc, path);
            LOG.info("Sending problem mail");
        } catch (ServiceException e) {
            LOG.warn("Error sending problem mail: ", e);
            AppContext.getInstance().getMenu().showWarning("message.email.failed");
        }
    }

    public void showEbookDetail(ILPIssueDef issue) {
        // Requires both the issue and its course. It switches to the main view before storing the
        // issue in the session.
        if (issue == null || issue.getCourse() == null) {
            LOG.warn("Issue or course is null for showDetailViewEBook");
            return;
        }

        //Ensure main view is selected
        showMainView();
        BookSession.getInstance().setIssue(issue);

    }


    public void navigateToLink(ILPLink link, Map<String, String> extras, ResourceStore requestHandler) {
        // A null link or null URL is logged and ignored.
        if (link == null || link.getUrl() == null) {
            LOG.warn("Cannot show empty link");
            return;
        }

        String url = link.getUrl();
        if (url.startsWith("userData://")) {
            url = AppUtils.fromUserDataUri(url);
        } else if (url.startsWith("sharedData://")) {
            TextUtils.checkSharedDataUri(url);
            url = AppUtils.fromSharedDataUri(url);
        }
        url = TextUtils.urlDecode(url);

        // Answer links show the resource for the answer's exercise, topic links for the topic, and
        // anything else with an empty title.
        if (link.getAnswer() != null) {
            showExerciseResource(url, link.getAnswer().getQuestion().getExercise(), extras, requestHandler);
        } else if (link.getTopic() != null) {
            showTopicResource(url, link.getTopic(), extras, requestHandler);
        } else {
            showResourceInternal(url, null, null, "", extras, requestHandler);
        }

    }

    private void showExerciseResource(String url, ILPExercise exercise, Map<String, String> extras, ResourceStore requestHandler) {
        // Example title: group singular name "Exercise", id "3", title "Fractions" give "Exercise
        // 3: Fractions".
        String prefix = exercise.getExerciseGroup().localizedSingularName() + " " + exercise.getExerciseId();
        showResourceInternal(url, null, exercise, prefix + ": " + exercise.getTitle(), extras, requestHandler);
    }

    public void openTopicResource(String url, ILPTopic topic, ResourceStore requestHandler) {
        showTopicResource(url, topic, null, requestHandler);
    }

    private void showTopicResource(String url, ILPTopic topic, Map<String, String> extras, ResourceStore requestHandler) {
        // The title is "issue title: topic title"; the topic and its issue must be non-null.
        showResourceInternal(url, topic, null, topic.getIssue().getTitle() + ": " + topic.getTitle(), extras, requestHandler);
    }

    private void showResourceInternal(String url, ILPTopic topic, ILPExercise exercise, String title, Map<String, String> extras, ResourceStore requestHandler) {

        String mediaType = NumberParser.mimeTypeOf(url);
        try {
            if (ProgramInfo.isImageMime(mediaType)) {
                // The image cache is tried with the URL as given, then with backslashes turned
                // into slashes, then with slashes turned into backslashes, so either separator
                // style finds the entry.
                ImageResource imageResource = ImageResource.fromCache(url);
                if (imageResource == null) {
                    imageResource = ImageResource.fromCache(url.replace("\\", "/"));
                }
                if (imageResource == null) {
                    imageResource = ImageResource.fromCache(url.replace("/", "\\"));
                }

                // With extras, the image opens modally for the topic or the exercise, and neither
                // leaves nothing shown. Example: xPath "p", imagePath "a.png", width 100, height
                // 50 give "p&imagePath=a.png&imageWidth=100&imageHeight=50"; a missing key formats
                // as "null".
                if (extras != null) {
                    //Reopen if extra coords are given
                    String imageParams = String.format("%s&imagePath=%s&imageWidth=%s&imageHeight=%s",
                            extras.get("xPath"),
                            extras.get("imagePath"),
                            extras.get("imageWidth"),
                            extras.get("imageHeight"));
                    if (topic != null) {
                        showImageForTopic(imageResource, title, imageParams, topic, true);

                    } else if (exercise != null) {
                        showImageForExercise(imageResource, title, imageParams, exercise, true);
                    }
                } else {
                    // Without extras the image is shown as a file by its URL, not from the cached
                    // ImageResource.
                    showFileWithTitle(url, title);
                }
            } else if (ProgramInfo.isVideoMime(mediaType)) {
                // Video and audio follow the same rule: the external-opening setting hands the URL
                // to the resource helper, otherwise it is played in-app as a URI.
                if (ApplicationSettings.getInstance().isOpenResourcesExternally()) {
                    AppContext.getInstance().getResourceHelper().loadFromLocation(url);
                } else {
                    playVideoUri(TextUtils.toUri(url), title);
                }
            } else if (ProgramInfo.isAudioMime(mediaType)) {
                if (ApplicationSettings.getInstance().isOpenResourcesExternally()) {
                    AppContext.getInstance().getResourceHelper().loadFromLocation(url);
                } else {
                    playAudioUri(TextUtils.toUri(url), title);
                }
            } else if (url.startsWith("content://")) {
                showFileWithTitle(url, title);
            } else {
                openUrlOrFile(url, requestHandler);
            }
        } catch (Exception e) {
            LOG.warn("Could not show resource: " + TextUtils.abbreviate(url) + ", " + e);
        }
    }

    public String resolveUploadPath(String uploadFilePath, ILPIssueDef issue) throws IOException {
        // Only with cloud services and media sync enabled is the file copied into app storage.
        // Otherwise, or if the user declines, the original path is returned. A failed copy throws
        // IOException.
        File uploadFile = new File(uploadFilePath);

        AuthSettings appSettings = AuthSettings.getInstance();
        boolean hasCloudServices = appSettings.hasCloudServices();
        boolean isFreeTrial = appSettings.getLinkedCloudService() == CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE;

        if (hasCloudServices && appSettings.isCloudSyncMedia()) {
            boolean isFolders = AppContext.getInstance().getFolders().hasSizeLimit();
            String i18nKey = "question.uploadImageToCloud";
            // The free trial is detected by no linked cloud service and only changes which
            // question text is asked.
            if (isFreeTrial) {
                i18nKey = "question.prepare.uploadImageToCloud";
            }

            long maxSize = appSettings.getMaxFileSize();
            // The size limit applies only when the folders report one. Example: a max of 10485760
            // bytes is shown as "10" MB, and the original path is then returned.
            if (uploadFile.length() >= maxSize && isFolders) {
                String sizeInMb = "" + (maxSize / 1024 / 1024);
                AppContext.getInstance().getMenu().showMessage("message.cloud.synch.media.sizeExceeded", sizeInMb);
            } else if (AppContext.getInstance().getMenu().askQuestion(i18nKey)) {
                // save file in app folder instead upload path
                String userDataPath = CourseAccess.getUserDataPath(issue);
                // The copy goes under the user data dir in the issue's user data path, named by
                // FileHelper.cacheFileName, and overwrites any existing file.
                File userDataRoot = new File(AppContext.getInstance().getFolders().getUserDataDir(), userDataPath);
                String fileName = FileHelper.cacheFileName(uploadFilePath);
                File upLoadedFilePath = new File(userDataRoot, fileName);

                FileUtils.copyFile(uploadFile, upLoadedFilePath);

                String containerFolder = upLoadedFilePath.getAbsolutePath();
                String containerBasePath = AppContext.getInstance().getFolders().getBaseDir().toString();
                // Inside the base dir, the path is returned as a userData URI with forward slashes
                // so navigateToLink can convert it back. Outside it, the absolute path is
                // returned.
                if (containerFolder.startsWith(containerBasePath)) {
                    String uriFilePath = AppUtils.toUserDataUri(containerFolder);
                    uriFilePath = uriFilePath.replace("\\", "/");
                    return uriFilePath;
                } else {
                    return containerFolder;
                }
            }
        }

        return uploadFilePath;

    }

    private void openUrlOrFile(String url, ResourceStore requestHandler) {
        try {
            // Non-external URLs go to the local handler: file URLs open as a local file, other
            // schemes through openUri.
            if (!AppUtils.isExternalUrl(url)) {
                try {
                    URI uri = TextUtils.toUri(url);
                    if (uri.toURL().getProtocol().equals("file")) {
                        File f = FileHelper.toLocalFile(url);
                        AppContext.getInstance().getResourceHelper().loadFile(f);
                    } else {
                        AppContext.getInstance().getResourceHelper().openUri(uri);
                    }
                } catch (Exception e) {
                    //Fallback to open url instead of file
                    LOG.error("Could not open file: " + url + ": " + e.getMessage());
                    // If that fails, the string is loaded as a URL through the request handler; a
                    // failure there reaches the outer catch.
                    requestHandler.loadRequest(UrlRequest.of(new URL(url)));
                }
            } else {

                URL httpUrl;
                try {
                    // External URLs that do not parse as URLs are turned into file URLs before
                    // loading.
                    httpUrl = new URL(url);
                } catch (Exception e) {
                    httpUrl = FileUrls.toFileUrl(url);
                }

                requestHandler.loadRequest(UrlRequest.of(httpUrl));
            }
        } catch (Exception e) {
            // Every failure ends here with a log entry and a warning message, not an exception.
            LOG.warn("Invalid url: " + url + ". " + e.getLocalizedMessage());
            AppContext.getInstance().getMenu().showWarning("message.open.url.error");
        }
    }

    public void showResourceImage(ILPResource resource, String params) {
        // The image is built from the resource's bytes, named by its href, and titled with the
        // issue title.
        ImageResource imageResource = ImageResource.fromBytesNamed(resource.getData(), resource.getHref());
        showImageWithTitle(imageResource, resource.getIssue().getTitle(), params);
    }

    public void switchIssue(ILPIssueDef selectedIssue, ILPIssueDef issueToResetTo) {
        // Equal issues return at once; selectedIssue must be non-null, while issueToResetTo may be
        // null.
        if (selectedIssue.equals(issueToResetTo)) {
            return;
        }

        // The session issues are synced before the new issue is stored. The holder switches only
        // without a previous issue or when the course differs, but loadIssue is sent in every
        // case.
        BookSession.getInstance().syncIssues(selectedIssue);

        BookSession.getInstance().setIssue(selectedIssue);

        if (issueToResetTo == null ||
                !selectedIssue.getCourse().equals(issueToResetTo.getCourse())) {
            navigateToIssueHolder(selectedIssue);
        }

        loadIssue(selectedIssue);
    }

    public void searchGoogle(String searchText) {
        try {
            // Builds a Google search request in the configured language; failures are logged.
            UrlRequest request = SearchUrls.buildGoogleSearchUrl(searchText, AuthSettings.getInstance().getLanguage());
            loadRequest(request);
        } catch (Exception e) {
            LOG.error("Could not build request for google, using searchText: " + searchText, e);
        }
    }

    public void searchWiki(String searchText) {
        try {
            // Same as searchGoogle but with a Wikipedia search URL.
            loadRequest(SearchUrls.buildWikipediaSearchUrl(searchText, AuthSettings.getInstance().getLanguage()));
        } catch (Exception e) {
            LOG.error("Could not build request for wiki, using searchText: " + searchText, e);
        }
    }

    /**
     * Selects specified topic and sends issue, toc and topic change events
     */
    public void selectTopic(ILPTopic selectedTopic, boolean scrollToTop, String anchor, SearchHit searchItem) {
        // markPreviousAsProcessed follows scrollToTop here, unlike navigateToTopicAt where it is
        // fixed true. No holder is activated, so the current holder must already show the topic's
        // course.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("topic", selectedTopic);
        params.put("issue", selectedTopic.getIssue());
        params.put("markPreviousAsProcessed", scrollToTop);

        if (anchor != null) {
            params.put("anchor", anchor);
        }

        if (searchItem != null) {
            params.put("searchItem", searchItem);
        }

        // In the simple UI the topic is also marked selected in the repository; a failure there is
        // logged and the events still go out.
        if (ApplicationSettings.getInstance().isSimpleUi()) {
            try {
                BookRepository.getInstance().selectTopic(selectedTopic);
            } catch (SchemaException e) {
                LOG.warn("Could not mark topic as selected, reason: " + e);
            }
        }
        sendEvent("issueChanged", params);
        sendEvent("synchToc", params);
        sendEvent("topicChanged", params);
    }

    public void selectExercise(ILPExercise selectedExercise) {
        // Only the exercise travels; listeners get no issue or course.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("exercise", selectedExercise);
        sendEvent("selectExercise", params);
    }

    public void deleteAllMarkers() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Targets the session's current issue, which may be null.
        params.put("issue", BookSession.getInstance().getIssue());
        sendEvent("deleteAllMarkers", params);
    }

    public void updateMarkerColor() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Same event shape as deleteAllMarkers, aimed at the session's current issue.
        params.put("issue", BookSession.getInstance().getIssue());
        sendEvent("updateMarkerColor", params);
    }

    public void openResource(ILPResource resource, boolean openExternal) {
        try {
            // Asset-backed video or audio plays in-app unless external opening is requested.
            // Everything else is downloaded or opened, and failures are logged.
            if (!openExternal && ProgramInfo.isVideoMime(resource.getMediaType()) && resource.isAssetResource()) {
                playMovie(resource);
            } else if (!openExternal && ProgramInfo.isAudioMime(resource.getMediaType()) && resource.isAssetResource()) {
                playAudioResource(resource);
            } else {
                downloadOrOpenResource(resource);
            }
        } catch (Exception e) {
            LOG.error("Could not open requested resource: " + resource.getHref(), e);
        }
    }

    /**
     * Opens streaming url for movie
     *
     * @param resource movie
     */
    protected void playMovie(ILPResource resource) {
        try {
            // A null stream URL and any failure both show the resource-not-found message.
            URL sourceURL = ResourceDownloader.getInstance().getStreamUrl(resource);
            if (sourceURL != null) {
                playVideoUri(TextUtils.toUri(sourceURL.toString()), resource.getTitle());
            } else {
                AppContext.getInstance().getMenu().showMessage("message.asset.resourceNotFound");
            }
        } catch (Exception e) {
            LOG.warn("Could not open resource for playing movie: " + resource.getHref(), e);
            AppContext.getInstance().getMenu().showMessage("message.asset.resourceNotFound");
        }
    }

    private void playAudioResource(ILPResource resource) {
        // On other platforms a locally present href opens directly. Otherwise the resource is
        // downloaded only when external access is allowed, or a no-network notice is shown.
        // Elsewhere the stream URL is played.
        if (ProgramInfo.isOtherPlatform()) {
            if (ResourceDownloader.getInstance().hasHref(resource)) {
                AppContext.getInstance().getResourceHelper().loadFromLocation(resource.getHref());
            } else if (SystemInfo.getInstance().isExternalAccessAllowed()) {
                AppContext.getInstance().getResourceHelper().downloadAndOpen(resource);
            } else {
                AppContext.getInstance().getMenu().showNotice("message.license.noNetwork");
            }
        } else {
            try {
                URL sourceURL = ResourceDownloader.getInstance().getStreamUrl(resource);
                if (sourceURL != null) {
                    playAudioUri(sourceURL.toURI(), resource.getTitle());
                } else {
                    AppContext.getInstance().getMenu().showMessage("message.asset.resourceNotFound");
                }
            } catch (Exception e) {
                LOG.warn("Could not open resource for playing audio: " + resource.getHref(), e);
                AppContext.getInstance().getMenu().showMessage("message.asset.resourceNotFound");
            }
        }
    }

    public void playAudioUri(URI uri, String title) {
        try {
            // Converts the URI to a URL for the resource helper; a malformed URI is logged and
            // nothing plays.
            playUrl(uri.toURL(), title);
        } catch (MalformedURLException e) {
            LOG.warn("Could not play audio uri: " + uri + ". Reason: " + e);
        }
    }

    private void playUrl(URL url, String title) {
        // Hands the URL to the resource helper; the title is not passed on.
        AppContext.getInstance().getResourceHelper().openUrl(url);
    }

    private void downloadOrOpenResource(ILPResource resource) {
        // Both branches show the same progress message. Resources without a local href are
        // downloaded then opened, the rest load from their stored location.
        if (!ResourceDownloader.getInstance().hasHref(resource)) {
            AppContext.getInstance().getMenu().showMessage("portal.download.resource.progress", resource.getIdentifier());
            AppContext.getInstance().getResourceHelper().downloadAndOpen(resource);
        } else {
            AppContext.getInstance().getMenu().showMessage("portal.download.resource.progress", resource.getIdentifier());
            AppContext.getInstance().getResourceHelper().loadFromLocation(resource.getHref());
        }
    }

    public void openUrl(URL url) {
        AppContext.getInstance().getResourceHelper().openUrl(url);
    }

    public void openApplicationUrl(String urlString, boolean showConfirmDialog) {
        // The confirmation flag becomes askTopicJump; no listener is passed.
        handleApplicationUrl(urlString, null, showConfirmDialog);
    }

    /**
     * Handles application urls: course urls navigate to the course, portal urls show the home view.
     *
     * @param urlString    to handle
     * @param listener     unused
     * @param askTopicJump if true, asks before jumping to the found topic, exercise, note or resource
     */
    private void handleApplicationUrl(String urlString, UiListener listener, boolean askTopicJump) {
        try {
            //Remove url prefix or scheme
            String url = TextUtils.substringAfter(urlString, AuthSettings.getInstance().getUrlPrefix());
            // If stripping the configured URL prefix leaves an empty string, the text after "://"
            // is used instead.
            if (StringUtils.isEmpty(url))
                url = TextUtils.substringAfter(urlString, "://");
            LOG.info("Handling applicationUrl: " + urlString);

            // The remaining path is routed: "course/" goes to navigateToCourse, "portal/" to the
            // home view, anything else is logged. Exceptions are logged as warnings.
            if (url.startsWith("course/")) {
                navigateToCourse(url, askTopicJump);
            } else if (url.startsWith("portal/")) {
                showHome();
            } else {
                LOG.warn("Undefined applicationURL: " + urlString);
            }
        } catch (Exception e) {
            LOG.warn("Could not open application url: " + urlString, e);
        }
    }

    private void navigateToCourse(String url, boolean askTopicJump) throws SchemaException {

        // Each value is cut out of the URL by its marker segment and the terminators given;
        // segments absent from the URL yield whatever TextUtils returns for no match.
        String courseId = TextUtils.substringBetween(url, "course/", "/");
        String courseReference = TextUtils.substringBetween(url, "courseReference/", "/");
        String issueId = TextUtils.substringBetween(url, "issueId/", "/");
        String topicTag = TextUtils.substringBetweenAny(url, "topicTag/", "/?");
        String topicId = TextUtils.substringBetweenAny(url, "topicId/", "/?");
        String topicTitle = TextUtils.substringBetweenAny(url, "topicTitle/", "/?");
        String noteKey = TextUtils.substringBetweenAny(url, "noteKey/", "?");
        String exerciseGroup = TextUtils.substringBetweenAny(url, "exerciseGroup/", "/?");
        String exerciseId = TextUtils.substringBetweenAny(url, "exerciseId/", "?");
        String exerciseReference = TextUtils.substringBetweenAny(url, "exerciseReference/", "?");
        String preferredTopicTitle = TextUtils.substringBetweenAny(url, "topicFind/", "/?");
        String searchText = TextUtils.substringBetweenAny(url, "searchTopics/", "/?");
        String asset = TextUtils.substringBetweenAny(url, "asset/", "/?");

        // Query parameters with defaults: ebook false, reinstall false, synch true.
        DefaultValueMap<String, String> params = TextUtils.parseParams(url);
        String ebook = params.getOrElse("ebook", "false");
        String reinstall = params.getOrElse("reinstall", "false");
        String synch = params.getOrElse("synch", "true");

        searchText = TextUtils.urlDecode(searchText).trim();
        topicTitle = TextUtils.urlDecode(topicTitle).trim();
        topicId = TextUtils.urlDecode(topicId).trim();
        preferredTopicTitle = TextUtils.urlDecode(preferredTopicTitle).trim();
        asset = TextUtils.urlDecode(asset).trim();

        // Boolean.parseBoolean accepts only "true", ignoring case, so any other value, such as
        // "1", reads as false.
        boolean isEbook = Boolean.parseBoolean(TextUtils.urlDecode(ebook).trim());
        boolean isReinstall = Boolean.parseBoolean(reinstall);
        boolean isSynch = Boolean.parseBoolean(synch);

        //---Synch

        List<ILPIssueDef> issues = new ArrayList<>();

        BookRepository bookRepository = BookRepository.getInstance();
        ILPCourseDef selectedCourse;
        // With a reference, the course must match id and reference exactly; otherwise the most
        // appropriate course for the id is chosen. No course shows a message and stops.
        if (StringUtils.isNotBlank(courseReference)) {
            selectedCourse = bookRepository.findCourseByIdAndReference(courseId, courseReference);
        } else {
            selectedCourse = bookRepository.findMostAppropriateCourse(courseId);
        }

        if (selectedCourse == null) {
            AppContext.getInstance().getMenu().showMessage("message.course.not.loaded", "");
            return;
        }

        // The URL parameters are loaded into the data cache for the selected course before any
        // lookup.
        BookSession.getInstance().getDataCache().loadParameters(selectedCourse, params);

        //Issue overrides course
        if (StringUtils.isNotBlank(issueId)) {
            // An issue id narrows the search to that course's issues that have content; issues
            // without content are dropped.
            List<ILPIssueDef> allIssues = bookRepository.getIssuesByIssueId(issueId, selectedCourse.getCourseId(), selectedCourse.getReference());
            for (ILPIssueDef iss : allIssues) {
                if (CourseAccess.hasIssueContent(iss)) {
                    issues.add(iss);
                }
            }
        }

        //Reinstall overrides appTopic and course
        if (isReinstall) {
            // Reinstall works per listed issue, or on the whole course when no issue matched.
            // Synch first synchronizes, otherwise existing data is cleared or backed up, then
            // content is deinstalled and imported again.
            if (issues.size() > 0) {
                //Reinstall individual issues (one or more)
                Date synchDate = new Date();
                // All cleared issues share one synchDate taken before the loop, while synchronized
                // issues each record a fresh partial sync date.
                for (ILPIssueDef issueToInstall : issues) {
                    LOG.info("Reinstalling issue: " + issueToInstall);
                    if (isSynch) {
                        CourseSynchronizer.getInstance().synchronizeIssue(issueToInstall, true);
                        AuthSettings.getInstance().setLastPartialSyncDate(new Date());
                    } else if (CourseAccess.hasIssueContent(issueToInstall)) {
                        CourseSynchronizer.getInstance().clearIssueData(issueToInstall, synchDate);
                    }
                    BookRepository.getInstance().deinstallIssue(issueToInstall);
                    CourseAccess.getInstance().importIssue(issueToInstall, CourseAccess.SyncDataAction.SYNCHRONIZED_DATA_IMPORT, null);
                }
            } else {
                //Reinstall complete course
                LOG.info("Reinstalling course: " + selectedCourse);
                // The whole course is synchronized or backed up and removed, then deinstalled, and
                // all its issues downloaded again.
                if (isSynch) {
                    CourseSynchronizer.getInstance().synchronizeCourse(selectedCourse, true);
                } else {
                    CourseSynchronizer.getInstance().backupAndRemoveCourseData(selectedCourse);
                }
                BookRepository.getInstance().deinstallCourse(selectedCourse, (UiListener) null);
                CourseAccess.getInstance().downloadCourseIssues(selectedCourse, CourseAccess.SyncDataAction.SYNCHRONIZED_DATA_IMPORT, null);
            }
        }

        // ---Open topic, exercise or whatever
        ILPTopic appTopic = null;
        ILPExercise appExercise = null;
        ILPNote appNote = null;
        ILPResource appResource = null;
        // Without matching issues, all issues of the course are searched.
        if (issues.size() == 0) {
            issues = new ArrayList<>(selectedCourse.getIssues());
        }
        for (ILPIssueDef appIssue : issues) {
            // Lookup priority per issue is topic tag, then topic id, then topic title, then asset;
            // only the first non-blank one is used.
            if (StringUtils.isNotBlank(topicTag)) {
                appTopic = bookRepository.getTopicByTag(topicTag, appIssue);
            } else if (StringUtils.isNotBlank(topicId)) {
                appTopic = bookRepository.getTopicByReference(topicId, appIssue);
            } else if (StringUtils.isNotBlank(topicTitle)) {
                // A title with a leading path is first searched by name within that level, then by
                // full title.
                String topicLevel = TextUtils.leadingPath(topicTitle);
                String topicName = TextUtils.normalizePath(TextUtils.removeStart(topicTitle, topicLevel));

                //Find topic by absolute path
                if (topicLevel.length() > 0) {
                    appTopic = bookRepository.findTopic(topicName, topicLevel,
                            null, null, appIssue);
                }

                if (appTopic == null) {
                    appTopic = bookRepository.findTopicByTitle(topicTitle, -2, true, true, appIssue, appIssue.getCourse());
                }
            } else if (StringUtils.isNotBlank(asset)) {
                appResource = bookRepository.getResourceByHref(asset, appIssue);

                // A resource not in the issue is looked for among the course's shared resources. A
                // found resource ends the loop at once.
                if (appResource == null) {
                    //Look in shared resources too
                    appResource = bookRepository.getResourceByHrefInCourse(asset, appIssue.getCourse());
                }

                if (appResource != null) {
                    break;
                }
            }

            // The note is looked up in the topic found for this issue, which may be null.
            if (StringUtils.isNotBlank(noteKey)) {
                appNote = BookRepository.getInstance().findTopicNoteByKey(appTopic, noteKey);
            }

            // The exercise group defaults to any group. The exercise is matched by id, or by
            // reference when no id is given.
            ExerciseGroup appExerciseGroup = ExerciseGroup.EXERCISE_GROUP_ANY;
            if (StringUtils.isNotBlank(exerciseGroup)) {
                appExerciseGroup = ExerciseGroup.get(exerciseGroup);
            }
            if (StringUtils.isNotBlank(exerciseId)) {
                appExercise = bookRepository.findExercise(exerciseId, appIssue, appExerciseGroup);
            } else if (StringUtils.isNotBlank(exerciseReference)) {
                appExercise = bookRepository.findExerciseByReference(exerciseReference, appIssue, appExerciseGroup);
            }

            // The first issue that yields a topic, exercise or note ends the search.
            if (appTopic != null || appExercise != null || appNote != null) {
                break;
            }
        }

        if (appTopic != null) {
            LOG.info("Found topic: " + appTopic);
        }

        // Only a topic supplies an issue. Exercise, note and search paths pass null, so
        // prepareCourseIssue switches only the course.
        ILPIssueDef appIssue = null;
        if (appTopic != null) {
            appIssue = appTopic.getIssue();
        }

        // Content is checked after the lookup, so a course without content stops here even when a
        // target was found.
        if (!CourseAccess.hasAnyContent(selectedCourse)) {
            AppContext.getInstance().getMenu().showWarning("message.course.not.loaded", selectedCourse.getTitle());
            return;
        } else if (appTopic != null || appExercise != null || appNote != null) {
            // The message text prefers topic, then exercise, then note, while the action below
            // prefers note, then exercise, then topic.
            String resourceTitle = "";
            String resourceDetail = "";
            String messageKey = "";
            if (appTopic != null) {
                resourceTitle = appTopic.getTitle();
                resourceDetail = appTopic.getIssue().getTitle();
                messageKey = "message.navigate.topic";
            } else if (appExercise != null) {
                resourceTitle = appExercise.getTitle();
                resourceDetail = appExercise.getIssue().getTitle();
                messageKey = "message.navigate.exercise";
            } else if (appNote != null) {
                resourceTitle = appNote.getAnyTitle();
                resourceDetail = appNote.getIssue().getTitle();
                messageKey = "message.navigate.note";
            }
            // With askTopicJump, declining the confirm dialog aborts the navigation.
            if (askTopicJump) {
                if (!AppContext.getInstance().getMenu().askConfirm(null, Localizer.getCommon().getFormatted(messageKey, resourceTitle, resourceDetail))) {
                    return;
                }
            }

            // Notes navigate on their own; exercises and topics first switch course and issue,
            // then call onNavigated. Topics use the topic tag as anchor.
            if (appNote != null) {
                showNote(appNote, false);
            } else if (appExercise != null) {
                prepareCourseIssue(selectedCourse, appIssue);
                showExercise(appExercise, null);
                onNavigated();
            } else {
                prepareCourseIssue(selectedCourse, appIssue);
                navigateToTopicAt(appTopic, topicTag, 0, null);
                onNavigated();
            }
        } else {
            // The search does not return, so resource opening and course navigation below can
            // still follow.
            if (StringUtils.isNotBlank(searchText)) {
                prepareCourseIssue(selectedCourse, appIssue);
                searchTopics(searchText, isEbook);
                onNavigated();
            }

            // A resource opens without asking when askTopicJump is false, otherwise only after
            // confirmation; opening it ends the method.
            if (appResource != null && (!askTopicJump
                    || AppContext.getInstance().getMenu().askConfirm(null, Localizer.getCommon().getFormatted("message.navigate.resource", appResource.getTitle())))) {
                prepareCourseIssue(selectedCourse, appIssue);
                openResource(appResource, false);
                return;
            }

            //Navigate to course
            if (selectedCourse != null) {
                // With no other target, the course is opened at its current issue.
                navigateFromPortalToCourse(selectedCourse);
            }
        }
    }

    private void prepareCourseIssue(ILPCourseDef newCourse, ILPIssueDef newIssue) {
        // Course navigation runs only if CourseSettings has no current course or a different one.
        // switchIssue gets null as the previous issue, so the issue's holder is always opened.
        ILPCourseDef currentCourse = CourseSettings.getInstance().getCurrentCourse();
        if (currentCourse == null || !currentCourse.equals(newCourse)) {
            navigateFromPortalToCourse(newCourse);
        }

        if (newIssue != null) {
            switchIssue(newIssue, null);
        }
    }

    public void onApplicationLeave() {
        // Current models are saved before synchronizing. Syncing is skipped when it is set to
        // manual or never, and otherwise records a partial sync date.
        saveCurrentModels();

        if (!AuthSettings.getInstance().isSynchronizeManually() && !AuthSettings.getInstance().isSynchronizeNever()) {

            boolean isAdjusting = false;
            LOG.info("Synchronizing all courses on application leave, wait until done: " + isAdjusting);
            CourseSynchronizer.getInstance().synchronizeAll(isAdjusting, false);
            AuthSettings.getInstance().setLastPartialSyncDate(new Date());
        }
    }

    public void saveCurrentModels() {
        LOG.info("Saving current models of all issues");

        //Store all topics and exercises for all perspectives
        String currentEnvironment = AppState.getInstance().getEnvironmentType();
        // For each course, the issue from CourseSettings is used if it has content. The
        // environment type is set to that course's perspective key while the store requests run,
        // so handlers act for that perspective.
        try {
            for (ILPCourseDef course : BookRepository.getInstance().findCourses()) {
                ILPIssueDef issue = CourseSettings.getInstance().findIssue(course.getCourseId(), course.getReference(), null);
                if (issue != null && CourseAccess.hasIssueContent(issue)) {
                    Map<String, Object> store = new HashMap<>();
                    store.put("issue", issue);
                    // The switch must come before the two requests that depend on it.
                    AppState.getInstance().setEnvironmentType(CourseKeys.perspectiveKey(issue.getCourse()));
                    requestEvent("storeCurrentTopic", store);
                    requestEvent("storeCurrentExercise", store);
                }
            }
        } catch (Exception e) {
            LOG.error("Could not synchronize current issues, reason: " + e);
        }
        // Placed after the try/catch so the original environment type is restored even when a
        // course fails, though remaining courses are skipped.
        AppState.getInstance().setEnvironmentType(currentEnvironment);

    }

    public Marker getPerspective() {
        return host;
    }

    public void setPerspective(Marker perspective) {
        this.host = perspective;
    }

    /**
     * Shows the dashboard of the course, unless already shown and no refresh is forced
     *
     * @param selectedCourse
     */
    public void showDashboard(ILPCourseDef selectedCourse, boolean forceRefresh) {
        // The dashboard is sent only if forced or not yet shown, and only for courses with
        // widgets. It is marked shown before the event is sent.
        if (forceRefresh || !ApplicationSettings.getInstance().isDashboardShown(selectedCourse)) {
            if (DashboardHandler.hasDashboardWidgets(selectedCourse)) {
                Map<String, Object> params = new HashMap<>();
                ILPIssueDef currentIssue = CourseSettings.getInstance().findCurrentIssue(
                        selectedCourse.getCourseId(), selectedCourse.getReference(), false);
                params.put("issue", currentIssue);
                params.put("target", "topic");
                ApplicationSettings.getInstance().markDashboardShown(selectedCourse);
                AppState.getInstance().getEnvironment().sendEvent("showDashboard", params);
            }
        }
    }

    public void changeExerciseFilter(ILPIssueDef issue,
                                     ILPSearchItemAggregator aggregator) {
        // The event carries the session's current issue together with the aggregator.
        Map<String, Object> params = new HashMap<>();
        params.put("issue", BookSession.getInstance().getIssue());
        params.put("searchItemAggregator", aggregator);
        AppState.getInstance().getEnvironment().sendEvent("exerciseFilterChanged", params);
    }

    public void resetExerciseFilter(ILPIssueDef issue) {
        Map<String, Object> params = new HashMap<>();
        // Sends exerciseFilterReset for the session's current issue.
        params.put("issue", BookSession.getInstance().getIssue());
        AppState.getInstance().getEnvironment().sendEvent("exerciseFilterReset", params);
    }

    public void resetTopicFilter(ILPIssueDef issue) {
        Map<String, Object> params = new HashMap<>();
        // Sends topicFilterReset for the session's current issue.
        params.put("issue", BookSession.getInstance().getIssue());
        AppState.getInstance().getEnvironment().sendEvent("topicFilterReset", params);
    }

    public abstract void showHome();

    public abstract void loadRequest(UrlRequest url);

    public abstract void showImage(ImageResource imageResource, String title);

    public abstract void showImageWithTitle(ImageResource imageResource, String title, String params);


    public abstract void showImageForExercise(ImageResource imageResource, String title, String params, ILPExercise exercise, boolean forceModal);

    public abstract void showImageEditorForExercise(ImageResource imageResource, String title, String params, ILPExercise exercise, boolean editMode, EditorType editorType);


    public abstract void showImageForTopic(ImageResource imageResource, String title, String params, ILPTopic topic, boolean forceModal);

    public abstract void showImageEditorForTopic(ImageResource imageResource, String title, String params, ILPTopic topic, boolean editMode, EditorType editorType);


    public abstract void showCourse(ILPCourseDef course);

    public abstract void openExerciseView(ILPExercise exercise, String topicName, ExerciseView exerciseView) throws SchemaException;

    /**
     * Must accept null, which activateHolder passes when a holder has no course.
     */
    public abstract void showIssue(ILPIssueDef issue);

    public abstract void switchTopicView(ILPTopic oldTopic, ILPTopic newTopic, String anchor, SearchHit searchItem);

    public abstract void showHolder(ItemInfo holder);

    public abstract void runInView(Runnable runnable);

    public abstract void runInViewAfter(Runnable runnable, int delayInMillis);

    public abstract void showResourcePopup(String url);

    public abstract void showFileWithTitle(String absoluteFilePath, String title);

    public abstract void playVideoUri(URI uri, String title);

    public abstract void showQuizDialog(List<Integer> exercisePks, ILPCourseDef course);

    /**
     * Default reports false; subclasses that can download override it.
     */
    public boolean downloadFile(String url, String fileName, boolean openFile) {
        return false;
    }

    /**
     * Delivers a named event with its parameter map; most navigation methods here funnel through
     * it, and none of them reads the boolean result.
     */
    public abstract boolean sendEvent(String eventName, Map<String, Object> params);

    public abstract void hideCourse(ILPCourseDef course);

    public abstract void selectHolder(ItemInfo holder);

    public abstract void runLater(Runnable runnable, int millis);

    public abstract void showSettingsView();

    public abstract void prepareHolder(ItemInfo holder);

    public abstract void activateSharingHolder();

    public abstract void showMainView();

    public abstract void prepareExerciseView();

    public abstract void hideView();

    public abstract void showFeedbackDialog();

    public abstract void openMarketApp();

    public abstract void dialPhone(String number);

    /**
     * Called when course has been navigated to
     */
    protected void onNavigated() {

    }

    /**
     * No-op hook for subclasses.
     */
    public void onEvent(String eventName) {

    }

    /**
     * Used for tab activation, tab deactivation and model storage requests; callers in this class
     * ignore the boolean result.
     */
    public abstract boolean requestEvent(String eventName, Map<String, Object> params);

}
