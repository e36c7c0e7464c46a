package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Renders an editable text field per question with a toolbar of insertable elements. An answer is
 * correct when its plain text equals the solution with the same number.
 */
public class InsertElementStrategy extends ExerciseRenderer {

	/**
	 * logger
	 */
	private static Logger logger = Logger.getLogger (InsertElementStrategy.class) ;
	private static String insertTemplate = "exerciseInsertElementTemplate.html" ;
	// we need the answers to display
	private BookRepository answerRepository = BookRepository.getInstance () ;

	@Override
	public void renderExercise (ILPExercise exercise, ExerciseAnswerMode mode) {
		// we note the answer mode
		this.answerMode = mode ;
    	
    	StringBuffer exercisesBuffer = new StringBuffer (400) ;

    	// add here also the questions element and replace the strings
    	StringBuffer questionsBuffer = new StringBuffer (400) ;
		
    	// add the header html div with the exercise text
		if (!StringUtils.isBlank (exercise.getText ())) {
			exercisesBuffer.append (String.format (Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", exercise.getText ())) ;
		}

    	// loop through the questions
		for (ILPQuestion question : exercise.getQuestions ()) {
			ILPAnswer answer = null ;
			
			// In user mode an answer with neither text nor links falls back to the template
			// answer. Other modes show the correct answer. Repository errors are only logged.
			if (mode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
				// fetch the user answer if any
				try {
					answer = this.answerRepository.findFirstAnswer (AnswerType.ANSWER_TYPE_USER, question) ;
				} catch (SchemaException e) {
					logger.error ("Could not fetch answer from question: " + question) ;
				}
				
				// for insert elements we have to display the template
				if (answer == null || (StringUtils.isEmpty (answer.getText ()) && answer.getLinks ().isEmpty ())) {
					try {
						answer = this.answerRepository.findFirstAnswer (AnswerType.ANSWER_TYPE_TEMPLATE, question) ;
					} catch (SchemaException e) {
						logger.error ("Could not fetch answer from question: " + question) ;
					}
				}
			} else {
				// this is shared
				try {
					answer = this.answerRepository.findFirstAnswer (AnswerType.ANSWER_TYPE_CORRECT, question) ;
				} catch (SchemaException e) {
					logger.error ("Could not fetch answer from question: " + question) ;
				}
			}
					
			// we insert the question text here already before the content div in order it appears above the edit window
        	// add the questionText if any
			if (question.getText () != null) {
				questionsBuffer.append (String.format (Locale.ENGLISH, "<p class='questionText'>%s</p>", question.getText ())) ;
			}
		
			// prepare to append the text ater the question text, we should enter the div tag		
			StringBuffer exerciseBuffer = new StringBuffer () ;
			// Without an answer text the edit field starts with a single line break.
			String answerText = "<br/>" ;
			if (answer != null && StringUtils.isNotEmpty (answer.getText ())) {
				answerText = answer.getText () ;
			}

			
			// append the toolbar in an extra div for this question
			exerciseBuffer.append ("<div class='toolbar'>") ;
			if (!session.isQuizMode ()) {
				session.appendPickPictureButton (exerciseBuffer) ;
				session.appendTakePictureButton (exerciseBuffer) ;
			}
			exerciseBuffer.append ("<div class='right'>") ;
			appendResetQuestionLink (exerciseBuffer) ;
			exerciseBuffer.append ("</div>") ;
			exerciseBuffer.append ("</div>") ;
			
			// if we are in a user mode, we append our insertion elements
	    	if (mode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
	    		// we add the insertion elements and the toolbar menue
	    		exerciseBuffer.append (String.format (Locale.ENGLISH, "<div class='toolbar selectUiToolbar' id='toolbar-%s' class='ui-widget-header ui-corner-all'>", question.getNumber ())) ;
	    		
	    		this.appendInsertionElements (question, exerciseBuffer) ;
	    		exerciseBuffer.append ("&nbsp;&nbsp;") ;
				
	    		// add the alignment buttons
	    		this.appendAlignmentButtons (question.getReference (), exerciseBuffer) ;
	    		
	    		
	    		exerciseBuffer.append ("</div>") ;
	    	} else {
	    		// otherwise we insert an empty line for the toolbar (consisting only of one icon)
	    		exerciseBuffer.append ("<div style='height: 30px;'></div>") ;
	    	}
	    	
	    	// if we have any links, we append them also
	    	if (answer != null && answer.getLinks ().size () > 0) {
	    		session.appendLinks (answer.getLinks (), exerciseBuffer) ;
	    		
	    	}
	    	
	    	String gramaticCss = "" ;
			if (mode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
				gramaticCss = "grammatic-zone ihave" ;
			}
	    	
	    	// add the question fields to edit
	    	// prepare the content here for the java script template
			boolean contentEditable = question.propertyBoolean_defaultValue ("ContentEditable", false) ;
			
			// append the remaining element
	    	String formHtml = String.format (Locale.ENGLISH, "<form id='form-${question.reference}' class='exercise' method='post' action=''  >" +

	    			"<div id='content-${question.reference}' contenteditable='%s' class='%s textEntry'  >${answer.text}</div>" +
					"<br/>" +
	    			"</form>", NumberParser.formatBoolean (contentEditable), gramaticCss) ;

	    	// append everything in one statement
	    	exerciseBuffer.append (formHtml) ;
	    	
	    	replaceAnswerBlock (questionsBuffer, exerciseBuffer.toString ()) ;
	    	
			// at last, we need to replace the place holders in the text
			String s = questionsBuffer.toString () ;

			// replace the reference
			s = s.replace ("${question.reference}", question.getReference ()) ;
			
			// in how we have to add for the user mode the rootAnswerText, we do that for the edit field
			s = s.replace ("${answer.text}", answerText) ;

			// at last clean up the buffer to hold the modified answer text
			questionsBuffer.setLength(0);
			// Only this question's placeholders remain in the rewritten buffer. The answer text is
			// inserted after the reference has been replaced.
			questionsBuffer.append (s) ;
		}
    		
		// append the questions to the exercise
		replaceAnswerBlock (exercisesBuffer, questionsBuffer.toString ()) ;
		
		this.renderPage (exercise, insertTemplate, exercisesBuffer, mode) ;
	}

	
	/**
	 * Punctuations takes precedence: each character becomes one element, so ".,;" gives three
	 * buttons. Otherwise InsertionElements is split on "|", so "ab|cd" gives two. With neither,
	 * only the erase button is added.
	 */
	private void appendInsertionElements (ILPQuestion question, StringBuffer exerciseBuffer) {
		// find the insertion elements
		String punctuationString = question.propertyString_defaultValue ("Punctuations", "") ;
		String insertElementString = question.propertyString_defaultValue ("InsertionElements", "") ;

		// strip away any braces ()
		punctuationString = TextUtils.stripBrackets (punctuationString) ;
		insertElementString = TextUtils.stripBrackets (insertElementString) ;
		
		// we add all entries
		List<String> insertionElements = new ArrayList<String> () ;
		
		if (punctuationString.length () > 0) {
			// this is now a list of characters - we split them
			for (int j = 0 ; j < punctuationString.length () ; j++) {
				// add each character as an element
				insertionElements.add (String.format ("%c", punctuationString.charAt (j))) ;
			}
		} else if (insertElementString.length () > 0) {
			// otherwise we just take the string splitted by a |
			insertionElements = Arrays.asList (insertElementString.split ("\\|")) ;
		} else {
			logger.error ("No insertionElement defined to add for InsertionElementExerciseStrategy") ;
		}
		
		// add the insertion elements to the toolbar menu
		exerciseBuffer.append (String.format (Locale.ENGLISH, "<span id='insertion-%s'>", question.getReference ())) ;
		
		// All radio buttons share the name 'insert', so only one element is active at a time.
		for (int i = 0 ; i < insertionElements.size () ; i++) {
			String elementLetter = insertionElements.get (i) ;
			
			// every element gets a radio button which calls the javascript insert method
			exerciseBuffer.append (String.format (Locale.ENGLISH, 
					"<input type='radio' id='insert-%d-%d' name='insert' %s onclick=\"javascript:ILP_SetElementSign('%s') \"><label for='insert-%d-%d'>%s</label>", 
					question.getNumber (), i, "", elementLetter, question.getNumber (), i, elementLetter)) ;
		
		}
		
		// add our erase button the end of the list
		exerciseBuffer.append (String.format (Locale.ENGLISH, "<input type='radio' id='erase-%d' name='insert' onclick=\"javascript:ILP_SetElementSignDelete() \"><label for='erase-%d' class='button-icon'><img src='http://bundle/exercises/images/erase@2x.png'/></label>", question.getNumber (), question.getNumber ())) ;

		exerciseBuffer.append ("</span>") ;
	}
	
	
	/**
	 * The alignment codes passed to the script are 1 left, 2 right, 4 centre and 5 block.
	 */
	private void appendAlignmentButtons (String questionReference, StringBuffer exerciseBuffer) {
		// add the alignment span for the question
		exerciseBuffer.append (String.format (Locale.ENGLISH, "<span id='alignment-%s'>", questionReference)) ;
		
		// add our alignment buttons to the text
		exerciseBuffer.append (String.format (Locale.ENGLISH, "<input type='radio' id='alignment-left' name='aligmnent' onclick=\"javascript: ILP_SetElementSignAlignment (1) \"><label for='alignment-left' class='button-icon'><img src='http://bundle/exercises/images/align-left@2x.png'/></label>")) ;
		exerciseBuffer.append (String.format (Locale.ENGLISH, "<input type='radio' id='alignment-right' name='aligmnent' onclick=\"javascript: ILP_SetElementSignAlignment (2) \"><label for='alignment-right' class='button-icon'><img src='http://bundle/exercises/images/align-right@2x.png'/></label>")) ;
		exerciseBuffer.append (String.format (Locale.ENGLISH, "<input type='radio' id='alignment-center-pad' name='aligmnent' onclick=\"javascript: ILP_SetElementSignAlignment (4) \"><label for='alignment-center-pad' class='button-icon'><img src='http://bundle/exercises/images/align-center@2x.png'/></label>")) ;
		exerciseBuffer.append (String.format (Locale.ENGLISH, "<input type='radio' id='alignment-click' name='aligmnent' onclick=\"javascript: ILP_SetElementSignAlignment (5) \"><label for='alignment-click' class='button-icon'><img src='http://bundle/exercises/images/align-block@2x.png'/></label>")) ;
		
		exerciseBuffer.append ("</span>") ;
	}

	@Override
	public void onExerciseChanged (ILPExercise exercise) {
		for (ILPQuestion question : exercise.getQuestions ()) {
			// set up the editor for every question of the exercise
			String commandString = String.format ("setupEditor ('%s') ;", question.getReference ()) ;
			// One editor setup call is made per question reference.
			webView.runScript (commandString) ;
		}
	}

	/**
	 * Returns false when the text is empty or unchanged. A first entry equal to the template
	 * answer also returns false, leaving the answer ungraded and uncounted. Every other path sets
	 * correctness and counts the answer.
	 */
	@Override
	public boolean applyAnswerText (ILPAnswer answer, String answerText, ILPExerciseAnswerRating rating) {
		// we indicate that data were changed
		boolean modified = true ;

		// for these type of exercise, we check if the text entered is different then the template answer. In that case, we accept also 
		// that no text was entered because no change was done
		if (answerText.length () > 0) {
			String existingText = answer.getText () ;
			
			if (!answerText.equals (existingText)) {
				// this is a first entry
				if (existingText == null) {
					try {
						// get the template answer for our question
						ILPAnswer answerModel = this.createModelAnswer (AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion ().getReference (), answer.getQuestion ().getExercise ()) ;
						
						if (answerModel != null && answerText.equals (answerModel.getText ())) {
							// we had no real change
							return false ;
						}
						
					} catch (Exception e) {
						// A failed template lookup is only logged, and the new text is stored
						// anyway.
						logger.error (String.format (Locale.ENGLISH, "Could not get templateAnswer for answer: %s", e)) ;
					}
				}
					
				// store the new answer text
				answer.setText (answerText) ;
				
			} else {
				// we did not modify the answer text, so we signal this to the caller, so it does not process additional functionality (like creating links)
				modified = false ;
			}
				
		} else {
			// we did not modify the answer text, so we signal this to the caller, so it does not process additional functionality (like creating links)
			modified = false ;
		}
		
		// calculate the correctness
		answer.setCorrect (isAnswerCorrect (answer)) ;
		
		// count the answer
		this.countAnswer (answer, rating) ;
		
		// at last return if we modified the answer text or not
		return modified ;
	}

	/**
	 * Returns null when no solution with the same number exists or the lookup fails. Otherwise
	 * both texts are trimmed, converted to plain text and compared exactly.
	 */
	@Override
	public Boolean isAnswerCorrect (ILPAnswer answer) {
		BookRepository rep = BookRepository.getInstance () ;
		ILPQuestion question = answer.getQuestion () ;

		// fetch the solution answer with the same number
		ILPAnswer solutionAnswer ;
		try {
			solutionAnswer = rep.findAnswer (AnswerType.ANSWER_TYPE_CORRECT, answer.getNumber (), question) ;
		} catch (SchemaException e) {
			logger.error ("Could not fetch solution answer from question: " + question) ;
			solutionAnswer = null ;
		}
		
		if (solutionAnswer != null) {
			// get the texts from the model and user answer
			String userText = TextUtils.trimNull (answer.getText ()) ;
			String solutionText = TextUtils.trimNull (solutionAnswer.getText ()) ;
			
			// we transform the text to plain text
			userText = HtmlText.toPlainText (userText) ;
			solutionText = HtmlText.toPlainText (solutionText) ;

			// establish the correctness
			return userText.equals (solutionText) ;
		}

		return null ;
	}
}
