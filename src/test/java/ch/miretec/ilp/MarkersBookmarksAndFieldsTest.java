package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Markers, bookmarks and editable fields in the catalog's free course, installed from the portal,
 * through the app's own path from the start: a marker takes the colour chosen in the reader's marker
 * palette, is listed among the notes and goes with "delete all markers", or alone from the page's
 * selection menu, and is drawn again when its topic opens again; the notes board shows the marked
 * text; a post-it placed by a tap on the page shows at once what the note editor wrote; a bookmarked
 * topic is listed among the bookmarks and on the dashboard; a field filled in a page is filled again
 * when the page reopens, after another topic or the dashboard.
 * The tests that need the page's own scripts run each page in Chromium (AppStart's engine).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class, qualifiers = "w1024dp-h768dp")
public class MarkersBookmarksAndFieldsTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	/** The reader's toolbar: the page history's back and forward, then its font, marker, post-it, silent and bookmark buttons. */
	static final String TOOLBAR = "detailToolbarSlot/";
	/** The course's side bar: its contents, bookmarks and notes buttons. */
	static final String SIDE = "masterToolbarSlot/";
	/** The page hands the app the range the user marked: the first 15 letters of the topic's first paragraph. */
	static final String MARK = "link:http://markSelectedText/%2Fhtml%5B1%5D%2Fbody%5B1%5D%2Fp%5B1%5D%7C0%7C%2Fhtml%5B1%5D%2Fbody%5B1%5D%2Fp%5B1%5D%7C15";
	/** The notes board's filter with markers and notes of every colour, content (text, rich text, file, drawing) and check. */
	static final String ALL_NOTES = "link:http://board/filter?filterColors=1%2C2%2C3%2C4&noteTypes=N%2CH%2C1%2C2%2C3%2C4%2Cchecked%2Cunchecked&scope=topics&sharings=all";

	@After
	public void noEngine() {
		AppStart.engine = false;
	}

	static Activity readCourse() {
		return AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/install?courses=1&keepAnnotation=false",
				"link:http://portalV2/open?course=1", "link:http://dashboard/gotoLastTopic");
	}

	/** What the repository holds, read as the app's views read it, off the main thread. */
	static <T> T stored(Callable<T> query) throws Exception {
		return Executors.newSingleThreadExecutor().submit(query).get(60, TimeUnit.SECONDS);
	}

	static ILPTopic firstTopic() throws Exception {
		return stored(() -> BookRepository.getInstance().getTopicsOfIssue(BookRepository.getInstance().findIssueByIds("kb-teil1", "kaufleute-buero", "2026")).get(0));
	}

	static List<ILPNote> markers() throws Exception {
		List<ILPNote> kept = new ArrayList<ILPNote>();
		for (ILPNote marker : stored(() -> BookRepository.getInstance().findTopicNotesOfType(firstTopic(), ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT))) {
			if (!Boolean.TRUE.equals(marker.getNoteDeleted())) {
				kept.add(marker);
			}
		}
		return kept;
	}

	static List<String> listed(Activity activity, String list) {
		List<String> rows = new ArrayList<String>();
		AppStart.onMain(() -> {
			ListView view = (ListView) AppStart.find(activity, list);
			for (int i = 0; i < view.getCount(); i++) {
				rows.add(String.valueOf(view.getItemAtPosition(i)));
			}
		});
		return rows;
	}

	/** The page on top as it stands in its engine, after its scripts. */
	static String shownPage(Activity activity) {
		return ((AppStart.ScriptRecordingWebView) shadowOf(CourseReadingTest.topPage(activity))).run("document.documentElement.outerHTML");
	}

	@Test
	public void markerTakesTheChosenColourIsListedAndDeletedWithAll() throws Exception {
		Activity activity = readCourse();
		AppStart.step(activity, "tap:" + TOOLBAR + "3");
		AppStart.step(activity, "tap:markerColorsLayout/2");
		assertEquals(2, ApplicationSettings.getInstance().getMarkerIndex());
		AppStart.step(activity, "back");

		AppStart.step(activity, MARK);
		assertEquals(1, markers().size());
		assertEquals("#64B5F6", markers().get(0).uiColor().toHex().toUpperCase());

		// the notes list shows the markers the filter asks for
		AppStart.step(activity, "tap:" + SIDE + "2");
		AppStart.step(activity, ALL_NOTES);
		assertTrue(listed(activity, "list_view").toString(), listed(activity, "list_view").toString().contains("NOTE_TYPE_HIGHLIGHT"));

		AppStart.step(activity, "tap:" + SIDE + "0");
		AppStart.step(activity, "tap:" + TOOLBAR + "3");
		AppStart.step(activity, "tap:deleteMarkersLayout");
		AppStart.step(activity, "dialog:1");
		assertEquals(0, markers().size());
	}

	@Test
	public void markedTextIsDrawnWhenItsTopicOpensAgainShownOnTheNotesBoardAndDeletedFromTheSelection() throws Exception {
		AppStart.engine = true;
		Activity activity = readCourse();
		AppStart.step(activity, MARK);
		// the app draws the topic's markers again as the topic opens
		AppStart.step(activity, "link:http://topicTag/datenschutz");
		AppStart.step(activity, "link:http://topicTitle/B%C3%BCroorganisation");
		assertTrue(shownPage(activity), shownPage(activity).contains("Eine gute Ablag</span>"));
		AppStart.step(activity, "tap:" + SIDE + "2");
		AppStart.step(activity, ALL_NOTES);
		AppStart.step(activity, "pick:list_view=Markierungen (1)");
		String board = shownPage(activity);
		assertTrue(board, board.contains("Eine gute Ablag</span>"));

		// the user selects the marked paragraph and picks "delete marker" from the selection menu
		AppStart.step(activity, "tap:" + SIDE + "0");
		AppStart.step(activity, "page:var r = document.createRange(); r.selectNodeContents(document.querySelector('p')); getSelection().removeAllRanges(); getSelection().addRange(r)");
		AppStart.step(activity, "menu:markerDelete");
		assertEquals(0, markers().size());
		assertTrue(shownPage(activity), !shownPage(activity).contains("ilpMarker"));
	}

	@Test
	public void postItPlacedByATapIsWrittenInTheEditorAndShownOnThePageAtOnce() throws Exception {
		AppStart.engine = true;
		Activity activity = readCourse();
		AppStart.step(activity, "tap:" + TOOLBAR + "4");
		// the app's hint to tap where the note goes
		AppStart.step(activity, "dialog:0");
		AppStart.step(activity, "touch:200,150");
		AppStart.step(activity, "page:document.querySelector('a[href$=plain]').click()");
		AppStart.step(activity, "page:document.getElementById('noteText').value = 'Ordner beschriften'");
		AppStart.step(activity, "back");

		List<ILPNote> postIts = stored(() -> BookRepository.getInstance().findTopicNotesOfType(firstTopic(), ILPNote.NoteType.NOTE_TYPE_SIDENOTE));
		assertEquals(1, postIts.size());
		assertEquals("Ordner beschriften", postIts.get(0).getText());
		String postIt = ((AppStart.ScriptRecordingWebView) shadowOf(CourseReadingTest.topPage(activity))).run("document.getElementById('" + postIts.get(0).getKey() + "').outerHTML");
		assertTrue(postIt, postIt.contains("noteContentTypePlainText") && postIt.contains(">Ordner beschriften</span>") && !postIt.contains("null"));
	}

	@Test
	public void drawingNoteWhoseTextHasAnApostropheAndALineBreakKeepsItsTextOnTheNotesBoard() throws Exception {
		AppStart.engine = true;
		Activity activity = readCourse();
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><g><path d=\"M10,10 L60,40\"/></g>\n<!-- lc={\"caption\":\"Peter's Skizze\",\"shapes\":[]} lc --></svg>";
		stored(() -> {
			ILPNote note = BookRepository.getInstance().createTopicNote(firstTopic(), "/html[1]/body[1]/p[1]", ILPNote.NoteType.NOTE_TYPE_SIDENOTE, "4711");
			note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_DRAWING_TEXT);
			note.setColorIndex(1);
			note.setText(svg);
			return PersistenceManager.getInstance().getNoteDao().update(note);
		});
		AppStart.step(activity, "tap:" + SIDE + "2");
		AppStart.step(activity, ALL_NOTES);
		AppStart.step(activity, "pick:list_view=#1");

		// the detail page hands back the note's drawing, its line break as a space
		assertEquals(svg.replace("\n", " "), ((AppStart.ScriptRecordingWebView) shadowOf(CourseReadingTest.topPage(activity))).run("ILP_noteEditor()"));
	}

	@Test
	public void bookmarkedTopicIsListedAndOnTheDashboard() throws Exception {
		Activity activity = readCourse();
		AppStart.step(activity, "tap:" + TOOLBAR + "6");
		assertTrue(firstTopic().isBookmarked());

		AppStart.step(activity, "tap:" + SIDE + "1");
		List<String> bookmarks = listed(activity, "TOPIC_LIST");
		assertTrue(bookmarks.toString(), bookmarks.size() == 1 && bookmarks.get(0).contains("Büroorganisation"));

		// the dashboard icon, still on from the course's opening, leads back to the topic, then to the dashboard
		AppStart.step(activity, "tap:" + SIDE + "0");
		AppStart.step(activity, "tap:DASHBOARD_ICON");
		AppStart.step(activity, "tap:DASHBOARD_ICON");
		String dashboard = CourseReadingTest.page(activity);
		assertTrue(dashboard, dashboard.contains("href=\"http://dashboard/gotoTopic?topic=" + firstTopic().getPk() + "\">Büroorganisation"));
	}

	@Test
	public void editableFieldIsFilledAgainWhenItsPageIsReopened() throws Exception {
		AppStart.engine = true;
		Activity activity = readCourse();
		AppStart.step(activity, "link:http://topicTitle/Kommunikation%20im%20B%C3%BCro");
		AppStart.step(activity, "page:document.getElementById('editableSignatur').innerHTML = 'Erika Muster, Ablage'");
		// the page's fields are kept when the reader leaves it
		AppStart.step(activity, "link:http://topicTag/datenschutz");
		AppStart.step(activity, "link:http://topicTitle/Kommunikation%20im%20B%C3%BCro");
		assertEquals("Erika Muster, Ablage", ((AppStart.ScriptRecordingWebView) shadowOf(CourseReadingTest.topPage(activity)))
				.run("document.getElementById('editableSignatur').textContent"));

		// and when the reader opens the dashboard (the icon, still on from the course's opening, first leads back to the topic)
		AppStart.step(activity, "tap:DASHBOARD_ICON");
		AppStart.step(activity, "page:document.getElementById('editableSignatur').innerHTML = 'Erika Muster, Post'");
		AppStart.step(activity, "tap:DASHBOARD_ICON");
		assertTrue(CourseReadingTest.page(activity), CourseReadingTest.page(activity).contains("http://dashboard/gotoLastTopic"));
		AppStart.step(activity, "link:http://dashboard/gotoLastTopic");
		assertEquals("Erika Muster, Post", ((AppStart.ScriptRecordingWebView) shadowOf(CourseReadingTest.topPage(activity)))
				.run("document.getElementById('editableSignatur').textContent"));
	}
}
