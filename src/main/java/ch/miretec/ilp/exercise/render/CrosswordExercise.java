/*
 * Renders crossword exercises and turns submitted grid words into rated user answers.
 * renderExercise fills the content template and sorts questions into vertical and horizontal lists
 * by the direction in their answer text. It also builds crosswordData: "reference#height#width:"
 * followed by each answer text and a ";". onExerciseChanged passes that string to the
 * createCrossword script, so it needs an earlier renderExercise on the same instance.
 * createAnswers takes one question's word from the submitted text and stores it as
 * "position=word", marked correct by a case-insensitive comparison; isAnswerCorrect returns that
 * stored flag.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Rendering of a crossword exercise.
 *
 */
public class CrosswordExercise extends ExerciseRenderer 
{
	private static Logger logger = Logger.getLogger(CrosswordExercise.class);
	
	private static String template = "exerciseCrosswordTemplate.html";

	static String disabledAttribute = "disabled='disabled'";
	
	/**
	 * Set by renderExercise and read by onExerciseChanged; it is null until the first render.
	 */
	private StringBuffer crosswordData;
	
	CrosswordExercise()
	{
		// Each word is compared with the solution, so the app rates it.
		this.autoEvaluated = true;
	}
	
	/**
	 * @see ExerciseRenderer#renderExercise(ILPExercise, ExerciseAnswerMode)
	 */
	@Override
	public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) throws SchemaException 
	{
		this.answerMode = answerMode;
		
		String contentTemplate = localizeUrls("exerciseCrosswordContentTemplate.html");
		// Corrected and solution modes get the "loesung" display class; user mode gets an empty
		// string.
		contentTemplate = contentTemplate.replace("${answerDisplayMode}", answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED || answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION ? "loesung" : "");

		BookRepository dataStore = BookRepository.getInstance();

		StringBuffer contentBuffer = new StringBuffer(400);

		contentBuffer.append("<div class='right'>");
		appendResetAllLink(contentBuffer);
		contentBuffer.append("</div>");
		
		if (exercise.getText() != null && exercise.getText().length() > 0) 
		{
			contentBuffer.append(String.format("<div class='frage exerciseText'><p>%s</p></div>", exercise.getText()));
		}
		
		contentTemplate = contentTemplate.replace("${text}", contentBuffer.toString());
				
		//init question lists:
		List<ILPQuestion> verticalQuestions = new ArrayList<>();
		List<ILPQuestion> horizontalQuestions = new ArrayList<>();
		
		// Missing size properties give 0.
		int height = exercise.propertyInt_defaultValue("CrosswordHeight", 0);
		int width = exercise.propertyInt_defaultValue("CrosswordWidth", 0);
		
		crosswordData = new StringBuffer();
		// For example, reference "R" with height 10 and width 12 starts the data as "R#10#12:".
		crosswordData.append(String.format("%s#%d#%d:", exercise.getReference(), height, width));
		
		for (ILPQuestion question : exercise.getQuestions()) 
		{
			ILPAnswer answer = null;
			
			// The corrected view shows the user's words as the user view does.
			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER || answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_CORRECTED) 
			{
				// A missing or deleted user answer is replaced by a blank one that keeps the
				// correct answer's position.
				answer = dataStore.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
				if(answer==null || answer.isAnswerDeleted())
				{
					answer = createUserAnswer(question);
				}
				if(answer != null)
				{
					answer.migrateAnswerReferenceInText("#");
				}
			} 
			else if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) 
			{
				answer = dataStore.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
			}
			
			// In any other mode the answer stays null, so the text is empty and the question is
			// listed as horizontal.
			String answerText = answer != null ? answer.getText() : null;
			
			if(answerText==null)
			{
				answerText = "";
			}
			
			// The direction is the text after the last "#" and before "="; only "v" makes a
			// question vertical, and anything else, including empty text, makes it horizontal.
			String position = TextUtils.substringBefore(TextUtils.substringAfterLast(answerText, "#"), "=");
			
			if (position.equals("v")) 
			{
				verticalQuestions.add(question);
			} 
			else
			{
				horizontalQuestions.add(question);
			}
			
			// Every question adds its text and a ";" in question order, including empty ones, so
			// the script can rely on the order.
			crosswordData.append(String.format("%s;", answerText));
			
		}

		//render questions
		StringBuffer questionsBuffer = new StringBuffer(400);

		// The vertical list comes before the horizontal one; an empty list adds nothing.
		appendQuestionList(verticalQuestions, Localizer.getCommon().get("exercise.crossword.vertical"), questionsBuffer);
		appendQuestionList(horizontalQuestions, Localizer.getCommon().get("exercise.crossword.horizontal"), questionsBuffer);
		
		// The answer block placeholder is cleared because the grid is drawn by the script.
		String template = contentTemplate.replace("${verticalHorizontalQuestions}", questionsBuffer.toString()).replace("${answerBlock}", "");
		
		StringBuffer answerBlock = new StringBuffer(template);
		
		// Names the static template explicitly, because the local variable called template hides
		// it.
		renderPage(exercise, CrosswordExercise.template, answerBlock, answerMode);
	}

	/**
	 * Creates an empty user answer for the question, keeping the position of the correct answer
	 * and filling the word with blanks.
	 * @param question the question to answer
	 * @return the user answer, or null if it could not be created
	 */
	private ILPAnswer createUserAnswer(ILPQuestion question)
	{
		BookRepository dataStore = BookRepository.getInstance();
		ILPAnswer answer;
		try 
		{
			ILPAnswer correctAnswer = dataStore.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
			// The user answer reuses the number of the correct answer, so both can be paired
			// later.
			answer = dataStore.getOrCreateAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, correctAnswer.getNumber(), question);
			String position = TextUtils.substringBefore(correctAnswer.getText(), "=");
			String answerWord = TextUtils.afterFirstMatch(correctAnswer.getText(), "=");
			// Example: a correct text "pos=HAUS" gives a user text "pos=" followed by four spaces,
			// one per letter.
			answer.setText(String.format("%s=%s", position, TextUtils.leftPad("", answerWord.length())));
			if(answer.isAnswerDeleted())
			{
				// A reused answer that was marked deleted is restored.
				answer.setAnswerDeleted(false);
			}
			
		}catch (SchemaException e){
			// On a schema error, null is returned and the caller treats the text as empty.
			logger.error("Could not create user answer", e);
			answer = null;
		}
		return answer;
	}
	
	/**
	 * @see ExerciseRenderer#onExerciseChanged(ILPExercise)
	 */
	@Override
	public void onExerciseChanged(ILPExercise exercise) 
	{
		// The data is escaped for a JavaScript string literal before it goes into the script call.
		String script = String.format("createCrossword ('%s') ;", StringEscapeUtils.escapeEcmaScript(crosswordData.toString()));
		webView.runScript(script);
	}
	
	/**
	 * Append Questions list rendered in specific subtitles. 
	 * 
	 * @param questions - List of ILPQuestion objects which shall be rendered
	 * @param subtitle - Subtitle text
	 * @param buffer - StringBuffer object
	 */
	private void appendQuestionList(List<ILPQuestion> questions, String subtitle, StringBuffer buffer)
	{
		// An empty list produces no heading and no definition list.
		if (questions.isEmpty()) 
		{
			return;
		}
		
		buffer.append(String.format("<h3>%s</h3>", subtitle));
		
		buffer.append("<dl>");

		for (ILPQuestion question : questions) 
		{
			// Each term gets the id "<reference>-question" and shows the question number; the
			// question text follows as its definition.
			buffer.append(String.format("<dt id='%s'>%s</dt>", String.format("%s-question", question.getReference()), question.getNumber()));
			buffer.append(String.format("<dd>%s</dd>", question.getText()));
		}

		buffer.append("</dl>");
	}
	
	/**
	 * @see ExerciseRenderer#createAnswers(String, ILPQuestion, ILPExerciseAnswerRating, float)
	 */
	@Override
	public List<ILPAnswer> createAnswers(String answerText, ILPQuestion question, ILPExerciseAnswerRating answerRating, float oldRating) throws SchemaException, CheckedException
	{

		List<ILPAnswer> answers = new ArrayList<>();
		
		BookRepository dataStore = BookRepository.getInstance();
		
		// get answer text of question
		String answerWithinQuestion = TextUtils.substringBetween(answerText, question.getReference() + "=", "&");
		
		//example of answerText: schreibenais_q4267_ab.main.schreibenais_q4267_ab.main.chapter1.section1.b1.t1_q507b=f&schreibenais_q4267_ab.main.schreibenais_q4267_ab.main.chapter1.section1.b1.t1_q508b=;a&schreibenais_q4267_ab.main.schreibenais_q4267_ab.main.chapter1.section1.b1.t1_q508c=l&schreibenais_q4267_ab.main.schreibenais_q4267_ab.main.chapter1.section1.b1.t1_q508d=a&schreibenais_q4267_ab.main.schreibenais_q4267_ab.main.chapter1.section1.b1.t1_q508e=c&schreibenais_q4267_ab.main.schreibenais_q4267_ab.main.chapter1.section1.b1.t1_q508f=e&schreibenais_q4267_ab.main.schreibenais_q4267_ab.main.chapter1.section1.b1.t1_q508g=;
		
		// no answer for this question reference
		if (answerWithinQuestion == null) 
	    {
	    	logger.error(String.format(Locale.ENGLISH, "CrosswordExercise: answerText: %s does not match questionReference: %s", answerText, question.getReference()));
	    	throw new CheckedException("Could not update crossword answers for question: " + question + " with answerText: " + answerText);
	    }
		
		// A trailing ";" is dropped; in the example, "q508g=;" gives an empty word.
		if(answerWithinQuestion.endsWith(";")){
			answerWithinQuestion = answerWithinQuestion.substring(0, answerWithinQuestion.length() - 1);
		}
		
		// get correct answer for this question:
		ILPAnswer answer = dataStore.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
		// The user answer takes the correct answer's number.
		ILPAnswer userAnswer = createIndexedAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, answer.getNumber(), question.getReference(), question.getExercise());  
		
		String position = TextUtils.substringBefore(answer.getText(), "=");
		String correctAnswer = TextUtils.afterFirstMatch(answer.getText(), "=");

		// The position of the correct answer is kept, so the grid can place the word again.
		userAnswer.setText(String.format("%s=%s", position, answerWithinQuestion));
		
		// Case is ignored: "haus" against "HAUS" counts as correct.
		boolean answerCorrect = correctAnswer.toUpperCase().equals(answerWithinQuestion.toUpperCase());
		userAnswer.setCorrect(answerCorrect);
		
		countAnswer(userAnswer, answerRating);
		
		answers.add(userAnswer);
		
		// A blank word means not answered; the exercise's processed flag, once set, is never
		// cleared here.
		boolean hasAnswer = TextUtils.trimNull(answerWithinQuestion).length() > 0;
		boolean alreadyProcessed = question.getExercise().isProcessed();
		question.getExercise().setProcessed(alreadyProcessed || hasAnswer);
		
		question.setAnswered(hasAnswer);
		
		return answers;
		
	}
	
	/**
	 * @see ExerciseRenderer#isAnswerCorrect(ILPAnswer)
	 */
	@Override
	public Boolean isAnswerCorrect(ILPAnswer userAnswer) 
	{
		// correctness is taken from the stored correct property of the answer
		return userAnswer.isCorrect();
	}
	
	/**
	 * @see ExerciseRenderer#formatAnswer(ILPAnswer)
	 */
	@Override
	public String formatAnswer(ILPAnswer answer) 
	{
		// The word after the first "=" is URL-decoded, HTML-escaped and shown underlined; a null
		// word gives an empty string.
		String word = TextUtils.urlDecode(TextUtils.afterFirstMatch(answer.getText(), "="));
		return word != null ? String.format("<p><u>%s</u></p> ", StringEscapeUtils.escapeHtml4(word)) : "";
	}
}
