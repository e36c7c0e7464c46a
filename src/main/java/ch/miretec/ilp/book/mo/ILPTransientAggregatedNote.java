/*
 * Gathers several notes of one note type into a single in-memory entry for listing, keeping only
 * their primary keys. The first note, passed to the constructor, fixes the type and the model pk
 * (its topic, else its exercise). For sidenotes it also fixes the colour, a shortened plain-text
 * title and the content type. aggregateNote appends keys of further notes of the same type.
 * loadFirstNote and loadNotes fetch the full notes back through BookRepository, and getTocTitle
 * builds the label shown for the entry.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;

import java.util.ArrayList;
import java.util.List;

public class ILPTransientAggregatedNote extends AbstractCoreDataModel {

	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(ILPTransientAggregatedNote.class);

	/**
	 * Kept in insertion order, so index 0 is always the note given to the constructor.
	 */
	private List<Integer> notePks = new ArrayList<>();
	/**
	 * The topic's pk when the note has a topic, otherwise the exercise's pk.
	 */
	private int modelPk;

	/**
	 * These three fields are set only for sidenotes and remain null for every other type.
	 */
	private Integer colorIndex;
	private String title;
	private ContentType contentType;

	private NoteType type;

	public ILPTransientAggregatedNote(ILPNote note) {
		notePks.add(note.getPk());
		if (note.getTopic() != null) {
			this.modelPk = note.getTopic().getPk();
		} else {
			this.modelPk = note.getExercise().getPk();
		}

		if (note.getNoteType() == NoteType.NOTE_TYPE_SIDENOTE) {
			this.colorIndex = note.getColorIndex();
			// Apostrophes are unescaped first, then HTML is reduced to plain text, and only then
			// is the result abbreviated with a limit of 50. In that order, markup never counts
			// toward the limit.
			this.title = TextUtils.abbreviate(HtmlText.toPlainText(TextUtils.unescapeApostrophe(note.getTitle())), 50);
			this.contentType = note.getContentTypeEnum();
		}
		this.type = note.getNoteType();

	}

	public int getColorIndex() {
		// a note without a colour index shows in colour 1, as ILPNote.getAnnotationColor gives
		return colorIndex != null ? colorIndex : AnnotationColor.ANNOTATION_COLOR_1.getCode();
	}

	/**
	 * Unlike getColorIndex, this gives null rather than a default when no colour was recorded, for
	 * example for any non-sidenote entry.
	 */
	public AnnotationColor getAnnotationColor(){
		return colorIndex != null? AnnotationColor.get(colorIndex) : null;
	}
	
	public NoteType getType() {
		return type;
	}

	/**
	 * Only the note type is checked, not the model pk, and keys are not de-duplicated. Adding the
	 * same note twice counts it twice in getNumberOfNotes. A null note is rejected with the same
	 * exception as a type mismatch.
	 */
	public void aggregateNote(ILPNote note) throws Exception {
		if (note != null && note.getNoteType() == this.type) {
			notePks.add(note.getPk());
		} else {
			throw new Exception("Note type does not match! Expected " + this.type + ", got "
					+ (note == null ? null : note.getNoteType()));
		}
	}

	public int getModelPk() {
		return modelPk;
	}
	public String getTitle() {
		return title;
	}

	public int getNumberOfNotes() {
		return notePks.size();
	}

	public List<Integer> getNotePks() {
		return this.notePks;
	}

	public ContentType getContentType() {
		return this.contentType;
	}

	/**
	 * Returns null both when no keys are held and when the lookup throws; the latter case is
	 * logged.
	 */
	public AbstractSharingModel loadFirstNote() {
		try {
			if (notePks.size() > 0) {
				final Integer notePk = notePks.get(0);
				return BookRepository.getInstance().findNoteById(notePk);
			}
		} catch (Exception e) {
			logger.error("Could not fetch note from notePks: " + notePks, e);
		}
		return null;
	}

	/**
	 * Runs one repository lookup per key, in order. If any lookup throws, the loop stops and the
	 * notes found so far are returned.
	 */
	public List<ILPNote> loadNotes() {
		final List<ILPNote> result = new ArrayList<>();
		try {
			if (notePks.size() > 0) {
				for (final int pk : notePks) {
					result.add(BookRepository.getInstance().findNoteById(pk));
				}
			}
		} catch (Exception e) {
			logger.error("Could not fetch note from notePks: " + notePks, e);
		}
		return result;
	}
	/**
	 * Sidenotes show their own shortened title. The other three listed types show a localized
	 * label plus the key count, so three highlights give the label for "label.noteMarkers"
	 * followed by " (3)".
	 */
	public String getTocTitle() {
		final NoteType noteType = this.getType();
		String resKey = "";
		if (noteType == NoteType.NOTE_TYPE_SIDENOTE) {
			return this.getTitle(); 
		}
		else if (noteType == NoteType.NOTE_TYPE_HIGHLIGHT) {
			resKey = "label.noteMarkers";
		} else if (noteType == NoteType.NOTE_TYPE_ANNOTATED_IMAGE) {
			resKey = "label.noteImages";
		} else if (noteType == NoteType.NOTE_TYPE_EDITABLE_FIELD) {
			resKey = "label.noteEditableFields";
		} 
		final String title = String.format("%s (%d)", Localizer.getCommon().get(resKey),
				this.getNotePks().size());
		return title;
	}
	
	@Override
	public String toString() {
		return "ILPTransientAggregatedNote{" +
				"notePk=" + notePks +
				", modelPk=" + modelPk +
				", colorIndex='" + colorIndex + '\'' +
				", type=" + type +
				", title='" + title + '\'' +
				'}';
	}
}
