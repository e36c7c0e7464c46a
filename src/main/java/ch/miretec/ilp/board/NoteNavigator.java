/*
 * Loads the notes of the inherited issue for one note type and keeps them for getNotes. setIssue
 * must come before loadNotes, and the type, sidenote by default, is read at load time.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPNote;

import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
public class NoteNavigator extends NavigatorBase {

	private static Logger logger = Logger.getLogger(NoteNavigator.class);

	private List<ILPNote> notes;

	private ILPNote.NoteType noteType = ILPNote.NoteType.NOTE_TYPE_SIDENOTE;

	private HostNavigator.Host host;

	public NoteNavigator(HostNavigator.Host host) {
		this.host = host;
	}

	public void loadNotes() {
		try {
			notes = BookRepository.getInstance().findIssueNotes(this.issue, noteType);
		} catch (SchemaException ex) {
			logger.error("Could not select notes of issue: " + issue.getIssueId(), ex);
		}
	}

	public List<ILPNote> getNotes() {
		return notes;
	}

	public void setNoteType(ILPNote.NoteType noteType) {
		this.noteType = noteType;
	}
}
