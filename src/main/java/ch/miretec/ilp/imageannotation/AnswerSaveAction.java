/*
 * Saves edited annotation content into an answer and tells the rest of the application about it.
 * saveContent reads the text from the controller's strategy and copies it, with the current time,
 * into the answer. It marks the answer's exercise as processed and persists the answer, then the
 * exercise, then touches the issue. Finally it sends reload and refresh events carrying the issue
 * and the exercise.
 */
package ch.miretec.ilp.imageannotation;

import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Save controller for processing exercises.
 */
public class AnswerSaveAction extends ImageAnnotationController {

    /**
     * Target of the save; the question, exercise and issue used below are all reached through it.
     */
    private ILPAnswer answer;

    private static Logger logger = Logger.getLogger(AnswerSaveAction.class);


    public AnswerSaveAction(ImageResource resource, String title, ILPAnswer answer) {
        super(resource, title);
        this.answer = answer;
    }

    @Override
    public void saveContent() {

        String content = this.strategy.getContent();
        // A null result stops the save before anything is changed, so no persistence and no events
        // happen.
        if (content == null) {
            logger.error("Could not read content for answer: " + answer.getQuestion().getReference());
            return;
        }

        answer.setText(content);
        answer.setLastUpdate(new Date());
        // Set before the exercise update below so that the processed flag is what gets stored.
        answer.getQuestion().getExercise().setProcessed(true);

        try {
            PersistenceManager.getInstance().getAnswerDao().update(answer);
            PersistenceManager.getInstance().getExerciseDao().update(answer.getQuestion().getExercise());

            BookRepository.getInstance().updateTouchDate(answer.getQuestion().getExercise().getIssue());

        } catch (Exception e) {
            logger.error("Could not update answer: " + answer.getQuestion().getReference(), e);
        }

        Map<String, Object> event = new HashMap<>();
        event.put("issue", answer.getQuestion().getExercise().getIssue());
        event.put("exercise", answer.getQuestion().getExercise());

        // An exercise that has no state in AppState gets a full reload; one that already has state
        // only gets its window reloaded.
        if(!AppState.getInstance().hasExerciseState(answer.getQuestion().getExercise())) {
            AppState.getInstance().getEnvironment().requestEvent("reloadExercise", event);

        } else {
            AppState.getInstance().getEnvironment().requestEvent("reloadExerciseWindow", event);
        }

        AppState.getInstance().getEnvironment().requestEvent("refreshExerciseInTOC", event);
    }

}
