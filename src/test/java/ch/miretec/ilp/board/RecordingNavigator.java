/*
 * Stands in for the platform navigator in tests. It records events with their parameters and the
 * options of each quiz dialog, runs every task at once on the calling thread, and ignores all
 * other platform actions.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy.EditorType;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.navigation.ItemInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The platform side of the navigator for tests: records events and pages, runs tasks at once. */
class RecordingNavigator extends AbstractNavigator {

    /**
     * Event names in the order sent, repeats included.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Keyed by event name, so a repeated event keeps only its last parameters, while events keeps
     * every occurrence.
     */
    final Map<String, Map<String, Object>> params = new HashMap<>();
    /**
     * The option lists of each quiz dialog requested, in order.
     */
    final List<List<Integer>> pages = new ArrayList<>();

    /**
     * Always reports the event as delivered.
     */
    @Override public boolean sendEvent(String eventName, Map<String, Object> p) { events.add(eventName); params.put(eventName, p); return true; }
    /**
     * A requested event is recorded exactly like a sent one.
     */
    @Override public boolean requestEvent(String eventName, Map<String, Object> p) { return sendEvent(eventName, p); }
    @Override public void showQuizDialog(List<Integer> options, ILPCourseDef course) { pages.add(options); }
    /**
     * These three run the task at once on the caller's thread and ignore any delay, so tests see
     * the effects when the call returns, without a looper.
     */
    @Override public void runInView(Runnable runnable) { runnable.run(); }
    @Override public void runInViewAfter(Runnable runnable, int delayInMillis) { runnable.run(); }
    @Override public void runLater(Runnable runnable, int millis) { runnable.run(); }
    /**
     * All remaining platform actions do nothing.
     */
    @Override public void showHome() { }
    @Override public void loadRequest(UrlRequest url) { }
    @Override public void showImage(ImageResource imageResource, String title) { }
    @Override public void showImageWithTitle(ImageResource imageResource, String title, String p) { }
    @Override public void showImageForExercise(ImageResource i, String t, String p, ILPExercise e, boolean m) { }
    @Override public void showImageEditorForExercise(ImageResource i, String t, String p, ILPExercise e, boolean m, EditorType type) { }
    @Override public void showImageForTopic(ImageResource i, String t, String p, ILPTopic topic, boolean m) { }
    @Override public void showImageEditorForTopic(ImageResource i, String t, String p, ILPTopic topic, boolean m, EditorType type) { }
    @Override public void showCourse(ILPCourseDef course) { }
    @Override public void openExerciseView(ILPExercise exercise, String topicName, ExerciseView exerciseView) { }
    @Override public void showIssue(ILPIssueDef issue) { }
    @Override public void switchTopicView(ILPTopic oldTopic, ILPTopic newTopic, String anchor, SearchHit searchItem) { }
    @Override public void showHolder(ItemInfo holder) { }
    @Override public void showResourcePopup(String url) { }
    @Override public void showFileWithTitle(String absoluteFilePath, String title) { }
    @Override public void playVideoUri(URI uri, String title) { }
    @Override public void hideCourse(ILPCourseDef course) { }
    @Override public void selectHolder(ItemInfo holder) { }
    @Override public void showSettingsView() { }
    @Override public void prepareHolder(ItemInfo holder) { }
    @Override public void activateSharingHolder() { }
    @Override public void showMainView() { }
    @Override public void prepareExerciseView() { }
    @Override public void hideView() { }
    @Override public void showFeedbackDialog() { }
    @Override public void openMarketApp() { }
    @Override public void dialPhone(String number) { }
}
