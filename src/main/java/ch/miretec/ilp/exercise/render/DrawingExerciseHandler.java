/*
 * Opens an image annotation editor for a drawing answer. When an answer changes, it takes the
 * first `src="..."` value from the question's template answer and loads it as the background
 * image, using an empty string when there is no template. It builds an `AnswerSaveAction`
 * controller bound to the answer and picks the editor type from the session. It then creates the
 * editor, links the controller back to it and loads it. `onExerciseChanged` finishes the editor
 * stored in `drawing`, so an earlier `onAnswerChanged` call must have set that field.
 */
package ch.miretec.ilp.exercise.render;

import static ch.miretec.ilp.book.mo.ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE;
import static ch.miretec.ilp.imageannotation.ImageAnnotationStrategy.EditorType.IMAGE_ANNOTATION_DIRECT_DEFAULT;
import static ch.miretec.ilp.imageannotation.ImageAnnotationStrategy.EditorType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD;
import static ch.miretec.ilp.imageannotation.ImageAnnotationStrategy.EditorType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR;

import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.text.ImageTools;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.imageannotation.AnswerSaveAction;
import ch.miretec.ilp.imageannotation.ImageAnnotationController;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy.EditorType;

import org.apache.log4j.Logger;

public class DrawingExerciseHandler extends ExerciseRenderer
{
	/**
	 * Shared logger; it records which editor was opened.
	 */
	private static Logger log = Logger.getLogger(DrawingExerciseHandler.class);
	/**
	 * Editor created by the last `onAnswerChanged` call and finished by `onExerciseChanged`; it is
	 * null until an answer has been shown.
	 */
	private ImageAnnotationStrategy drawing;
	private ImageResource imageResource;

	@Override
	public void onAnswerChanged(ILPAnswer answer) throws SchemaException
	{
		String imageUri = null;
		ILPAnswer templateAnswer = BookRepository.getInstance().findFirstAnswer(ANSWER_TYPE_TEMPLATE, (AbstractCoreDataModel) answer.getQuestion());
		if (templateAnswer != null)
		{
			// Takes the text between the first `src="` and the next quote, so for `<img
			// src="a.png"/>` this gives `a.png`.
			imageUri = TextUtils.substringBetween(templateAnswer.getText(), "src=\"", "\"");
		}

		imageResource = ImageTools.loadImage(imageUri == null ? "" : imageUri);
		// This local shadows the field: it holds the answer's stored text, which is passed to the
		// editor as its starting content.
		String drawing = answer.getText();
		ImageAnnotationController controller = new AnswerSaveAction(imageResource, "", answer);
		controller.setExercise(answer.getQuestion().getExercise());

		EditorType type = IMAGE_ANNOTATION_DIRECT_DEFAULT;
		// A session value of `sketchpad` or `svg` (any case) picks a specific editor; any other
		// value, or none, keeps the default.
		String directType = session.getSession().getString("directType");
		if (!TextUtils.isBlankString(directType) && directType.equalsIgnoreCase("sketchpad"))
		{
			type = IMAGE_ANNOTATION_DIRECT_SKETCHPAD;
			// The session key is cleared after use, so the chosen editor applies to this one
			// opening only.
			session.getSession().put("directType", "");
		}
		else if ( !TextUtils.isBlankString(directType) && directType.equalsIgnoreCase("svg"))
		{
			type = IMAGE_ANNOTATION_DIRECT_SVGEDITOR;
			session.getSession().put("directType", "");
		}

		// The controller and the editor need references to each other, so the editor is created
		// first and then handed back to the controller.
		this.drawing = ImageAnnotationStrategy.createEditor(webView, imageResource, drawing, "", true, controller, type);
		controller.setStrategy(this.drawing);
		log.info("Open drawing exercise with: " + this.drawing.getName());
		this.drawing.loadEditor();
	}

	@Override
	public void onExerciseChanged(ILPExercise exercise) throws ILPException
	{
		drawing.finishEditor();
	}

	@Override
	public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) throws SchemaException
	{
		this.answerMode = answerMode;
	}
}
