package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A renderer for multiple choice or multiple answers exercises.
 * 
 */
public class MultipleChoiceRenderer extends ExerciseRenderer {

	private static Logger logger = Logger.getLogger(MultipleChoiceRenderer.class);
	private static String templateName = "exerciseMultipleChoiceTemplate.html";

	private boolean multipleAnswers;

	/**
	 * Constructor 
	 * @param multipleAnswers If this exercise is a multiple answers exercise
	 */
	MultipleChoiceRenderer(boolean multipleAnswers) {
		this.multipleAnswers = multipleAnswers;
		// Choices are marked by flag alone, so this renderer can evaluate answers without manual
		// rating.
		this.autoEvaluated = true;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void renderExercise(final ILPExercise exercise, ExerciseAnswerMode answerMode) throws SchemaException{
		
		this.answerMode = answerMode;
		boolean isMultiple = this.multipleAnswers;
		String inputType = "radio";
		// Multiple answers use checkboxes, single choice uses radio buttons that share one name.
		if (this.multipleAnswers) {
			inputType = "checkbox";
		}

		final BookRepository repo = BookRepository.getInstance();
		StringBuffer b = new StringBuffer(400);
		StringBuffer questionText = new StringBuffer(400);

		// reset link
		b.append("<div class='right'>");
		appendResetAllLink(b);
		b.append("</div>");
		

		// exercise text
		if (exercise.getText()!=null && exercise.getText().length()>0){
			b.append(String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>",exercise.getText()));
		}

		// answer block
		b.append(String.format(Locale.ENGLISH, "<div class='checkbox'>"));
		String itemWidth="";
		List<ILPQuestion> questions = exercise.getQuestionsPossiblyRandomized();

		// some is checked
		boolean problemPresent=false;
		for (ILPQuestion question : questions){
			for (ILPAnswer answer:repo.findAnswers(AnswerType.ANSWER_TYPE_USER, question)){
				// This is computed once across all questions of the exercise, not per question.
				// Only a user answer whose whole text is exactly "1" counts.
				problemPresent |= (answer.getText()!=null && answer.getText().equals("1"));
			}
		}
		// for each question
		for (ILPQuestion question : questions) {

			// update answer type if not yet done
			if (question.getAnswerFormat()==null || question.getAnswerFormat()==0){
				// Questions with no format get list plus answers-per-question. The in-memory value
				// is set even if the update fails, so rendering still proceeds with it.
				question.setAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST | ILPQuestion.ANSWER_FORMAT_ANSWERS_PER_QUESTION);
				try {
					PersistenceManager.getInstance().getQuestionDao().update(question);
				} catch (SQLException e) {
					logger.warn("Could not update answerFormat on question",e);
				}
			}

			// default is a list
			if (!question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST) && !question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)){
				// Every question must end up with either the list or the placeholder format.
				// Otherwise no renderer branch would emit its inputs.
				question.setAnswerFormat(question.getAnswerFormat() | ILPQuestion.ANSWER_FORMAT_GENERATE_LIST);
				try {
					PersistenceManager.getInstance().getQuestionDao().update(question);
				} catch (SQLException e) {
					logger.warn("Could not update answerFormat on question",e);
				}
			}


			// write only text for those questions which will be appended to an answerBlock
			if (question.getText() != null && question.getText().length() > 0 && question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_ANSWERS_PER_QUESTION) && !question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
				questionText.append(question.getText());
			}

			// start multiple answer block
			StringBuffer answer = new StringBuffer();
			if (!question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)){
				answer.append("<div class='checkboxes noAnnotationInside'>");
			}

			// answer width
			String itemClass;
			String width = question.isOrientationVertical()?"checkboxItemVertical":"checkboxItemHorizontal";
			itemClass = width;
			itemWidth = width;

			// get correct solution answers
			List<ILPAnswer> answers = question.getCorrectAnswersPossiblyRandomized();
			// if there are no correct answers, this indicates, that the question-text
			// should be fetched as a correct answer
			if (answers.isEmpty()) {
				// When no correct answers exist, the question text becomes one synthetic answer
				// with number 0 and flag "0", so it renders as an unmarked option. It is added to
				// the list only after it is stored. If storing fails, the question renders with no
				// options.
				ILPAnswer a = new ILPAnswer();
				a.setQuestion(question);
				a.setNumber(0);
				a.setText(String.format("0=%s", question.getText()));
				a.setType(AnswerType.ANSWER_TYPE_CORRECT.getCode());

				// if an error occurs, answers will
				// be empty and the user gets the question
				// with zero answers
				try {
					PersistenceManager.getInstance().getAnswerDao().create(a);
					// This mutates the list returned by getCorrectAnswersPossiblyRandomized, so
					// that list must be modifiable.
					answers.add(a);
					question.setAnswers(null);
				} catch (SQLException e) {
					logger.error("Could not create correctAnswer: "+a, e);
				}
			}

			// USER ANSWERS 
			if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_USER) {

				// render user answers
				renderUserAnswers(question, answers, answer,itemWidth, inputType, itemClass);
			} 

			// SOLUTION ANSWERS
			else if (answerMode == ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION) {

				// render solution
				renderSolutionAnswers(question, answers, answer,itemWidth, inputType, itemClass);
			} 

			// USER ANSWERS + SOLUTION ANSWERS WITH ICONS
			else {

				boolean userAnswerAvailable = problemPresent;

				// render solution with icons
				renderSolutionAnswersWithIcons(question,answers,answer,itemWidth,inputType,itemClass,userAnswerAvailable);
			}

			// close multiple answer block
			if (!question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)){
				answer.append("</div>");
			}

			// transform
			String transformedHTML = answer.toString().replace("${question.reference}", question.getReference());

			// replace with html
			answer.setLength(0);
			answer.append(transformedHTML);
			// Each question's answer html is merged into the collected question text before the
			// next question is processed. The combined text is merged into b only after the loop.
			replaceAnswerBlock(questionText, answer.toString());
		}

		// replace with html
		replaceAnswerBlock(b, questionText.toString());
		
		// This closes the "checkbox" div opened before the question loop.
		b.append("</div>");

		renderPage(exercise, templateName, b, answerMode);
	}

	/** 
	 * render user answers
	 * 
	 * @param question The question
	 * @param answers All answers
	 * @param answer The answer block
	 * @param labelItemCss The label CSS for an item
	 * @param htmlTypeCss The type CSS for an item
	 * @param inputCss The css for the input element
	 * @throws SchemaException If there is a problem with the user answer
	 */
	private void renderUserAnswers(ILPQuestion question, List<ILPAnswer> answers, StringBuffer answer, String labelItemCss, String htmlTypeCss, String inputCss) throws SchemaException{
		// html representation of the answer
		final BookRepository repo = BookRepository.getInstance();
		String answerText = question.getText();

		String currentInputCss = inputCss;
		// Placeholder inputs sit inline in the question text, so they get no item class.
		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER.intValue()))
			currentInputCss="";

		// for each answer
		for (ILPAnswer a : answers) {

			// extract the user answer
			ILPAnswer userAnswer = repo.findAnswer(AnswerType.ANSWER_TYPE_USER, a.getNumber(), (AbstractCoreDataModel) question);
			String value = TextUtils.afterFirstMatch(a.getText(),"=");
			// With QUESTION_WITH_ANSWER, or when nothing follows "=", the question text is shown
			// as the option label.
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER) || value == null || value.isEmpty()){
				value = question.getText();
			}
			boolean checked=false;
			if (userAnswer!=null){
				String checkedItem = TextUtils.substringBefore(userAnswer.getText(),"=");
				// An option is checked only when the stored flag before "=" is exactly "1".
				checked = checkedItem!=null?checkedItem.equals("1"):false;
			}
			String checkedString=checked?"checked='checked'":"";

			// The id is "reference#number", for example "q7#2". It is also the input value that
			// createAnswers parses back. The name is the bare reference, so the radio buttons of
			// one question form a single group.
			String id = String.format("%s#%d",question.getReference() , a.getNumber());
			String inputElement = String.format("<input class='%s' type='%s' id='%s' name='%s' value='%s' %s  %s />", currentInputCss,htmlTypeCss,id , question.getReference(),id, checkedString, "");
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST))
				answer.append(String.format(Locale.ENGLISH, "<label class='%s'>%s %s</label>",labelItemCss,inputElement, value));
			else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER))
				answerText = answerText.replace(String.format("{%s}",TextUtils.substringBefore(value,"=")),inputElement);
		}

		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER))
			answer.append(answerText);
	}

	/** 
	 * render solution answers
	 * 
	 * @param question The question
	 * @param answers All answers
	 * @param answer The answer block
	 * @param labelItemCss The label CSS for an item
	 * @param htmlTypeCss The type CSS for an item
	 * @param inputCss The css for the input element
	 */
	private void renderSolutionAnswers(ILPQuestion question, List<ILPAnswer> answers, StringBuffer answer, String labelItemCss, String htmlTypeCss, String inputCss){
		// html representation of the answer
		String answerText = question.getText();
		
		String css = inputCss;
		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER.intValue()))
			css="";

		for (ILPAnswer a : answers) {
			// In the solution view the checked state comes from the correct answer's flag, not
			// from the user.
			boolean checked = TextUtils.substringBefore(a.getText(),"=").equals("1");
			String value = TextUtils.afterFirstMatch(a.getText(),"=");
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER) || value == null || value.isEmpty()){
				value = question.getText();
			}
			String checkedString=checked?"checked='checked'":"";

			String labelCss = "";

			// display a "correct" label
			if (checked){			
				labelCss = "correct ";
			}
			// else a "wrong" label
			else{
				// The label class reflects the solution, not the user's choice.
				labelCss="uncorrect ";
			}
			labelCss+= labelItemCss;
			
			String id = String.format("%s#%d",question.getReference() , a.getNumber());
			
			// Inputs are disabled so the solution view cannot be edited.
			String inputElement = String.format("<input class='%s' type='%s' id='%s' name='%s' value='%s' %s  %s />", css,htmlTypeCss,id , question.getReference(),id, checkedString, "disabled='disabled'");
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST)){
				answer.append(String.format(Locale.ENGLISH, "<label class='%s'>%s %s</label>",labelCss,inputElement, value));
			}else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)){
				answerText = answerText.replace(String.format("{%s}",TextUtils.substringBefore(value,"=")),inputElement);
			}
		}
		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER))
			answer.append(answerText);
	}

	/** 
	 * render solution answers with icons indicating if the user has chosen
	 * the right answers.
	 * 
	 * @param question The question
	 * @param answers All answers
	 * @param answer The answer block
	 * @param labelItemCss The label CSS for an item
	 * @param htmlTypeCss The type CSS for an item
	 * @param inputCss The css for the input element
	 * @param anySelected If any box is selected
	 * @throws SchemaException If there is a problem with the user answer
	 */
	private void renderSolutionAnswersWithIcons(ILPQuestion question, List<ILPAnswer> answers, StringBuffer answer, String labelItemCss, String htmlTypeCss, String inputCss, boolean anySelected) throws SchemaException{
		// html representation of the answer
		final BookRepository repo = BookRepository.getInstance();
		String answerText = question.getText();

		String css = inputCss;
		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER.intValue()))
			css="";

		String imgCorrect = "http://bundle/" + AppProperties.getInstance().getString("icons/exercises/exercise_correct.png", "icons/exercises/exercise_correct.png");
		String imgWrong = "http://bundle/" + AppProperties.getInstance().getString("icons/exercises/exercise_wrong.png", "icons/exercises/exercise_wrong.png");
		String imgUnchecked = "http://bundle/" + AppProperties.getInstance().getString("icons/exercises/exercise_unrated.png", "icons/exercises/exercise_unrated.png");

		// for each answer
		for (ILPAnswer a : answers) {

			// extract the user answer
			ILPAnswer userAnswer = repo.findAnswer(AnswerType.ANSWER_TYPE_USER, a.getNumber(), (AbstractCoreDataModel) question);
			boolean checked=false;
			if (userAnswer!=null){
				String checkedItem = TextUtils.substringBefore(userAnswer.getText(),"=");
				checked = checkedItem!=null?checkedItem.equals("1"):false;
			}
			// This is the solution flag of the option, compared below with the user's checked
			// state.
			boolean solution = TextUtils.substringBefore(a.getText(),"=").equals("1");
			String value = TextUtils.afterFirstMatch(a.getText(),"=");
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER) || value == null || value.isEmpty()){
				value = question.getText();
			}

			String checkedString=checked?"checked='checked'":"";

			String labelCss = "";

			// display a "correct" label
			if (solution){		
				labelCss = "correct ";
			}
			// else a "wrong" label
			else{
				labelCss="uncorrect ";
			}
			labelCss+= labelItemCss;

			boolean showImageCorrect = checked && solution;

			// indicate that the answer is a wrongly marked checkbox 
			boolean showImageWrong = (solution && !checked) || (checked && !solution);

			String id = String.format("%s#%d",question.getReference() , a.getNumber());

			// determine which icon to show
			String icon;
			if (showImageCorrect){
				// The correct icon is drawn at 20px, the other two at 16px.
				icon = String.format("&nbsp;&nbsp;<img src='%s' height='20px'/>", imgCorrect);
			}else{
				if (showImageWrong){
					icon = String.format("&nbsp;&nbsp;<img src='%s' height='16px'/>",imgWrong);
				}
				else{
					icon = String.format("&nbsp;&nbsp;<img src='%s' height='16px'/>",imgUnchecked);
				}
			}

			String inputElement = String.format("<input class='%s' type='%s' id='%s' name='%s' value='%s' %s  %s />",css,htmlTypeCss,id , question.getReference(),id, checkedString, "disabled='disabled'");
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST)){
				if (solution){
					answer.append(String.format(Locale.ENGLISH, "<label class='%s' for='%s'><span class='checkbox-solution'>%s %s</span>%s</label>",labelCss,question.getReference(), inputElement, value,icon));
				}else{
					answer.append(String.format(Locale.ENGLISH, "<label class='%s' for='%s'>%s %s %s</label>",labelCss,question.getReference(), inputElement, value,icon));
				}
			}else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)){
				answerText = answerText.replace(String.format("{%s}",TextUtils.substringBefore(value,"=")),inputElement + icon);
			}
		}
		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER))
			answer.append(answerText);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<ILPAnswer> createAnswers(String configuration, ILPQuestion question, ILPExerciseAnswerRating rating, float totalPoints){
		List<ILPAnswer> answers = new ArrayList<ILPAnswer>();

		boolean correct = false;
		
		String[] values = configuration.split("&");
		boolean processed = false;
		boolean answered = false;
		for (String value:values){
			
			String questionRef = TextUtils.substringBefore(value,"=");
			// A configuration entry has the form "ref=ref#n!flag". For example, "q7=q7#2!1" gives
			// questionRef "q7", indexValue "2" and answerText "1". These are the name, id and
			// value the inputs are rendered with.
			String indexValue = TextUtils.afterFirstMatch(TextUtils.substringBetween(value, "=", "!"),"#");
			String answerText = TextUtils.afterFirstMatch(value, "!");
	
			try{
				if (question.getReference().equals(questionRef)){
					ILPAnswer answer = createIndexedAnswer(AnswerType.ANSWER_TYPE_USER, TextUtils.parseIntOrZero(indexValue), question.getReference(), question.getExercise());
					answer.setText(answerText);
					if (answerText.equals("1")){
						answered = true;
					}
					answer.setCorrect(isAnswerCorrect(answer));
		
					// count as correct or wrong
					countAnswer(answer,rating);
		
					answers.add(answer);
				}
			}
			catch(Exception e){
				// A failing entry, such as one without "!" and so with a null answerText, is
				// logged and skipped. The remaining entries are still processed.
				logger.error("Could not fetch or create answer with number: "+indexValue, e);
			}
		}
		
		// set processed on exercise
		processed = question.getExercise().isProcessed();
		// The ternary binds as (processed || answered) ? true : correct, and correct is never set,
		// so the exercise stays processed once it is processed and becomes processed when any
		// entry of this question is "1".
		question.getExercise().setProcessed(processed || answered?true:correct);
		
		question.setAnswered(answered);
		
		// only increment totals if is relevant for complete exercise
		if (!multipleAnswers)
			rating.incrementNumTotalAnswers();
		
		return answers;
	}
	
	@Override
	protected void countAnswer(ILPAnswer answer, ILPExerciseAnswerRating rating){
		// is the answer correct?
		Boolean correct = isAnswerCorrect(answer);
		String value = answer.getText();
		// increment correct, abs, wrong
		if (correct!=null){
			if (multipleAnswers){
				rating.incrementNumTotalAnswers();
				if (correct)
					rating.incrementNumCorrectAnswers();
				else
					rating.incrementNumWrongAnswers();
			}else{
				// In single choice only the selected option is rated. Unselected options never
				// change the correct or wrong counts.
				if (value.equals("1")){
					if (correct)
						rating.incrementNumCorrectAnswers();
					else
						rating.incrementNumWrongAnswers();
				}				
			}
		}
	}
	
	@Override
	protected Boolean isAnswerCorrect(ILPAnswer answer){
		final BookRepository repo = BookRepository.getInstance();
		ILPQuestion question = answer.getQuestion();
		// find correct answer 
		ILPAnswer correct = null;
		try{
			correct = repo.findAnswer(AnswerType.ANSWER_TYPE_CORRECT, answer.getNumber(), (AbstractCoreDataModel) question);
		}catch(SchemaException e){
			// A lookup failure is only logged and is treated like a missing solution.
			logger.error("Could not fetch solution answer from question: "+question);
		}
		if (correct!=null  && StringUtils.isNotBlank(answer.getText())){
			boolean userAnswer = answer.getText().equals("1");
			boolean solutionAnswer = TextUtils.substringBefore(correct.getText(),"=") != null ? TextUtils.substringBefore(correct.getText(),"=").equals("1"):false;
			// The answer is correct when the user's selection matches the solution flag. For
			// example, user "0" against solution "0=Rome" is correct, because a wrong option was
			// left unmarked.
			return new Boolean(userAnswer==solutionAnswer);
		}
		// null means no solution was found or the user text is blank. countAnswer then counts
		// nothing for this answer.
		return null;
	}
	
	/**
	 * Appends all html answers indicating a right, wrong or no answer
	 * 
	 * @param exercise The exercise
	 * @param buffer The html buffer to which the result will be appended
	 */
	@Override
	protected void appendQuestionAnswers(ILPExercise exercise, StringBuffer buffer){
		final BookRepository repo = BookRepository.getInstance();
		for (ILPQuestion question : exercise.getQuestionsPossiblyRandomized()) {
			String value = question.getText();
			
			// the question itself is the only answer possibility.
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER)){
				buffer.append("<div class='answerBlock'>");

				// exercises must at least have one value
				if (value != null && value.trim().length() > 0 && (HtmlText.toPlainText(HtmlText.removeTags(question.getText(), new String[]{"img"}).replace("${answerBlock}","")).length())>0) {
					buffer.append(String.format(Locale.ENGLISH, "<p>%s</p>",formatQuestionText(question)));
				}
				
				// close the answer block
				buffer.append("</div>");
			}
			// render a list
			else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST)){
				
				// exercises must at least have one value
				if (value != null && value.trim().length() > 0){

					// Image tags and the "${answerBlock}" marker are removed, and the text is
					// written only if some plain text remains.
					String questionText = HtmlText.removeTags(question.getText(), new String[]{"img"}).replace("${answerBlock}","");
					if ((HtmlText.toPlainText(questionText).length())>0) {
						buffer.append(String.format(Locale.ENGLISH, "%s<br/><br/>",questionText));
					}
				}
			
				// fetch the answers of question and create a string
				StringBuffer result = new StringBuffer();
				try {
					result.append("<div class='answerBlock'>");
					for (ILPAnswer answer:repo.findAnswers(AnswerType.ANSWER_TYPE_USER, question)){
						if (answer!=null)
							result.append(String.format("<p>%s</p>",formatAnswer(answer)));
					}
					result.append("</div>");
				} catch (SchemaException e) {
					logger.warn("Could not fetch answers for question: "+question.getText(), e);
				}
				
				// render results
				buffer.append(String.format(Locale.ENGLISH, " %s<hr/>",result.toString()));
			} else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)){
				String inputType = multipleAnswers?"checkbox":"radio";
				String htmlType = multipleAnswers?"checkbox":"radio";
				try {
					// Placeholder questions reuse the user-answer renderer against the correct
					// answers, which places the user's selections into the question text.
					renderUserAnswers(question, repo.findAnswers(AnswerType.ANSWER_TYPE_CORRECT, question),buffer,"",htmlType,inputType);
				} catch (SchemaException e) {
					logger.warn("Could not fetch answers for question: "+question.getText(), e);
				}			
			}
		}
		// exercise ready
		buffer.append("</div>");
	}
	
	@Override
	public String formatAnswer(ILPAnswer answer){
		try {
			// The label is taken from the correct answer with the same number, and "1" underlines
			// it.
			ILPAnswer correctAnswer = createIndexedAnswer(AnswerType.ANSWER_TYPE_CORRECT,answer.getNumber().intValue(),answer.getQuestion().getReference(),answer.getQuestion().getExercise());
			String value=TextUtils.afterFirstMatch(correctAnswer.getText(),"=");
			if ("1".equals(answer.getText())){
				return String.format("<u>%s</u>", value);
			}
			else if ("0".equals(answer.getText())){
				return String.format("%s", value);
			}else{
				return value;
			}
		} catch (SchemaException e) {
			logger.error("Could not format html answer: "+answer,e);
		}
		// This is returned when the correct answer cannot be built.
		return "";
	}
	
	/**
	 * Format question text, if a multiple choice question is chosen as true, 
	 * then that question wil be underlined.
	 * 
	 * @param question The question to be formatted
	 * @return The formatted html text
	 */
	private String formatQuestionText(ILPQuestion question){
		final BookRepository repo = BookRepository.getInstance();
		List<ILPAnswer> answers=null;
		try {
			answers = repo.findAnswers(AnswerType.ANSWER_TYPE_USER, question);
		} catch (SchemaException e) {
			logger.error("Could not get answers for question: "+question.getText());
		}
		
		if (answers!=null){
			for (ILPAnswer answer:answers){
				if (answer!=null){
					// Only the first non-null user answer decides the result. Any flag other than
					// "1" or "0" yields an empty string.
					String value = TextUtils.substringBefore(answer.getText(),"=");
					if (value.equals("1"))
						return String.format("<u>%s</u>", question.getText());
					else if (value.equals("0"))
						return String.format("%s", question.getText());
					else
						return "";
				}
			}
		}
		return "";
	}
	
	@Override
	protected String transformHtml(String html){
		// Submitted html arrives URL-encoded and is decoded before use.
		return TextUtils.urlDecode(html);
	}
}
