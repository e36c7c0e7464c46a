package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.dialog.AnnotationDialog;
import ch.miretec.ilp.android.exercise.toc.BookFixture;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The note editor (AnnotationDialog with AnnotationNoteDialog) on a new post-it, its page run in
 * Chromium: the note's type is chosen, its content typed in the page is stored when the editor
 * closes and shown again when it opens; a note is deleted and shared from its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScriptsTest.ChromiumWebView.class)
public class NoteEditorTest {

	BookFixture.BusActivity activity;
	ILPTopic topic;
	ILPNote note;
	final List<String> messages = new ArrayList<>();
	AnnotationDialog dialog;

	@ClassRule
	public static ExternalResource engine = PageScriptsTest.engine();

	@Before
	public void newPostIt() throws Exception {
		activity = PageScriptsTest.hostPages(messages);
		// the templates come from the app's bundle
		AppContext.getInstance().setLibClassLoader(getClass().getClassLoader());
		BookSession.getInstance().setCatalog(LicenseManager.createDefault());
		BookSession.getInstance().getCatalog().enableFeature(LicenseManager.FeatureAccess.FEATURE_ACCESS_ANNOTATION_EXTENDED_NOTES);
		ILPIssueDef issue = BookFixture.issue(BookFixture.course("C1", "R1"), "I1", 1, "Heft 1");
		topic = BookFixture.topic(issue, 1, "Bilanz");
		// as a tap on the page places it (BaseBookPresenter.onTouchNote)
		note = BookRepository.getInstance().createTopicNote(topic, "/html[1]/body[1]/p[1]", ILPNote.NoteType.NOTE_TYPE_SIDENOTE, "4711");
		PageScriptsTest.chromium.calls();
	}

	/** The editor opens on the note, as the reader shows a note (ReaderFragment.showNote). */
	void openEditor() throws Exception {
		dialog = AnnotationDialog.newInstance(note);
		dialog.show(activity.getFragmentManager(), "note_dialog");
		shadowOf(Looper.getMainLooper()).idle();
		pageFinished();
	}

	WebView web() {
		return (WebView) dialog.getDialog().findViewById(ResourceIds.ItemIds.web_view);
	}

	/** The web view tells its client that the page is in, as a browser does. */
	void pageFinished() {
		shadowOf(web()).getWebViewClient().onPageFinished(web(), "file:///android_asset/");
	}

	String page(String expression) throws Exception {
		return PageScriptsTest.chromium.evaluate(expression);
	}

	/** A tap on the link in the page: the web view client gets the URL the page goes to. */
	void tap(String css) throws Exception {
		page("document.querySelector(\"" + css + "\").click()");
		List<String> calls = PageScriptsTest.chromium.calls();
		for (int i = 0; i < 100 && calls.isEmpty(); i++) {
			Thread.sleep(50);
			calls = PageScriptsTest.chromium.calls();
		}
		assertEquals(1, calls.size());
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), calls.get(0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void closeEditor() {
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	ILPNote stored() throws Exception {
		return BookRepository.getInstance().findNoteByKey("4711");
	}

	@Test
	public void richTextNoteIsStoredWhenTheEditorClosesAndShownWhenItOpens() throws Exception {
		openEditor();
		tap("a[href$='selectTypeOfNote/richText']");
		pageFinished();
		page("document.querySelector('input[name=title]').value = 'Bilanz merken'");
		page("document.getElementById('annotation').innerHTML = 'Aktiva <b>links</b>'");
		page("document.querySelector('input[name=color][value=\"3\"]').checked = true");
		closeEditor();

		assertEquals(ILPNote.ContentType.CONTENT_TYPE_RICH_TEXT, stored().getContentTypeEnum());
		assertEquals("Bilanz merken", stored().getTitle());
		assertEquals("Aktiva <b>links</b>", stored().getText());
		assertEquals(Integer.valueOf(3), stored().getColorIndex());

		note = stored();
		openEditor();
		assertEquals("Aktiva <b>links</b>", page("document.getElementById('annotation').innerHTML"));
		assertEquals("Bilanz merken", page("document.querySelector('input[name=title]').value"));
	}

	@Test
	public void drawingNoteStoresTheDrawing() throws Exception {
		openEditor();
		tap("a[href$='selectTypeOfNote/drawing']");
		pageFinished();
		page("(function (a, b) { var s = document.querySelector('#sketchArea svg'), r = s.getBoundingClientRect();"
				+ " function at(t, x, y) { s.dispatchEvent(new PointerEvent(t, {pointerId: 1, clientX: r.left + x, clientY: r.top + y, bubbles: true})); }"
				+ " at('pointerdown', 10, 10); at('pointermove', 60, 40); at('pointerup', 60, 40); })()");
		closeEditor();

		assertEquals(ILPNote.ContentType.CONTENT_TYPE_DRAWING_TEXT, stored().getContentTypeEnum());
		assertTrue(stored().getText(), stored().getText().startsWith("<svg") && stored().getText().contains("<path"));
	}

	@Test
	public void noteIsDeletedFromItsPage() throws Exception {
		openEditor();
		tap("a[href$='selectTypeOfNote/plain']");
		pageFinished();
		tap("a[onclick*=deleteNote]");

		// kept as deleted, for the sync to hand on
		assertTrue(stored().getNoteDeleted());
	}

	@Test
	public void noteIsSharedFromItsPageInALicensedSession() throws Exception {
		// what a login leaves: the user's licence allows groups
		CourseSettings.getInstance().getLicense().setPermission("permission.sharing.group.create.maxGroups",
				new JSONObject().put("value", "3").put("scope", 3));
		openEditor();
		tap("a[href$='selectTypeOfNote/plain']");
		pageFinished();
		page("document.querySelector('input[name=title]').value = 'Für die Gruppe'");
		tap("a[onclick*=shareNote]");

		assertEquals(1, stored().getSharings().size());
		assertEquals("Für die Gruppe", stored().getTitle());
		assertEquals(ILPNote.SharingType.SHARING_TYPE_SENT, stored().getSharingTypeEnum());
	}

	@Test
	public void editorOnANoteThatIsNoLongerStoredOpensAndClosesQuietly() throws Exception {
		ILPNote gone = new ILPNote();
		gone.setKey("no-such-note");
		dialog = AnnotationDialog.newInstance(gone);
		dialog.show(activity.getFragmentManager(), "note_dialog");
		shadowOf(Looper.getMainLooper()).idle();
		closeEditor();

		assertEquals(null, BookRepository.getInstance().findNoteByKey("no-such-note"));
	}
}
