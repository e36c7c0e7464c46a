/*
 * Describes one dated synchronization backup and what it holds. The constructor reads the backup
 * folder named after the date, where each course id folder contains one folder per course
 * reference. Every reference folder is resolved to a course through BookRepository, and its files,
 * at any subfolder depth, are mapped to content types by file name. Found courses go into a list,
 * and their content types go into a map keyed by course pk and then by type code. Backups sort by
 * date, and the nested enum lists the content types with their codes, label keys and file lookup
 * keys.
 */
package ch.miretec.ilp.book.sync;

import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class SynchBackup implements Comparable {

	private static Logger logger = Logger.getLogger(SynchBackup.class);
	/**
	 * The backup's date; it names the backup folder and drives ordering.
	 */
	private Date date;
	private List<ILPCourseDef> courses;
	/**
	 * Course pk to a map of type code to content type, filled only for courses whose folder
	 * yielded at least one known type.
	 */
	private Map<Integer, Map<Integer, SynchBackupContentType>> contentByCourse;

	/**
	 * The argument must be a SynchBackup; anything else fails the cast.
	 */
	@Override
	public int compareTo(Object toCompare) {
		return compareByDate((SynchBackup) toCompare);
	}

	public SynchBackup(Date date) {
		this.date = date;
		this.courses = new ArrayList<ILPCourseDef>();
		this.contentByCourse = new HashMap<Integer, Map<Integer,SynchBackupContentType>>();
		// Loading runs in the constructor, so creating a SynchBackup reads the disk and queries
		// the repository.
		loadBackups();
	}

	private void loadBackups() {
		final BookRepository bookRepository = BookRepository.getInstance();
		final File synchBackupFolder = new File(SyncFolders.getSynchBackupFolder(), getFolderName());
		final File[] courseFolders = synchBackupFolder.listFiles();
		// A missing or empty date folder leaves the backup with no courses and no content.
		if (courseFolders == null || courseFolders.length < 1) {
			return;
		}
		for (File courseFolder : courseFolders) {
			final String courseId = courseFolder.getName();
			final File[] courseDirectories = courseFolder.listFiles();

			if (courseDirectories == null || courseDirectories.length < 1) {
				continue;
			}
			for (File courseDirectory : courseDirectories) {
				// get referenced course by its id and reference
				ILPCourseDef course;
				// The course id comes from the outer folder name and the reference from the inner
				// one; for example, folders 12/abc look up the course with id 12 and reference
				// abc.
				final String courseReference = courseDirectory.getName();
				try {
					course = bookRepository.findCourseByIdAndReference(courseId, courseReference);
				} catch (SchemaException e) {
					logger.warn(String.format(Locale.ENGLISH, "Could not fetch course with id %s and ref %s. Course not set to SynchBackup", 
							courseId, courseReference));
					// A lookup failure skips only this reference folder.
					continue;
				}

				// addCourse ignores a null course, and storeBackups ignores a null course or an
				// empty map, so an unresolved course adds nothing.
				addCourse(course);

				// collect the content types backed up for this referenced course
				final Map<Integer, SynchBackupContentType> backups = readBackupFiles(courseDirectory);
				storeBackups(backups, course);				
			}
		}
	}

	private void storeBackups(Map<Integer, SynchBackupContentType> backups, ILPCourseDef course) {
		if (backups.isEmpty() || course == null) {
			return;
		}
		this.contentByCourse.put(course.getPk(), backups);
	}

	/**
	 * Directories are walked recursively and results merged, so a type found in several files
	 * appears once, keyed by its code. A file whose name starts with the EXERCISE_OTHER lookup key
	 * maps to that type whatever follows, e.g. exercise_group_2.xml. Other names lose their last
	 * extension, so exercise_flashcards.xml gives exercise_flashcards. Names that match no lookup
	 * key are dropped.
	 */
	private Map<Integer, SynchBackupContentType> readBackupFiles(File courseFolder) {
		Map<Integer, SynchBackupContentType> ret = new HashMap<Integer, SynchBackupContentType>();
		
		if (courseFolder.isDirectory()) {
			File[] children = courseFolder.listFiles();
			for (File child : children) {
				ret.putAll(readBackupFiles(child));
			}
		} else {
			if (courseFolder.exists()) {
				// get content type from filename w/o extension
				SynchBackupContentType type = null;
				String filename;
				if (courseFolder.getName().startsWith(SynchBackupContentType.SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_OTHER.getLookupKey())) {
					filename = SynchBackupContentType.SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_OTHER.getLookupKey();
				} else {
					final int dotIndex = courseFolder.getName().lastIndexOf(".");
					filename = dotIndex < 0 ? courseFolder.getName() : courseFolder.getName().substring(0, dotIndex);
				}
				type = SynchBackupContentType.fromLookupKey(filename);
				
				if (type != null) {
					ret.put(type.getCode(), type);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Returns 0 when no date is set.
	 */
	public long getTimeMillis() {
		if (date == null) {
			return 0l;
		}
		return date.getTime();
	}
	
	/**
	 * Uses NumberParser.formatFolderDate; a null date yields an empty name.
	 */
	public String getFolderName() {
		if (date == null) {
			return "";
		}
		return NumberParser.formatFolderDate(date);
	}

	public Date getDate() {
		return date;
	}

	public List<ILPCourseDef> getCourses() {
		return courses;
	}
	
	public void addCourse(ILPCourseDef course) {
		if (course == null) {
			return;
		}
		this.courses.add(course);
	}
	
	public Map<Integer, Map<Integer, SynchBackupContentType>> getContentByCourse() {
		return contentByCourse;
	}

	/**
	 * Orders by the backups' own dates, ascending under Date.compareTo; both dates must be
	 * non-null.
	 */
	public int compareByDate(SynchBackup b2) {
		Date date2 = b2.getDate();
		return getDate().compareTo(date2);
	}
	
	/**
	 * Turns a millisecond string into a backup folder name. Unparsable text and negative values
	 * both give null, e.g. "abc" and "-5", while "0" formats the epoch instant.
	 */
	public static String folderNameFromTimestamp(String timestampInMs) {
		long timeInMillis;
		try {
			timeInMillis = Long.parseLong(timestampInMs);
		} catch (Exception e) {
			logger.warn("Could not parse long from given timestampInMs: "+timestampInMs);
			timeInMillis = -1;
		}
		if (timeInMillis < 0) {
			logger.info("Given timestamp is < 0, return null for synch backup folder name.");
			return null;
		}
		Date date = new Date(timeInMillis);
		return NumberParser.formatFolderDate(date);
	}

	/**
	 * Codes are the keys of the inner content maps, and lookup keys are matched against backup
	 * file names without extension. The notes and topic types take their lookup keys from
	 * CourseSynchronizer.
	 */
	public enum SynchBackupContentType {

		SYNCH_BACKUP_CONTENT_TYPE_USER_TOPICS(
				0x0000, "sharing.label.userTopics",	CourseSynchronizer.userTopicsKind),
		SYNCH_BACKUP_CONTENT_TYPE_TOPIC_ATTRIBUTES(
				0x0001, "sharing.label.topicAttributes", CourseSynchronizer.topicAttributesKind),

		SYNCH_BACKUP_CONTENT_TYPE_NOTES_SUMMARIES(
				0x0002, "label.noteSummaries", CourseSynchronizer.noteSummariesKind),
		SYNCH_BACKUP_CONTENT_TYPE_NOTES_SIDENOTES(
				0x0003, "label.noteSidenotes", CourseSynchronizer.noteSidenotesKind),
		SYNCH_BACKUP_CONTENT_TYPE_NOTES_HIGHLIGHT(
				0x0004, "label.noteMarkers", CourseSynchronizer.noteMarkersKind),
		SYNCH_BACKUP_CONTENT_TYPE_NOTES_IMAGE(
				0x0005, "label.noteImages", CourseSynchronizer.noteImagesKind),
		SYNCH_BACKUP_CONTENT_TYPE_NOTES_EDITABLE_FIELDS(
				0x0006, "label.noteEditableFields", CourseSynchronizer.noteEditableKind),

		SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_COMPREHENSION(
				0x0007, "sharing.label.exerciseComprehension", "exercise_comprehension"),
		SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE(
				0x0008, "sharing.label.exerciseKnowledgeUse", "exercise_knowledge_use"),
		SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_INTERACTIVE(
				0x0009, "sharing.label.exerciseInteractive", "exercise_interactive"),
		SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_FLASHCARDS(
				0x000A, "sharing.label.exerciseFlashcards", "exercise_flashcards"),
		SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_OTHER(
				0x000B, "sharing.label.exerciseOtherGroup", "exercise_group"),
		
		SYNCH_BACKUP_CONTENT_TYPE_OTHER(
				0x000C, "sharing.label.otherType", "");

		private int code;
		private String labelKey;
		private String lookupKey;

		private static final Map<Integer, SynchBackupContentType> byId = new HashMap<Integer, SynchBackupContentType>();
		private static final Map<String, SynchBackupContentType> byLookupKey = new HashMap<String, SynchBackupContentType>();

		private SynchBackupContentType(int code, String labelKey, String lookupKey) {
			this.code = code;
			this.labelKey = labelKey;
			this.lookupKey = lookupKey;
		}

		public int getCode() {
			return code;
		}
		
		public String getLabelKey() {
			return labelKey;
		}
		
		public String getLookupKey() {
			return lookupKey;
		}
		
	    static {
	        // Filled once when the enum class loads; constants sharing a code or lookup key would
	        // overwrite each other, with the later one kept.
	        for (SynchBackupContentType t: EnumSet.allOf(SynchBackupContentType.class)) {
	        	byId.put(t.getCode(), t);
	        	byLookupKey.put(t.getLookupKey(), t);
	        }
	    }

	    /**
	     * Keys that TextUtils.isEmpty accepts yield SYNCH_BACKUP_CONTENT_TYPE_OTHER directly; any
	     * other key not in the map gives null, which readBackupFiles treats as no match.
	     */
	    public static SynchBackupContentType fromLookupKey(String lookupKey) {
	    	if (TextUtils.isEmpty(lookupKey)) {
	    		return SYNCH_BACKUP_CONTENT_TYPE_OTHER;
	    	}
	    	return byLookupKey.get(lookupKey);
	    }
		
	};

}
