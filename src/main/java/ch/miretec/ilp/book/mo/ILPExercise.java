/*
 * Maps one exercise row of the ZILPEXERCISE table through ORMLite and adds the logic the exercise
 * screens rely on. Nested lookup types translate the stored integer codes for type, difficulty,
 * subgroup and group into objects. The entity links to its issue, an optional parent exercise, a
 * topic, and child collections of exercises, questions and notes. Those collections are created on
 * demand when ORMLite has not set them. Text fields pass through CourseSettings encode/decode
 * calls, and buildPlainText flattens the title, classifications, texts, questions and (when
 * permitted) solutions into the plain-text column. Repository calls supply classifications,
 * referenced resources and sharing transactions, and presentation properties are read as a
 * parameter string with typed defaults.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPExercise.TABLE_NAME)
public class ILPExercise extends AbstractCoreDataModel {

	/**
	 * Shared by the entity and its nested ExerciseGroup, which logs lookup and localization misses
	 * through it.
	 */
	private static Logger logger = Logger.getLogger(ILPExercise.class);

	/**
	 * Exercise kinds stored as integer codes in ZTYPE; the boolean marks the kinds whose answers
	 * can be rated automatically, which isSupportAutoRating and the point formatting methods read.
	 */
	public static enum ExerciseType {
		EXERCISE_TYPE_UNDEFINED(0, false),
		EXERCISE_TYPE_ESSAY(1, false),
		EXERCISE_TYPE_SHORTANSWER(2, true),
		EXERCISE_TYPE_MULTIANSWER(3, false),
		EXERCISE_TYPE_MULTICHOICE(4, true /* supports auto rating */ ),
		EXERCISE_TYPE_SINGLECHOICE(5, true /* supports auto rating */ ),
		EXERCISE_TYPE_MARK(6, false),
		EXERCISE_TYPE_WEBPAGE(7, false),
		EXERCISE_TYPE_LEARNINGAPPS(8, false),
        EXERCISE_TYPE_LMS(9, false),
        EXERCISE_TYPE_HTML(10, false),
        EXERCISE_TYPE_FLASHCARD(11, false),
		EXERCISE_TYPE_SVG_EDIT(12, false),
		EXERCISE_TYPE_MATCH_SINGLE_USE(13, true /* supports auto rating */ ),
		EXERCISE_TYPE_MATCH_REUSE(14, true /* supports auto rating */ ),
		EXERCISE_TYPE_MATCH_KEYBOARD(15, true /* supports auto rating */ ),
		EXERCISE_TYPE_MATCH_POSITION(16, true /* supports auto rating */ ),
		EXERCISE_TYPE_EXTERNAL_WEBPAGE(17, false),
		EXERCISE_TYPE_IMAGEMAP_SINGLE(18, true /* supports auto rating */ ),
        EXERCISE_TYPE_IMAGEMAP_MULTI(19, true /* supports auto rating */ ),
        EXERCISE_TYPE_CROSSWORD(20, true /* supports auto rating */ ),
		EXERCISE_TYPE_SVG_EDIT_FULLSCREEN(21, false),
		EXERCISE_TYPE_CHANGE_CASE(22, false),
		EXERCISE_TYPE_INSERT_ELEMENT(23, false),
		EXERCISE_TYPE_PLAINANSWER(24, true /* supports auto rating */ ),
		EXERCISE_TYPE_SKETCHPAD(25, false),
		EXERCISE_TYPE_SKETCHPAD_FULLSCREEN(26, false),
		EXERCISE_TYPE_COMMENT_SINGLECHOICE(27, false),
		EXERCISE_TYPE_COMMENT_MULTICHOICE(28, false),
		EXERCISE_TYPE_INTRODUCTION(29, false)
		;

		/**
		 * Built once from every constant so that get can resolve a stored code without scanning
		 * values(); an unknown code yields null.
		 */
		private static final Map<Integer, ExerciseType> lookup = new HashMap<Integer, ExerciseType>();

		static {
			for (ExerciseType s : EnumSet.allOf(ExerciseType.class))
				lookup.put(s.getCode(), s);
		}

		private int code;
		private boolean supportsAutoRating;

		ExerciseType(int code, boolean supportsAutoRating) {
			this.code = code;
			this.supportsAutoRating = supportsAutoRating;
		}

		public int getCode() {
			return code;
		}

		public static ExerciseType get(int code) {
			return lookup.get(code);
		}

		/**
		 * Integer.parseInt throws NumberFormatException for non-numeric input such as "abc", while
		 * a numeric but unknown code such as "99" returns null.
		 */
		public static ExerciseType get(String codeString) {
			int code = Integer.parseInt(codeString);
			return lookup.get(code);
		}

		public boolean isSupportsAutoRating() {
			return supportsAutoRating;
		}
	};

	/**
	 * Difficulty codes are not contiguous (0, 1, 5, 10, 15), so the same map-based lookup is used
	 * instead of ordinals.
	 */
	public static enum ExerciseDifficultyType {
		EXERCISE_DIFFICULTY_UNDEFINED(0),
		EXERCISE_DIFFICULTY_EASY(1),
		EXERCISE_DIFFICULTY_MODERATE(5),
		EXERCISE_DIFFICULTY_HEAVY(10),
		EXERCISE_DIFFICULTY_ALL(15)
		;

		private static final Map<Integer, ExerciseDifficultyType> lookup = new HashMap<Integer, ExerciseDifficultyType>();

		static {
			for (ExerciseDifficultyType s : EnumSet.allOf(ExerciseDifficultyType.class))
				lookup.put(s.getCode(), s);
		}

		private int code;

		ExerciseDifficultyType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static ExerciseDifficultyType get(int code) {
			return lookup.get(code);
		}

		public static ExerciseDifficultyType get(String codeString) {
			int code = Integer.parseInt(codeString);
			return lookup.get(code);
		}

		/**
		 * Matches the German labels case-insensitively: "Mittel" gives
		 * EXERCISE_DIFFICULTY_MODERATE, and anything unmatched, null included, gives
		 * EXERCISE_DIFFICULTY_UNDEFINED.
		 */
		public static ExerciseDifficultyType parseGermanString(String difficulty) {
			if ("leicht".equalsIgnoreCase(difficulty))
				return EXERCISE_DIFFICULTY_EASY;
			if ("mittel".equalsIgnoreCase(difficulty))
				return EXERCISE_DIFFICULTY_MODERATE;
			if ("schwer".equalsIgnoreCase(difficulty))
				return EXERCISE_DIFFICULTY_HEAVY;
			if ("alle".equalsIgnoreCase(difficulty))
				return EXERCISE_DIFFICULTY_ALL;
			// fallback:
			return EXERCISE_DIFFICULTY_UNDEFINED;
		}
	};

	/**
	 * Subgroup codes stored in ZSUBGROUP; resolution works the same way as in the other code
	 * enums, with null for unknown codes.
	 */
	public static enum ExerciseSubGroup {
		EXERCISE_SUBGROUP_ANY(0),
		EXERCISE_SUBGROUP_QUIZ_DONE(1),
		EXERCISE_SUBGROUP_QUIZ_BOX0(2),
		EXERCISE_SUBGROUP_QUIZ_BOX1(3),
		EXERCISE_SUBGROUP_QUIZ_BOX2(4),
		EXERCISE_SUBGROUP_QUIZ_BOX3(5)
		;

		private static final Map<Integer, ExerciseSubGroup> lookup = new HashMap<Integer, ExerciseSubGroup>();

		static {
			for (ExerciseSubGroup s : EnumSet.allOf(ExerciseSubGroup.class))
				lookup.put(s.getCode(), s);
		}

		private int code;

		ExerciseSubGroup(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static ExerciseSubGroup get(int code) {
			return lookup.get(code);
		}

		public static ExerciseSubGroup get(String codeString) {
			int code = Integer.parseInt(codeString);
			return lookup.get(code);
		}
	};

	/**
	 * Written as a class rather than an enum so that any integer code can be represented: get(int)
	 * builds a new instance for each call, and equals/hashCode compare only the code, so get(3)
	 * equals EXERCISE_GROUP_INTERACTIVE.
	 */
	public static class ExerciseGroup {

		public static String CONTENT_TYPE_EXERCISE_COMPREHENSION = "exercise_comprehension";
		public static String CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE = "exercise_knowledge_use";
		public static String CONTENT_TYPE_EXERCISE_INTERACTIVE = "exercise_interactive";
		public static String CONTENT_TYPE_EXERCISE_FLASHCARDS = "exercise_flashcards";
        /**
         * Groups other than the four named ones take this prefix plus their code as content type,
         * e.g. code 7 gives "exercise_group_7".
         */
        public static String CONTENT_TYPE_EXERCISE_OTHER_PREFIX = "exercise_group_"; // add index no to this prefix

		/**
		 * Constant names accepted by valueOf alongside the content-type strings.
		 */
		protected static String EXERCISE_GROUP_COMPREHENSION_STRING = "EXERCISE_GROUP_COMPREHENSION";
		protected static String EXERCISE_GROUP_KNOWLEDGE_USE_STRING = "EXERCISE_GROUP_KNOWLEDGE_USE";
		protected static String EXERCISE_GROUP_INTERACTIVE_STRING = "EXERCISE_GROUP_INTERACTIVE";
		protected static String EXERCISE_GROUP_FLASHCARDS_STRING = "EXERCISE_GROUP_FLASHCARDS";

		/**
		 * Code 0 stands for "any group"; the localized name methods return an empty string for it.
		 */
		public static final ExerciseGroup EXERCISE_GROUP_ANY = new ExerciseGroup(0,CONTENT_TYPE_EXERCISE_OTHER_PREFIX+"0");
		// document groups:
		// "exercise_comprehension", "exercise_flashcards", "exercise_interactive", "exercise_knowledge_use" oder "exercise_group_+Zahl" für alle anderen Gruppen.
		public static final ExerciseGroup EXERCISE_GROUP_COMPREHENSION = new ExerciseGroup(1,ExerciseGroup.CONTENT_TYPE_EXERCISE_COMPREHENSION);
		public static final ExerciseGroup EXERCISE_GROUP_KNOWLEDGE_USE = new ExerciseGroup(2,ExerciseGroup.CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE);
		public static final ExerciseGroup EXERCISE_GROUP_INTERACTIVE = new ExerciseGroup(3,ExerciseGroup.CONTENT_TYPE_EXERCISE_INTERACTIVE);
		public static final ExerciseGroup EXERCISE_GROUP_FLASHCARDS = new ExerciseGroup(4,ExerciseGroup.CONTENT_TYPE_EXERCISE_FLASHCARDS);

		private int code;
		private String contentType;

		/**
		 * Derives the content type from the code so that instances created by get(int) carry the
		 * same content type as the matching constant: code 2 gives "exercise_knowledge_use", code
		 * 0 or 12 gives the prefixed form.
		 */
		private ExerciseGroup(int code) {
			this.code = code;
            switch (code) {
                case 1: contentType = CONTENT_TYPE_EXERCISE_COMPREHENSION; break;
                case 2: contentType = CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE; break;
                case 3: contentType = CONTENT_TYPE_EXERCISE_INTERACTIVE; break;
                case 4: contentType = CONTENT_TYPE_EXERCISE_FLASHCARDS; break;
                default : contentType = String.format( CONTENT_TYPE_EXERCISE_OTHER_PREFIX + "%d",code); break;
            }
		}

		private ExerciseGroup(int code, String contentType) {
			this.code = code;
			this.contentType = contentType;
		}

		public int getCode() {
			return code;
		}

		public String getContentType() {
			return contentType;
		}

		/**
		 * Creates a fresh instance each time; compare results with equals, not ==.
		 */
		public static ExerciseGroup get(int code) {
			return new ExerciseGroup(code);
		}

		/**
		 * Delegates to valueOf, so the same input forms and the same comprehension fallback apply.
		 */
		public static ExerciseGroup get(String contentType) {
			return valueOf(contentType);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + code;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExerciseGroup other = (ExerciseGroup) obj;
			if (code != other.code)
				return false;

			return true;
		}

		/**
		 * Always returns the prefixed code form, even for the named groups:
		 * EXERCISE_GROUP_COMPREHENSION gives "exercise_group_1" while its content type is
		 * "exercise_comprehension".
		 */
		public String name() {
		    return String.format(CONTENT_TYPE_EXERCISE_OTHER_PREFIX + "%d", code);
        }

		/**
		 * Resolves, in order, the constant names, the named content types, then "exercise_group_N"
		 * or a bare number N. For example "exercise_group_7" goes through TextUtils.substringAfter
		 * with the prefix and then get(7), while "abc" fails to parse, is logged and yields
		 * EXERCISE_GROUP_COMPREHENSION.
		 */
		public static ExerciseGroup valueOf(String valueString) {
			if (EXERCISE_GROUP_COMPREHENSION_STRING.equals(valueString)) return EXERCISE_GROUP_COMPREHENSION;
			if (EXERCISE_GROUP_KNOWLEDGE_USE_STRING.equals(valueString)) return EXERCISE_GROUP_KNOWLEDGE_USE;
			if (EXERCISE_GROUP_INTERACTIVE_STRING.equals(valueString)) return EXERCISE_GROUP_INTERACTIVE;
			if (EXERCISE_GROUP_FLASHCARDS_STRING.equals(valueString)) return EXERCISE_GROUP_FLASHCARDS;

			if (CONTENT_TYPE_EXERCISE_COMPREHENSION.equals(valueString)) return EXERCISE_GROUP_COMPREHENSION;
			if (CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE.equals(valueString)) return EXERCISE_GROUP_KNOWLEDGE_USE;
			if (CONTENT_TYPE_EXERCISE_INTERACTIVE.equals(valueString)) return EXERCISE_GROUP_INTERACTIVE;
			if (CONTENT_TYPE_EXERCISE_FLASHCARDS.equals(valueString)) return EXERCISE_GROUP_FLASHCARDS;

			String codeString = valueString.startsWith(CONTENT_TYPE_EXERCISE_OTHER_PREFIX )
                    ? TextUtils.substringAfter(valueString,CONTENT_TYPE_EXERCISE_OTHER_PREFIX)
                    : valueString;
			// Catching Exception makes any unparseable remainder fall back to comprehension
			// instead of propagating to callers that read stored group strings.
			try {
                return get(Integer.parseInt(codeString));
            } catch (Exception e) {
			    logger.error("Could not get value of ExerciseGroup: "+valueString+". Returning "+EXERCISE_GROUP_COMPREHENSION.name());
			    return EXERCISE_GROUP_COMPREHENSION;
            }
		}

		/**
		 * Looks up "label.exerciseGroup.<code>"; a result that still starts with the key prefix or
		 * is empty counts as missing and is replaced by the common label for code 1. So code 7
		 * without its own text shows the comprehension label.
		 */
		public String localizedPluralName() {
			if (this.equals(EXERCISE_GROUP_ANY)) return "";

			String s = AuthSettings.getTextWithSuffix("label.exerciseGroup.",""+getCode());
			if (s.startsWith("label.exerciseGroup.") || StringUtils.isEmpty(s)) {
				logger.warn(String.format("No localized name for label.exerciseGroup.%d found in ILPBookAdditions.strings. Taking default",getCode()));
				s=Localizer.getCommon().get("label.exerciseGroup.1");
			}
			return s;
		}

		/**
		 * Uses the separate "label.exerciseGroup.label." key family for the singular form and
		 * returns an empty string instead of a fallback when that lookup comes back with the key
		 * prefix.
		 */
		public String localizedSingularName() {
			if (this.equals(EXERCISE_GROUP_ANY)) return "";

			String s = AuthSettings.getTextWithSuffix("label.exerciseGroup.label.",""+getCode());
			if (s.startsWith("label.exerciseGroup.label")) s="";
			return s;
		}

		@Override
		public String toString() {
			return "ExerciseGroup: " + localizedPluralName();
		}
	};

	public final static String MAX_POINTS = "ZMAXPOINTS";

	public final static String RANDOMIZED_FIELD_NAME = "ZRANDOMIZED";
	public final static String RANDOMID_FIELD_NAME = "ZRANDOMID";
	public final static String PARENT_FK_FIELD_NAME = "ZPARENT";

	public final static String REFERENCE_FIELD_NAME = "ZREFERENCE";
	public final static String SELECTED_FIELD_NAME = "ZSELECTED";
	public final static String SORTKEY_FIELD_NAME = "ZSORTKEY";
	public final static String TABLE_NAME = "ZILPEXERCISE";
	public final static String TITLE_FIELD_NAME = "ZTITLE";
	public final static String TOPIC_ID_FIELD_NAME = "ZTOPIC";
	public final static String ISSUEDEF_ID_FIELD_NAME = "ZISSUE";
	public final static String TEXT_FIELD_NAME = "ZTEXT";
	public final static String GROUP_FIELD_NAME = "ZGROUP";
	public final static String SUBGROUP_FIELD_NAME = "ZSUBGROUP";
	public final static String LEVEL_FIELD_NAME = "ZLEVEL";
	public final static String TAG_FIELD_NAME = "ZTAG";
	public final static String RATING_FIELD_NAME = "ZRATING";
	public final static String TYPE_FIELD_NAME = "ZTYPE";
	public final static String TOPIC_REFERENCE_FIELD_NAME = "ZTOPICREFERENCE";
	public final static String HINTTEXT_FIELD_NAME = "ZHINTTEXT";
	public final static String EXPLANATION_TEXT = "ZEXPLANATIONTEXT";
	public final static String DUEDATE_FIELD_NAME = "ZDUEDATE";
	public final static String LASTACCESS_FIELD_NAME = "ZLASTACCESS";
	public final static String EXERCISEID_FIELD_NAME = "ZEXERCISEID";
	public final static String DIFFICULTY_FIELD_NAME = "ZDIFFICULTY";
	public final static String ORDER_FIELD_NAME = "ZORDER";
	public final static String PLAINTEXT_FIELD_NAME = "ZPLAINTEXT";
	public final static String PROCESSED_FIELD_NAME = "ZPROCESSED";
	public final static String PROCESSEDDATE_FIELD_NAME = "ZPROCESSEDDATE";
	public final static String PRESENTATIONPROPERTIES_FIELD_NAME = "ZPRESENTATIONPROPERTIES";
	public final static String BOOKMARK_COLOR_INDEX_FIELD_NAME = "ZBOOKMARKCOLORINDEX";

	/**
	 * Keys looked up in the presentationProperties parameter string through the property accessors
	 * below.
	 */
	public final static String PRESENTATION_PROPERTY_FIXED_LAYOUT = "fixedLayout";
	public final static String PRESENTATION_PROPERTY_CROSSWORD_WIDTH = "CrosswordWidth";
	public final static String PRESENTATION_PROPERTY_CROSSWORD_HEIGHT = "CrosswordHeight";

	/**
	 * Reads the issue's "exerciseSortField" setting, which is either one field name or a
	 * ";"-separated list where a bare entry is the general value and "code=field" entries apply to
	 * one group. The result is a logical field name for sqlFieldForName.
	 */
	public static String sortFieldForIssue_exerciseGroup(ILPIssueDef currentIssue, ExerciseGroup exerciseGroup){
		String sortField = currentIssue.attributeOrPropertyStringForKey_defaultValue("exerciseSortField","order");

		if (exerciseGroup!=null){
			// Entries are applied left to right and later ones overwrite earlier ones. With
			// "order;3=title" and group 3, "order" is set first and then "3=title" matches, giving
			// "title"; with group 2 the result stays "order". The code part is trimmed, the field
			// part is not, and entries with more than one "=" are ignored.
			for (String spec : sortField.split(";")) {
				String[] data = spec.split("=");

				if (data.length==1){
					sortField = data[0];
				} else if (data.length==2 && data[0].trim().equals(""+exerciseGroup.getCode())){
					sortField = data[1];
				}
			}
		}

		//Default Field Wert
		if (StringUtils.isBlank(sortField) || sortField.contains(";")) sortField="order";

		// A null group skips the parsing, so a multi-entry setting still holds ";" here and has
		// been turned into "order" just above; any other leftover string is passed through
		// unchanged.
		return sortField;

	}

	/**
	 * Maps the logical names used in issue settings to column names; null and unknown names both
	 * give ZORDER, null with an error log.
	 */
	public static String sqlFieldForName(String sortField) {
		if (sortField==null){
			logger.error("Undefined field specified in sqlFieldForName. Defaulting to ORDER");
			return ORDER_FIELD_NAME;
		}
		if(sortField.equals("title")) {
			return TITLE_FIELD_NAME;
		} else if (sortField.equals("order")){
			return ORDER_FIELD_NAME;
		}else if (sortField.equals("tag")){
			return TAG_FIELD_NAME;
		}else if (sortField.equals("exerciseId")){
			return EXERCISEID_FIELD_NAME;
		}else if (sortField.equals("reference")){
			return REFERENCE_FIELD_NAME;
		}else if (sortField.equals("text")){
			return TEXT_FIELD_NAME;
		} else if (sortField.equals("sortKey")){
			return SORTKEY_FIELD_NAME;
		} else if (sortField.equals("randomId")){
			return RANDOMID_FIELD_NAME;
		} else {
			return ORDER_FIELD_NAME;
		}
	}

	/**
	 * Mandatory and indexed; together with issue it defines equality and the hash code.
	 */
	@DatabaseField(canBeNull = false, columnName = EXERCISEID_FIELD_NAME, index = true)
	private String exerciseId;

	/**
	 * ORMLite loads the issue automatically, following its own foreign references up to three
	 * levels deep.
	 */
	@DatabaseField(columnName = ISSUEDEF_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true, maxForeignAutoRefreshLevel = 3)
	private ILPIssueDef issue;

	/**
	 * Self-reference that builds the exercise tree walked by getTagRecursively and
	 * getAncestorsAndSelf.
	 */
	@DatabaseField(columnName = PARENT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
	private ILPExercise parent;

	/**
	 * Child exercises, sorted by their ZORDER column.
	 */
	@ForeignCollectionField(orderColumnName = ORDER_FIELD_NAME)
	private ForeignCollection<ILPExercise> children;

	/**
	 * Questions in ZNUMBER order; getFirstQuestion and the unshuffled list use this order.
	 */
	@ForeignCollectionField(orderColumnName = "ZNUMBER")
	private ForeignCollection<ILPQuestion> questions;

	@ForeignCollectionField(orderColumnName = "ZNODEINDEX")
	private ForeignCollection<ILPNote> notes;

	/**
	 * Not auto-refreshed, so ORMLite fills only the topic's id when loading; getTopic refreshes it
	 * on first access.
	 */
	@DatabaseField(columnName = TOPIC_ID_FIELD_NAME, foreign = true, index = true)
	private ILPTopic topic;

	@DatabaseField(canBeNull = true, columnName = REFERENCE_FIELD_NAME, index = true)
	private String reference;

	@DatabaseField(canBeNull = true, columnName = ORDER_FIELD_NAME, index = true)
	private Integer order;

	@DatabaseField(canBeNull = true, columnName = TITLE_FIELD_NAME, index = true)
	private String title;

	@DatabaseField(canBeNull = true, columnName = TAG_FIELD_NAME, index = true)
	private String tag;

	@DatabaseField(canBeNull = true, columnName = SORTKEY_FIELD_NAME, index = true)
	private String sortKey;

	@DatabaseField(canBeNull = true, columnName = TEXT_FIELD_NAME)
	private String text;

	@DatabaseField(canBeNull = true, columnName = PLAINTEXT_FIELD_NAME)
	private String plainText;

	@DatabaseField(canBeNull = true, columnName = SUBGROUP_FIELD_NAME, index = true)
	private Integer subGroup;

	/**
	 * Required column; holds an ExerciseType code.
	 */
	@DatabaseField(canBeNull = false, columnName = TYPE_FIELD_NAME, index = true)
	private Integer type;

	/**
	 * Holds an ExerciseGroup code; getExerciseGroup turns it into an instance.
	 */
	@DatabaseField(canBeNull = true, columnName = GROUP_FIELD_NAME, index = true)
	private Integer group;

	@DatabaseField(canBeNull = true, columnName = LEVEL_FIELD_NAME, index = true)
	private Integer level;

	/**
	 * Holds an ExerciseDifficultyType code such as 5 or 10.
	 */
	@DatabaseField(canBeNull = true, columnName = DIFFICULTY_FIELD_NAME, index = true)
	private Integer difficulty;

	@DatabaseField(canBeNull = true, columnName = SELECTED_FIELD_NAME, index = true)
	private Boolean selected;

	@DatabaseField(canBeNull = true, columnName = PROCESSEDDATE_FIELD_NAME)
	private DateTime processedDate;

	@DatabaseField(canBeNull = true, columnName = RATING_FIELD_NAME, index = true)
	private Float rating;

	@DatabaseField(canBeNull = true, columnName = RANDOMIZED_FIELD_NAME)
	private Boolean randomized;

	/**
	 * Also offered as the "randomId" sort field in sqlFieldForName.
	 */
	@DatabaseField(canBeNull = true, columnName = RANDOMID_FIELD_NAME, index = true)
	private Integer randomId;

	@DatabaseField(canBeNull = true, columnName = TOPIC_REFERENCE_FIELD_NAME, index = true)
	private String topicReference;

	@DatabaseField(canBeNull = true, columnName = HINTTEXT_FIELD_NAME)
	private String hintText;

    @DatabaseField(canBeNull = true, columnName = EXPLANATION_TEXT)
    private String explanationText;


	@DatabaseField(canBeNull = true, columnName = DUEDATE_FIELD_NAME)
	private DateTime dueDate;

	@DatabaseField(canBeNull = true, columnName = LASTACCESS_FIELD_NAME)
	private DateTime lastAccess;

	@DatabaseField(canBeNull = true, columnName = PROCESSED_FIELD_NAME, index = true)
	private Boolean processed;

	@DatabaseField(canBeNull = true, columnName = PRESENTATIONPROPERTIES_FIELD_NAME)
	private String presentationProperties;

	/**
	 * Points for a fully correct answer; the point methods treat null as 1.
	 */
	@DatabaseField(canBeNull = true, columnName = MAX_POINTS)
	private Float maxPoints;

	/**
	 * Doubles as the bookmark flag: null means not bookmarked.
	 */
	@DatabaseField(canBeNull = true, columnName = BOOKMARK_COLOR_INDEX_FIELD_NAME, index = true)
	private Integer bookmarkColorIndex;

	/**
	 * Not persisted; caches the question order from getQuestionsPossiblyRandomized so a shuffle
	 * stays stable for this instance until setQuestions clears it.
	 */
	private List<ILPQuestion> questionsPossiblyRandomized;

	public String getExerciseId() {
		return exerciseId;
	}

	public void setExerciseId(String exerciseId) {
		this.exerciseId = exerciseId;
	}

	public Integer getGroup() {
		return group;
	}

	public void setGroup(Integer group) {
		this.group = group;
	}

	/**
	 * A code without a named constant still yields an instance, with a generated content type.
	 */
	public ExerciseGroup getExerciseGroup() {
		return (group == null) ? null : ExerciseGroup.get(group);
	}

	public void setExerciseGroup(ExerciseGroup group) {
		this.group = group.getCode();
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	/**
	 * Null-safe view that treats a missing value as false; getProcessed returns the raw nullable
	 * value.
	 */
	public Boolean isProcessed() {
		return processed != null && processed;
	}

	public Boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}

	public DateTime getProcessedDate() {
		return processedDate;
	}

	public void setProcessedDate(DateTime processedDate) {
		this.processedDate = processedDate;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * Stores the reference after TextUtils.toSafeIdentifier instead of the raw string.
	 */
	public void setReferenceNormalized(String reference) {
		this.reference = TextUtils.toSafeIdentifier(reference);
	}

	public Boolean isSelected() {
		return (selected!=null && selected);
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Prefixes the exercise id, separated by a space, when one is set: id "3.2" and title "Verbs"
	 * give "3.2 Verbs".
	 */
	public String getFullTitle() {
		String ret = this.title;
		if (exerciseId!=null) ret = String.format("%s %s", exerciseId, ret);
		return ret;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Walks up the parent chain and returns the first tag set, so a child without a tag shows its
	 * nearest tagged ancestor's tag, or null if none has one.
	 */
	public String getTagRecursively(){
		if (tag != null){
			return tag;
		}

		if (getParent() != null){
			return getParent().getTagRecursively();
		}

		return null;
	}

	public String getTopicReference() {
		return topicReference;
	}

	public void setTopicReference(String topicReference) {
		this.topicReference = topicReference;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * The stored column holds the encoded form; code that reads the text field directly, such as
	 * hasValidContent, sees that form rather than this decoded value.
	 */
	public String getText() {
		return CourseSettings.getInstance().decodeExerciseId(this.text,this);
	}

	/**
	 * Encoding takes this exercise as context, so the same text can be stored differently for
	 * different exercises.
	 */
	public void setText(String text) {
		this.text = CourseSettings.getInstance().encodeExerciseId(text,this);
	}

	public String getPlainText() {
		return CourseSettings.getInstance().decodeExerciseId(this.plainText,this);
	}

	public void setPlainText(String plainText) {
		this.plainText = CourseSettings.getInstance().encodeExerciseId(plainText,this);
	}

	/**
	 * Rebuilds the plain-text column by joining, in order: title, each classification name in
	 * brackets, the formatted text, the hint, the explanation, and for each question its cleaned
	 * text followed by its correct answers. Explanation and answers are only added when
	 * CourseAccess.canCorrectExercise allows it.
	 */
	public void buildPlainText() {
		try {
			// explanation and correct answers are only included when this is true
			boolean hasSolutionSubscriptionEntitlement = CourseAccess.canCorrectExercise(this);
			// Buffer only sets the starting capacity; it grows as parts are appended.
			StringBuffer plainTextBuffer = new StringBuffer(100);

			if (getTitle() != null) {
				plainTextBuffer.append(getTitle());
			}

			// getClassifications returns null on a schema error, hence the check.
			List<ILPClassification> classifications = getClassifications();
			if (classifications != null) {
				for (ILPClassification classification : classifications) {
					plainTextBuffer.append(" [" + classification.localizedName() + "] ");
				}
			}

			String text = getText();
			if (text != null) {
				plainTextBuffer.append(" ");
				plainTextBuffer.append(HtmlText.toFormattedText(text));
			}

			if (getHintText() != null) {
				plainTextBuffer.append(" ");
				plainTextBuffer.append(HtmlText.toFormattedText(getHintText()));
			}

			if (hasSolutionSubscriptionEntitlement && getExplanationText() != null) {
				plainTextBuffer.append(" ");
				plainTextBuffer.append(HtmlText.toFormattedText(getExplanationText()));
			}

			// Walks the questions in ZNUMBER order, not the possibly shuffled order.
			for (ILPQuestion question : getQuestions()) {
				if (question.getText() != null) {
					// Removes numeric placeholders such as "{3}" or "{}", named ones such as
					// "${answer_1}", and the literal "|    |" marker, so only readable question
					// text remains.
					String predisplay = HtmlText.toFormattedText(question.getText())
							.replaceAll("\\{[0-9]*\\}", "")
							.replaceAll("\\$\\{[a-zA-Z0-9_]*\\}", "")
							.replace("|    |", "");
					plainTextBuffer.append(" ");
					plainTextBuffer.append(predisplay);
				}

				if (hasSolutionSubscriptionEntitlement)
				{
					for (ILPAnswer answer : question.getCorrectAnswers()) {
						plainTextBuffer.append(" ");
						String answerText=answer.getText();
						// Answers of the form "2=Paris" that start with a digit keep only the part
						// after the first "=", giving "Paris"; answers such as "Paris" or "a=b"
						// are kept whole.
						if (TextUtils.startsWithDigit(answerText) && answerText.contains("=")) answerText=TextUtils.afterFirstMatch(answerText,"=");
						plainTextBuffer.append(HtmlText.toFormattedText(answerText));
					}
				}
			}
			// Goes through setPlainText, so the result is stored encoded like the other text
			// columns.
			setPlainText(plainTextBuffer.toString());
		} catch (Exception e) {
			logger.error("Could not build plain text of exercise: " + this, e);
			// Any failure while collecting parts leaves the column empty instead of holding a
			// partial text.
			plainText = null;
		}
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public DateTime getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(DateTime lastAccess) {
		this.lastAccess = lastAccess;
	}

	/**
	 * Overloads accept java.util.Date and convert it to Joda DateTime, keeping null as null.
	 */
	public void setLastAccess(Date date) {
		this.lastAccess = ( date!=null ? new DateTime(date) : null );
	}

	/**
	 * Null when no type is stored, and also when the stored code has no constant.
	 */
	public ExerciseType getExerciseType() {
		return (type != null) ? ExerciseType.get(type) : null;
	}

	public void setExerciseType(ExerciseType type) {
		this.type = type.getCode();
	}

	/**
	 * As with the type, an unknown stored code resolves to null.
	 */
	public ExerciseSubGroup getSubGroup() {
		return (subGroup != null) ? ExerciseSubGroup.get(subGroup) : null;
	}

	public void setSubGroup(ExerciseSubGroup subGroup) {
		this.subGroup = subGroup.getCode();
	}

	/**
	 * Stores the raw code without checking it against ExerciseSubGroup.
	 */
	public void setSubGroupCode(int subGroupCode) {
		this.subGroup = subGroupCode;
	}

	public DateTime getDueDate() {
		return dueDate;
	}

	public void setDueDate(DateTime dueDate) {
		this.dueDate = dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = ( dueDate!=null ? new DateTime(dueDate) : null );
	}

	public void setProcessedDate(Date processedDate) {
		this.processedDate = ( processedDate!=null ? new DateTime(processedDate) : null );
	}

	public String getHintText() {
		return hintText;
	}

	public void setHintText(String hintText) {
		this.hintText = hintText;
	}

	public Integer getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(Integer difficulty) {
		this.difficulty = difficulty;
	}

	/**
	 * Returns null for codes other than 0, 1, 5, 10 and 15.
	 */
	public ExerciseDifficultyType getExerciseDifficultyType() {
		return (difficulty != null) ? ExerciseDifficultyType.get(difficulty) : null;
	}

	public void setDifficultyType(ExerciseDifficultyType difficultyType) {
		this.difficulty = difficultyType.getCode();
	}

	public Float getRating() {
		return rating;
	}

	public void setRating(Float rating) {
		this.rating = rating;
	}

	/**
	 * The rating type is configured per issue via "exerciseRatingType", given as a constant name;
	 * without that setting the default constant's name is used.
	 */
	public ILPExerciseAnswerRating.ExerciseRatingType getRatingType() {
		return ILPExerciseAnswerRating.ExerciseRatingType
				.valueOf(getIssue().attributeOrPropertyStringForKey_defaultValue("exerciseRatingType",ILPExerciseAnswerRating.ExerciseRatingType.kExerciseRatingTypeDefault.name()));
	}

	public Boolean getRandomized() {
		return randomized;
	}

	/**
	 * Null-safe flag; a null column counts as not randomized.
	 */
	public Boolean isRandomized() {
		return randomized != null && randomized==true;
	}

	public void setRandomized(Boolean randomized) {
		this.randomized = randomized;
	}

	public Integer getRandomId() {
		return randomId;
	}

	public void setRandomId(Integer randomId) {
		this.randomId = randomId;
	}

	/**
	 * A topic whose title is still null is taken to hold only its id and is reloaded through the
	 * topic DAO; a failed refresh is logged and the partly filled topic is returned.
	 */
	public ILPTopic getTopic() {
		if (topic != null && topic.getTitle() == null) {
			try {
				PersistenceManager.getInstance().getTopicDao().refresh(topic);
			} catch (SQLException e) {
				final String errorMessage = String.format(Locale.ENGLISH, "Cannot refresh ILPTopic: %s", e);
				logger.error(errorMessage);
			}
		}

		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	public ILPIssueDef getIssue() {
		return issue;
	}

	public void setIssue(ILPIssueDef issue) {
		this.issue = issue;
	}

	public ILPExercise getParent() {
		return parent;
	}

	public void setParent(ILPExercise parent) {
		this.parent = parent;
	}

	/**
	 * ORMLite sets the collection when the row is loaded through a DAO; for an instance where it
	 * is still null, an empty foreign collection is assigned and refreshed. On SQLException the
	 * error is logged, an internal-error message is shown, and null is returned.
	 */
	public ForeignCollection<ILPExercise> getChildren() {
		if (children == null) {
			try {
				PersistenceManager.getInstance().getExerciseDao().assignEmptyForeignCollection(this, "children");
				children.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exercise.children", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		return children;
	}

	public void setChildren(ForeignCollection<ILPExercise> children) {
		this.children = children;
	}

	/**
	 * Same lazy creation as getChildren; callers such as buildPlainText iterate the result
	 * directly.
	 */
	public ForeignCollection<ILPQuestion> getQuestions() {
		if (questions == null) {
			try {
				PersistenceManager.getInstance().getExerciseDao().assignEmptyForeignCollection(this, "questions");
				questions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exercise.questions", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		return questions;
	}

	/**
	 * Clears the cached question order so the next call to getQuestionsPossiblyRandomized rebuilds
	 * it from the new collection.
	 */
	public void setQuestions(ForeignCollection<ILPQuestion> questions) {
		this.questions = questions;
		this.questionsPossiblyRandomized = null;
	}

	/**
	 * Copies the questions into a list and shuffles it only for single- and multiple-choice
	 * exercises that have the randomized flag and whose first question uses the
	 * question-with-answer or fill-placeholder format. The result is cached, so repeated calls
	 * return the same order.
	 */
	public List<ILPQuestion> getQuestionsPossiblyRandomized() {
		if (questionsPossiblyRandomized == null) {
			List<ILPQuestion> questionsPossiblyRandomizedResult = new ArrayList<ILPQuestion>();
			for (ILPQuestion question : getQuestions()) {
				questionsPossiblyRandomizedResult.add(question);
			}

			// With no questions there is nothing to inspect, so the empty list is cached
			// unchanged.
			if (questionsPossiblyRandomizedResult.size() > 0) {
				ILPQuestion firstQuestion = questionsPossiblyRandomizedResult.get(0);
				boolean isRandomized = false;

				// The format of the first question alone decides for the whole exercise.
				switch (getExerciseType()) {
				case EXERCISE_TYPE_SINGLECHOICE:
				case EXERCISE_TYPE_MULTICHOICE:
					if (isRandomized()) {
						if (firstQuestion.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER)
							|| firstQuestion.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER))
						isRandomized = true;
					}
					break;
				default:
					break;
				}

				if (isRandomized) {
					Collections.shuffle(questionsPossiblyRandomizedResult);
				}
			}

			questionsPossiblyRandomized = questionsPossiblyRandomizedResult;
		}

		return questionsPossiblyRandomized;
	}

	/**
	 * Returns the first question in ZNUMBER order, or null when there are none.
	 */
	public ILPQuestion getFirstQuestion() {
		ILPQuestion result = null;

		// A closeable iterator holds a database cursor, so it is closed in finally even when
		// reading fails; a close error is ignored.
		CloseableIterator<ILPQuestion> iterator = getQuestions().closeableIterator();
		try {
			if (iterator.hasNext()) {
				result = iterator.next();
			}
		}
		finally {
			if (iterator != null) {
				try {
					iterator.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Same lazy creation and error handling as getChildren, for notes ordered by ZNODEINDEX.
	 */
	public ForeignCollection<ILPNote> getNotes() {
		if (notes == null) {
			try {
				PersistenceManager.getInstance().getExerciseDao().assignEmptyForeignCollection(this, "notes");
				notes.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exercise.notes", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		return notes;
	}

	public void setNotes(ForeignCollection<ILPNote> notes) {
		this.notes = notes;
	}

	public String getPresentationProperties() {
		return presentationProperties;
	}

	public void setPresentationProperties(String presentationProperties) {
		this.presentationProperties = presentationProperties;
	}

	public Float getMaxPoints() {
		return maxPoints;
	}

	public void setMaxPoints(Float maxPoints) {
		this.maxPoints = maxPoints;
	}

	/**
	 * False when no type is stored or the code is unknown.
	 */
	public boolean isSupportAutoRating(){
	    if(getExerciseType()!=null) return getExerciseType().isSupportsAutoRating();
		return false;
    }

	/**
	 * Rating is used as a fraction of the maximum: rating 0.75 with maxPoints 4 gives 3.0, with no
	 * maxPoints it gives 0.75, and a null rating gives 0.
	 */
	public float getReachedPoints(){
		if (getRating()==null ) return 0.0f;

		float maxPoints = (getMaxPoints()!=null) ? getMaxPoints() : 1.0f;

		return maxPoints * getRating();
	}

	/**
	 * Rounds through NumberParser.roundToPrecision, for example to a step of 0.5.
	 */
	public float getReachedPointsWithPrecision(float precision) {
		return NumberParser.roundToPrecision(getReachedPoints(), precision);
	}

	/**
	 * Only auto-rated types show points; for the others both formatting methods return an empty
	 * string.
	 */
	public String formatReachedPointsWithMaxDigits(int digits) {
		if(isSupportAutoRating()){
			return NumberParser.formatWithMaxDigits(getReachedPoints(),digits);
		}else{
			return "";
		}
	}

	/**
	 * Uses the same default of 1 as getReachedPoints, so the two values shown together stay
	 * consistent.
	 */
	public String formatMaxPointsWithMaxDigits(int digits) {
		if(isSupportAutoRating()){
			return NumberParser.formatWithMaxDigits((getMaxPoints()!=null) ? getMaxPoints() : 1.0f,digits);
		}else{
			return "";
		}
	}

	/**
	 * Uses the key-based encoding, unlike text and plain text, which use the id-based one.
	 */
	public String getExplanationText() {
		return CourseSettings.getInstance().decodeExerciseKey(this.explanationText,this);
	}

	public void setExplanationText(String explanationText) {
		this.explanationText = CourseSettings.getInstance().encodeExerciseKey(explanationText,this);
	}

	/**
	 * True for eight types: change case, essay, insert element, mark, plain answer, short answer,
	 * sketchpad and SVG edit; the full-screen variants are not included.
	 */
	public boolean isAnswerPopupSupported() {
		return getExerciseType()==ExerciseType.EXERCISE_TYPE_CHANGE_CASE 
				|| getExerciseType()==ExerciseType.EXERCISE_TYPE_ESSAY 
				|| getExerciseType()==ExerciseType.EXERCISE_TYPE_INSERT_ELEMENT 
				|| getExerciseType()==ExerciseType.EXERCISE_TYPE_MARK 
				|| getExerciseType()==ExerciseType.EXERCISE_TYPE_PLAINANSWER 
				|| getExerciseType()==ExerciseType.EXERCISE_TYPE_SHORTANSWER 
				|| getExerciseType()==ExerciseType.EXERCISE_TYPE_SKETCHPAD 
				|| getExerciseType()==ExerciseType.EXERCISE_TYPE_SVG_EDIT;
	}

	/**
	 * Stores a join row between this exercise and the classification; SQL errors go to the caller.
	 */
	public void addClassificationObject(ILPClassification type) throws SQLException {
		ILPExercise_Classification ec=new ILPExercise_Classification(this, type);

		PersistenceManager.getInstance().getExerciseClassificationDao().create(ec);
	}

	/**
	 * Creates the link only if the exercise does not already have a classification of that type
	 * and name. A missing classification is first looked up by name within the course's mandant
	 * and created, with the course's language, if absent. Failures are logged as warnings and not
	 * rethrown.
	 */
	public void linkWithClassificationType_name(ILPClassification.ClassificationType type, String name) {
		try
		{
			ILPClassification linkToExercise = BookRepository.getInstance().findExerciseClassificationByName(type, name, this);
			if (linkToExercise == null)
			{
				// Needs the issue and its course; if either is null the resulting exception is
				// caught below and only logged.
				ILPClassification typeObject = BookRepository.getInstance().findClassificationByName(type, name, getIssue().getCourse().getMandantId());
				if (typeObject == null)
				{
					typeObject = new ILPClassification();
					typeObject.setType(type.getCode());
					typeObject.setName(name);
					typeObject.setMandantId(getIssue().getCourse().getMandantId());
					typeObject.setLanguageCode(getIssue().getCourse().getLanguageCode());
					PersistenceManager.getInstance().getClassificationDao().create(typeObject);
				}
				
				addClassificationObject(typeObject);
			}
		}
		catch (Exception e)
		{
			logger.warn("Could not link topic with classification: " + name, e);
		}
	}

	/**
	 * Null on a schema error, which callers must handle separately from an empty list.
	 */
	public List<ILPClassification> getClassifications()
	{
		try
		{
			return BookRepository.getInstance().findExerciseClassifications(this);
		}
		catch (SchemaException e)
		{
			logger.error("Could not get classifications of exercise: " + this, e);
		}
		
		return null;
	}

	/**
	 * Matches by the classification's type and name, not by object identity.
	 */
	public boolean hasClassification(ILPClassification classification)
	{
		try
		{
			return BookRepository.getInstance().findExerciseClassificationByName(classification.getClassificationType(), classification.getName(), this) != null;
		}
		catch (SchemaException e)
		{
			logger.error("Could not get classifications of exercise: " + this, e);
		}
		
		return false;
	}

	public boolean hasClassificationType(ILPClassification.ClassificationType type)
	{
		try
		{
			return BookRepository.getInstance().findExerciseClassificationOfType(type, this) != null;
		}
		catch (SchemaException e)
		{
			logger.error("Could not get classifications of exercise: " + this, e);
		}
		
		return false;
	}

	/**
	 * Stores a join row linking a resource to this exercise; SQL errors propagate.
	 */
	public void addReferencedResourceObject(ILPResource resource) throws SQLException {
		ILPExercise_Resource er=new ILPExercise_Resource(this, resource);

		PersistenceManager.getInstance().getExerciseResourceDao().create(er);
	}

	/**
	 * Uses the resource list's contains, so a match depends on ILPResource.equals; a schema error
	 * gives false.
	 */
	public boolean hasReferencedResource(ILPResource resource, ILPResource.ResourceReference[] referenceTypes) {
		try
		{
			List<ILPResource> resources = BookRepository.getInstance().findReferencedResources(this, referenceTypes);
			return resources.contains(resource);
		}
		catch (SchemaException e)
		{
			logger.error("Could not get referenced resources of exercise");
		}

		return false;
	}

	/**
	 * Null on a schema error, like getClassifications.
	 */
	public List<ILPResource> getReferencedResources(ILPResource.ResourceReference[] referenceTypes)
	{
		try
		{
			return BookRepository.getInstance().findReferencedResources(this, referenceTypes);
		}
		catch (SchemaException e)
		{
			logger.error("Could not get referenced resources of exercise");
		}
		
		return null;
	}

	/**
	 * Lists this exercise first and the root last: for a child C of B of A it returns [C, B, A].
	 */
	public List<ILPExercise> getAncestorsAndSelf()
	{
		List<ILPExercise> ret = new ArrayList<ILPExercise>();

		ILPExercise moveUpExercise = this;

		while (moveUpExercise != null)
		{
			ret.add(moveUpExercise);

			moveUpExercise = moveUpExercise.getParent();
		}

		return ret;
	}

	/**
	 * Every property accessor goes through this lookup of the presentationProperties string with
	 * TextUtils.getParamValue.
	 */
	private String propertyFor_defaultProperty(String name, String defaultValue)
	{
		return TextUtils.getParamValue(presentationProperties, name, defaultValue, true);
	}

	/**
	 * A missing or blank property is logged as an error and returned as is, possibly null.
	 */
	public String propertyFor(String name)
	{
		String ret = propertyFor_defaultProperty(name, null);
		if (StringUtils.isBlank(ret))
		{
			logger.error(String.format(Locale.ENGLISH,"No property defined for exercise: %s, named: %s", exerciseId, name));
		}

		return ret;
	}

	/**
	 * Blank values give the default; any non-blank value other than "true", ignoring case, parses
	 * to false.
	 */
	public boolean propertyBoolean_defaultValue(String name, boolean defaultValue)
	{
		String ret = propertyFor_defaultProperty(name, null);
		return (StringUtils.isNotBlank(ret)) ? Boolean.parseBoolean(ret) : defaultValue;
	}

	/**
	 * Blank gives the default; non-numeric text makes Float.parseFloat throw NumberFormatException
	 * to the caller.
	 */
	public float propertyFloat_defaultValue(String name, float defaultValue)
	{
		String ret = propertyFor_defaultProperty(name, null);
		return (StringUtils.isNotBlank(ret)) ? Float.parseFloat(ret): defaultValue;
	}

	/**
	 * Blank gives the default; non-integer text such as "3.5" makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int propertyInt_defaultValue(String name, int defaultValue)
	{
		String ret = propertyFor_defaultProperty(name, null);
		return (StringUtils.isNotBlank(ret)) ? Integer.parseInt(ret): defaultValue;
	}

	public String propertyString_defaultValue(String name, String defaultValue)
	{
		String ret = propertyFor_defaultProperty(name, null);
		return (StringUtils.isNotBlank(ret)) ? ret : defaultValue;
	}

	/**
	 * The list is sorted by ascending creation date, so the last element is the most recent
	 * transaction; null when there is none.
	 */
	public ILPSharingTransaction getDefaultTransaction()
	{
		List<ILPSharingTransaction> listofTxWithAnswers = getTransactionWithAnswersForExercise();
		return listofTxWithAnswers.isEmpty() ? null : listofTxWithAnswers.get(listofTxWithAnswers.size()-1);
	}

	public boolean hasSharedAnswers()
	{
		return getTransactionWithAnswersForExercise().size() > 0;
	}

	/**
	 * Checks the raw title, then the raw stored text, then each question's text, and stops at the
	 * first non-empty one; an exercise without any of these has no content.
	 */
	public boolean hasValidContent() {
		if (this.title != null && !this.title.equals("")) {
			return true;
		}
		else if (this.text != null && !this.text.equals("")) {
			return true;
		}
		else {
			// Iterator is closed in finally so that an early return still releases the cursor.
			CloseableIterator<ILPQuestion> iterator = this.getQuestions().closeableIterator();
			try {
				while (iterator.hasNext()) {
					ILPQuestion question = iterator.next();
					if (question.getText() != null && !question.getText().equals("")) {
						return true;
					}
				}
			}
			finally {
				try {
					iterator.close();
				} catch (IOException e) {
				}
			}
		}

		return false;
	}
	
	/**
	 * Collects the sharing transactions of all shared answers to this exercise, with duplicates
	 * removed by the set, and returns them sorted by creation date, oldest first. A schema error
	 * is logged and gives an empty list.
	 */
	public List<ILPSharingTransaction> getTransactionWithAnswersForExercise() 
	{
		Set<ILPSharingTransaction> returnSet = new HashSet<ILPSharingTransaction>();
		
		try
		{
			List<ILPAnswer> mySharedAnswers = BookRepository.getInstance().findExerciseAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_SHARED, this);
			
			for (ILPAnswer oneAnswer : mySharedAnswers) 
			{
				for (ILPSharing oneSharing : oneAnswer.getSharings()) 
				{
					if (oneSharing.getSharingTransaction()!=null) 
					{
						returnSet.add(oneSharing.getSharingTransaction());
					}
				}
			}
		}
		catch (SchemaException e)
		{
			logger.warn("Could not fetch sharing transactions for exercise " + this + ", reason: " + e);
		}
		
		// The set has no order, so the sort is what gives getDefaultTransaction its meaning.
		ArrayList<ILPSharingTransaction> returnList = new ArrayList<ILPSharingTransaction>(returnSet);
		Collections.sort(returnList, new Comparator<ILPSharingTransaction>()
		{
			@Override
			public int compare(ILPSharingTransaction o1,	ILPSharingTransaction o2)
			{
				// Assumes every collected transaction has a creation date.
				return o1.getCreationDate().compareTo(o2.getCreationDate());
			}
		});
		
		return returnList;
	}
	
	/**
	 * Adds exerciseId and issue to the superclass hash, matching the fields compared in equals.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((exerciseId == null) ? 0 : exerciseId.hashCode());
		result = prime * result + ((issue == null) ? 0 : issue.hashCode());
		return result;
	}
	
	/**
	 * Besides the superclass check, two exercises are equal when exerciseId and issue match, with
	 * null matching only null.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPExercise other = (ILPExercise) obj;
		if (exerciseId == null) {
			if (other.exerciseId != null)
				return false;
		} else if (!exerciseId.equals(other.exerciseId))
			return false;
		if (issue == null) {
			if (other.issue != null)
				return false;
		} else if (!issue.equals(other.issue))
			return false;
		return true;
	}
	
	/**
	 * Uses getExerciseType, so an unknown code prints as null; pk comes from the superclass.
	 */
	@Override
	public String toString() {
		return 
		"ILPExercise [" +
		"exerciseId="+exerciseId+
		", reference="+reference+
		", title="+title+
		", type="+getExerciseType()+
		", pk="+pk+
		"]";
	}

	public Integer getBookmarkColorIndex()
	{
		return bookmarkColorIndex;
	}

	public void setBookmarkColorIndex(Integer bookmarkColorIndex)
	{
		this.bookmarkColorIndex = bookmarkColorIndex;
	}

	/**
	 * Any color index, including 0, counts as bookmarked.
	 */
	public boolean isBookmarked() {
		return bookmarkColorIndex != null;
	}

	/**
	 * Turning the bookmark on always sets color index 1, replacing any other color; turning it off
	 * clears the index.
	 */
	public void setBookmarked(boolean bookmarked){
		if (bookmarked) {
			setBookmarkColorIndex(1);
		} else {
			setBookmarkColorIndex(null);
		}
	}

}
