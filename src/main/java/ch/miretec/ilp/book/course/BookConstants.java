/*
 * Holds shared constants: a ContentState enum that converts between integer codes and load states
 * in both directions, plus string keys for configuration properties, placeholder tokens of the
 * form ${name}, and brace-delimited markers.
 */
package ch.miretec.ilp.book.course;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class BookConstants {

	public enum ContentState {
		CONTENT_STATE_UNDEFINED(0), CONTENT_STATE_NOT_LOADED(1), CONTENT_STATE_PARTIALLY_LOADED(
				2), CONTENT_STATE_FULLY_LOADED(3);

		/**
		 * Reverse lookup from code to constant, filled once by the static block below so fromCode
		 * needs no scan over values().
		 */
		private static final Map<Integer, ContentState> BY_CODE = new HashMap<>();

		static {
			for (ContentState e : EnumSet.allOf(ContentState.class)) {
				BY_CODE.put(e.getCode(), e);
			}
		}

		private int code;

		private ContentState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Unknown codes map to CONTENT_STATE_UNDEFINED rather than null, e.g. fromCode(7) yields
		 * CONTENT_STATE_UNDEFINED while fromCode(2) yields CONTENT_STATE_PARTIALLY_LOADED.
		 */
		public static ContentState fromCode(int code) {
			ContentState pd = BY_CODE.get(code);
			return pd != null ? pd : CONTENT_STATE_UNDEFINED;
		}

		@Override
		public String toString() {
			return "ContentState " + this.name();
		}
	}

	/**
	 * These fields are public static but not final, so any code can reassign them at run time.
	 */
	public static String TEXT_RESOURCES_CONTAIN_TITLE_PROPERTY = "ILPBook.textResourcesContainTitle";
	public static String PORTAL_WEBVIEW_PROPERTY = "ILPBook.portal.webview";
	public static String DATABASE_FILE_PROPERTY = "ILPBook.database.file";
	public static String DATABASE_FILES_PREFIX_PROPERTY = "ILPBook.database.files.prefix";
	public static String DATABASE_URL_PROPERTY = "ILPBook.database.url";
	public static String DATABASE_VERSION_PROPERTY = "ILPBook.database.version";
	public static String PRELOADED_COURSES_PROPERTY = "ILPBook.database.preloaded.courses";

	public static String LIBRARY_PLACEHOLDER = "${library}";
	public static String RESOURCE_SYNCH_PLACEHOLDER = "${resourceSynch}";
	public static String ISSUE_ID_PLACEHOLDER = "${issueId}";
	public static String ISSUE_REFERENCE_PLACEHOLDER = "${issueReference}";
	public static String COURSE_ID_PLACEHOLDER = "${courseId}";
	public static String COURSE_REFERENCE_PLACEHOLDER = "${courseReference}";
	public static String MANDANT_PLACEHOLDER = "${mandant}";

	public static String PART_MARKER = "{PART}";
	public static String PREFACE_MARKER = "{PREFACE}";
	public static String NO_ACCESSPATH_MARKER = "{NO_ACCESSPATH}";
	public static String LEVEL_4_MARKER = "{LEVEL_4}";

	public static String INTRODUCTION_TITLE = "Einleitung";

}
