/*
 * Renders every exercise type, the note dialog and the image annotation editors from their
 * class-path templates, and checks the html that results. A recorder proxy stands in for the web
 * player: it keeps the last html loaded into page and every script run into scripts, so a test can
 * inspect both after the Java side has driven a renderer. Setup loads a course that shows
 * solutions, sets the class loader and the style properties, lends an encrypter for answer texts
 * and enables every feature, so that every toolbar link appears. render follows the order
 * ExerciseView uses, then demands a complete page with no "${" left and, through assertDefined, a
 * definition for every script function that was called or linked.
 */
package ch.miretec.ilp.exercise.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.annotation.AnnotationNoteDialog;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;
import ch.miretec.ilp.board.BaseBookPresenter.BookView;
import ch.miretec.ilp.board.BaseBookPresenter.NoteView;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.book.authorization.LicenseManager.FeatureAccess;
import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.exercise.render.ExerciseRenderer.ExerciseAnswerMode;
import ch.miretec.ilp.imageannotation.ImageAnnotationController;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy.EditorType;

import ch.miretec.ilp.settings.ApplicationSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * The exercise pages rendered from their class-path templates: every placeholder filled, every
 * script function the Java side runs on the page (or puts into its links) defined there, and the
 * command links in the shape ExerciseView handles.
 */
public class ExerciseTemplatesTest extends BookDbSetup {

	/**
	 * Takes the function name at the very start of a run script, optionally after "return"; for
	 * example "return getContent ('q1') ;" gives getContent.
	 */
	private static final Pattern CALLED = Pattern.compile("^(?:return\\s+)?([A-Za-z_]\\w*)\\s*\\(");
	/**
	 * Finds functions named in javascript: links and onclick handlers;
	 * "javascript:setupEditor('q1')" gives setupEditor.
	 */
	private static final Pattern LINKED = Pattern.compile("(?:javascript:|onclick=['\"])\\s*([A-Za-z_]\\w*)\\s*\\(");

	/**
	 * Filled by the recorder; render and some tests clear it so that only the scripts of one step
	 * are checked.
	 */
	private final List<String> scripts = new ArrayList<>();
	private String page;
	private ILPIssueDef issue;
	private WebPlayer web;

	@Before
	public void course() throws Exception {
		issue = issue(loadCatalog("<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1' languageCode='DE'>"
				// the solutions are shown
				+ "<properties><property key='toolbarExerciseAnswerSolutionToggle' value='true'/></properties><issues><issue issueId='I1'><title>Cells</title></issue></issues></course></catalog>", "C1", "R1"), "I1");
		AppContext.getInstance().setLibClassLoader(getClass().getClassLoader());
		AppProperties.getInstance().getConfig().setProperty("ILPView.app.code", "test");
		AppProperties.getInstance().getConfig().setProperty("ILPView.exercises.edit.css", "edit.css");
		AppProperties.getInstance().getConfig().setProperty("ILPView.exercises.presentation.css", "presentation.css");
		for (int i = 1; i <= 4; i++) {
			// The same hex value goes to annotation colours 1 to 4.
			AppProperties.getInstance().getConfig().setProperty("ILPBook.annotation.color." + i + ".hex", "FFEB3B");
		}
		// answer texts are stored encrypted; CourseSettings' hidden key gives no encrypter in this build
		Field encrypter = CourseSettings.class.getDeclaredField("databaseEncrypter");
		encrypter.setAccessible(true);
		if (encrypter.get(CourseSettings.getInstance()) == null) {
			encrypter.set(CourseSettings.getInstance(), new DesEncrypter("template-test-key"));
		}
		// every toolbar tool on, so its links are on the pages
		for (FeatureAccess feature : FeatureAccess.values()) {
			BookSession.getInstance().getCatalog().enableFeature(feature);
		}
		// All renderers, dialogs and editors below write to this one recorder, so page always
		// holds the html loaded last.
		web = recorder(WebPlayer.class);
	}

	/** A page object that keeps the html handed to it and the scripts run on it. */
	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("loadHtmlWithBaseUrl") || name.equals("loadHtmlWithAssetBaseUrl")) {
				// Only the html argument is kept, and a later load overwrites it.
				page = (String) args[0];
			} else if ((name.equals("runScript") || name.equals("evaluateScript")) && args[0] instanceof String) {
				// Trimmed so that CALLED, which is anchored at the start, also matches scripts
				// that begin with whitespace.
				scripts.add(((String) args[0]).trim());
			}
			Class<?> r = method.getReturnType();
			if (r == CGSize.class) {
				// Size queries get 800 by 600.
				return new CGSize(800, 600);
			}
			// Only isReady answers true, so the page looks ready while every other boolean check
			// fails; int and float methods get zero, and the rest, void included, get null.
			return r == boolean.class ? (Object) name.equals("isReady") : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
		});
	}

	/** An exercise with question q1; answers are "C:text" (correct) or "T:text" (template), numbered in order. */
	private ILPExercise exercise(ExerciseType type, String questionText, String properties, String... answers) throws Exception {
		ILPExercise exercise = new ILPExercise();
		exercise.setIssue(issue);
		exercise.setGroup(1);
		// The id and the reference come from the type's ordinal, so several types stored in one
		// test do not clash, and expected strings can be rebuilt, as in the crossword check.
		exercise.setExerciseId("1." + type.ordinal());
		exercise.setReference("ex" + type.ordinal());
		exercise.setTitle("Title");
		exercise.setExerciseType(type);
		PersistenceManager.getInstance().getExerciseDao().create(exercise);
		ILPQuestion question = new ILPQuestion();
		question.setExercise(exercise);
		question.setNumber(1);
		question.setReference("q1");
		question.setText(questionText);
		question.setPresentationProperties(properties);
		PersistenceManager.getInstance().getQuestionDao().create(question);
		for (int i = 0; i < answers.length; i++) {
			ILPAnswer answer = new ILPAnswer();
			answer.setQuestion(question);
			answer.setNumber(i);
			answer.setType((answers[i].startsWith("C:") ? AnswerType.ANSWER_TYPE_CORRECT : AnswerType.ANSWER_TYPE_TEMPLATE).getCode());
			// Drops the two-character "C:" or "T:" prefix that chose the answer type above.
			answer.setText(answers[i].substring(2));
			PersistenceManager.getInstance().getAnswerDao().create(answer);
		}
		// Reloads the exercise so its relations include the question and answers just created.
		PersistenceManager.getInstance().getExerciseDao().refresh(exercise);
		return exercise;
	}

	/** Renders the exercise as ExerciseView.showExercise does, then lets the page set up and read the answers. */
	private ExerciseView render(ILPExercise exercise, boolean quiz) throws Exception {
		ExerciseView view = new ExerciseView();
		view.open(web, exercise, ExerciseAnswerMode.EXERCISE_ANSWER_USER, recorder(BookView.class));
		// Quiz mode is read from the view's session, so it is set before anything is rendered.
		view.getSession().put("session.quiz.mode", quiz);
		scripts.clear();
		// Cleared after open, so the checks see only what the renderer itself loads and runs.
		page = null;
		ExerciseRenderer renderer = ExerciseRenderer.createRenderer(exercise.getExerciseType(), web, view);
		renderer.renderExercise(exercise, ExerciseAnswerMode.EXERCISE_ANSWER_USER);
		renderer.onExerciseChanged(exercise);
		renderer.fetchAnswerText("q1");
		// The calls after renderExercise run the renderer's page scripts, so assertDefined covers
		// those too.
		renderer.getSelfEvaluation();
		String type = exercise.getExerciseType().name();
		assertTrue(type, page != null && page.contains("</html>"));
		// Any "${" left over is a template placeholder that was never filled.
		assertFalse(type, page.contains("${"));
		assertDefined(type);
		return view;
	}

	/** Every function the Java side ran on the page, or put into its links, is defined there. */
	private void assertDefined(String type) {
		List<String> called = new ArrayList<>();
		for (String script : scripts) {
			Matcher m = CALLED.matcher(script);
			// Every recorded script must start with a function call; a script of any other shape
			// fails here.
			assertTrue(script, m.find());
			called.add(m.group(1));
		}
		Matcher links = LINKED.matcher(page);
		while (links.find()) {
			// "javascript:void(0)" style links call no page function, so void is skipped.
			if (!links.group(1).equals("void")) {
				called.add(links.group(1));
			}
		}
		for (String function : called) {
			// A function counts as defined when it is declared by name or assigned to a window
			// property.
			assertTrue(type + " lacks " + function, page.contains("function " + function + "(") || page.contains("window." + function + "="));
		}
	}

	@Test
	public void everyExercisePageDefinesTheScriptsItsRendererCalls() throws Exception {
		render(exercise(ExerciseType.EXERCISE_TYPE_ESSAY, "Why?", null, "T:<p>start</p>", "C:<p>end</p>"), false);
		assertTrue(page.contains("id='content-q1'"));
		for (String tool : new String[] { "setupEditor", "pickPicture", "takePicture", "resetEditor" }) {
			// The essay page links each editor tool to its function with the question reference.
			assertTrue(tool, page.contains("javascript:" + tool + "('q1')"));
		}
		assertTrue(page.contains("name=\"selfEvaluation\" value=\"1\""));
		render(exercise(ExerciseType.EXERCISE_TYPE_SHORTANSWER, "Word?", null, "C:Haus"), false);
		render(exercise(ExerciseType.EXERCISE_TYPE_PLAINANSWER, "Word?", null, "C:Haus"), false);
		// the plain answer's textarea is closed, so the page after it stays markup
		assertTrue(page.contains("spellcheck='false' class='shortTextEntry noAnnotationInside editableField'></textarea>"));
		render(exercise(ExerciseType.EXERCISE_TYPE_MULTICHOICE, "City?", null, "C:1=Rome", "C:0=Paris"), false);
		assertTrue(page.contains("type='checkbox' id='q1#0' name='q1' value='q1#0'"));
		render(exercise(ExerciseType.EXERCISE_TYPE_MATCH_REUSE, "A {A} B {B}", null, "C:A=x", "C:B=y"), false);
		assertTrue(page.contains("<div class='answerpool noAnnotationInside'>"));
		render(exercise(ExerciseType.EXERCISE_TYPE_MATCH_KEYBOARD, "Type {A}", null, "C:A=Haus"), false);
		render(exercise(ExerciseType.EXERCISE_TYPE_MATCH_POSITION, "Order", null, "C:A=first", "C:B=second"), false);
		assertTrue(page.contains("<ul class='position noAnnotationInline'><li id='q1#0#0'>"));
		render(exercise(ExerciseType.EXERCISE_TYPE_CROSSWORD, "House", null, "C:q1#1#1#h=HAUS"), false);
		// The crossword is started with the exercise reference built from the type's ordinal,
		// followed by its grid entries.
		assertTrue(scripts.contains("createCrossword ('ex" + ExerciseType.EXERCISE_TYPE_CROSSWORD.ordinal() + "#0#0:q1#1#1#h=    ;') ;"));
		render(exercise(ExerciseType.EXERCISE_TYPE_CHANGE_CASE, "Case", null, "T:<p>der hund</p>", "C:<p>Der Hund</p>"), false);
		assertTrue(scripts.contains("setupEditor ('q1') ;"));
		render(exercise(ExerciseType.EXERCISE_TYPE_INSERT_ELEMENT, "Commas", "Punctuations=,.", "T:<p>Ja ich</p>", "C:<p>Ja, ich.</p>"), false);
		assertTrue(page.contains("ILP_SetElementSign(','"));
		render(exercise(ExerciseType.EXERCISE_TYPE_MARK, "Mark", null, "T:<p>Der Hund</p>", "C:<p>Der <span style='background-color: red;'>Hund</span></p>"), false);
		assertTrue(page.contains("ILP_SetPaintElementColor('red')"));
		render(exercise(ExerciseType.EXERCISE_TYPE_IMAGEMAP_MULTI, "<map><area id=\"{a}\" shape=\"rect\" coords=\"0,0,9,9\"></map>", null, "C:a=true"), false);
		assertTrue(page.contains("id=\"q1#0#a#0\""));
		render(exercise(ExerciseType.EXERCISE_TYPE_FLASHCARD, "Front", null, "C:Back"), false);
		assertTrue(page.contains("<div class=\"back\">Back</div>"));
		render(exercise(ExerciseType.EXERCISE_TYPE_SVG_EDIT, "Draw", null, "T:<img src=\"\"/>"), false);
		assertTrue(page.contains("javascript:fullscreenEditor('q1')"));
		assertTrue(page.contains("javascript:printExercise('q1', 'printExerciseId')"));
		// the drawing's preview closes only the divs it opens
		assertEquals(page.split("<div", -1).length, page.split("</div>", -1).length);
		render(exercise(ExerciseType.EXERCISE_TYPE_INTRODUCTION, "Read", null), false);

		// the fullscreen drawing editors, opened on one answer as AnswerEditorActivity does; the draw
		// editor setting picks the editor
		for (ExerciseType type : new ExerciseType[] { ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN, ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN }) {
			boolean svg = type == ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN;
			ApplicationSettings.getInstance().setExerciseDrawEditor(svg ? "EBOOK_EXERCISE_DRAW_EDITOR_SVG" : "EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD");
			ILPExercise drawing = exercise(type, "Draw", null, "T:<img src=\"\"/>");
			// The user answer is fetched or created the way the fullscreen editor needs it.
			ILPAnswer answer = BookRepository.getInstance().getOrCreateAnswer(AnswerType.ANSWER_TYPE_USER, drawing.getFirstQuestion());
			scripts.clear();
			// Built without a view, as the fullscreen editor opens on a single answer.
			ExerciseRenderer editor = ExerciseRenderer.createRenderer(type, web, null);
			editor.onAnswerChanged(answer);
			editor.onExerciseChanged(drawing);
			editor.saveAnswerFromEditor(answer);
			assertFalse(type.name(), page.contains("${"));
			// Saving reads the editor's content back through getContent.
			assertTrue(type.name(), scripts.contains("return getContent ('q1') ;"));
			// The second recorded script loads whichever editor the draw editor setting picked.
			assertTrue(type.name(), scripts.get(1).startsWith(svg ? "loadSvg (" : "setupEditor ("));
			assertDefined(type.name());
		}
	}

	@Test
	public void aPlainAnswersSolutionIsItsPlainTextInAReadOnlyField() throws Exception {
		ILPExercise exercise = exercise(ExerciseType.EXERCISE_TYPE_PLAINANSWER, "Word?", null, "C:<p>Haus</p>");
		ExerciseView view = new ExerciseView();
		view.open(web, exercise, ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION, recorder(BookView.class));
		ExerciseRenderer.createRenderer(exercise.getExerciseType(), web, view).renderExercise(exercise, ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION);
		// In solution mode the plain answer field cannot be edited, and it holds only the text of
		// the solution, without its paragraph tags.
		assertTrue(page, page.contains("contenteditable='false' readonly='readonly' "));
		assertTrue(page, page.contains("'>Haus</textarea>"));
	}

	@Test
	public void anIntroductionShowsItsQuestionTexts() throws Exception {
		render(exercise(ExerciseType.EXERCISE_TYPE_INTRODUCTION, "Read the chapter first", null), false);
		assertTrue(page, page.contains("<div class='questionText'>Read the chapter first</div>"));
	}

	@Test
	public void aLearningAppsExerciseAsksOnItsFirstUseOnly() throws Exception {
		// Resets the first-use flag, so the first render below counts as a first use.
		AuthSettings.getInstance().setUsedLearningApps(false);
		ILPExercise exercise = exercise(ExerciseType.EXERCISE_TYPE_LEARNINGAPPS, "https://learningapps.org/watch?v=p1", null);
		ExerciseRenderer.createRenderer(exercise.getExerciseType(), web, null).renderExercise(exercise, ExerciseAnswerMode.EXERCISE_ANSWER_USER);
		ExerciseRenderer.createRenderer(exercise.getExerciseType(), web, null).renderExercise(exercise, ExerciseAnswerMode.EXERCISE_ANSWER_USER);
		// Two renders, but the first-use message key appears in shown once.
		assertEquals(1, Collections.frequency(shown, "message.exerciseLearningApps.firstUsage"));
	}

	@Test
	public void selfClosedImageMapAreasGetNoClosingAnchor() throws Exception {
		render(exercise(ExerciseType.EXERCISE_TYPE_IMAGEMAP_MULTI, "<map><area id=\"{a}\" shape=\"rect\" coords=\"0,0,9,9\"/></map>", null, "C:a=true"), false);
		assertTrue(page, page.contains("id=\"q1#0#a#0\""));
		assertFalse(page, page.contains("</a></map>"));
	}

	@Test
	public void quizAndToolCommandsReachTheExerciseView() throws Exception {
		ILPExercise essay = exercise(ExerciseType.EXERCISE_TYPE_ESSAY, "Why?", null, "T:<p>start</p>");
		render(essay, true);
		for (String command : new String[] { "showUserAnswer", "showSolution", "showCorrection", "navigateToNext", "showCurrentStatistics" }) {
			// In quiz mode each quiz command is a link that ExerciseView can handle.
			assertTrue(command, page.contains("href=\"http://localhost/quiz/" + command + "\""));
		}
		assertTrue(page.contains("<div class=\"overlayPopupContainer\">"));

		ExerciseView view = render(essay, false);
		// the page's commands go to http://localhost/<command>/<question>, which ExerciseView reads as http://<command>/...
		assertTrue(page.contains("function ILP_cmd(c){location.href='http://localhost/'+c;}"));
		assertFalse(view.handleUrl(web, new UrlRequest("http://localhost/resetEditor/q1"), NavigationType.UIWebViewNavigationTypeLinkClicked));
		assertFalse(view.handleUrl(web, new UrlRequest("http://localhost/copySolution/q1"), NavigationType.UIWebViewNavigationTypeLinkClicked));
		// Printing with coordinates shows no message; only the reset and the overwrite above ask
		// for confirmation, which gives the two entries counted next.
		assertFalse(view.handleUrl(web, new UrlRequest("http://localhost/printExercise/q1/x/12.5/y/30/"), NavigationType.UIWebViewNavigationTypeLinkClicked));
		assertEquals(2, shown.size());
		assertTrue(shown.contains("message.exercise.reset.confirm"));
		assertTrue(shown.contains("message.exercise.override.confirm"));
	}

	@Test
	public void notesAndImageAnnotationEditorsGetTheScriptsTheirStrategiesCall() throws Exception {
		ILPNote note = new ILPNote();
		note.setKey("n1");
		note.setNoteType(ILPNote.NoteType.NOTE_TYPE_SIDENOTE);
		note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_NONE);
		PersistenceManager.getInstance().getNoteDao().create(note);
		// Both the annotation page and the note view are recorders, so the dialog's html lands in
		// page as well.
		AnnotationNoteDialog dialog = new AnnotationNoteDialog(recorder(AnnotationApi.class), recorder(NoteView.class), null, note);
		dialog.initContent();
		assertFalse(page.contains("${"));
		for (String type : new String[] { "plain", "richText", "drawing", "filePick" }) {
			assertTrue(type, page.contains("href=\"http://localhost/annotation/selectTypeOfNote/" + type + "\""));
		}

		scripts.clear();
		dialog.handleUrl(null, new UrlRequest("http://localhost/annotation/selectTypeOfNote/drawing"), null);
		// Choosing the drawing type changes the note's content type before the editor is set up.
		assertEquals(ILPNote.ContentType.CONTENT_TYPE_DRAWING_TEXT, note.getContentTypeEnum());
		dialog.initEditor();
		assertTrue(scripts.contains("setupEditor('n1', 'de') ;"));
		assertFalse(page.contains("${"));
		assertTrue(page.contains("function ILP_GetNoteContent("));
		assertTrue(page.contains("id=\"sketchArea\""));
		for (String field : new String[] { "title", "color", "checked", "pinned", "transparent" }) {
			assertTrue(field, page.contains("name=\"" + field + "\""));
		}
		assertDefined("drawing note");

		// the viewer zooms to the image's size (finishEditor) and toggles the drawing (ImageAnnotationController)
		ImageAnnotationStrategy.createEditor(web, null, "", "a1", false, null, null).loadEditor();
		// The viewer, opened without editing, has to define the zoom and toggle functions that
		// other code runs on it.
		assertTrue(page.contains("function zoom(") && page.contains("function toggleVisibilityAnnotation("));
		assertFalse(page.contains("${"));
		for (EditorType type : new EditorType[] { EditorType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD, EditorType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR }) {
			scripts.clear();
			// The editor type chooses the sketchpad or the SVG editor, and each one is loaded and
			// finished on its own.
			ImageAnnotationStrategy editor = ImageAnnotationStrategy.createEditor(web, null, "", "a1", true, new ImageAnnotationController(null, ""), type);
			editor.loadEditor();
			editor.finishEditor();
			// Loading and finishing an editor must run at least one script.
			assertFalse(type.name(), scripts.isEmpty());
			assertFalse(type.name(), page.contains("${"));
			assertDefined(type.name());
		}
		// The last editor loaded was the SVG editor, so its drawing area is on the page.
		assertTrue(page.contains("id=\"svgArea\""));
	}

	@Test
	public void theAnswersPageOfAQuestionOpeningWithAnImageLeavesOutTheImageOnly() throws Exception {
		ILPExercise exercise = exercise(ExerciseType.EXERCISE_TYPE_ESSAY, "<img src=\"cell.png\"/>Why?", null, "T:<p>start</p>");
		String[] html = new String[1];
		// The one-element array carries the result out of the lambda.
		Thread export = new Thread(() -> html[0] = ExerciseRenderer.renderAnswers(java.util.Arrays.asList(exercise), exercise.getExerciseGroup(), issue));
		export.setDaemon(true);
		export.start();
		// Daemon thread with a 20-second join: if rendering hangs, the assertion below fails and
		// the run is not blocked.
		export.join(20000);
		assertTrue("the answers page is not done", html[0] != null);
		assertTrue(html[0], html[0].contains("<div class='questionText'>Why?</div>"));
		// Only the leading image is dropped; the question text after it stays.
		assertFalse(html[0], html[0].contains("<img"));
	}
}
