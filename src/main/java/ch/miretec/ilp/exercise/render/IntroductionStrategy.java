package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Renders the exercise text into the introduction template; no answers are read or graded.
 */
public class IntroductionStrategy extends ExerciseRenderer {

	/**
	 * logger
	 */
	private static Logger logger = Logger.getLogger (EssayExerciseHandler.class) ;
	
	@Override
	public void renderExercise (ILPExercise exercise, ExerciseAnswerMode mode) throws SchemaException {
		this.answerMode = mode ;
    	
    	StringBuffer exercisesBuffer = new StringBuffer (400) ;
    	
    	// add here also the questions element and replace the strings
    	StringBuffer questionsBuffer = new StringBuffer (400) ;
    	
    	// if the exercise text contains data, we add it to the header
    	if (exercise.getText () != null && exercise.getText ().length () > 0) {
    		exercisesBuffer.append (String.format (Locale.ENGLISH, "<br/><div class='frage exerciseText'>%s</div>", exercise.getText ())) ;
    	}
    	
		for (ILPQuestion question : exercise.getQuestions ()) {
			// add the questionText if any
			if (question.getText () != null) {
				questionsBuffer.append (String.format (Locale.ENGLISH, "<div class='questionText'>%s</div>", question.getText ())) ;
			}
			
			// at last, we need to replace the place holders in the text
			String s = questionsBuffer.toString () ;
			// replace the reference
			s = s.replace ("${question.reference}", question.getReference ()) ;
			
			// The whole buffer is rewritten each pass, so only the current question's reference
			// tokens remain to replace.
			questionsBuffer.setLength(0);
			questionsBuffer.append (s) ;
		}
    	
		exercisesBuffer.append (questionsBuffer) ;
		this.renderPage (exercise, "exerciseIntroductionTemplate.html", exercisesBuffer, mode) ;
	}
}
