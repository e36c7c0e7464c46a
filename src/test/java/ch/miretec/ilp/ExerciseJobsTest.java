/*
 * Drives exercise pages of the installed course through AppStart step strings and checks each
 * result in two places: in the page's HTML, and in what BookRepository stored as user answers and
 * ratings, or in ApplicationSettings' counters for the quiz. Each test launches the app with
 * COURSE and stores the activity. It then feeds steps through take, which runs one step on the
 * main thread and waits for AppStart.settle before the next. page and inPage read the last visible
 * web view, treated as the page on top.
 */
package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The exercise jobs from a tap in the installed free course, each page running in Chromium as on a
 * device (AppStart's engine): answers given in the page are stored, corrected and shown again, and
 * the quiz from the dashboard scores its session.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class, qualifiers = "w1280dp-h800dp-land")
public class ExerciseJobsTest {

	/**
	 * A ClassRule runs before the first and after the last test, so every test here shares the one
	 * server resource that AppStartTest provides.
	 */
	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	/**
	 * Picks the membership, installs course 1 and taps the course by its title, so each test
	 * starts in the same course page.
	 */
	static final String[] COURSE = { "link:http://portalV2/membershipSelection?value=IHK",
			"link:http://portalV2/install?courses=1&keepAnnotation=false", "tap:Kaufleute für Büromanagement" };

	/**
	 * Set by each test from launchWith; take, page and inPage all read it, so they must not run
	 * before a test assigns it.
	 */
	Activity activity;

	@Before
	public void engine() {
		// The flag is static and shared by every test class, so it is switched on again before
		// each test here.
		AppStart.engine = true;
	}

	void take(String... steps) {
		// Steps run strictly in the given order, and each one sees the page the previous one left,
		// because settle waits after every step.
		for (String step : steps) {
			AppStart.onMain(() -> AppStart.takeStep(activity, step));
			AppStart.settle();
		}
	}

	/** The page on top as it stands. */
	String page() {
		// outerHTML serializes the live DOM, so changes that scripts make after the load, such as
		// checked and disabled attributes or correction icons, appear in the result.
		return inPage("document.documentElement.outerHTML");
	}

	/** The expression's value in the page on top. */
	String inPage(String expression) {
		List<WebView> webViews = AppStart.visibleWebViews(activity);
		// With no visible web view, the index is -1 and get throws. The shadow is cast to
		// ScriptRecordingWebView, which the class-level Config installs.
		return ((AppStart.ScriptRecordingWebView) shadowOf(webViews.get(webViews.size() - 1))).run(expression);
	}

	/**
	 * Each stored user answer becomes its text plus " right" or " wrong" from isCorrect, in the
	 * order findExerciseAnswers returns them, so the tests can compare whole lists.
	 */
	List<String> userAnswers(ILPExercise exercise) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (ch.miretec.ilp.book.mo.ILPAnswer answer : BookRepository.getInstance().findExerciseAnswers(AnswerType.ANSWER_TYPE_USER, exercise)) {
			texts.add(answer.getText() + (answer.isCorrect() ? " right" : " wrong"));
		}
		return texts;
	}

	/**
	 * The issue is found by its three ids and the exercise by reference within a group number;
	 * these tests use group 1 for topic exercises and group 4 for quiz cards.
	 */
	ILPExercise exercise(String reference, int group) throws Exception {
		ILPIssueDef issue = BookRepository.getInstance().findIssueByIds("kb-teil1", "kaufleute-buero", "2026");
		return BookRepository.getInstance().findExerciseByReference(reference, issue, ExerciseGroup.get(group));
	}

	@Test
	public void choiceAndGapAnswersAreStoredCorrectedAndShownAgain() throws Exception {
		activity = AppStartTest.launchWith(COURSE);
		take("pick:TOPIC_LIST=Datenschutz", "link:http://exercises/group/1/topicReference/datenschutz/", "pick:exercise_list=Aufbewahrung",
				"page:document.getElementById('ds-2-q1#1').click(); document.getElementById('ds-2-q1#3').click()",
				// the corrected toggle of the exercise toolbar (font size, answer, solution, corrected)
				"tap:detailToolbarSlot/3");
		// Two options were clicked, yet three answers are expected, with texts 1, 0 and 1: options
		// 1 and 3 ticked, option 2 not, each with its own correctness.
		assertEquals(Arrays.asList("1 right", "0 wrong", "1 wrong"), userAnswers(exercise("ds-2", 1)));
		String corrected = page();
		assertTrue(corrected, corrected.contains("id=\"ds-2-q1#1\" name=\"ds-2-q1\" value=\"ds-2-q1#1\" checked=\"checked\" disabled=\"disabled\"> "
				+ "Unterlagen mit Personendaten werden verschlossen aufbewahrt.</span>&nbsp;&nbsp;<img src=\"http://localhost/bundle/icons/exercises/exercise_correct.png\""));

		// a key twice in the text: its one chip goes into both gaps; one gap wrong scores less, all right full points
		String put = "page:function put(chip, gap) { document.querySelector('.answerpool [id=\"' + chip + '\"]').click(); "
				+ "document.querySelectorAll('.aufgabentext > span')[gap].click(); } ";
		// The same chip A#0 goes into gaps 0, 1 and 2; the stored list shows gap 1 as B=1 wrong,
		// the other two right.
		take("pick:exercise_list=Lückentext E-Mail", put + "put('ds-7-q1#1#A#0', 0); put('ds-7-q1#1#A#0', 1); put('ds-7-q1#1#A#0', 2)",
				"tap:detailToolbarSlot/3");
		assertEquals(Arrays.asList("A=1 right", "B=1 wrong", "A=1 right"), userAnswers(exercise("ds-7", 1)));
		// Two of three gaps right gives 2/3, about 0.667, checked within 0.001; the page shows it
		// rounded as 0.67 points.
		assertEquals(2 / 3f, exercise("ds-7", 1).getRating(), 0.001f);
		corrected = page();
		assertTrue(corrected, corrected.contains(">0.67 Punkte (1)<") && corrected.contains("Auch ein Brief beginnt mit einer <span id=\"ds-7-q1#1#A#2\" "
				+ "class=\"placeholder noAnnotationInside\" contenteditable=\"false\"><span id=\"ds-7-q1#1#A#0\" class=\"answer-reusable-correction noAnnotationInside\">Anrede"));
		// The first tap turns the corrected view off before chip B#1 goes into gap 1; the last tap
		// turns it on again, and now all three gaps are right, so the rating is exactly 1.
		take("tap:detailToolbarSlot/3", put + "put('ds-7-q1#2#B#1', 1)", "tap:detailToolbarSlot/3");
		assertEquals(Arrays.asList("A=1 right", "B=2 right", "A=1 right"), userAnswers(exercise("ds-7", 1)));
		assertEquals(1f, exercise("ds-7", 1).getRating(), 0f);
		assertTrue(page().contains(">1 Punkt (1)<"));

		// opened again, each exercise shows the user's answers
		take("pick:exercise_list=Aufbewahrung");
		assertTrue(page().contains("value=\"ds-2-q1#3\" checked=\"checked\"> Sie dürfen im Altpapier entsorgt werden."));
		take("pick:exercise_list=Lückentext E-Mail");
		assertTrue(page().contains("und endet mit einer <span id=\"ds-7-q1#2#B#1\" class=\"placeholder noAnnotationInside\" contenteditable=\"false\">"
				+ "<span id=\"ds-7-q1#2#B#0\" class=\"answer-reusable noAnnotationInside\">Signatur"));
	}

	@Test
	public void imageMapAnsweredRightScoresItsPoint() throws Exception {
		activity = AppStartTest.launchWith(COURSE);
		take("pick:TOPIC_LIST=Datenschutz", "link:http://exercises/group/1/topicReference/datenschutz/", "pick:exercise_list=Ablageplan",
				"page:document.querySelector('area[id*=ablage]').click()", "tap:detailToolbarSlot/3");
		// One click on the first area whose id contains ablage is enough for the full point,
		// compared with no tolerance.
		assertEquals(1f, exercise("ds-9", 1).getRating(), 0f);
		String corrected = page();
		assertTrue(corrected, corrected.contains("<img id=\"ds-9-q1-image\" src=\"http://localhost/images/ablage.png\" width=\"160\" height=\"100\">")
				&& corrected.contains("1 Punkt (1)"));
	}

	@Test
	public void crosswordAnsweredRightScoresItsPointAndShowsTheWordCorrected() throws Exception {
		activity = AppStartTest.launchWith(COURSE);
		// The value is set straight on the input field, and the corrected view then shows the same
		// word in the solution block's input.
		take("pick:TOPIC_LIST=Datenschutz", "link:http://exercises/group/1/topicReference/datenschutz/", "pick:exercise_list=Kreuzworträtsel",
				"page:document.querySelector('input.crosswordWord').value = 'frist'", "tap:detailToolbarSlot/3");
		assertEquals(1f, exercise("ds-10", 1).getRating(), 0f);
		assertEquals("frist", inPage("document.querySelector('.crossword.loesung input.crosswordWord').value"));
	}

	@Test
	public void quizFromTheDashboardScoresItsSession() throws Exception {
		activity = AppStartTest.launchWith(COURSE);
		take("tap:DASHBOARD_ICON", "page:document.querySelector('form[action*=startQuiz] button').click()",
				"page:document.querySelector('a[href$=\"startNow\"]').click()",
				"page:document.querySelector('.quizEvaluation input[value=\"1\"]').click(); document.querySelector('.quizContinue').click()",
				"page:document.querySelector('.quizEvaluation input[value=\"0\"]').click(); document.querySelector('.quizContinue').click()");
		// the cards come in random order, the first rated known and the second failed; in the
		// learning box a known card moves on and a failed one stays in the first box
		List<Float> ratings = new ArrayList<Float>();
		// The cards come in random order, so each card is checked against its own rating: rated 1
		// means box 1, anything else means box 0.
		for (ILPExercise card : Arrays.asList(exercise("lk-1", 4), exercise("lk-2", 4))) {
			ratings.add(card.getRating());
			assertEquals(card.getRating() == 1f ? ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1
					: ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0, card.getSubGroup());
		}
		// Sorting removes the random order, so the two ratings compare as [0, 1] whichever card
		// came first.
		java.util.Collections.sort(ratings);
		assertEquals(Arrays.asList(0f, 1f), ratings);
		assertEquals(1, ApplicationSettings.getInstance().getTotalCorrectExercises());
		assertEquals(1, ApplicationSettings.getInstance().getTotalFailedExercises());
		// One correct and one failed card give an average of 1 of 2, which is 0.5.
		assertEquals(0.5f, ApplicationSettings.getInstance().getAverageScoreCurrentSeries(), 0.001f);
		// the end page counts both cards, the last one too
		String summary = page();
		assertTrue(summary, summary.contains("<div class=\"icon thumbDown\">\u25bc</div><p>50%</p>")
				&& summary.contains("<div class=\"icon thumbUp\">\u25b2</div><p>50%</p>"));
		// "Quiz beenden" there closes the quiz
		int pages = AppStart.visibleWebViews(activity).size();
		// Closing the quiz should remove exactly one web view, counted before and after.
		take("page:document.querySelector('[onclick*=closeQuiz]').click()");
		assertEquals(pages - 1, AppStart.visibleWebViews(activity).size());
	}

	@Test
	public void aQuizLeftWithBackStartsAgain() throws Exception {
		activity = AppStartTest.launchWith(COURSE);
		String start = "page:document.querySelector('form[action*=startQuiz] button').click()";
		take("tap:DASHBOARD_ICON", start, "back");
		int pages = AppStart.visibleWebViews(activity).size();
		take(start);
		int shown = AppStart.visibleWebViews(activity).size();
		// closed again, as the other cases start with no quiz running
		take("back");
		// Compared only after back has run, so the quiz is closed even when this assertion fails.
		assertEquals(pages + 1, shown);
	}
}
