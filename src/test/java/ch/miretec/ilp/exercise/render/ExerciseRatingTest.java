/*
 * Checks how each exercise renderer rates a learner's page text. Before each test a database file,
 * ratings.db, is wired, created and opened, and an encrypter is provided for the stored answer
 * texts; after each test the database is closed. Each test stores an exercise with question q1 and
 * its correct or template answers, then passes page text to createAnswers with a bonus rating and
 * reads the fraction of correct parts. The fraction is null when the page still equals the
 * template. exercise() replaces the shared question, so answer() calls that follow it belong to
 * the newest exercise.
 */
package ch.miretec.ilp.exercise.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.provider.DatabaseConnectionProvider;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating.ExerciseRatingType;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rating rules of the renderers, run the way ExerciseView.storeAnswer runs them: the text read
 * from the page goes to createAnswers, which stores the user answers and counts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseRatingTest {

	private PersistenceManager db;
	private ILPQuestion question;

	@Before
	public void openDatabase() throws Exception {
		// as ApplicationConfigurator.initialize wires them
		AppContext.getInstance().setResourceHelper(new AndroidResourceHelper("test", null));
		// The resource helper and the database provider must be in the app context before the
		// database is initialized.
		AppContext.getInstance().setDatabaseProvider(new DatabaseConnectionProvider(RuntimeEnvironment.getApplication(), null));
		// The database URL is set before initialize, so PersistenceManager opens ratings.db.
		AppProperties.getInstance().getConfig().setProperty(BookConstants.DATABASE_URL_PROPERTY, "ratings.db");
		db = PersistenceManager.getInstance();
		db.initialize();
		db.createDatabase("", "ratings.db", 1);
		// The file is first created and then configured with the same name and version 1.
		db.configure("", "ratings.db", 1);
		// Answer texts are stored encrypted. The key and IV in CourseSettings are hidden
		// placeholders that give no encrypter in this build, so the test lends one while none is set.
		Field encrypter = CourseSettings.class.getDeclaredField("databaseEncrypter");
		encrypter.setAccessible(true);
		// Only an empty slot is filled, so an encrypter that is already set stays in place.
		if (encrypter.get(CourseSettings.getInstance()) == null) {
			encrypter.set(CourseSettings.getInstance(), new DesEncrypter("rating-test-key"));
		}
	}

	@After
	public void closeDatabase() {
		// Closing after each test lets the next test's setup initialize the database afresh.
		db.close();
	}

	private ExerciseRenderer exercise(ExerciseType type) throws Exception {
		ILPExercise exercise = new ILPExercise();
		exercise.setExerciseId("1.1");
		exercise.setExerciseType(type);
		db.getExerciseDao().create(exercise);
		question = new ILPQuestion();
		question.setExercise(exercise);
		question.setNumber(1);
		question.setReference("q1");
		db.getQuestionDao().create(question);
		// The renderer has no player and no view; createAnswers needs only the stored question and
		// the page text.
		return ExerciseRenderer.createRenderer(type, null, null);
	}

	private void answer(AnswerType type, int number, String text) throws Exception {
		ILPAnswer answer = new ILPAnswer();
		answer.setQuestion(question);
		answer.setNumber(number);
		answer.setType(type.getCode());
		// The text is in the form the renderer parses, e.g. "1=Rome" for option 0 being correct
		// when chosen.
		answer.setText(text);
		db.getAnswerDao().create(answer);
	}

	private Float rate(ExerciseRenderer renderer, String pageText) throws Exception {
		ILPExerciseAnswerRating rating = new ILPExerciseAnswerRating(ExerciseRatingType.ExerciseRatingTypeBonus);
		// Passing -1f as the self-evaluation means none was given; the flashcard test shows that
		// -1 yields no answers at all.
		renderer.createAnswers(pageText, question, rating, -1f);
		return rating.getRating();
	}

	@Test
	public void multipleChoiceRatesEveryOptionSingleChoiceOnlyTheChosenOne() throws Exception {
		ExerciseRenderer multi = exercise(ExerciseType.EXERCISE_TYPE_MULTICHOICE);
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "1=Rome");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 1, "0=Paris");
		// Each page part "q1=q1#n!v" gives option n the value v. Option 0 ticked and option 1
		// clear matches both solutions, giving 1; ticking option 1 as well gets one of the two
		// wrong, giving 0.5.
		assertEquals(1f, rate(multi, "q1=q1#0!1&q1=q1#1!0"), 0);
		assertEquals(0.5f, rate(multi, "q1=q1#0!1&q1=q1#1!1"), 0);

		ExerciseRenderer single = exercise(ExerciseType.EXERCISE_TYPE_SINGLECHOICE);
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "0=Paris");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 1, "1=Rome");
		assertEquals(1f, rate(single, "q1=q1#0!0&q1=q1#1!1"), 0);
		// Swapping the choice gets both options wrong and gives 0, not 0.5.
		assertEquals(0f, rate(single, "q1=q1#0!1&q1=q1#1!0"), 0);
		// createAnswers leaves the question marked as answered.
		assertTrue(question.isAnswered());
	}

	@Test
	public void shortAndPlainAnswersIgnoreMarkupAndSpacesButNotCase() throws Exception {
		for (ExerciseType type : new ExerciseType[] { ExerciseType.EXERCISE_TYPE_SHORTANSWER, ExerciseType.EXERCISE_TYPE_PLAINANSWER }) {
			ExerciseRenderer renderer = exercise(type);
			answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "<p>Der Hund</p>");
			// Markup, the doubled space and the trailing space are all ignored, so this matches;
			// the lower-case "der hund" below does not.
			assertEquals(type.name(), 1f, rate(renderer, "<b>Der  Hund </b>"), 0);
			assertEquals(type.name(), 0f, rate(renderer, "der hund"), 0);
		}
	}

	@Test
	public void matchRatesEachDroppedChipAgainstItsGapAndOrderingThePositions() throws Exception {
		ExerciseRenderer match = exercise(ExerciseType.EXERCISE_TYPE_MATCH_REUSE);
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "A=x");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 1, "B=y");
		// chip 0 ("x") dropped into gap A and into gap B
		assertEquals(0.5f, rate(match, "q1:q1#0#A#0=q1#0#A&q1#1#B#1=q1#0#A;"), 0);
		// With chip 1 in gap B as well, both gaps match and the rate is 1.
		assertEquals(1f, rate(match, "q1:q1#0#A#0=q1#0#A&q1#1#B#1=q1#1#B;"), 0);
		// Page text for a question other than q1 is rejected with a CheckedException.
		assertThrows(CheckedException.class, () -> rate(match, "q2:q2#0#A#0=q2#0#A;"));

		ExerciseRenderer order = exercise(ExerciseType.EXERCISE_TYPE_MATCH_POSITION);
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "A=first");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 1, "B=second");
		// The two items placed in swapped positions are both wrong, so the rate is 0 rather than
		// 0.5.
		assertEquals(0f, rate(order, "q1:q1#1#B#0=&q1#0#A#1=;"), 0);
		assertEquals(1f, rate(order, "q1:q1#0#A#0=&q1#1#B#1=;"), 0);
	}

	@Test
	public void gapTextComparesTheTypedWordWithTheGapsSolution() throws Exception {
		ExerciseRenderer gaps = exercise(ExerciseType.EXERCISE_TYPE_MATCH_KEYBOARD);
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "A=Haus");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 1, "B=Baum");
		// the typed text arrives URL-encoded and may carry markup
		assertEquals(0.5f, rate(gaps, "q1:q1#0#A#0=%3Cb%3EHaus%3C%2Fb%3E&q1#1#B#1=Bam;"), 0);
		// Above, Haus matches once it is decoded and its bold tags are dropped, while the misspelt
		// Bam does not, giving 0.5; here both words are exact, giving 1.
		assertEquals(1f, rate(gaps, "q1:q1#0#A#0=Haus&q1#1#B#1=Baum;"), 0);
	}

	@Test
	public void crosswordComparesWordsIgnoringCase() throws Exception {
		ExerciseRenderer crossword = exercise(ExerciseType.EXERCISE_TYPE_CROSSWORD);
		answer(AnswerType.ANSWER_TYPE_CORRECT, 3, "3=HAUS");
		// the page lists every word as "ref=word&", the last one closed by ";"
		assertEquals(1f, rate(crossword, "q0=baum&q1=haus;"), 0);
		// "hause" is not the stored word, so even with case ignored the rate is 0.
		assertEquals(0f, rate(crossword, "q1=hause&q2=baum;"), 0);
	}

	@Test
	public void markIgnoresMarkupAndLeavesAnUntouchedTemplateUnrated() throws Exception {
		ExerciseRenderer mark = exercise(ExerciseType.EXERCISE_TYPE_MARK);
		answer(AnswerType.ANSWER_TYPE_TEMPLATE, 0, "<p>Der Hund bellt</p>");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "<p>Der <mark>Hund</mark> bellt</p>");
		// Page text equal to the template gives null: the exercise was not touched, so it is not
		// rated.
		assertNull(rate(mark, "<p>Der Hund bellt</p>"));
		// A span with class marked counts like the solution's mark tag, since markup is ignored
		// here.
		assertEquals(1f, rate(mark, "<p>Der <span class='marked'>Hund</span> bellt</p>"), 0);
		// A changed word makes the text differ from the solution, so the rate is 0.
		assertEquals(0f, rate(mark, "<p>Der Hund bellte</p>"), 0);
	}

	@Test
	public void changeCaseNeedsTheExactCaseOfTheSolution() throws Exception {
		ExerciseRenderer change = exercise(ExerciseType.EXERCISE_TYPE_CHANGE_CASE);
		answer(AnswerType.ANSWER_TYPE_TEMPLATE, 0, "<p>der hund bellt</p>");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "<p>Der Hund bellt</p>");
		assertNull(rate(change, "<p>der hund bellt</p>"));
		assertEquals(0f, rate(change, "<p>Der hund bellt</p>"), 0);
		// The leading space is ignored, but the lower-case "hund" above gives 0.
		assertEquals(1f, rate(change, " <p>Der Hund bellt</p>"), 0);
	}

	@Test
	public void insertElementNeedsEveryInsertedSign() throws Exception {
		ExerciseRenderer insert = exercise(ExerciseType.EXERCISE_TYPE_INSERT_ELEMENT);
		answer(AnswerType.ANSWER_TYPE_TEMPLATE, 0, "<p>Ja ich komme</p>");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "<p>Ja, ich komme.</p>");
		assertNull(rate(insert, "<p>Ja ich komme</p>"));
		// One of the two inserted signs is missing, so the rate is 0.
		assertEquals(0f, rate(insert, "<p>Ja, ich komme</p>"), 0);
		// Both signs are present; the bold tags are ignored.
		assertEquals(1f, rate(insert, "<p>Ja, <b>ich</b> komme.</p>"), 0);
	}

	@Test
	public void imageMapRatesEveryAreaInMultiModeButOnlyColouredAreasInSingleMode() throws Exception {
		// Each part gives an area, then a colour name and its rgb triple; "none#" leaves the area
		// uncoloured.
		String onlyFirst = "q1:q1#0#a#0=red#r255g0b0&q1#1#b#1=none#;";
		String both = "q1:q1#0#a#0=red#r255g0b0&q1#1#b#1=red#r255g0b0;";
		String onlySecond = "q1:q1#0#a#0=none#&q1#1#b#1=red#r255g0b0;";

		ExerciseRenderer multi = exercise(ExerciseType.EXERCISE_TYPE_IMAGEMAP_MULTI);
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "0=true");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 1, "1=false");
		// Area a should be coloured and area b should not, so colouring only a gives 1; colouring
		// both gets b wrong and gives 0.5.
		assertEquals(1f, rate(multi, onlyFirst), 0);
		assertEquals(0.5f, rate(multi, both), 0);

		ExerciseRenderer single = exercise(ExerciseType.EXERCISE_TYPE_IMAGEMAP_SINGLE);
		answer(AnswerType.ANSWER_TYPE_CORRECT, 0, "0=true");
		answer(AnswerType.ANSWER_TYPE_CORRECT, 1, "1=false");
		ILPExerciseAnswerRating rating = new ILPExerciseAnswerRating(ExerciseRatingType.ExerciseRatingTypeBonus);
		// Called directly so the stored answer texts can be inspected as well as the rate.
		List<ILPAnswer> answers = single.createAnswers(onlyFirst, question, rating, -1f);
		assertEquals(1f, rating.getRating(), 0);
		// the uncoloured area counts neither as right nor as wrong
		assertEquals(0f, rating.getNumWrongAnswers(), 0);
		// The coloured area's rgb triple is stored as hex text, and the uncoloured area below gets
		// an empty value.
		assertEquals("0=FF0000", answers.get(0).getText());
		assertEquals("1=", answers.get(1).getText());
		// Area a left uncoloured adds nothing, and area b coloured against its solution is wrong,
		// so the rate is 0.
		assertEquals(0f, rate(single, onlySecond), 0);
	}

	@Test
	public void flashcardTakesTheLearnersOwnAssessment() throws Exception {
		ExerciseRenderer card = exercise(ExerciseType.EXERCISE_TYPE_FLASHCARD);
		ILPExerciseAnswerRating rating = new ILPExerciseAnswerRating(ExerciseRatingType.ExerciseRatingTypeBonus);

		// The learner's own assessment decides: 1 gives a correct answer and 0 an incorrect one,
		// whatever the page text.
		assertTrue(card.createAnswers("", question, rating, 1f).get(0).isCorrect());
		assertFalse(card.createAnswers("", question, rating, 0f).get(0).isCorrect());
		assertTrue(question.isAnswered());

		// Without an assessment no answer is stored and the question counts as not answered again,
		// but the exercise is still marked as processed.
		assertTrue(card.createAnswers("", question, rating, -1f).isEmpty());
		assertFalse(question.isAnswered());
		assertTrue(question.getExercise().isProcessed());
	}
}
