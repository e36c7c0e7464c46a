package ch.miretec.ilp.annotation;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.NoteContentProvider;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.imageannotation.ExternalEditorStrategy;
import ch.miretec.ilp.imageannotation.ImageAnnotationController;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPAnnotationPresentationStyle;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.sharing.SharingManager;
import ch.miretec.ilp.settings.AppState;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AnnotationNoteDialog extends WebPage {

	protected static Logger logger = Logger.getLogger(AnnotationNoteDialog.class);

	/**
	 * Stays null until createSketchpad runs for a drawing note; getActiveEditor returns null while
	 * it is unset.
	 */
	private ImageAnnotationController imageEditor;
	/**
	 * The note being edited; the pickFile action in handleUrl can replace it with a note loaded by
	 * pk, and later calls then work on that note.
	 */
	protected ILPNote note;
	/**
	 * May be null, in which case canPickFile and canTakePhoto both report false.
	 */
	private NoteDialogCallbacks callbacks;

	/**
	 * Returned by getDialogType; each constant keeps its numeric code (0, 1, 2) in the code field.
	 */
	public enum DialogType {
		ANNOTATION_DIALOG_TYPE_SELECTION(0), ANNOTATION_DIALOG_TYPE_SIMPLE(1), ANNOTATION_DIALOG_TYPE_EDITOR(2);

		private int code;

		private DialogType(int code) {
			this.code = code;
		}

	}

	@Override
	public PageRenderer getRenderer() {
		return getEditorView();
	}

	/**
	 * The renderer must be set before anything calls getEditorView. registerNote adds the note to
	 * AppState, so isNoteOpen reports it until releaseCurrentNote runs.
	 */
	public AnnotationNoteDialog(AnnotationApi browser, BaseBookPresenter.NoteView view, NoteDialogCallbacks callbacks, ILPNote note) {
		super(browser, view);
		this.note = note;

		this.callbacks = callbacks;

		setRenderer(new AnnotationRenderer(this));
		registerNote(note);
	}

	/**
	 * The cast holds only while the renderer is the AnnotationRenderer set in the constructor; any
	 * other renderer type would throw ClassCastException.
	 */
	public AnnotationRenderer getEditorView() {
		return (AnnotationRenderer) super.getRenderer();
	}

	/**
	 * Example: a type-less note with the extended-notes feature and an empty title and text shows
	 * the type-selection page and returns early. Without the feature, the type becomes plain text
	 * in memory only, and showNote renders the summary.
	 */
	public void initContent() {
		if (note.getContentTypeEnum() == ILPNote.ContentType.CONTENT_TYPE_NONE) {
			if (canUseExtendedNotes()) {
				showEditorHtml();
				return;
			} else {
				note.setContentTypeEnum(ContentType.CONTENT_TYPE_PLAIN_TEXT);
			}
		}
		showNote();
	}

	/**
	 * @return the note
	 */
	public ILPNote getNote() {
		return note;
	}

	public void storeCurrentNote() {
		storeNote(note);
	}

	/**
	 * A note still without a type is treated as abandoned: it is flagged deleted, announced, then
	 * deleted through the DAO. The early return skips the final notification, so only one event is
	 * sent on that path.
	 */
	public void storeNote(ILPNote note) {
		try {
			// A null content type makes this comparison throw; the catch below logs it and shows
			// the store-error message.
			if (note.getContentTypeEnum().equals(ContentType.CONTENT_TYPE_NONE)) {
				note.setNoteDeleted(true);
				AnnotationNoteDialog.this.notifyNoteUpdated(note);
				PersistenceManager.getInstance().getNoteDao().delete(note);
				return;
			}

			// The page values must be read before the timestamp and update, or the stale in-memory
			// fields would be saved.
			readNoteFromWebView(note);
			note.setLastUpdate(new org.joda.time.DateTime());
			PersistenceManager.getInstance().getNoteDao().update(note);
			BookRepository.getInstance().updateTouchDate(note.getIssue());
		} catch (Exception e) {
			logger.error(String.format("Could not store note %s, reason: %s", note.getTitle(), e));
			AppContext.getInstance().getMenu().showMessage("message.note.store.error", new Object[0]);
		}
		// Runs after both a successful save and a caught failure, so listeners are notified either
		// way.
		AnnotationNoteDialog.this.notifyNoteUpdated(note);
	}

	public void deleteCurrentNote() {
		deleteNote(note);
	}

	/**
	 * Deletes through BookRepository rather than the note DAO used by storeNote, then notifies
	 * listeners.
	 */
	public void deleteNote(ILPNote note) {
		BookRepository.getInstance().deleteNote(note);
		AnnotationNoteDialog.this.notifyNoteUpdated(note);
	}

	/**
	 * A failed lookup (SchemaException) is only logged, and nothing is shown.
	 */
	protected void editNoteByPk(int pk) {
		try {
			ILPNote note = BookRepository.getInstance().findNoteById(pk);
			context.showNote(note);
		} catch (SchemaException e) {
			logger.warn("Could not edit note with pk: " + pk, e);
		}
	}

	/**
	 * A SchemaException from the lookup is logged and nothing is deleted.
	 */
	protected void deleteNoteByPk(int pk) {
		try {
			deleteNote(BookRepository.getInstance().findNoteById(pk));
		} catch (SchemaException e) {
			logger.warn("Could not save note with pk: " + pk, e);
		}
	}

	/**
	 * A SchemaException from the lookup is logged and nothing is stored.
	 */
	protected void storeNoteByPk(int pk) {
		try {
			storeNote(BookRepository.getInstance().findNoteById(pk));
		} catch (SchemaException e) {
			logger.warn("Could not save note with pk: " + pk, e);
		}
	}

	/**
	 * Copies the content of the active image annotation editor into the note text.
	 */
	private void readExternalEditorContent() {
		try {

			// Without a drawing editor there is nothing to copy.
			if (getActiveEditor() == null) {
				return;
			}

			String content = getActiveEditor().getContent();
			// Blank content, or content that starts with the "ERROR:" prefix, counts as a failed
			// read, and the note text stays unchanged.
			if (StringUtils.isBlank(content) || content.startsWith("ERROR:")) {
				logger.warn("Could not get content from image annotation editor: " + content);
				return;
			}

			// Sets only the in-memory note. readNoteFromWebView skips the text for an external
			// editor, so this value survives a later storeNote.
			getNote().setText(content);

		} catch (Exception e) {
			logger.warn("Could not get content from external editor svg.", e);
		}
	}

	private void notifyNoteUpdated(ILPNote note) {		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("issue", note.getIssue());
		map.put("note", note);
		AppState.getInstance().getEnvironment().sendEvent("noteUpdated", map);
	}

	/**
	 * Casts the browser to NoteContentProvider; a ClassCastException here surfaces in storeNote's
	 * catch. Null or unparseable JSON leaves the note untouched, but storeNote still stamps and
	 * saves it.
	 */
	private void readNoteFromWebView(ILPNote note) {
		String json = ((NoteContentProvider) getBrowser()).getNoteContent();
		if (json == null) {
			logger.warn("Could not parse noteContentJson from webView. String is null. Note will not be updated.");
			return;
		}
		JSONObject noteContentJson;

		try {
			noteContentJson = new JSONObject(json);
		} catch (Exception e) {
			logger.warn("Could not parse noteContentJson from webView. Note will not be updated.", e);
			return;
		}

		// The opt getters fall back to "", false and 0, so missing keys reset these fields.
		// Example: {"title":"A"} gives checked false and color index 0.
		note.setTitle(noteContentJson.optString("title"));
		note.setChecked(noteContentJson.optBoolean("checked"));
		note.setColorIndex(noteContentJson.optInt("color"));

		ILPAnnotationPresentationStyle presentationStyle = note.getAnnotationPresentationStyle();

		// The style object is updated in place from the same JSON and then set back on the note.
		presentationStyle.updateFromJson(noteContentJson);
		note.setAnnotationPresentationStyle(presentationStyle);

		/*
		 * Content is set in externalEditor callback
		 */
		if (null == getActiveEditor() || !(getActiveEditor() instanceof ExternalEditorStrategy)) {
			// Text comes from the page JSON only when no external editor is active; otherwise
			// readExternalEditorContent supplies it.
			note.setText(noteContentJson.optString("text"));
		}
	}

	/**
	 * Makes the same decision as initContent but does not change the type. Examples: RICH_TEXT
	 * gives EDITOR, and LINK_TEXT or PLAIN_TEXT gives SIMPLE.
	 */
	public DialogType getDialogType() {
		if (note.getContentTypeEnum() == ILPNote.ContentType.CONTENT_TYPE_NONE) {
			if (canUseExtendedNotes()) {
				return DialogType.ANNOTATION_DIALOG_TYPE_SELECTION;
			} else {
				return DialogType.ANNOTATION_DIALOG_TYPE_SIMPLE;
			}
		}

		switch (note.getContentTypeEnum()) {
			case CONTENT_TYPE_RICH_TEXT:
			case CONTENT_TYPE_DRAWING_TEXT:
				return DialogType.ANNOTATION_DIALOG_TYPE_EDITOR;
			default:
				return DialogType.ANNOTATION_DIALOG_TYPE_SIMPLE;
		}
	}

	/**
	 * Note has no content type - offer the content types to choose.
	 */
	private void showEditorHtml() {
		// The selectTypeOfNote action in handleUrl sets the chosen type, saves it and calls
		// showNote.
		String html = getEditorView().renderContentTypeSelection();
		browser.loadHtmlWithAssetBaseUrl(html, true);

	}

	public void showNote() {
		String html = buildHtml();
		context.hide();
		browser.loadHtmlWithAssetBaseUrl(html, true);
	}

	/**
	 * Each call for a drawing note creates a new sketchpad and replaces any previous imageEditor.
	 * A link note renders by its first link's type and becomes an empty string when it has no
	 * link. Because default falls through to PLAIN_TEXT, any unlisted type renders as a plain
	 * summary.
	 */
	protected String buildHtml() {
		String html;
		switch (note.getContentTypeEnum()) {

			case CONTENT_TYPE_RICH_TEXT:
				html = getEditorView().renderNoteView(note, this);
				break;
			case CONTENT_TYPE_DRAWING_TEXT:
				createSketchpad();
				html = getEditorView().renderNoteWithSharing(note, this);
				break;
			case CONTENT_TYPE_LINK_TEXT:

				ILPLink link = note.getFirstLink();

				if (link != null) {
					ILPLink.LinkType type = link.getLinkType();
					if (type.equals(ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL)) {
						html = getEditorView().renderNoteEditor(note, this);
					} else if (type.equals(ILPLink.LinkType.LINK_TYPE_IMAGE_WEB)) {

						// Web image links are rendered through the AbstractSharingModel view of
						// the note.
						html = getEditorView().renderNoteExternalLink((AbstractSharingModel) note, this);

					} else {

						logger.warn("No local or external link type set to note. Returning notePlain html.");
						html = getEditorView().renderNoteSummary(note, this);

					}
				} else {
					html = "";
				}

				break;
			case CONTENT_TYPE_NONE:
				html = "";
				logger.warn("Note has no content type, no html generated nor shown");
				break;
			default:
			case CONTENT_TYPE_PLAIN_TEXT:
				html = getEditorView().renderNoteSummary(note, this);
				break;

		}
		return html;
	}

	/**
	 * For a drawing note, getImageEditor is non-null only after buildHtml has run for that note;
	 * otherwise finishEditor throws NullPointerException. With an external editor strategy, its
	 * files are written after the editor is finished.
	 */
	public void initEditor() {
		switch (note.getContentTypeEnum()) {

			case CONTENT_TYPE_RICH_TEXT:
				setupRichTextEditor();
				break;
			case CONTENT_TYPE_DRAWING_TEXT:
				getImageEditor().finishEditor();

				if (getActiveEditor() instanceof ExternalEditorStrategy) {
					((ExternalEditorStrategy) getActiveEditor()).writeFiles();
				}
				break;

			case CONTENT_TYPE_LINK_TEXT:

				break;
			case CONTENT_TYPE_NONE:
				logger.warn("Note has no content type, no html generated nor shown");
				break;
			default:
				break;
		}

	}

	private ImageAnnotationStrategy getActiveEditor() {
		if (null != getImageEditor()) {
			return getImageEditor().getStrategy();
		} else {
			return null;
		}
	}

	/**
	 * Creates the sketchpad editor for a drawing note.
	 */
	private void createSketchpad() {
		// The strategy gets the note's current text and key, then the controller keeps both the
		// strategy and the browser.
		imageEditor = new ImageAnnotationController(null, "");

		ImageAnnotationStrategy strategy =
			ImageAnnotationStrategy.createEditor(getBrowser(), null, note.getText(), note.getKey(), true, imageEditor,
				ImageAnnotationStrategy.EditorType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD);
		
		imageEditor.setStrategy(strategy);
		imageEditor.setBrowser(getBrowser());

	}

	/**
	 * A note that already has a title or text never gets the type-selection page, even when the
	 * feature is enabled.
	 */
	private boolean canUseExtendedNotes() {

		return BookSession.getInstance().getCatalog().isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_ANNOTATION_EXTENDED_NOTES)
			&& TextUtils.isEmpty(note.getTitle()) && TextUtils.isEmpty(note.getText());
	}

	/**
	 * Returns true only for URLs that match none of the prefixes. Every recognized prefix returns
	 * false, including unknown annotation actions. Prefix tests use the decoded string, except the
	 * about:blank check and the logger fields, which read the raw URL.
	 */
	public boolean handleUrl(NoteContentProvider noteContentProvider, UrlRequest request, Object reqeusteData) {
		String url = request.getUrl().toExternalForm();

		String lower = decodeUrl(url);

		if (url.startsWith("about:blank")) {
			return false;
		} else if (lower.startsWith("http://#") || lower.startsWith("http://bundle/#") || lower.startsWith("http://bundle/webResources/#")) {
			return false;
		} else if (lower.startsWith("http://logger")) {
			// Log statements redirected from JavaScript.
			String level = TextUtils.substringBetween(url, "logger/", "?");
			String message = TextUtils.stripQuery(TextUtils.afterFirstMatch(url, "message="));
			if (level.equals("info")) {
				logger.info(String.format(Locale.ENGLISH, "JS: %s", message));
			} else if (level.equals("warn")) {
				logger.warn(String.format(Locale.ENGLISH, "JS: %s", message));
			} else if (level.equals("error")) {
				logger.error(String.format(Locale.ENGLISH, "JS: %s", message));
			} else {
				logger.debug("JS: " + message);
			}
			return false;
		} else if (lower.startsWith("http://annotation/")) {

			// The path segment after "http://annotation/" names the action.
			String action = TextUtils.parseSegment(lower, "http://annotation/");
			// "loaded" is acknowledged without any action.
			if (action.equals("loaded")) {
				return false;
			}

			if (action.equals("deleteNote")) {
				// After the delete, the reload uses this dialog's own note to pick topic or
				// exercise, even when the pk named another note.
				DefaultValueMap<String, String> params = TextUtils.parseQueryString(lower);
				if (params.containsKey("note")) {
					// deleteNote removes the note through BookRepository.deleteNote. A missing or
					// unparseable "note" parameter becomes pk -1.
					deleteNoteByPk(getNotePk(params));
				} else {
					deleteCurrentNote();
				}
				context.closeDialog();

				// update the issue or the exercise view
				if (this.note.getExercise() == null) {
					AppState.getInstance().getEnvironment().reloadCurrentTopic(this.note.getIssue());
				} else {
					AppState.getInstance().getEnvironment().reloadCurrentExercise(this.note.getIssue());
				}

			} else if (action.equals("shareNote")) {

				// With a pk, the note is stored first and then reloaded from the repository, so
				// the saved state is shared as a one-element list.
				DefaultValueMap<String, String> params = TextUtils.parseQueryString(lower);
				if (params.containsKey("note")) {
					int notePk = getNotePk(params);
					storeNoteByPk(notePk);

					try {
						ILPNote note = BookRepository.getInstance().findNoteById(notePk);
						SharingManager.getInstance().shareNotes(Arrays.asList(new ILPNote[] {note}));
					} catch (Exception e) {
						logger.warn("Could not fetch note with pk for sharing note.", e);
					}

				} else {
					storeCurrentNote();
					SharingManager.getInstance().shareNotes(Arrays.asList(new ILPNote[] {note}));
				}

			} else if (action.equals("selectTypeOfNote")) {
				// The last path segment decides the type. Example: .../selectTypeOfNote/drawing
				// gives DRAWING_TEXT. If file picking, or photo capture on
				// ProgramInfo.isOtherPlatform, is refused, the note is deleted and nothing is
				// saved. An unknown segment falls back to plain text.
				String section = StringUtils.substringAfterLast(lower, "/");
				if (section.equals("plain")) {
					note.setContentTypeEnum(ContentType.CONTENT_TYPE_PLAIN_TEXT);
				} else if (section.equals("richText")) {
					note.setContentTypeEnum(ContentType.CONTENT_TYPE_RICH_TEXT);
				} else if (section.equals("drawing")) {
					note.setContentTypeEnum(ContentType.CONTENT_TYPE_DRAWING_TEXT);
				} else if (section.equals("filePick")) {
					if (!canPickFile()) {
						deleteCurrentNote();
						return false;
					}
					note.setContentTypeEnum(ContentType.CONTENT_TYPE_LINK_TEXT);
				} else if (section.equals("externalLink")) {
					note.setContentTypeEnum(ContentType.CONTENT_TYPE_LINK_TEXT);
				} else if (section.equals("takePhoto")) {
					if (ProgramInfo.isOtherPlatform()) {
						if (!canTakePhoto()) {
							deleteCurrentNote();
							return false;
						}
					}
					note.setContentTypeEnum(ContentType.CONTENT_TYPE_LINK_TEXT);
				} else {
					note.setContentTypeEnum(ContentType.CONTENT_TYPE_PLAIN_TEXT);
				}

				try {
					// The chosen type is saved before re-rendering. On SQLException, the user sees
					// the error message and the page is not re-rendered.
					PersistenceManager.getInstance().getNoteDao().update(note);
				} catch (SQLException e) {
					logger.error(String.format("Could not store note %s, reason: %s", note.getTitle(), e));
					AppContext.getInstance().getMenu().showMessage("message.note.store.error", new Object[0]);
					return false;
				}
				// Resets the context so showNote renders the page for the newly chosen type.
				getContext().reset();
				showNote();

			} else if (action.equals("pickFile")) {

				// A successful lookup replaces the dialog's note field; on SchemaException the
				// current note is kept.
				DefaultValueMap<String, String> params = TextUtils.parseQueryString(lower);
				if (params.containsKey("note")) {
					int notePk = getNotePk(params);
					try {
						note = BookRepository.getInstance().findNoteById(notePk);
					} catch (SchemaException e) {
						logger.error("Could not load note with pk: " + notePk, e);
					}
				}

				// File picking applies only to link notes and also needs the callbacks' permission
				// before the page is re-rendered.
				if (!note.getContentTypeEnum().equals(ContentType.CONTENT_TYPE_LINK_TEXT)) {
					logger.warn("Note has wrong type to pickFile");
					return false;
				}

				if (!canPickFile()) {
					return false;
				}

				showNote();

			} else if (action.equals("openLink")) {
				// A missing or unparseable pk becomes -1, which is passed on to the lookup.
				DefaultValueMap<String, String> params = TextUtils.parseQueryString(lower);
				int notePk = getNotePk(params);
				openLinkByPk(notePk);
			} else if (action.equals("retrieveExternalEditorSvg")) {

				// Copies the editor content into the note before the dialog closes.
				readExternalEditorContent();

				getContext().closeDialog();

			} else if (action.equals("closeDialog")) {
				
				if(context != null){ // context may be null
					context.closeDialog();
				}
				
			} else {
				// Unknown annotation actions are swallowed by returning false.
				return false;
			}

		} else {
			return true;
		}
		return false;

	}

	private boolean canPickFile() {
		if (null != callbacks) {
			return callbacks.canPickFile();
		}
		return false;
	}

	private boolean canTakePhoto() {
		if (null != callbacks) {
			return callbacks.canTakePhoto();
		}
		return false;
	}

	/**
	 * The path is first resolved against the note's issue; on IOException the original path is
	 * kept. Paths under the temp folder become user-data URIs, and an empty result aborts. On
	 * success, all existing links are removed, a new local-image link is created, the style's
	 * width and height are reset, and the issue touch date and the link are saved. Returns true
	 * only if that final save succeeds.
	 */
	public boolean attachImage(String filePath) {

		// copy the file to user data
		File tempDir = AppContext.getInstance().getFolders().getTempFolder();

		try {
			filePath = AppState.getInstance().getEnvironment().resolveUploadPath(filePath, this.note.getIssue());
		} catch (IOException e) {
			logger.error("Could not handle copy resource to user data, filePath: " + filePath, e);
		}

		if (filePath.startsWith(tempDir.toString())) {
			filePath = AppUtils.toUserDataUri(filePath);
		}

		if (TextUtils.isEmpty(filePath)) {
			return false;
		}

		ILPLink link = null;

		try {
			link = BookRepository.getInstance().createLink(ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL, "");
		} catch (SQLException e) {
			logger.error("Could not create persistent link. Abort set link to note.", e);
			return false;
		}

		ILPAnnotationPresentationStyle presentationStyle = note.getAnnotationPresentationStyle();
		presentationStyle.resetWidthAndHeight();

		note.setPresentationStyle(presentationStyle.getJsonString());
		note.removeAllLinksObjects();

		link.setUrl(filePath);
		link.setNote(note);

		try {
			BookRepository.getInstance().updateTouchDate(note.getIssue());
			PersistenceManager.getInstance().getLinkDao().update(link);
			return true;
		} catch (Exception e) {
			logger.error("Could not update issue or link after setting link to note.", e);
			return false;
		}
	}

	/**
	 * Reads the AppState note registry, which the constructor adds to and releaseCurrentNote
	 * removes from.
	 */
	public static boolean isNoteOpen(AbstractSharingModel shareable) {
		return AppState.getInstance().containsNote(shareable);
	}

	/**
	 * @param note the note whose first link is opened
	 */
	private void openLink(ILPNote note) {
		// Only the first link is opened; a note without links is logged and ignored.
		ILPLink link = note.getFirstLink();

		if (link == null) {
			logger.error("Could not open link of note. No link set on note with pk: " + note.getPk());
			return;
		}

		try {
			AppState.getInstance().getEnvironment().navigateToLink(link, null, browser);
		} catch (Exception e) {
			logger.error("Could not show resource from link with url: " + link.getUrl(), e);
		}

	}

	/**
	 * @param notePk the pk of the note to be opened
	 */
	private void openLinkByPk(int notePk) {

		try {
			ILPNote note = BookRepository.getInstance().findNoteById(notePk);
			openLink(note);
		} catch (SchemaException e) {
			// Lookup failures are logged and no link is opened.
			logger.error("Could not fetch not with pk: " + notePk, e);
		}
	}

	/**
	 * Executes the JavaScript which finalizes the existing richText editor element with the current language.
	 */
	private void setupRichTextEditor() {

		String language = AuthSettings.getInstance().getLanguage();
		// Example: with language "en", this runs setupEditor('annotation','en').
		String callJsFunction = String.format(Locale.ENGLISH, "setupEditor(\'%s\',\'%s\')", "annotation", language);
		// A false result from runScript only logs a warning; the page stays loaded.
		if (!getBrowser().runScript(callJsFunction)) {
			logger.warn("Could not finalize rich text editor.");
		}

	}

	/**
	 * @return the pk of the note as integer - if parse error invalid pk -1 is returned.
	 */
	protected int getNotePk(DefaultValueMap<String, String> params) {
		// Examples: note=42 gives 42, while note=abc or a missing key gives -1.
		return NumberParser.parseInt(params.getOrElse("note", "-1"), Integer.valueOf(-1));
	}

	public ImageAnnotationController getImageEditor() {
		return imageEditor;
	}

	private static void registerNote(ILPNote note) {
		AppState.getInstance().addNote(note);
	}

	/**
	 * Removes whatever note the field holds at call time, which can be a note that pickFile
	 * loaded.
	 */
	public void releaseCurrentNote() {
		AppState.getInstance().removeNote((AbstractSharingModel) note);
	}

	/**
	 * Lets the host decide whether file picking and photo capture are available; handleUrl uses
	 * the answers to delete notes or skip actions.
	 */
	public interface NoteDialogCallbacks {

		public boolean canPickFile();

		public boolean canTakePhoto();

	}

}
