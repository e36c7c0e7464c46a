/*
 * Builds an XML "notes" tree from an issue's notes and hands it to the inherited exportIssue step
 * for synchronisation, and also builds single note elements for group sharing. exportNotes loads
 * the notes from BookRepository and passes them to toNotesElement, which wraps each toNoteElement
 * result. Once exportIssue reports success, exportNotes logs the export and marks the issue
 * synced. toNotesElement and exportNotes share the count field, so exportNotes must read it after
 * toNotesElement returns and before another export starts on the same instance. When a sharing
 * transaction is given, each note element also gets a sharing id and has its links rewritten
 * through GroupXmlExport.
 */
package ch.miretec.ilp.book.export;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlNavigator;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.sharing.GroupXmlExport;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NoteExporter extends SynchExporter {

    private static Logger log = Logger.getLogger(NoteExporter.class);

    /**
     * Number of note elements appended by the latest toNotesElement call; it is reset there and
     * read by exportNotes for its log line.
     */
    private int count = 0;

    /**
     * A null issue or an empty note list ends the call quietly. A query failure is logged and
     * shown to the user as a synchronisation error, and nothing is exported or marked synced.
     * maxChanged is only echoed in the log.
     */
    public void exportNotes(ILPIssueDef issueDef, ILPNote.NoteType noteType, String logPrefix, String changesPath, long maxChanged) {
        if (issueDef == null) {
            return;
        }
        BookRepository repository = BookRepository.getInstance();
        List<ILPNote> notes;
        try {
            // Deleted notes are fetched as well, so their deleted flag can be written out and
            // passed on with the export.
            notes = repository.findIssueNotesIncludingDeleted(issueDef, noteType);
            if (notes.isEmpty()) {
                return;
            }
        } catch (SchemaException e) {
            log.error("Could not select notes of issue: " + issueDef.getIssueId() + " for exporting with noteType: " + noteType, e);
            AppContext.getInstance().getMenu().showMessage("message.synchronize.error");
            return;
        }
        // A null group and a null transaction give a plain sync export, with no sharing id and no
        // link rewriting.
        XmlElement exportLayout = toNotesElement(notes, null, null);
        // A false result stops here, so the issue is neither logged as exported nor marked synced.
        if (!exportIssue(issueDef, exportLayout, logPrefix, changesPath)) {
            return;
        }
        log.info(String.format(Locale.ENGLISH, "Exported %d (%d changed) %s of issue: %s", count, maxChanged, logPrefix, issueDef.getIssueId()));
        // Runs only after exportIssue has written the file.
        markIssueSynced(issueDef, new org.joda.time.DateTime());
    }

    /**
     * The timestamp child comes first and is taken once per call, so every note in the batch
     * shares it. count is reset before the loop, so after the call it equals the number of note
     * elements appended; for three notes it ends at 3.
     */
    public XmlElement toNotesElement(List<ILPNote> notes, ILPGroup shareGroup, ILPSharingTransaction tran) {
        XmlElement notesElement = XmlNavigator.createElement("notes");
        Date tstamp = new Date();
        notesElement.addChild(XmlNavigator.createElement("timestamp", NumberParser.formatTimestamp(tstamp)));
        count = 0;
        for (ILPNote note : notes) {
            XmlElement noteElement = toNoteElement(note, shareGroup, tran);
            if (noteElement != null) {
                notesElement.addChild(noteElement);
                count++;
            }
        }
        return notesElement;
    }

    /**
     * Writes the fields as flat children in a fixed order: basic values, topic and exercise
     * details, the deletion flag, links, then sharing data. Fields written unconditionally appear
     * even when their value is null. Topic, exercise, deleted and topicReference elements are
     * present only when the source value is set.
     */
    public XmlElement toNoteElement(ILPNote note, ILPGroup shareGroup, ILPSharingTransaction tran) {
        XmlElement noteElement = XmlNavigator.createElement("note");
        // basic
        noteElement.addChild(XmlNavigator.createElement("checked", NumberParser.formatBoolean(note.getChecked())));
        // Colour, colour index and alpha belong only to highlights and side notes; other note
        // types carry none of the three.
        if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT || note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
            String colorCode = NumberParser.formatOrDefault(note.getAnnotationColor().getCode(), "");
            noteElement.addChild(XmlNavigator.createElement("color", note.getColor()));
            noteElement.addChild(XmlNavigator.createElement("colorIndex", colorCode));
            noteElement.addChild(XmlNavigator.createElement("alpha", "" + NumberParser.formatOrDefault(note.getAlpha(), "")));
        }
        noteElement.addChild(XmlNavigator.createElement("nodeIndex", NumberParser.formatOrDefault(note.getNodeIndex(), "")));
        noteElement.addChild(XmlNavigator.createElement("title", note.getTitle()));
        noteElement.addChild(XmlNavigator.createElement("accessPath", note.getAccessPath()));
        noteElement.addChild(XmlNavigator.createElement("text", note.getText()));
        noteElement.addChild(XmlNavigator.createElement("key", note.getKey()));
        noteElement.addChild(XmlNavigator.createElement("type", note.getNoteType().getCode()));
        if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
            // A side note without a content type falls back to the plain-text code passed here as
            // the default.
            noteElement.addChild(XmlNavigator.createElement("contentType", NumberParser.formatOrDefault(note.getContentType(), "" + ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT.getCode())));
        }
        noteElement.addChild(XmlNavigator.createElement("presentationStyle", note.getPresentationStyle()));
        noteElement.addChild(XmlNavigator.createElement("date", NumberParser.formatDate(note.getDate())));
        noteElement.addChild(XmlNavigator.createElement("lastUpdate", NumberParser.formatDate(note.getLastUpdate())));
        // subobjects
        if (note.getTopic() != null) {
            noteElement.addChild(XmlNavigator.createElement("topicAccessPath", note.getTopic().getAccessPath()));
            noteElement.addChild(XmlNavigator.createElement("topicTitle", note.getTopic().getTitle()));
            noteElement.addChild(XmlNavigator.createElement("topicTag", note.getTopic().getTag()));
            noteElement.addChild(XmlNavigator.createElement("topicOrder", NumberParser.formatOrDefault(note.getTopic().getOrder(), "")));
            // Sub-order falls back to "0", while order and level fall back to an empty string.
            noteElement.addChild(XmlNavigator.createElement("topicSubOrder", NumberParser.formatOrDefault(note.getTopic().getSubOrder(), "0")));
            noteElement.addChild(XmlNavigator.createElement("topicLevel", NumberParser.formatOrDefault(note.getTopic().getLevel(), "")));
            noteElement.addChild(XmlNavigator.createElement("topicUserTopic", NumberParser.formatBoolean(note.getTopic().isUserTopic())));
            if (StringUtils.isNotBlank(note.getTopic().getReference())) {
                noteElement.addChild(XmlNavigator.createElement("topicReference", note.getTopic().getReference()));
            }
        }
        if (note.getExercise() != null) {
            noteElement.addChild(XmlNavigator.createElement("exerciseId", note.getExercise().getExerciseId()));
            noteElement.addChild(XmlNavigator.createElement("exerciseReference", note.getExercise().getReference()));
            noteElement.addChild(XmlNavigator.createElement("exerciseGroup", NumberParser.formatOrDefault(note.getExercise().getGroup(), "0")));
        }
        if (note.getNoteDeleted() != null) {
            noteElement.addChild(XmlNavigator.createElement("deleted", NumberParser.formatBoolean(note.getNoteDeleted())));
        }
        // extra
        for (ILPLink link : note.getLinks()) {
            // Each link is built inside its own try, and its element is attached only after all
            // its children are set. A link that throws is therefore logged and skipped without
            // leaving a partial element, and the remaining links are still exported.
            try {
                XmlElement linkElement = XmlNavigator.createElement("link");
                if (link.getName() != null) {
                    linkElement.addChild(XmlNavigator.createElement("name", link.getName()));
                }
                if (link.getUrl() != null) {
                    linkElement.addChild(XmlNavigator.createElement("url", link.getUrl()));
                }
                linkElement.addChild(XmlNavigator.createElement("type", NumberParser.formatOrDefault(link.getType(), "")));
                linkElement.addChild(XmlNavigator.createElement("creationDate", NumberParser.formatDate(link.getCreationDate())));
                noteElement.addChild(linkElement);
            } catch (Exception e) {
                log.warn("Clould not export link for note" + note.getTitle());
            }
        }
        // sharing link
        if (tran != null) {
            ILPSharing sharing = note.sharingInTransaction(tran);
            if (sharing != null) {
                noteElement.addChild(XmlNavigator.createElement("sharingId", sharing.getSharingID()));
            } else {
                log.warn("Could not find any sharings for note " + note);
            }
            // Called after every child, including the link elements, has been added, so the
            // rewrite sees the complete note element. A missing sharing only logs a warning, and
            // the rewrite still runs.
            GroupXmlExport.rewriteLinks(noteElement, shareGroup, tran);
        }
        return noteElement;
    }
}
