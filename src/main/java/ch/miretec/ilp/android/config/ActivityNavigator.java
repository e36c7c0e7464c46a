/*
 * Carries out the navigation requests of AbstractNavigator for one Android activity by turning
 * each request into an event-bus message, an intent for a dialog activity, a fragment dialog or a
 * change of course tabs on the perspective. The constructor calls attachActivity, which binds the
 * activity and its application context, points the bootstrap helper at the content frame and
 * attaches the menu, so every later call can use the activity. Messages go through one EventBus
 * that AnswerEditorActivity also takes through getMessenger. The image methods all fill an intent
 * for ImageAnnotationDialog from the current BookSession issue and start it through
 * startActivityWithIntent. The deferred runners wait on an AsyncTask worker and then post the work
 * back to the UI thread.
 */
package ch.miretec.ilp.android.config;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import ch.miretec.ilp.android.base.AppUtils;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.dialog.BrowserPopupDialog;
import ch.miretec.ilp.android.base.dialog.ImageAnnotationDialog;
import ch.miretec.ilp.android.base.dialog.QuizDialog;
import ch.miretec.ilp.android.base.dialog.TicketDialog;
import ch.miretec.ilp.android.base.dialog.VideoDialog;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.helper.PerspectiveManager;
import ch.miretec.ilp.android.browser.TocHostFragment;
import ch.miretec.ilp.android.config.menu.PhoneEbookFragment;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.FileDownloader;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.navigation.ItemInfo;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.CourseKeys;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

public class ActivityNavigator extends AbstractNavigator {
    private static Logger log = Logger.getLogger(ActivityNavigator.class);

    /**
     * Created with the navigator. The show methods publish on this field, and AnswerEditorActivity
     * publishes on the same bus, so listeners registered here receive messages from both.
     */
    protected EventBus messenger = new EventBus();

    /**
     * Application context of the bound activity. Only openExerciseView uses it, as the context of
     * its intent.
     */
    private Context appContext;

    /**
     * The bound activity. It is used for dialog intents, fragment managers, view lookups and
     * posting back to the UI thread.
     */
    private Activity activity;

    public ActivityNavigator(Activity activity) {
        attachActivity(activity);
    }

    @Override
    protected CourseKeys getPerspectiveManager() {
        return getHelper();
    }

    /**
     * Binds this navigator to the given activity and its application context.
     *
     * @param activity
     */
    public void attachActivity(Activity activity) {
        // Both fields are replaced on each call, so a navigator can be moved to a new activity
        // after a configuration change.
        this.appContext = activity.getApplicationContext();
        this.activity = activity;

        // The helper fills the activity's content frame, the same view that hideView sets to GONE.
        getHelper().init(activity, ConfigResources.ViewIds.contentFrame);

        // The menu may not exist yet, so it is attached only when AppContext already holds one.
        DialogHelper menu = (DialogHelper) AppContext.getInstance().getMenu();
        if(menu != null) {
            menu.attach(activity);
        }

        AppUtils.relaxStrictMode();
    }

    @Override
    public boolean sendEvent(String messageName, Map<String, Object> eventContext) {
        // sendEvent goes through publish and requestEvent through dispatch. Each returns whatever
        // the bus reports for the message name.
        return getMessenger().publish(messageName, eventContext);
    }

    @Override
    public boolean requestEvent(String messageName, Map<String, Object> eventContext) {
        return getMessenger().dispatch(messageName, eventContext);
    }

    @Override
    public void showCourse(final ILPCourseDef course) {
         // A null course gives only a warning, so no tab is added and no reload is requested.
         if(course == null) {
             log.warn("Course is null, ignoring");
             return;
         }

        // Requires the perspective to be a SidebarTabs. Any other type fails at the cast.
        SidebarTabs tabNavigator = (SidebarTabs) getPerspective();
        TocHostFragment tocFragment;
         // The simple UI setting picks the table-of-contents fragment: PhoneEbookFragment when it
         // is on, SplitViewFragment when it is off. The chosen fragment gets the course before the
         // tab is added.
         if(ApplicationSettings.getInstance().isSimpleUi()) {
             tocFragment = new PhoneEbookFragment();
         } else {
             tocFragment = new SplitViewFragment();
         }
         tocFragment.setCourse(course);
        tabNavigator.addCourseTab(course, tocFragment, activity);

        // Sent after the tab change so the sidebar is rebuilt with the new tab list. The context
        // map is empty.
        requestEvent("sidebarReload", new HashedMap());
    }

    @Override
    public void hideCourse(ILPCourseDef course) {
        SidebarTabs tabNavigator = (SidebarTabs) getPerspective();
        tabNavigator.removeCourseTab(course);

        // Same reload request as in showCourse, sent after the tab is removed.
        requestEvent("sidebarReload", new HashedMap());
    }

    @Override
    public void loadRequest(UrlRequest request) {
        // The helper switches to the WebPage view before the request is published, under the key
        // urlRequest, on loadWebPageRequest.
        getHelper().startWith("WebPage");

        Map<String, Object> eventContext = new HashMap<String, Object>();

        eventContext.put("urlRequest", request);
        sendEvent("loadWebPageRequest", eventContext);
    }

    @Override
    public void showHome() {
        // Looks up the holder with id Portal in the environment and activates it.
        // activateSharingHolder does the same for the id sharing.
        ItemInfo found = AppState.getInstance().getEnvironment().findHolderById("Portal");
        AppState.getInstance().getEnvironment().activateHolder(found);
    }

    @Override
    public void navigateToCurrent() {
        // Delegates to navigateToCurrentIssue from AbstractNavigator.
        navigateToCurrentIssue();
    }

    @Override
    public void showSettingsView() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view", "settingsFragment");
        // Asks listeners on changeSelectedView to show the view named settingsFragment.
        this.messenger.publish("changeSelectedView", map);
    }

    @Override
    public void activateSharingHolder() {
        ItemInfo found = AppState.getInstance().getEnvironment().findHolderById("sharing");
        AppState.getInstance().getEnvironment().activateHolder(found);
    }

    @Override
    public void navigateFromPortalToCourse(ILPCourseDef course) {
        // A course that is null or whose content is not loaded falls back to the current issue.
        // Only a course with loaded content is activated.
        if(course == null || !CourseAccess.hasLoadedContent(course)) {
            navigateToCurrent();
        } else {
            activateCourse(course);
        }
    }

    /**
     * Returns at once. The topic switch runs about 200 ms later on the UI thread, and a failure to
     * start the task is logged but not thrown.
     */
    @Override
    public void switchTopicView(ILPTopic oldSelection, ILPTopic newSelection, String path, SearchHit hit) {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // An interrupt only shortens the wait. The switch still runs.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }

                    // switchTopic runs on the UI thread because it changes views. Only the wait
                    // runs on the worker.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switchTopic(oldSelection, newSelection, path, hit);
                        }
                    });

                    return null;
                }

                protected void onPostExecute(Void param) {

                }
            }.execute();
        } catch (Exception e) {
            log.error("Could not execute runnable in background ui thread", e);
        }
    }

    /* menu operations */

    @Override
    public void showHolder(ItemInfo item) {
        // The menu operations ignore the item and only publish masterViewChanged. showHolder and
        // showMainView send the TOC view id, prepareHolder and prepareExerciseView send the
        // exercises id, and selectHolder sends the search id.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view", "MASTER_VIEW_TOC_ID");
        this.messenger.publish("masterViewChanged", map);
    }

    @Override
    public void selectHolder(ItemInfo item) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view", "MASTER_VIEW_SEARCH_ID");
        this.messenger.publish("masterViewChanged", map);
    }

    @Override
    public void prepareHolder(ItemInfo item) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view", "MASTER_VIEW_EXERCISES_ID");
        this.messenger.publish("masterViewChanged", map);
    }

    @Override
    public void showMainView() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view", "MASTER_VIEW_TOC_ID");
        this.messenger.publish("masterViewChanged", map);
    }

    @Override
    public void prepareExerciseView() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view", "MASTER_VIEW_EXERCISES_ID");
        this.messenger.publish("masterViewChanged", map);
    }

    @Override
    public void showIssue(ILPIssueDef issueDef) {
        // Reaches the activity only when it implements BaseActivity.IssueListener. For any other
        // activity the call does nothing.
        if(activity instanceof BaseActivity.IssueListener) {
            ((BaseActivity.IssueListener)activity).onIssueSelected(issueDef);
        }
    }

    @Override
    public void showImage(ImageResource imageResource, String title) {
        // A null resource starts nothing. Otherwise the issue and course extras come from the
        // current BookSession issue, so an issue must be open.
        if(imageResource != null) {
            Intent intent = new Intent(this.activity, ImageAnnotationDialog.class);
            intent.putExtra("imageResourceHref", imageResource.getName());
            intent.putExtra("title", title);
            intent.putExtra("issueReference", BookSession.getInstance().getIssue().getReference());
            intent.putExtra("issueId", BookSession.getInstance().getIssue().getIssueId());
            intent.putExtra("courseId", BookSession.getInstance().getIssue().getCourse().getCourseId());
            intent.putExtra("courseReference", BookSession.getInstance().getIssue().getCourse().getReference());

            startActivityWithIntent(intent);
        }
    }


    @Override
    public void showImageWithTitle(ImageResource imageResource, String title, String annotationSvg) {
        if(imageResource != null) {
            Intent intent = new Intent(this.activity, ImageAnnotationDialog.class);
            intent.putExtra("imageResourceHref", imageResource.getName());
            intent.putExtra("title", title);
            intent.putExtra("issueReference", BookSession.getInstance().getIssue().getReference());
            intent.putExtra("issueId", BookSession.getInstance().getIssue().getIssueId());
            intent.putExtra("courseId", BookSession.getInstance().getIssue().getCourse().getCourseId());
            intent.putExtra("courseReference", BookSession.getInstance().getIssue().getCourse().getReference());
            // The same extras as showImage, plus the SVG markup of the annotation.
            intent.putExtra("imageAnnotationSvg", annotationSvg);
            startActivityWithIntent(intent);
        }
    }

    @Override
    public void showFileWithTitle(String imageResourceHref, String title) {
        // Takes the href as a string, so both null and empty are rejected.
        if(imageResourceHref != null && imageResourceHref.length() > 0) {
            Intent intent = new Intent(this.activity, ImageAnnotationDialog.class);
            intent.putExtra("imageResourceHref", imageResourceHref);
            intent.putExtra("title", title);
            intent.putExtra("issueReference", BookSession.getInstance().getIssue().getReference());
            intent.putExtra("issueId", BookSession.getInstance().getIssue().getIssueId());
            intent.putExtra("courseId", BookSession.getInstance().getIssue().getCourse().getCourseId());
            intent.putExtra("courseReference", BookSession.getInstance().getIssue().getCourse().getReference());

            startActivityWithIntent(intent);
        }
    }

    @Override
    public void showImageForTopic(ImageResource imageResource,
                                            String title,
                                            String xPathBase,
                                            ILPTopic topic,
                                            boolean autoSync)
    {
        if(imageResource != null) {
            Intent intent = new Intent(this.activity, ImageAnnotationDialog.class);
            intent.putExtra("imageResourceHref", imageResource.getName());
            intent.putExtra("title", title);
            intent.putExtra("issueReference", BookSession.getInstance().getIssue().getReference());
            intent.putExtra("issueId", BookSession.getInstance().getIssue().getIssueId());
            intent.putExtra("courseId", BookSession.getInstance().getIssue().getCourse().getCourseId());
            intent.putExtra("courseReference", BookSession.getInstance().getIssue().getCourse().getReference());
            // The xPath base and the topic key let the dialog store annotations for that topic.
            // autoSync is not passed on.
            intent.putExtra("xPath", xPathBase);
            intent.putExtra("topic.pk", topic.getPk());

            startActivityWithIntent(intent);
        }
    }

    @Override
    public void showImageForExercise(ImageResource imageResource, String title, String xPathBase, ILPExercise exercise, boolean autoSync) {
        if(imageResource != null) {
            Intent intent = new Intent(this.activity, ImageAnnotationDialog.class);
            intent.putExtra("imageResourceHref", imageResource.getName());
            intent.putExtra("title", title);
            intent.putExtra("issueReference", BookSession.getInstance().getIssue().getReference());
            intent.putExtra("issueId", BookSession.getInstance().getIssue().getIssueId());
            intent.putExtra("courseId", BookSession.getInstance().getIssue().getCourse().getCourseId());
            intent.putExtra("courseReference", BookSession.getInstance().getIssue().getCourse().getReference());
            intent.putExtra("xPath", xPathBase);
            // Differs from showImageForTopic only in sending exercise.pk instead of topic.pk.
            intent.putExtra("exercise.pk", exercise.getPk());

            startActivityWithIntent(intent);
        }
    }


    @Override
    public void showImageEditorForTopic(ImageResource imageResource, String title, String xPathBase,
                                                  ILPTopic topic, boolean autoSync, ImageAnnotationStrategy.EditorType editorType)
    {
        if(imageResource != null) {
            Intent intent = new Intent(this.activity, ImageAnnotationDialog.class);
            intent.putExtra("imageResourceHref", imageResource.getName());
            intent.putExtra("title", title);
            intent.putExtra("issueReference", BookSession.getInstance().getIssue().getReference());
            intent.putExtra("issueId", BookSession.getInstance().getIssue().getIssueId());
            intent.putExtra("courseId", BookSession.getInstance().getIssue().getCourse().getCourseId());
            intent.putExtra("courseReference", BookSession.getInstance().getIssue().getCourse().getReference());
            intent.putExtra("xPath", xPathBase);
            intent.putExtra("topic.pk", topic.getPk());
            // The editor type enum goes in as a Serializable extra under annotationDirectType.
            intent.putExtra("annotationDirectType", editorType);

            startActivityWithIntent(intent);
        }
    }

    @Override
    public void showImageEditorForExercise(ImageResource imageResource, String title, String xPathBase, ILPExercise exercise, boolean autoSync, ImageAnnotationStrategy.EditorType editorType) {
        // Combines the exercise extras of showImageForExercise with the editor type of
        // showImageEditorForTopic.
        if(imageResource != null) {
            Intent intent = new Intent(this.activity, ImageAnnotationDialog.class);
            intent.putExtra("imageResourceHref", imageResource.getName());
            intent.putExtra("title", title);
            intent.putExtra("issueReference", BookSession.getInstance().getIssue().getReference());
            intent.putExtra("issueId", BookSession.getInstance().getIssue().getIssueId());
            intent.putExtra("courseId", BookSession.getInstance().getIssue().getCourse().getCourseId());
            intent.putExtra("courseReference", BookSession.getInstance().getIssue().getCourse().getReference());
            intent.putExtra("xPath", xPathBase);
            intent.putExtra("exercise.pk", exercise.getPk());
            intent.putExtra("annotationDirectType", editorType);

            startActivityWithIntent(intent);
        }
    }

    /**
     * Creates the bus again if the field is null. Only sendEvent, requestEvent and outside callers go
     * through here. The show methods read the field directly.
     */
    public EventBus getMessenger() {
        if(messenger == null) {
            messenger = new EventBus();
        }
        return messenger;
    }

    @Override
    public void hideView() {
        // The view this navigator fills, the activity's content frame.
        activity.findViewById(ConfigResources.ViewIds.contentFrame).setVisibility(android.view.View.GONE);
    }

    @Override
    public void showFeedbackDialog() {
        // Uses the platform fragment manager of the bound activity and the tag feedback.
        FragmentManager fm = activity.getFragmentManager();
        TicketDialog dialog = new TicketDialog();
        dialog.show(fm, "feedback");
    }

    @Override
    public void openExerciseView(ILPExercise exercise, String ref, ExerciseView webView) throws SchemaException {
        // The question is looked up by its reference inside the given exercise and turned into a
        // URL string. AnswerEditorActivity reads that string back from the questionUrl extra.
        ILPQuestion question = BookRepository.getInstance().findQuestionByReference(ref, exercise);
        String questionUrl = PersistenceManager.getInstance().toUrlString(question);

        Intent intent = new Intent(this.appContext, AnswerEditorActivity.class);
        intent.putExtra("questionUrl", questionUrl);
        // Started with request code 0 and without startActivityWithIntent, so the synchronize flag
        // is not set here.
        activity.startActivityForResult(intent, 0);
    }

    public void playVideo(URL url, String title) {
        // The URL is passed as its string form, so a null url fails here before any intent is
        // started.
        Intent videoIntent = new Intent(this.activity, VideoDialog.class);
        videoIntent.putExtra("url", url.toString());
        videoIntent.putExtra("title", title);
        startActivityWithIntent(videoIntent);
    }

    @Override
    public void playVideoUri(URI uri, String title) {
        // A URI with no URL handler for its scheme only logs a warning, and no video starts.
        try {
            playVideo(uri.toURL(), title);
        } catch (MalformedURLException e) {
            log.warn("Could not play movie uri: " + uri + ". Reason: " + e);
        }
    }

    @Override
    public void showResourcePopup(String url) {
        BrowserPopupDialog dialog = new BrowserPopupDialog();
        // The popup stays open when its page navigates, and the fullscreen argument is set to
        // true.
        dialog.setCloseOnNavigate(false);
        dialog.setUrl(url);
        Bundle args = new Bundle();
        args.putBoolean("fullscreen", true);
        dialog.setArguments(args);
        dialog.show(this.activity.getFragmentManager(), "BrowserPopupDialog");
    }

    @Override
    public boolean downloadFile(String targetUrl, String fileName, boolean registerResource) {
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File targetFile = new File(downloadDir, fileName);

            FileDownloader downloader = new FileDownloader();
            // The target path is the absolute path of the file in Downloads, so the fileName given
            // by the caller decides where the file lands.
            boolean didDownload = downloader.download(new URL(targetUrl), targetFile.getAbsolutePath(), null, 10);
            if (didDownload) {
                if(targetFile.exists()) {
                    log.info("Downloaded file with success to: " + targetFile.getAbsolutePath());
                    // The file is opened only after it is confirmed on disk.
                    if(registerResource) {
                        AppContext.getInstance().getResourceHelper().loadFile(targetFile);
                    }
                    return true;
                }
            } else {
                // On failure the downloader's status code and message are logged, and the method
                // falls through to return false.
                log.warn(downloader.getStatusCode() + ": " + downloader.getStatusMessage());
            }
        } catch (IOException e) {
            log.error("Could not download file from targetUrl: " + targetUrl, e);
        }
        return false;
    }

    @Override
    public void showQuizDialog(List<Integer> exerciseIndices, ILPCourseDef course) {
        // The dialog gets the exercise index list and the course unchanged.
        QuizDialog dialog = new QuizDialog(exerciseIndices, course);
        dialog.show(this.activity.getFragmentManager(), "QuizExerciseDialog");
    }

    @Override
    public void openMarketApp() {
        // The review URL comes from AuthSettings. If no installed app handles the view intent, the
        // error is only logged.
        Uri uri = Uri.parse(AuthSettings.getInstance().getReviewAppUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivityWithIntent(goToMarket);
        } catch (ActivityNotFoundException e) {
            log.error("Could not find market app.", e);
        }
    }

    @Override
    public void dialPhone(String number) {
        // The number string is parsed as the intent's URI without any change. If no app can dial,
        // only a warning is logged.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
        try {
            startActivityWithIntent(intent);
        } catch (ActivityNotFoundException e) {
            log.warn("Could not handle intent for Action: DIAL, reason: " + e);
        }
    }

    /**
     * Sends every dialog activity from this navigator with one fixed request code, so their
     * results reach the activity's onActivityResult under that code. Synchronization is enabled
     * before each start.
     */
    private void startActivityWithIntent(Intent intent) {
        AppContext.getInstance().setSynchronizeEnabled(true);
        activity.startActivityForResult(intent, 8431821);
    }

    @Override
    public void runInView(Runnable runnable) {
        // A delay of 0 skips the sleep, so the runnable only changes threads.
        runInViewAfter(runnable, 0);
    }

    /**
     * A delay of zero or less skips the wait. A failure to start the task is logged, not thrown.
     */
    @Override
    public void runInViewAfter(Runnable runnable, int delayInMilliseconds) {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (delayInMilliseconds > 0) {
                            Thread.sleep(delayInMilliseconds);
                        }
                    } catch (InterruptedException e) {
                    }

                    // The runnable is posted even when the sleep is interrupted.
                    activity.runOnUiThread(runnable);

                    return null;
                }

                protected void onPostExecute(Void param) {

                }
            }.execute();

        } catch (Exception e) {
            log.error("Could not execute runnable deferred in ui thread", e);
        }
    }

    protected PerspectiveManager getHelper() {
        // Requires AppState's bootstrap to be a PerspectiveManager. Any other type fails at the
        // cast.
        return (PerspectiveManager) AppState.getInstance().getBootstrap();
    }

    @Override
    public void runLater(final Runnable doInBackground, final int delayInMilliseconds) {
        // A null runnable is rejected on the calling thread before any task starts, with an error
        // log and an IllegalArgumentException. Unlike runInViewAfter, a failure to start the task
        // is not caught here.
        if(doInBackground == null)
        {
            log.error("Could not start background thread, reason: doInBackground Runnable is null");
            throw new IllegalArgumentException("Could not start background thread, reason: doInBackground Runnable is null");
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (delayInMilliseconds > 0) {
                        Thread.sleep(delayInMilliseconds);
                    }
                } catch (InterruptedException e) {
                }

                // Only the wait is on the AsyncTask worker thread: the callers' runnables touch
                // views and web views, which run on the UI thread alone.
                activity.runOnUiThread(doInBackground);

                return null;
            }

            protected void onPostExecute(Void param) {

            }
        }.execute();
    }

}
