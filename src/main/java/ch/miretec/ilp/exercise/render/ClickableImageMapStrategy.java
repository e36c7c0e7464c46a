package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Renders a question whose text holds an HTML image map and makes each area tag clickable. User
 * answers are stored one per area as "areaNumber=HEX". The multiChoice flag decides how areas are
 * graded and counted.
 */
public class ClickableImageMapStrategy extends ExerciseRenderer {

	/**
	 * logger
	 */
	private static Logger logger = Logger.getLogger (ClickableImageMapStrategy.class) ;
	private static String mapTemplate = "exerciseImageMapTemplate.html" ;
	private static String selectedColour = "#A5F300" ;
	private static String wrongColour = "#B40431" ;
	static String highlightColour = "#00ff64" ;
	
	/**
	 * When true, every area is graded and counted on its own. When false, only coloured areas
	 * count, plus one total per question.
	 */
	private boolean multiChoice ;
	
	/**
	 * instanziiert a new ExerciseRenderer
	 */
	ClickableImageMapStrategy (boolean multiChoice) {
		this.multiChoice = multiChoice ;
		// The areas are marked right or wrong against the solution, so the app rates them.
		this.autoEvaluated = true ;
	}

	@Override
	public void renderExercise (ILPExercise exercise, ExerciseAnswerMode mode) throws SchemaException {
		this.answerMode = mode ;
    	
    	String cssClass = this.multiChoice ? "clickablePicture-multi" : "clickablePicture-single" ;
    	
    	BookRepository rep = BookRepository.getInstance () ;
    	
    	StringBuffer exercisesBuffer = new StringBuffer (400) ;
    	
    	// if the exercise text contains data, we add it to the header
    	if (exercise.getText () != null && exercise.getText ().length () > 0) {
    		exercisesBuffer.append (String.format (Locale.ENGLISH, "<div class='frage'><p>%s</p></div>", exercise.getText ())) ;
    	}

		exercisesBuffer.append ("<div class='right'>") ;
		appendResetAllLink (exercisesBuffer) ;
		exercisesBuffer.append ("</div>") ;
    	
    	// loop through the questions
		for (ILPQuestion question : exercise.getQuestions ()) {
			List<ILPAnswer> solutionAnswers = rep.findAnswers (AnswerType.ANSWER_TYPE_CORRECT, question) ;
			List<ILPAnswer> userAnswers = rep.findAnswers (AnswerType.ANSWER_TYPE_USER, question) ;
    		exercisesBuffer.append (String.format (Locale.ENGLISH , "<div class='%s' id='%s'>", "uebung bildmarkierung" , question.getReference ())) ;
    		
    		StringBuffer exerciseBuffer = new StringBuffer () ;
   			appendAreas (question, solutionAnswers, userAnswers, cssClass, exerciseBuffer, mode) ;
    		
    		exercisesBuffer.append (exerciseBuffer) ;
    		exercisesBuffer.append("</div>");
    		
			// at last, we need to replace the place holders in the text
			String text = exercisesBuffer.toString () ;

			// replace the reference
			text = text.replace ("${question.reference}", question.getReference ()) ;
    		
			// The whole accumulated buffer is rewritten on each pass. Earlier questions'
			// placeholders are already replaced, so only this question's "${question.reference}"
			// tokens receive its reference.
			exercisesBuffer.setLength(0);
			exercisesBuffer.append(text) ;
		}
    		
		renderPage (exercise, mapTemplate, exercisesBuffer, mode) ;
	}

	private void appendImageMap (ILPQuestion question, String cssClass, StringBuffer exerciseBuffer) {
		// at first append the image
		String imagePath = question.propertyString_defaultValue ("ImageName", "") ;
		// Missing size properties give width and height of "0" in both img tags.
		String widthPx = question.propertyString_defaultValue ("ImageWidthPx", "0") ;
		String heightPx = question.propertyString_defaultValue ("ImageHeightPx", "0") ;

		// we add the image always with width and height specified
		String absoluteImagePath = String.format ("http://localhost/%s", imagePath) ;

		// prepare the div for the image map
		StringBuffer divBuffer = new StringBuffer (300) ;
		divBuffer.append (String.format (Locale.ENGLISH, "<div class='%s'>", cssClass)) ;

		divBuffer.append (String.format (Locale.ENGLISH, "<img id='${question.reference}-image' src='%s' width='%s' height='%s' />", absoluteImagePath, widthPx, heightPx)) ;
		divBuffer.append (String.format (Locale.ENGLISH, "<canvas id='${question.reference}-canvas'></canvas>")) ;
		divBuffer.append (String.format (Locale.ENGLISH, "<img class='invisible' src='%s' usemap='#${question.reference}-map' width='%s' height='%s' />", absoluteImagePath, widthPx, heightPx)) ;

		// append the opening of the map
		String mapOpening = divBuffer.toString () ;
		// The opening is left without ">" so the original tag's own attributes and closing bracket
		// follow. For example "<map foo>" becomes "...<map id='...' class='map' name='...' foo>".
		mapOpening = mapOpening.concat ("<map id='${question.reference}-map' class='map' name='${question.reference}-map'") ;
		
		// copy the question text to the buffer and replace there the occurrence of <map and </map>
		exerciseBuffer.append (question.getText ()) ;
		String questionOpen = exerciseBuffer.toString () ;
		// Every "<map" in the question text gets the prefix, and every "</map>" also closes the
		// div opened above.
		questionOpen = questionOpen.replace ("<map", mapOpening) ;
		questionOpen = questionOpen.replace ("</map>", "</map></div>") ;
		
		exerciseBuffer.setLength (0) ;
		exerciseBuffer.append (questionOpen) ;
	}

	/**
	 * Rewrites each <area id="{x}" ...> tag. The id becomes "reference#number#x#count", and class,
	 * onclick and an optional data-colorrgb are put in front of the tag's remaining attributes.
	 */
	private void appendAreas (ILPQuestion question, List<ILPAnswer> solutionAnswers, List<ILPAnswer> userAnswers, String cssClass, StringBuffer exerciseBuffer, ExerciseAnswerMode mode) {
		// at first append the image map
		appendImageMap (question, cssClass, exerciseBuffer) ;
		
		// we need to find the area tags and replace the id tags
		String regex = String.format ("<area\\s*id=\"(\\{[^\"]*?\\})\"([^>]*?)>") ;
		// Group 1 is the braced id including braces, and group 2 is the rest of the tag up to ">".
		// Only tags whose first attribute is a double-quoted id in braces are matched.
		Pattern p = Pattern.compile (regex) ;
		Matcher m = p.matcher (exerciseBuffer) ;
		
		// find first
		boolean match = m.find () ;
		if (match) {
			// initialize the count
			int count = 0 ;
			
			// After each rewrite a fresh matcher restarts at the start of the buffer. Rewritten
			// ids contain no braces, so only untouched tags match again and the loop ends once all
			// are done.
			do {
				// the id of the area
				int idStart = m.start (1) ;
				int idEnd = m.end (1) ;
				String idString = TextUtils.safeSubstring (exerciseBuffer.toString (), idStart, idEnd) ;

				// also the css classes
				int cssStart = m.start (2) ;
				int cssEnd = m.end (2) ;
				String cssString = TextUtils.safeSubstring (exerciseBuffer.toString (), cssStart, cssEnd) ;

				// get the text between the { and }
				String areaId = TextUtils.substringBetween (idString, "{", "}") ;
				
				// find the solution for this area
				ILPAnswer solutionAnswer = findAnswer (solutionAnswers, areaId) ;
				// an area without a solution answer keeps its plain id and is not made clickable
				if (solutionAnswer == null) {
					exerciseBuffer.replace (idStart, idEnd, areaId) ;
					m = p.matcher (exerciseBuffer) ;
					continue ;
				}
				
				// the number of the solution answer
				int areaIndex = solutionAnswer.getNumber () ;
				String valueString = solutionAnswer.getText () ;
				
				// we transform the value for selected to a boolean
				String[] splitted = valueString.split ("=") ;
				// Solution text has the form "areaId=value", and only "true" or "richtig" marks an
				// area to be selected. A text without "=" counts as not selected.
				String rightString = splitted.length > 1 ? splitted[1] : "false" ;
				boolean selected = isTrueValue (rightString) ;
				
				
				// build the new id tag
				String valueToUse = String.format ("%s#%d#%s#%d", question.getReference (), areaIndex, areaId, count) ;
				
	    		// find the user answer to mark it correct or wrong
	    		ILPAnswer userAnswer = null ;
	    		// User answers are matched by position, not by area id. This mirrors the indexing
	    		// in createAnswers, and a missing answer leaves the area uncoloured.
	    		if (userAnswers.size () > count) {
	    			userAnswer = userAnswers.get (count) ;
	    		}
				
				// fill the css properties depending on the render mode
	    		UIColor useColor = null ;
				// User mode shows the stored colour, and solution mode colours only the areas to
				// be selected.
				if (mode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
					if (userAnswer != null && StringUtils.isNotEmpty (userAnswer.getText ())) {
						
						String[] splittedUser = userAnswer.getText ().split ("=") ;
						String colorUser = splittedUser.length > 0 ? splittedUser[0] : "" ;
						useColor = UIColor.fromHex (splittedUser.length > 1 ? splittedUser[1] : "") ;
					}
				} else if (mode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) {
					if (selected) {
						useColor = UIColor.fromHex (selectedColour) ;
					}
				} else if (mode == ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) {
					if (userAnswer != null  && StringUtils.isNotEmpty (userAnswer.getText ())) {
						// determine if it is correct
						String[] splittedUser = userAnswer.getText ().split ("=") ;
						String colorUser = splittedUser.length > 0 ? splittedUser[0] : "" ;
						UIColor userColor = UIColor.fromHex (splittedUser.length > 1 ? splittedUser[1] : "") ;
						
						// if we have no user colour, we take the default and if we have to select
						if (userColor == null) {
							if (selected) {
								useColor = UIColor.fromHex (wrongColour) ;
							}
						
						} else {
							// A coloured area shows as correct only if the solution selects it;
							// otherwise it gets the wrong colour.
							String csvColor = userColor != null ? userColor.toCsvString () : "" ;
							
							// we get the area color
							boolean correct = csvColor.length () > 0 && selected ;

							useColor = UIColor.fromHex (correct ? selectedColour : wrongColour) ;
						}
					}
				}
			
				// append the necessary area css class
				String useCss = useColor != null ? "selected-area" : "" ;

				String dataAttribute = "" ;
				// The class and data attribute are both emitted only when a colour was chosen.
				if (useColor != null) {
					dataAttribute = String.format ("data-colorrgb='%s'", useColor.toRgbCode ()) ;
				}
				
				String newCss = String.format ("class='%s' %s %s %s",useCss, "onclick='selectArea (this) ;'", dataAttribute, cssString) ;
				
				// now we need also to replace the css class 
				String newBuffer = TextUtils.replaceRange (exerciseBuffer.toString (), cssStart, cssEnd, newCss) ;
				// The attribute range lies after the id, so it is replaced first. Replacing the id
				// afterwards keeps idStart and idEnd valid.
				newBuffer = TextUtils.replaceRange (newBuffer, idStart, idEnd, valueToUse) ;
				
				exerciseBuffer.setLength (0) ;
				exerciseBuffer.append (newBuffer) ;
				
				// find the next area tag
				m = p.matcher (exerciseBuffer) ;
				
				// also increment the area index
				count++ ;
				
			} while (m.find ()) ;
		}
	}
	
	/**
	 * Compares the text before the first "=" with the area id. Returns null when no answer
	 * matches.
	 */
	private ILPAnswer findAnswer (List<ILPAnswer> answers, String areaId) {
		for (ILPAnswer answer : answers) {
			String solutionId = TextUtils.substringBefore (answer.getText (), "=") ;
			if (solutionId.equals (areaId)) {
				return answer ;
			}
		}
		
		return null ;
	}
	
	/**
	 * Only "true" or "richtig" (ignoring case) give true. Empty and null give false.
	 */
	private boolean isTrueValue (String attributeValue) {
		if (StringUtils.isEmpty (attributeValue)) {
			return false ;
		}
		
		// we recognize some special string
		if (attributeValue.equalsIgnoreCase ("true")) {
			return true ;
		}
		
		if (attributeValue.equalsIgnoreCase ("richtig")) {
			return true ;
		}
		
		return false ;
	}
	
	/**
	 * createAnswers - we create the user answers with the data from the client, one answer for each area.
	 * 
	 * @param answerText - the answer to apply
	 * @param question - the question to which we add the answer
	 * @param rating - the answer rating to which we apply the answer
	 * 
	 * @return a List of all created answers 
	 */
	@Override
	public List<ILPAnswer> createAnswers (String answerText, ILPQuestion question, ILPExerciseAnswerRating rating, float points) throws NumberFormatException, SchemaException, CheckedException {
		// in here we can have more than one area with a different colour which can be mapped 
		// to a true/false answer. So we have to divide the answer to all areas.
		List<ILPAnswer> answers = new ArrayList<ILPAnswer> () ;
		
		// we need to split away the reference ;
		String referenceString = TextUtils.substringBefore (answerText, ":") ;
		// A reference prefix that differs from the question throws before any existing answer is
		// deleted.
		if (!question.getReference ().equals (referenceString)) {
			logger.error (String.format (Locale.ENGLISH, "ImageMap: answerText: %s does not match questionReference: %s", answerText, question.getReference ())) ;
			throw new CheckedException ("Could not update imageMap answers for question: " + question + " with answerText: " + answerText) ;
		}

		// delete the existing answers
		deleteAnswers (AnswerType.ANSWER_TYPE_USER, question.getReference (), question.getExercise ()) ;

		// now we build the new answers
		String newPart = TextUtils.substringAfter (answerText, ":") ;
		
		// remove the last ";"
		if (newPart.endsWith (";")) {
			newPart = newPart.substring (0, newPart.length () - 1) ;
		}
		
		// Each part has the form "ref#areaNumber#areaId#count=...#colour". For example,
		// "Q1#3#a#0=..." gives questionId "3", selectorBrace "a" and selectorId "0". Fewer than
		// three ids after the first "#" makes the indexing below throw.
		String[] newParts = newPart.split ("&") ;
		
		// we loop through the new parts
		int count = 0 ;
		boolean rated = false ;
		for (String part : newParts) {
			// split the part before the "=" into its ids
	        String[] leftString = TextUtils.substringAfter (TextUtils.substringBefore (part, "="), "#").split ("#") ;
	        String questionId = leftString[0] ;
	        String selectorBrace = leftString[1] ;
	        String selectorId = leftString[2] ;

	        // we find before the "#" the colour
	        String textColour = TextUtils.substringAfter (part, "=") ;

	        // check for a new style with an additional ending # with the color in raw format
	        TextUtils.substringBefore (textColour, "#") ;
	        String rgbColour = TextUtils.substringAfter (textColour, "#") ;
	        UIColor useColor = null ;
	        if (rgbColour.length () > 0) {
	            useColor = UIColor.fromRgbPattern (rgbColour) ;
	        } 
	        
	        // fetch the solution answer for this area
			ILPAnswer correctAnswer = this.createNumberedAnswer (ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, new Integer (Integer.parseInt (questionId)), question.getReference (), question.getExercise ()) ;
	        String correctString = correctAnswer.getText () ;
	        String[] correctSplitted = correctString.split ("=") ;
	        String correctValue = correctSplitted.length > 1 ? correctSplitted[1] : "false" ;
	        boolean correct = isTrueValue (correctValue) ;
	        
	        // and we have our answer - so we keep it also for the question ;
			ILPAnswer answer = this.createIndexedAnswer (AnswerType.ANSWER_TYPE_USER, new Integer (count), question.getReference (), question.getExercise ()) ;
			// While the answer is counted its text is the raw colour, so in single mode an
			// uncoloured area is not counted at all.
			answer.setText (rgbColour) ;
			answers.add (answer) ;
			
			// we calculate the validity
			String csvColour = useColor != null ? useColor.toCsvString () : "" ;
			
        	// establish the correct and incorrect flag
        	if (this.multiChoice) {
        		// we set the correctness
        		boolean answeringSelectedRight = !correct && useColor == null ;
        		// An area to be left blank and left blank, or an area to be selected and coloured,
        		// counts as correct.
        		boolean answeringUnselectedRight = correct && csvColour.length () > 0 ;
	        	answer.setCorrect (answeringSelectedRight || answeringUnselectedRight) ;
	        
        	} else {
        		// Only a coloured area that the solution selects is correct. Uncoloured areas are
        		// wrong but uncounted.
        		boolean answeredOneArea = csvColour.length () > 0 ;
	        	answer.setCorrect (correct && answeredOneArea) ;
        	}
        	
        	// count the rating
        	this.countAnswer (answer, rating) ;

	        // update the user text here as the colour code of the region only
	        String rgbCode = useColor != null ? useColor.toUpperHex () : "" ;
	        // The final stored form is "areaNumber=HEX", with an empty colour when none was
	        // chosen; rendering splits this on "=".
	        answer.setText (String.format ("%s=%s", questionId != null ? questionId : "",rgbCode)) ;
        	
        	// increment the counter
        	count++ ;
        	
    		// mark the rating - if an area is selected, we mark the entry
        	rated |= (useColor != null) ;
		}

		// mark the question as processed
		boolean alreadyProcessed = question.getExercise ().isProcessed () ;
		// The processed flag never goes back to false, whereas answered reflects only this
		// submission.
		question.getExercise ().setProcessed (alreadyProcessed || rated) ;
		question.setAnswered (rated) ;
		
		// increment the rating if this is not a multi choice exercise
		if (!this.multiChoice) {
			// for the rating, we take care that we do not rate more than 1 per question
			rating.incrementNumTotalAnswers () ;
		}
		
		return answers ;
	}

	
	@Override
	protected void countAnswer (ILPAnswer answer, ILPExerciseAnswerRating rating) {
    	Boolean correctFlag = this.isAnswerCorrect (answer) ;		
    	
    	String answerText = answer.getText () ;

    	// establish the correct and incorrect flag
    	if (correctFlag != null) {
    		// Multi mode adds one total per area. Single mode adds only correct or wrong here, and
    		// its total grows once per question in createAnswers.
    		if (this.multiChoice) {
    			rating.incrementNumTotalAnswers () ;
    			if (correctFlag) {
					rating.incrementNumCorrectAnswers () ;
    			} else {
					rating.incrementNumWrongAnswers () ;
    			}
    			
    		} else {
    			// we count if we have an answer text for the question
    			boolean answerAdded = StringUtils.isNotEmpty (answerText) ;
    			if (answerAdded) {
	    			if (correctFlag) {
						rating.incrementNumCorrectAnswers () ;
	    			} else {
						rating.incrementNumWrongAnswers () ;
	    			}
	    		}
    		}
    	}
	}

	@Override
	protected Boolean isAnswerCorrect (ILPAnswer answer) {
		return answer.isCorrect () ;
	}

	@Override
	protected void appendQuestionAnswers (ILPExercise exercise, StringBuffer exercisesBuffer) {
		// add the solve status
		exercisesBuffer.append ("<div class='answerBlock'>") ;

		// we add the verbal evaluation
		boolean solved = exercise.isProcessed () ;
		// The label depends only on the processed flag, not on correctness.
		exercisesBuffer.append (solved ? Localizer.getCommon ().get ("label.exercisesFilter.solved.solved") : Localizer.getCommon ().get ("label.exercisesFilter.solved.unsolved")) ;
		
		exercisesBuffer.append ("</div>") ;
	}
}
