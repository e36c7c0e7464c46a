/*
 * Opens an annotation editor over an image that belongs to a topic or an exercise, and keeps the
 * drawn annotation as an annotated-image note. Each constructor first looks up an existing note by
 * access path. The topic constructor also tries a key made from the image path and name, and both
 * otherwise prepare a new unsaved note. open builds a strategy from the note's text and key and
 * loads it, and finishEditor finalizes it once the web document is loaded. saveContent reads the
 * content back, stores the note, touches the issue and sends an "updateImageAnnotation" event.
 * setBrowser and setReadOnly must be called before open, because the strategy is built from those
 * fields.
 */
package ch.miretec.ilp.imageannotation;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is responsible to open / reopen the image annotation view
 * for an image of a topic or of an exercise and to store the annotation as a note.
 */
public class ImageAnnotationController {

    private static Logger logger = Logger.getLogger(ImageAnnotationController.class);

    /**
     * Editor for the current session; it is null until open or setStrategy runs, and every call to
     * open replaces it.
     */
    protected ImageAnnotationStrategy strategy;
    private ILPTopic topic;
    private ResourceStore browser;
    private boolean readOnly = false;
    private ImageResource image;
    private String accessPath;
    private ILPExercise exercise;
    private ILPIssueDef issue;
    private ImageAnnotationStrategy.EditorType callback;
    /**
     * May still be null after a constructor whose lookup threw; saveContent then creates it
     * through getOrCreateNote.
     */
    private ILPNote note;

    /**
     * Only sets the image and access path, leaving topic, exercise, issue and note null, so
     * buildFileName falls back to the image name alone.
     */
    public ImageAnnotationController(ImageResource image, String accessPath) {
        this.image = image;
        this.accessPath = accessPath;
    }

    /**
     * topic must not be null, because its issue is read outside the try block.
     */
    public ImageAnnotationController(ILPTopic topic, ImageResource image, String accessPath, ImageAnnotationStrategy.EditorType callback) {
        this(image, accessPath);
        setTopic(topic);
        // The issue comes from the topic as passed, while this.topic may already be the alias
        // target chosen by setTopic.
        this.issue = topic.getIssue();
        this.callback = callback;
        try {
            note = BookRepository.getInstance().findTopicNote(this.topic, this.accessPath, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
            if(note == null) {
                // try by image name as key
                String imgPath = TextUtils.substringBefore(accessPath, "&");
                String key = imgPath + "$#$" + image.getName();
                note = BookRepository.getInstance().findTopicNote(this.topic, key, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
            }
            if(note==null) {
                // Any exception during lookup is only logged, so note may stay null here.
                note = getOrCreateNote();
            }
        }
        catch(Exception ex)
        {
            logger.error("Could not initialize ImageAnnotationViewController with image: " + image + ", xpath: " + accessPath + ", topic: " + topic, ex);
        }
    }

    public ImageAnnotationController(ILPExercise exercise, ImageResource image, String accessPath, ImageAnnotationStrategy.EditorType callback) {
        this(image, accessPath);
        this.exercise = exercise;
        this.issue = exercise.getIssue();
        this.callback = callback;
        try {
            // Exercise notes are looked up by access path only; there is no second key to try.
            note = BookRepository.getInstance().findExerciseNote(this.exercise, this.accessPath, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
            if(note==null) {
                note = getOrCreateNote();
            }
        }
        catch(Exception ex)
        {
            logger.error("Could not initialize ImageAnnotationViewController with image: " + image + ", accessPath: " + accessPath + ", exercise: " + exercise, ex);
        }
    }

    private void createStrategy(boolean editMode) {
        // With no note, the editor starts with null content and a null reference.
        String content = note != null ? note.getText() : null;
        String annotationReference = note != null ? note.getKey(): null;
        strategy = ImageAnnotationStrategy.createEditor(browser, image, content, annotationReference, editMode, this, callback);
        // Passes the read-only flag into the strategy, so setReadOnly only takes effect if it is
        // called before open.
        strategy.setImageResource(readOnly);
    }

    /**
     * Always returns true; exceptions from building or loading the strategy reach the caller.
     */
    public boolean open(boolean editMode) {
        createStrategy(editMode);

        logger.info(String.format(Locale.ENGLISH, "Open image %s with strategy %s", strategy.resource.getName(), strategy.getName()));
        strategy.loadEditor();
        return true;
    }

    /**
     * Polls the UI thread every 100 ms (10000 / 100) for up to 100 tries. The strategy's finishEditor runs
     * on the UI thread even if loading never finished. On the other platform it runs at
     * once on the calling thread.
     */
    public void finishEditor() {
        // wait for document to be fully loaded
        Runnable finisher = new Runnable() {
            @Override
            public void run() {
                // Shared between this worker thread and the UI-thread check; one entry means the
                // document was reported loaded, and that ends the loop.
                final List<String> results = new ArrayList<String>();
                int timeOutMillis = 10000;
                int tries = 100;
                // 10000 / 100 gives 100 ms between checks.
                int timePerTry = timeOutMillis / tries;
                int i = 0;
                while(i < tries && results.isEmpty()) {
                    try {
                        AppContext.getInstance().getResourceHelper().runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Runs later on the UI thread, so a loaded document is seen at the
                                // earliest on a following loop test.
                                if(strategy.webView.isDocumentLoaded()) results.add("finished");
                            }
                        });
                        Thread.sleep(timePerTry);
                        i++;
                    } catch (Exception e) {
                        logger.error("Execution of encapsulated runnable failed when waiting for isDocumentLoaded().", e);
                    }
                }
                // Runs whether or not the loop saw the loaded document.
                AppContext.getInstance().getResourceHelper().runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            strategy.finishEditor();
                        } catch (Exception e) {
                            logger.error("Could not finalize image annotation editor", e);
                        }
                    }
                });
            }
        };
        if(ProgramInfo.isOtherPlatform()) {
            try {
                strategy.finishEditor();
            } catch (Exception e) {
                logger.error("Could not finalize image annotation editor", e);
            }
        } else {
            // The wait runs on its own thread so that the caller is not blocked by the sleeps.
            new Thread(finisher).start();
        }

    }

    public void saveContent() {
        // getOrCreateNote assigns the field, so note is non-null from here on.
        if(note==null) {
            getOrCreateNote();
        } else {
            // Revives a note marked deleted so that the stored copy becomes visible again.
            note.setNoteDeleted(false);
        }
        String content = strategy.getContent();

        // Blank content, or content starting with "ERROR:", aborts before the note's text changes,
        // so the previously stored annotation is kept.
        if(StringUtils.isBlank(content) || content.startsWith("ERROR:")) {
            logger.warn("Could not get content from image annotation editor: " + content);
            AppContext.getInstance().getMenu().showMessage("message.imageAnnotation.couldNotSaveKeepPrevious");
            return;
        }
        note.setText(content);
        note.setLastUpdate(new org.joda.time.DateTime());

        boolean saved = false;
        try {
            PersistenceManager.getInstance().getNoteDao().createOrUpdate(note);
            // saved is set before updateTouchDate, so a failure while touching the issue still
            // counts as a save and the event is still sent.
            saved = true;
            BookRepository.getInstance().updateTouchDate(issue);
        } catch (Exception e) {
            logger.error("Could not update note with reference: " + note.getKey(), e);
        }
        // The event is sent only when the note was stored.
        if (!saved) {
            AppContext.getInstance().getMenu().showMessage("message.imageAnnotation.couldNotSaveKeepPrevious");
            return;
        }
        notifyUpdated();
    }

    private void notifyUpdated(){
        // Listeners receive the note and its issue under the keys "note" and "issue".
        Map<String,Object> data = new HashMap<String, Object>();
        data.put("note", note);
        data.put("issue", issue);
        AppState.getInstance().getEnvironment().sendEvent("updateImageAnnotation", data);
    }


    /**
     * Stores an empty text through BookRepository.saveNote; unlike saveContent, it neither touches
     * the issue nor sends the update event.
     */
    public void clearNote() {
        note.setText("");
        BookRepository.getInstance().saveNote(note);
    }

    public void toggleVisibility() {
        // Calls the page's toggleVisibilityAnnotation() function through the browser given to
        // setBrowser; a false result is only logged.
        boolean isSuccess = browser.runScript("toggleVisibilityAnnotation()");
        if(!isSuccess) {
            logger.error(new StringBuilder()
                    .append("Could not toggleVisiblityAnnotation: ")
                    .append("toggleVisibilityAnnotation()")
                    .toString());
        }
    }

    /**
     * Return the note from exercise or topic on which this image annotation was opened.
     * Create a new one if necessary.
     * Thus note cannot be null. The Annotation editor can only be opened on exercises or topics.
     */
    private ILPNote getOrCreateNote() {
        if(note == null) {
            // A new note is linked to both topic and exercise, one of which stays null depending
            // on the constructor used, and its key is DateHelper.microsSince2001() turned into a
            // string.
            note = new ILPNote();
            note.setDate(org.joda.time.DateTime.now());
            note.setTopic(topic);
            note.setExercise(exercise);
            note.setNoteType(ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
            note.setColorIndex(null);
            note.setAccessPath(accessPath);
            note.setKey("" + DateHelper.microsSince2001());
        } else if(note.getNoteDeleted()){
            note.setColorIndex(null);
            note.setNoteDeleted(false);
            note.setText("");
            note.setLastUpdate(new Date());
        }
        return note;
    }

    public ILPTopic getTopic() {
        return topic;
    }

    public void setTopic(ILPTopic topic) {
        // resolve aliases
        this.topic = topic != null && topic.isAliasTopic() ? topic.getAliasFor() : topic;
    }

    public ILPExercise getExercise() {
        return exercise;
    }

    public void setExercise(ILPExercise exercise) {
        this.exercise = exercise;
    }

    public void setNote(ILPNote note) {
        this.note = note;
    }

    public String buildFileName() {
        // The prefix comes from the topic, else the exercise, else the note key; e.g. issue "A1",
        // title "Intro" and image "photo.png" give "A1_Intro_photo", since
        // FilenameUtils.getBaseName drops the folder and the extension.
        String prefix = "";
        if(getTopic() != null) {
            prefix = getTopic().getIssue().getIssueId() + "_" + getTopic().getTitle();
        } else if(getExercise() != null) {
            prefix = getExercise().getIssue().getIssueId() + "_" + getExercise().getTitle();
        } else if(note != null && note.getKey() != null) {
            prefix = note.getKey();
        }
        // Without an image name only the prefix is returned; with no topic, exercise or key the
        // prefix is empty, so the result starts with "_".
        if(image != null && image.getName() != null) {
            return prefix + "_" + FilenameUtils.getBaseName(image.getName());
        } else {
            return prefix;
        }
    }

    /**
     * Must be set before open, which passes it to the strategy, and before toggleVisibility, which
     * runs a script on it.
     */
    public void setBrowser(ResourceStore browser) {
        this.browser = browser;
    }

    public ImageAnnotationStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(ImageAnnotationStrategy strategy) {
        this.strategy = strategy;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
