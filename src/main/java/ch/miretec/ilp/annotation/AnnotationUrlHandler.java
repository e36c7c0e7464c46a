package ch.miretec.ilp.annotation;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.NoteContentProvider;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationUrlHandler extends AnnotationNoteDialog {
	
	private List<ILPNote> notes = new ArrayList<ILPNote>();
	
	public AnnotationUrlHandler(AnnotationApi annotationApi, BaseBookPresenter.NoteView parentView, NoteDialogCallbacks listener, List<ILPNote> notes) {
		// An empty list throws IndexOutOfBoundsException here, so callers must pass at least one
		// note.
		super(annotationApi, parentView, listener, notes.get(0));
		this.notes = notes;
	}
	
	@Override
	public boolean handleUrl(NoteContentProvider annotationApi, UrlRequest urlRequest, Object notSet) {
		// The parent's result is ignored; the return value depends only on whether the URL is an
		// annotation URL.
		super.handleUrl(annotationApi, urlRequest, notSet);
	
		String url = urlRequest.getUrl().toExternalForm();
		String target = decodeUrl(url);
		
		// Returning false consumes the request, and anything under this prefix is consumed even
		// when it is not recognised.
		if (target.startsWith("http://annotation/")) {
			String restUrl = TextUtils.parseSegment(target, "http://annotation/");
			if (restUrl.equals("loaded")) {
				return false;
			}
			if (restUrl.equals("goto")) {
				String typeName = TextUtils.substringBetween(target, "/goto/", "?");				
				DefaultValueMap<String, String> queryMap = TextUtils.parseQueryString(target); 
				if (typeName.equals("annotation")) {
					openLinkByPk(getNotePk(queryMap));
					return false;
				}
			}
			if (restUrl.equals("save")) {
				// The store is deferred by 200 through the view environment, so this method
				// returns before the note is saved; the query is parsed inside the runnable.
				AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
					@Override
					public void run() {
						DefaultValueMap<String, String> queryMap = TextUtils.parseQueryString(target);		
						int pk = getNotePk(queryMap);
						storeNoteByPk(pk);
					}
				}, 200);
				return false;
			}
			if (restUrl.equals("edit")) {
				releaseCurrentNote();
				DefaultValueMap<String, String> queryMap = TextUtils.parseQueryString(target);	
				int pk = getNotePk(queryMap);
				editNoteByPk(pk);
				AppContext.getInstance().getMenu().showMessage(Localizer.getText("message.freeze.note.already.open"));
				return false;
			}
			if (restUrl.equals("deleteNote")) {
				return false;
			}
			// Unrecognised annotation URLs are logged and still consumed.
			logger.warn("Could not handle annotation URL: " + url);
			return false;
		}
		return true;
	}	
	
	/**
	 * The inherited note field is overwritten before the null check, so an unknown pk leaves it
	 * null. On a schema error the field keeps its previous value and no navigation happens.
	 */
	protected void openLinkByPk(final int notePk) {
		try {
			note = BookRepository.getInstance().findNoteById(notePk);
		} catch (SchemaException e) {
			logger.error("Could not fetch not with pk: " + notePk, e);
			return;
		}
		if (note == null) {
			return;
		}
		final ch.miretec.ilp.navigation.AbstractNavigator nav = AppState
				.getInstance().getEnvironment();
		// Topic notes navigate to their topic and others to their exercise; noteSelected is raised
		// only after navigation, with openPostit false.
		if (note.getTopic() != null) {			
			nav.navigateToTopic(note.getTopic(), null);
		} else {
			nav.showExercise(note.getExercise(), null);
		}
        
        Map<String, Object> map = new HashMap<String, Object>();
		map.put("note", note);
		map.put("topic", note.getTopic());
		map.put("exercise", note.getExercise());
		map.put("issue", note.getIssue());
		map.put("openPostit", false);
		nav.requestEvent("noteSelected", map);
	}
	
	@Override
	protected void editNoteByPk(int notePk) {
		super.editNoteByPk(notePk);
		final ch.miretec.ilp.navigation.AbstractNavigator nav = AppState
				.getInstance().getEnvironment();
		nav.requestEvent("annotationFilterChanged", new HashMap<String, Object>());
	}
	
	@Override
	protected void storeNoteByPk(int notePk) {
		super.storeNoteByPk(notePk);
		final ch.miretec.ilp.navigation.AbstractNavigator nav = AppState
				.getInstance().getEnvironment();
		nav.requestEvent("annotationFilterChanged", new HashMap<String, Object>());
	}
	
	/**
	 * Besides the filter change, a delete also asks listeners to show the filter.
	 */
	@Override
	protected void deleteNoteByPk(int notePk) {
		super.deleteNoteByPk(notePk);
		final ch.miretec.ilp.navigation.AbstractNavigator nav = AppState
				.getInstance().getEnvironment();
		nav.requestEvent("annotationFilterChanged", new HashMap<String, Object>());
		nav.requestEvent("annotationShowFilter", new HashMap<String, Object>());
	}


	@Override
	protected String buildHtml() {
		ch.miretec.ilp.annotation.AnnotationRenderer r = new ch.miretec.ilp.annotation.AnnotationRenderer(this);
		if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE) {
			return r.renderNoteList(notes);			
		} else if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD) {
			return r.renderHighlightedNotes(notes);			
		} else if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT) {
			return r.renderEditableNotes(notes);
		} else {
			switch (note.getContentTypeEnum()) {
				case CONTENT_TYPE_NONE:
					// A note without a content type yields an empty page.
					logger.warn("Note has no content type, no html generated nor shown");
					return "";
				case CONTENT_TYPE_DRAWING_TEXT:
					return r.renderNoteDetail(note);
				case CONTENT_TYPE_RICH_TEXT:
					return r.renderNoteEditDetail(note);
				case CONTENT_TYPE_LINK_TEXT:
					return r.renderNoteInfoOnly(note);
				default:
					// Other content types fall back to the first list entry, which need not be the
					// current note after openLinkByPk.
					return r.renderNoteInfo(notes.get(0));
			}
		}
	}

	/**
	 * Reloads the current note through its DAO and redraws it; any failure is only logged and the
	 * old view stays.
	 */
	public void readExternalEditorContent() {
		try {
			PersistenceManager.getInstance().getNoteDao().refresh(note);
			showNote();
		} catch (Exception e) {
			logger.error("Could not refetch note, reason: " + e);
		}
	}

}
