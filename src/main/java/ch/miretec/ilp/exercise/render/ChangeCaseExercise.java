/*
 * Renders an exercise in which each question has a text zone that the user rewrites, and rates the
 * rewritten text against the correct answer. renderExercise builds a toolbar and a form for each
 * question. Its text comes from the user answer, or the template answer when that is empty, in
 * user mode, and from the correct answer in other modes. onExerciseChanged then runs setupEditor
 * once per question reference. applyAnswerText stores edited text, except an untouched template
 * text on an empty answer, and re-rates through isAnswerCorrect.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ChangeCaseExercise extends ExerciseRenderer
{
	private static Logger logger = Logger.getLogger(ChangeCaseExercise.class);
	
	private static String template = "exerciseChangeCaseTemplate.html";
	
	/**
	 * @see ExerciseRenderer#renderExercise(ILPExercise, ExerciseAnswerMode)
	 */
	@Override
	public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode)
	{
		// Keeps the mode in the inherited field before any rendering.
		this.answerMode = answerMode;
						
		BookRepository dataStore = BookRepository.getInstance();
		String answerText;

		StringBuffer contentBuffer = new StringBuffer(400);
		StringBuffer answerBuffer = new StringBuffer(400);
		
		if (!StringUtils.isBlank(exercise.getText()))
		{
			contentBuffer.append(String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", 
										exercise.getText()));
		}
		
		for (ILPQuestion question : exercise.getQuestions())
		{
			
			ILPAnswer firstAnswer = null;
			
			// In user mode the user's own answer is preferred; it counts as empty when it has
			// neither text nor links, and then the template answer is used.
			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) 
			{
				
				//Get content to display to the user: 1st a user answer, 2nd a template answer:
				
				//User answer
				try{
					// A SchemaException is logged and leaves firstAnswer null, which leads to the
					// template lookup below.
					firstAnswer = dataStore.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
				}catch (SchemaException e){
					logger.error("Could not fetch Answer for question: " + question);
				}
				if(firstAnswer == null || (StringUtils.isEmpty(firstAnswer.getText()) && firstAnswer.getLinks().isEmpty())){
					//Template
					try{
						firstAnswer = dataStore.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, question);
					}catch (SchemaException e){
						logger.error("Could not fetch Answer for question: " + question);
					}
				}
				
			} else 
			{
				try {
					// Every mode other than user mode shows the correct answer.
					firstAnswer = dataStore.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
				} catch (SchemaException e) {
					logger.error("Could not fetch Answer for question: " + question);
				}
			}
			
			// display question text
			if (question.getText() != null) 
			{
				answerBuffer.append(String.format(Locale.ENGLISH, "<p class='questionText'>%s</p>", question.getText()));
			}
			
			StringBuffer answerBlock = new StringBuffer();
			
			if (firstAnswer != null && StringUtils.isNotEmpty(firstAnswer.getText())) 
			{
				answerText = firstAnswer.getText();
			}
			else
			{
				// With no text, a line break keeps the editable zone from being empty.
				answerText = "<br/>";
			}
			
			answerBlock.append("<div class='toolbar noAnnotationInside'>");
			
			// The picture buttons are added only outside quiz mode.
			if (!session.isQuizMode()){ 
				session.appendPickPictureButton(answerBlock);
				session.appendTakePictureButton(answerBlock);			
			}
		
			answerBlock.append("<div class='right'>");
			appendResetQuestionLink(answerBlock);
			answerBlock.append("</div>");
			answerBlock.append("</div>");
			
			if (firstAnswer != null && firstAnswer.getLinks().size() > 0)
			{
				session.appendLinks(firstAnswer.getLinks(), answerBlock);
			}
			
			// Only user mode marks the zone with the editing classes; contenteditable follows the
			// question property ContentEditable, which defaults to false.
			String editableIndicator = answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER ? "grammatic-zone ihave" : "";
			boolean editable = question.propertyBoolean_defaultValue("ContentEditable", false);
			
			// The ${question.reference} and ${answer.text} tokens stay literal until the whole
			// buffer is processed below. Tokens of earlier questions are already replaced by then,
			// so only the current question's tokens match.
			answerBlock.append(String.format(Locale.ENGLISH, "<form id='form-${question.reference}' class='exercise noAnnotationInside' method='post' action=''>" +
					"<div id='content-${question.reference}' contenteditable='%s' class='%s textEntry' >${answer.text}</div>" +
					"<br/></form>", NumberParser.formatBoolean(editable), editableIndicator));
			
			//Render answer HTML for question: 
			replaceAnswerBlock(answerBuffer, answerBlock.toString());
			
			//set values:
			String processedString = answerBuffer.toString()
						//Replace the question reference:
						.replace("${question.reference}", question.getReference())
						//Replace answer text:
						.replace("${answer.text}",answerText);
			
			// Clear buffer:
			answerBuffer.setLength(0);
			
			// Put back the processed content:
			answerBuffer.append(processedString);
		}
		

		// The combined HTML of all questions is merged into the content before the page is
		// rendered from the template.
		replaceAnswerBlock(contentBuffer, answerBuffer.toString());
		
		renderPage(exercise, template, contentBuffer, answerMode);
	}
	
	/**
	 * @see ExerciseRenderer#onExerciseChanged(ILPExercise)
	 */
	@Override
	public void onExerciseChanged(ILPExercise exercise) 
	{
		
		for (ILPQuestion question : exercise.getQuestions())
		 {
			// One setupEditor call is run for each question, in question order.
			String script = String.format("setupEditor ('%s') ;", question.getReference());
			webView.runScript(script);
		}
		
	}
	
	/**
	 * @see ExerciseRenderer#applyAnswerText(ILPAnswer, String, ILPExerciseAnswerRating)
	 */
	@Override
	public boolean applyAnswerText(ILPAnswer answer, String answerText, ILPExerciseAnswerRating rating) 
	{
		// Stays true only when non-empty text differs from the stored text.
		boolean hasChanged = true;
		
		// Empty text never overwrites the stored text, but the answer is still re-rated and
		// counted.
		if (answerText.length() > 0) 
		{

			String oldText = answer.getText();
			
			if (!answerText.equals(oldText)) //text changed
			{
				// For an answer with no stored text, a submission equal to the template text
				// returns false without storing, rating or counting.
				if (oldText == null) 
				{
					// in case we are editing an empty answer: a re-entered template text is not stored
					try 
					{
						ILPAnswer templateAnswer = createModelAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion().getReference(), answer.getQuestion().getExercise());
						if(templateAnswer!=null)
						{
							
							if(answerText.equals(templateAnswer.getText()))
							{
								return false;
							}
							
						}
						
					} catch (Exception e){
						// If the template cannot be loaded, this is logged and the text is stored
						// anyway.
						logger.error(String.format(Locale.ENGLISH, "Could not get templateAnswer for answer: %s", e));
					}
					
				}
				
				answer.setText(answerText);
				
			}
			else
			{
				hasChanged = false; // text not changed
			}
			
		} 
		else
		{
			hasChanged = false; // text not changed
		}
		
		// Every path except the early template return re-rates and counts the answer.
		answer.setCorrect(isAnswerCorrect(answer));
		countAnswer(answer, rating);
		
		return hasChanged;
	}
	
	/**
	 * @see ExerciseRenderer#isAnswerCorrect(ILPAnswer)
	 */
	@Override
	public Boolean isAnswerCorrect(ILPAnswer userAnswer) 
	{		
		BookRepository oDataStore = BookRepository.getInstance();
		
		ILPAnswer correctAnswer;
		
		ILPQuestion question = userAnswer.getQuestion();
		
		try {
			// The correct answer is the one whose number matches the user answer's number.
			correctAnswer = oDataStore.findAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, userAnswer.getNumber(), question);
		} catch (SchemaException e) 
		{
			logger.error("Could not fetch answer type");
			correctAnswer = null;
		}
		
		// Stays null when no correct answer is found, which leaves the answer unrated.
		Boolean isCorrect = null; // this means we don't have any answer, no rating
		
		if(correctAnswer!=null)
		{
			// Both texts are trimmed and turned into plain text before the comparison.
			final String pureUserStringText = TextUtils.trimNull(userAnswer.getText());
			final String pureCorrectStringText = TextUtils.trimNull(correctAnswer.getText());
			final String userPlainText = HtmlText.toPlainText(pureUserStringText);
			final String correctPlainText = HtmlText.toPlainText(pureCorrectStringText);
	
			// The comparison is case-sensitive: "Haus" against "haus" gives false.
			isCorrect = userPlainText.equals(correctPlainText);
		}
		
		return isCorrect;
	}	
	
}
