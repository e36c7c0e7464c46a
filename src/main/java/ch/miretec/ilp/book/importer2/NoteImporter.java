/*
 * Imports notes for one issue from an XML document into the database, for note types such as
 * sidenotes and highlights. importNotes loads the document with the cloud encrypter from
 * AuthSettings, checks its header and whether a sync is due, then runs importNote for every note
 * element inside one database transaction. importNote resolves the owning topic or exercise
 * through findTopic and findExercise and maps it to the course. It then finds the note or creates
 * it, rewrites its fields when the element is newer, and replaces its links. importedCount is
 * shared state between the transaction callback and importNote, and the mapped issue is saved only
 * after the transaction succeeds.
 */
package ch.miretec.ilp.book.importer2;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLink.LinkType;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NoteImporter extends IssueSyncBase {

	private static Logger log = Logger.getLogger(NoteImporter.class);

	/**
	 * Reset to zero at the start of each import transaction and incremented by importNote only
	 * when a note's fields are rewritten, so the logged total counts changed notes, not every
	 * element read.
	 */
	private int importedCount; // transaction dependent

	/**
	 * A null noteType accepts every note type, force skips the needsSync check, and save is handed
	 * on to saveIssue; a document that cannot be loaded or whose header cannot be read ends the
	 * call with only a warning.
	 */
	public void importNotes(final ILPIssueDef issue, final ILPNote.NoteType noteType, final String path,
			final boolean save, ILPCourseDef courseDef, boolean force) throws CheckedException {
		setCourseDef(courseDef);
		final XmlDocument doc = loadDocument(path, AuthSettings.getInstance().createCloudEncrypter());
		if (doc == null) {
			log.warn("Could not parse xml from path" + path);
			return;
		}
		if (!readHeader(doc)) {
			log.warn("Could not parse header xml from path" + path);
			return;
		}
		if (force || needsSync(issue)) {
			log.info(String.format(Locale.ENGLISH, "Importing %s for issue: %s", type, issue.getIssueId()));
			// The issue is mapped before the transaction and only the mapped issue is saved at the
			// end, while notes are still looked up against the issue passed in.
			final ILPIssueDef mappedIssue = CourseMappingManager.getInstance().mapIssue(getCourseDef(), issue);
			try {
				TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								importedCount = 0;
								for (XmlElement noteElement : getNotes(doc, issue)) {
									// Errors from a single note are caught inside the transaction,
									// so one bad element is logged and skipped without rolling
									// back the notes already written; only an exception escaping
									// the loop, such as one from getNotes, aborts the whole
									// import.
									try {
										importNote(noteElement, issue, noteType);
									} catch (Exception ex) {
										log.error("Could not create note from noteElement: " + noteElement, ex);
									}
								}
								log.info(String.format(Locale.ENGLISH, "Imported %d notes %s of issue: %s", importedCount,
										type, issue.getIssueId()));
								return null;
							}
						});
			} catch (Exception ex) {
				// callInTransaction has already rolled back by the time this runs; rethrowing
				// means saveIssue below is reached only after a successful import.
				String message = ExceptionFormatter
						.formatWithCauseLines("Could not parse notes of issue " + issue.getIssueId() + ": "
								+ ex.getMessage(), ex);
				log.error(message);
				throw new CheckedException("Error importing notes", ex);
			} finally {
			}
			saveIssue(mappedIssue, save);
		}
	}

	/**
	 * Returns null when the note is skipped: no topic or exercise found, a type other than the
	 * requested one, no key, no course mapping, or deleted with no stored counterpart. When both a
	 * topic and an exercise are found, the topic wins.
	 */
	public ILPNote importNote(XmlElement noteElement, ILPIssueDef issue, ILPNote.NoteType noteType)
			throws SchemaException, SQLException, IOException {
		BookRepository repository = BookRepository.getInstance();
		ILPTopic topic = findTopic(noteElement, issue);
		ILPExercise exercise = findExercise(noteElement, issue);
		if (topic == null && exercise == null) {
			log.warn("Could not import note. Neither topic nor exercise found in: "
					+ TextUtils.abbreviate(noteElement.toString(), 100));
			return null;
		}
		final String title = noteElement.getTextValue("title", (String) null);
		final String accessPath = noteElement.getTextValue("accessPath", (String) null);
		final String key = noteElement.getTextValue("key", (String) null);
		final String typeName = noteElement.getTextValue("type", (String) null);
		// With a requested type, an element whose type name resolves to a different NoteType is
		// skipped, so one document can be imported in several passes, one type at a time.
		if ((noteType != null) && (NoteType.get(typeName) != noteType)) {
			log.warn("Invalid noteType: " + typeName + " read for note: " + title + ". Expected: " + noteType.getCode()
					+ ". Ignoring");
			return null;
		}
		if (key == null) {
			log.warn("Invalid note, has no key. noteType: " + typeName + ", title: " + title + ". Ignoring");
			return null;
		}
		final Date lastUpdate = lastUpdateOf(noteElement);
		final Boolean deleted = noteElement.getBoolean("deleted", (Boolean) null);
		ILPNote note = null;
		if (topic != null) {
			topic = CourseMappingManager.getInstance().mapTopic(getCourseDef(), topic);
			if (topic != null) {
				// The key is the primary identity; the fallback on access path, type and title is
				// tried for topics only when an access path exists, whereas the exercise fallback
				// below runs even with a null access path.
				note = repository.findTopicNoteByKey(topic, key);
				if (note == null && accessPath != null) {
					note = repository.findTopicNote(topic, accessPath, NoteType.get(typeName), title);
				}
			} else {
				// topic has just been overwritten with null by the mapping, so the lookup is
				// repeated only to name the unmapped topic in the log.
				log.warn("Could not find a mapping for topic: " + findTopic(noteElement, issue));
				return null;
			}
		} else if (exercise != null) {
			exercise = CourseMappingManager.getInstance().mapExercise(getCourseDef(), exercise);
			if (exercise != null) {
				note = repository.findExerciseNoteByKey(exercise, key);
				if (note == null) {
					note = repository.findExerciseNote(exercise, accessPath, NoteType.get(typeName));
				}
			} else {
				log.warn("Could not find a mapping for exercise: " + findExercise(noteElement, issue));
				return null;
			}
		}
		// A deleted note with no stored counterpart is not created; a deleted note that already
		// exists goes on and is marked deleted through setNoteDeleted below.
		if (note == null && deleted != null && deleted == true) { // no mapping found for note and is deleted: skip this
																															// note
			log.info(String.format(Locale.ENGLISH, "Skipping import of deleted note"));
			return null;
		}
		// A new note is persisted at once with only its identity fields (key, access path, type,
		// owner); all content fields are written by the update that follows.
		if (note == null) {
			note = new ILPNote();
			note.setAccessPath(accessPath);
			note.setKey(key);
			note.setNoteType(NoteType.get(typeName));
			note.setTopic(topic);
			note.setExercise(exercise);
			PersistenceManager.getInstance().getNoteDao().create(note);
		}
		// Content is overwritten only when isNoteModified accepts the element's lastUpdate, so an
		// older element leaves the stored note unchanged; the links below are replaced either way.
		if (isNoteModified(note, lastUpdate)) {
			note.setTitle(title);
			note.setChecked(noteElement.getBoolean("checked", (Boolean) null));
			// Only sidenotes and highlights carry colour. colorIndex takes precedence, and the
			// color string is parsed only when the index is missing or AnnotationColor.get returns
			// null for it.
			boolean hasColor = (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE || note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
			if (hasColor) {
				Integer colorIndex = noteElement.getInteger("colorIndex", (Integer) null);
				Float alpha = noteElement.getFloat("alpha", (Float) null);
				AnnotationColor annotationColor = colorIndex != null ? AnnotationColor.get(colorIndex.intValue()) : null;
				String color = noteElement.getTextValue("color", (String) null);
				if (annotationColor == null && color != null) {
					annotationColor = AnnotationColor.annotationColorFromColorString(color);
				}
				note.setAnnotationColor(annotationColor);
				note.setAlpha(alpha);
			}
			
			note.setNodeIndex(noteElement.getInteger("nodeIndex", (Integer) null));
			note.setDate(noteElement.getDate("date", (Date) null));
			note.setText(noteElement.getTextValue("text", (String) null));
			note.setAccessPath(accessPath);
			if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
				// When contentType is absent, sidenotes default to the plain-text code; other note
				// types never have their content type set here.
				note.setContentType(noteElement.getInteger("contentType", ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT.getCode()));
			}
			note.setPresentationStyle(noteElement.getTextValue("presentationStyle", (String) null));
			note.setNoteDeleted(deleted);
			note.setLastUpdate(lastUpdate);
			PersistenceManager.getInstance().getNoteDao().update(note);
			importedCount++;
		}
		// Links are replaced wholesale: every stored link is removed first, with the note updated
		// after each removal, and then each link element is created anew.
		List<XmlElement> linkElements = getLinksOrEmpty(noteElement);
		if (note.getLinks() != null) {
			CloseableIterator<ILPLink> linkIterator = note.getLinks().closeableIterator();
			try {
				// The ORMLite iterator holds a database cursor, so it is closed in finally even if
				// a removal or update throws.
				for (; linkIterator.hasNext();) {
					ILPLink linkObject = linkIterator.next();
					note.removeLinksObject(linkObject);
					PersistenceManager.getInstance().getNoteDao().update(note);
				}
			} finally {
				if (linkIterator != null) {
					linkIterator.close();
				}
			}
		}
		for (XmlElement linkElement : linkElements) {
			ILPLink link = new ILPLink();
			link.setName(linkElement.getTextValue("name", ""));
			// A link element without a type defaults to a local image link, and a missing name or
			// url becomes an empty string rather than null.
			link.setLinkType(LinkType.get(linkElement.getInteger("type", LinkType.LINK_TYPE_IMAGE_LOCAL.getCode())));
			link.setUrl(linkElement.getTextValue("url", ""));
			link.setCreationDate(linkElement.getDate("creationDate", (Date) null));
			link.setNote(note);
			PersistenceManager.getInstance().getLinkDao().create(link);
		}
		return note;
	}

	/**
	 * Returns null when the element has none of exerciseId, exerciseReference and exerciseGroup.
	 * Otherwise the reference is tried before the id, and both lookups are narrowed by the group.
	 */
	public ILPExercise findExercise(XmlElement noteElement, ILPIssueDef issue) {
		BookRepository repository = BookRepository.getInstance();
		ILPExercise exercise = null;
		final String exerciseId = noteElement.getTextValue("exerciseId", (String) null);
		final String exerciseReference = noteElement.getTextValue("exerciseReference", (String) null);
		final String exerciseGroup = noteElement.getTextValue("exerciseGroup", (String) null);

		if (exerciseId == null && exerciseReference == null && exerciseGroup == null) {
			return null;
		}

		// ExerciseGroup.valueOf throws IllegalArgumentException for an unknown group name; it
		// propagates to the caller, where importNotes logs it per note.
		final ExerciseGroup enumExerciseGroup = exerciseGroup != null ? ExerciseGroup.valueOf(exerciseGroup) : null;

		if (StringUtils.isNotBlank(exerciseReference)) { // try reference first
			try {
				exercise = repository.findExerciseByReference(exerciseReference, issue, enumExerciseGroup);
			} catch (SchemaException ex) {
				log.error("Could not fetch exercise with reference " + exerciseReference + " in issue " + issue
						+ " and group " + exerciseGroup + ", reason: " + ex);
			}
		}

		if (exercise == null && StringUtils.isNotBlank(exerciseId)) {
			try {
				exercise = repository.findExercise(exerciseId, issue, enumExerciseGroup);
			} catch (SchemaException ex) {
				log.error("Could not fetch exercise with id " + exerciseId + " in issue " + issue + " and group "
						+ exerciseGroup + ", reason: " + ex);
			}
		}
		return exercise;
	}

	/**
	 * Staged search, each stage returning its first hit: reference, then order and subOrder
	 * confirmed by title and access path, then a fuzzy search by title, access path and tag, and
	 * finally title and level. A topic at the same order whose title differs is kept as
	 * mightBeTopic, a fallback for a possibly renamed topic.
	 */
	public ILPTopic findTopic(XmlElement noteElement, ILPIssueDef issue) throws SchemaException {
		BookRepository repository = BookRepository.getInstance();
		final String accessPath = noteElement.getTextValue("topicAccessPath", (String) null);
		final String reference = noteElement.getTextValue("topicReference", (String) null);
		final String title = noteElement.getTextValue("topicTitle", (String) null);
		final String tag = noteElement.getTextValue("topicTag", (String) null);
		final Integer order = noteElement.getInteger("topicOrder", (Integer) null);
		// subOrder defaults to 0 when absent, so an element with only topicOrder 5 matches the
		// topic at order 5, subOrder 0.
		final Integer subOrder = noteElement.getInteger("topicSubOrder", 0);
		final Integer level = noteElement.getInteger("topicLevel", (Integer) null);
		final Boolean userTopic = noteElement.getBoolean("topicUserTopic", (Boolean) null);
		// A topicReference alone does not pass this check, and null is returned, leaving
		// importNote to rely on the exercise lookup.
		if (accessPath == null && title == null && tag == null && order == null && level == null) {
			return null;
		}
		ILPTopic mightBeTopic = null;
		if (StringUtils.isNotBlank(reference)) {
			ILPTopic topic = repository.getTopicByReference(reference, issue);
			if (topic != null) {
				return topic;
			}
		}
		if (order != null) {
			mightBeTopic = repository.getTopicByOrderAndSubOrder(order, subOrder, issue, false);
			if (mightBeTopic != null) {
				// Example: the stored topic at order 3 is titled "Intro" with blank access path.
				// An element titled "Intro" with blank path returns it. Same title but a different
				// path clears mightBeTopic. Title "Preface" keeps it as the fallback.
				if (mightBeTopic.getTitle() != null && mightBeTopic.getTitle().equals(title)) {
					if ((StringUtils.isBlank(mightBeTopic.getAccessPath()) && StringUtils.isBlank(accessPath))
							|| (mightBeTopic.getAccessPath() != null && mightBeTopic.getAccessPath().equals(
									accessPath))) {
						return mightBeTopic;
					}
					mightBeTopic = null;
				}
			}
		}
		if (StringUtils.isNotEmpty(title) || StringUtils.isNotEmpty(accessPath) || StringUtils.isNotEmpty(tag)) {
			ILPTopic topic = repository.findTopic(title, accessPath, tag, userTopic, issue);
			if (topic != null) {
				return topic;
			}
		}
		// One title and level match is taken directly; with none, mightBeTopic is used if set;
		// with several, mightBeTopic is preferred if among them, otherwise the first is taken with
		// a warning.
		List<ILPTopic> topicsByLevelAndTitle = repository.getTopicsByTitleAndLevel(title, level, issue);
		if (topicsByLevelAndTitle.size() == 1) {
			return topicsByLevelAndTitle.get(0);
		} else if (topicsByLevelAndTitle.isEmpty() && mightBeTopic != null) {
			log.warn(String.format(
					"Exact topic with topicTitle: %s, accessPath: %s, order: %d not found, taking mightBeTopic: %s",
					title, accessPath, order, mightBeTopic));
			return mightBeTopic;
		} else if (topicsByLevelAndTitle.size() > 0) {
			if (topicsByLevelAndTitle.contains(mightBeTopic)) {
				log.warn(String.format(
						"Exact topic with topicTitle: %s, accessPath: %s, order: %d not found, taking mightBeTopic: %s",
						title, accessPath, order, mightBeTopic));
				return mightBeTopic;
			} else {
				log.warn(String.format(
						"Exact topic with topicTitle: %s, accessPath: %s, order: %d not found, taking first: %s",
						title, accessPath, order, topicsByLevelAndTitle.get(0)));
			}
			return topicsByLevelAndTitle.get(0);
		}

		// Reached only when the title and level search finds nothing and there is no mightBeTopic
		// fallback.
		log.warn(String.format(Locale.ENGLISH, "Could not find topic for note. Topic title: %s, accessPath: %s",
				title, accessPath));
		return null;
	}
}
