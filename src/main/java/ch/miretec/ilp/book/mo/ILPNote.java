/*
 * ORMLite entity for one note row (summary, side note, highlight, editable field or annotated
 * image) attached to a topic or an exercise. Colour is stored as an index into AnnotationColor
 * plus an optional alpha. The type is a one-letter code read through NoteType, and the content
 * type is an integer read through ContentType. The links and sharings collections are created on
 * demand through the note DAO when ORMLite has not filled them. Issue, referencing id, title and
 * level are taken from the topic first and from the exercise only when there is no topic.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.joda.time.DateTime;

@SuppressWarnings("javadoc")
@DatabaseTable(tableName = ILPNote.TABLE_NAME)
public class ILPNote extends AbstractSharingModel {

	/**
	 * Passes the prefix "label.noteType." and the note type code to AuthSettings.getTextWithSuffix
	 * to get the localized label.
	 */
	public static String localizedNoteType(String noteType) {
		return AuthSettings.getTextWithSuffix("label.noteType.", noteType);
	}

	private static Logger logger = Logger.getLogger(ILPNote.class);

	public static final String TABLE_NAME = "ZILPNOTE";

	public static final String ACCESSPATH_FIELD_NAME = "ZACCESSPATH";
	public static final String ALPHA_FIELD_NAME = "ZALPHA";
	public static final String CHECKED_FIELD_NAME = "ZCHECKED";
	public static final String COLOR_FIELD_NAME = "ZCOLOR";
	public static final String COLOR_INDEX_FIELD_NAME = "ZCOLORINDEX";
	public static final String CONTENTTYPE_FIELD_NAME = "ZCONTENTTYPE";
	public static final String DATE_FIELD_NAME = "ZDATE";
	public static final String EXERCISE_FK_FIELD_NAME = "ZEXERCISE2";
	public static final String KEY_FIELD_NAME = "ZKEY";
	public static final String LASTUPDATE_FIELD_NAME = "ZLASTUPDATE";
	public static final String NODEINDEX_FIELD_NAME = "ZNODEINDEX";
	public static final String NOTEDELETED_FIELD_NAME = "ZNOTEDELETED";
	public static final String PRESENTATIONSTYLE_FIELD_NAME = "ZPRESENTATIONSTYLE";
	public static final String TEXT_FIELD_NAME = "ZTEXT";
	public static final String TITLE_FIELD_NAME = "ZTITLE";
	public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";
	public static final String TYPE_FIELD_NAME = "ZTYPE";

	@DatabaseField(columnName = ACCESSPATH_FIELD_NAME, index = true, canBeNull = true)
	private String accessPath;
	@DatabaseField(columnName = ALPHA_FIELD_NAME, canBeNull = true)
	private Float alpha;
	@DatabaseField(columnName = CHECKED_FIELD_NAME, canBeNull = true)
	private Boolean checked;
	@DatabaseField(columnName = COLOR_FIELD_NAME, canBeNull = true)
	@Deprecated
	private String color;
	@DatabaseField(columnName = COLOR_INDEX_FIELD_NAME, canBeNull = true)
	private Integer colorIndex;
	@DatabaseField(columnName = CONTENTTYPE_FIELD_NAME, canBeNull = true)
	private Integer contentType;
	@DatabaseField(columnName = DATE_FIELD_NAME, canBeNull = true)
	private DateTime date;
	@ForeignCollectionField
	private ForeignCollection<ILPLink> links;
	@DatabaseField(columnName = KEY_FIELD_NAME, index = true, canBeNull = true)
	private String key;
	@DatabaseField(columnName = LASTUPDATE_FIELD_NAME, canBeNull = true)
	private DateTime lastUpdate;
	@DatabaseField(columnName = NODEINDEX_FIELD_NAME, index = true, canBeNull = true)
	private Integer nodeIndex;
	@DatabaseField(columnName = NOTEDELETED_FIELD_NAME, index = true, canBeNull = true)
	private Boolean noteDeleted;
	@DatabaseField(columnName = PRESENTATIONSTYLE_FIELD_NAME, canBeNull = true)
	private String presentationStyle;
	@DatabaseField(columnName = TEXT_FIELD_NAME, canBeNull = true)
	private String text;
	@DatabaseField(columnName = TITLE_FIELD_NAME, canBeNull = true)
	private String title;
	/**
	 * The only column declared not null, so a type code must be set before the note is inserted.
	 */
	@DatabaseField(columnName = TYPE_FIELD_NAME, index = true, canBeNull = false)
	private String type;

	/**
	 * foreignAutoRefresh makes ORMLite load the whole topic when the note is read, following
	 * nested foreign objects up to three levels deep; the exercise below works the same way.
	 */
	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPTopic topic;
	@DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPExercise exercise;

	/**
	 * Needs a non-null accessPath. The path is split on a literal pipe, which is escaped because
	 * split takes a regex, and the parent of the first segment is returned. Null comes back only
	 * when the path is made up of pipes alone, because split then drops every empty segment.
	 */
	public String extractParagraphFromAccessPath() {
		String[] pathparts = accessPath.split("\\|");
		if (pathparts.length > 0) {
			return TextUtils.parentPath(pathparts[0]);
		}
		return null;
	}

	/**
	 * An attributed to show a "tick" icon to mark completed tasks, issues
	 */
	public Boolean isChecked() {
		// An unset flag counts as not checked, so callers get false instead of null.
		return (checked != null) && (checked);
	}

	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	public Integer getNodeIndex() {
		return nodeIndex;
	}

	public void setNodeIndex(Integer nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	public DateTime getDate() {
		return date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public void setDate(Date date) {
		// Converts to a Joda DateTime; null clears the date. The setLastUpdate(Date) overload
		// below follows the same rule.
		this.date = date != null ? new DateTime(date) : null;
	}

	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLastUpdate(Date date) {
		lastUpdate = date != null ? new DateTime(date) : null;
	}

	public String getAccessPath() {
		return accessPath;
	}

	public void setAccessPath(String accessPath) {
		this.accessPath = accessPath;
	}

	/**
	 * Returns null when no colour index is stored. Otherwise it builds a colour from the
	 * configured hex of the annotation colour and applies the stored alpha if there is one.
	 */
	public UIColor uiColor() {
		if (colorIndex != null) {
			UIColor uicolor = UIColor.fromHex(getAnnotationColor().getHexString());
			if (getAlpha() != null) {
				uicolor.setAlpha(getAlpha());
			}
			return uicolor;
		} else {
			return null;
		}
	}

	/**
	 * Snaps an arbitrary colour to the nearest of the four annotation colours and keeps its alpha
	 * separately. The argument must not be null.
	 */
	public void setUiColor(UIColor uicolor) {
		setAnnotationColor(AnnotationColor.get(uicolor));
		setAlpha(uicolor.getAlpha());
	}

	@Deprecated
	public String getColor() {
		// When no legacy colour is stored, one is derived from the annotation colour as a CSV
		// string, using the marker palette for highlights and the side-note palette for side
		// notes. It is cached in the field. Other note types keep null.
		if (color == null) {
			if (getNoteType().equals(NoteType.NOTE_TYPE_HIGHLIGHT)) {
				color = getAnnotationColor().oldMarkerColor().toCsvString();
			} else if (getNoteType().equals(NoteType.NOTE_TYPE_SIDENOTE)) {
				color = getAnnotationColor().oldSidenoteColor().toCsvString();
			}
		}
		return color;
	}

	@Deprecated
	public void setColor(String color) {
		this.color = color;
	}

	// 1|2|3|4
	public Integer getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(Integer colorIndex) {
		this.colorIndex = colorIndex;
	}

	/**
	 * A missing index becomes 0, which has no enum constant, so AnnotationColor.get falls back to
	 * colour 1. Any unknown code falls back the same way.
	 */
	public AnnotationColor getAnnotationColor() {
		Integer index = getColorIndex();
		if (index == null) {
			index = 0;
		}
		return AnnotationColor.get(index);
	}

	public void setAnnotationColor(AnnotationColor color) {
		// A null colour leaves the existing index unchanged.
		if (color != null) {
			setColorIndex(color.getCode());
		}
	}

	public Float getAlpha() {
		return alpha;
	}

	public void setAlpha(Float alpha) {
		this.alpha = alpha;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		// The literal string "null" is treated as no title, and the field itself is cleared the
		// first time it is read.
		if ("null".equals(title)) {
			title = null;
		}
		return title;
	}

	public void setTitle(String title) {
		this.title = "null".equals(title) ? null : title;
	}

	public String getTitlePlainText() {
		return getTitle() != null ? HtmlText.toPlainText(getTitle()) : "";
	}

	/**
	 * Fallback order: the title, then the text cut to 20 characters for plain-text side notes,
	 * then the formatted date, and finally "-".
	 */
	public String getAnyTitle() {
		if (StringUtils.isNotEmpty(getTitle())) {
			return getTitle();
		} else if ((getNoteType() == NoteType.NOTE_TYPE_SIDENOTE) && (getContentTypeEnum() == ContentType.CONTENT_TYPE_PLAIN_TEXT)
				&& (StringUtils.isNotEmpty(text))) {
			return TextUtils.abbreviate(text, 20);
		} else if (date != null) {
			return NumberParser.formatDate(date.toDate());
		} else {
			return "-";
		}
	}

	/**
	 * String code for the NoteType, @see {@link ch.miretec.ilp.book.mo.ILPNote.NoteType}
	 */
	@Deprecated
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * NoteType-enumeration for the String-code, @see {@link ch.miretec.ilp.book.mo.ILPNote.NoteType}
	 */
	public NoteType getNoteType() {
		// Returns null for a code that has no NoteType constant.
		return NoteType.get(type);
	}

	public void setNoteType(NoteType type) {
		this.type = type.getCode();
	}

	/**
	 * Content code for the ContentType, @see {@link ch.miretec.ilp.book.mo.ILPNote.ContentType}
	 */
	public Integer getContentType() {
		return contentType;
	}

	public void setContentType(Integer contentType) {
		this.contentType = contentType;
	}

	/**
	 * ContentType-enumeration for the int-code, @see {@link ch.miretec.ilp.book.mo.ILPNote.ContentType}
	 */
	public ContentType getContentTypeEnum() {
		// An unset content type reads as CONTENT_TYPE_NONE. An integer with no matching constant
		// gives null.
		if (contentType != null) {
			return ContentType.get(contentType);
		} else {
			return ContentType.CONTENT_TYPE_NONE;
		}
	}

	public void setContentTypeEnum(ContentType contentType) {
		this.contentType = contentType.getCode();
	}

	public String getPresentationStyle() {
		return presentationStyle;
	}

	public JSONObject getPresentationStyleJsonObject() {
		// Bad JSON is logged as a warning and an empty object is returned, so callers never get
		// null or an exception here.
		JSONObject result = new JSONObject();
		if ((presentationStyle != null) && (!TextUtils.isEmpty(presentationStyle))) {
			try {
				result = new JSONObject(presentationStyle);
			} catch (org.json.JSONException e) {
				logger.warn(
						String.format(
								Locale.ENGLISH,
								"Could not create JSONObject from given string: %s. Empty JSONObject returned",
								presentationStyle),
						e);
			}
		}
		return result;
	}

	public void setPresentationStyle(String presentationStyle) {
		this.presentationStyle = presentationStyle;
	}

	public ILPAnnotationPresentationStyle getAnnotationPresentationStyle() {
		// Builds the style from the parsed JSON; a missing or malformed style string gives a style
		// built from an empty object.
		return new ILPAnnotationPresentationStyle(getPresentationStyleJsonObject());
	}

	public void setAnnotationPresentationStyle(ILPAnnotationPresentationStyle annotationPresentationStyle) {
		setPresentationStyle(annotationPresentationStyle.getJsonString());
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Boolean getNoteDeleted() {
		return noteDeleted;
	}

	public boolean isDeleted() {
		// Soft-delete flag: an unset value counts as not deleted.
		return (this.noteDeleted != null) && this.noteDeleted;
	}

	public void setNoteDeleted(Boolean markForDelete) {
		this.noteDeleted = markForDelete;
	}

	public ILPTopic getTopic() {
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	public ILPExercise getExercise() {
		return exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	public ILPIssueDef getIssue() {
		// A topic takes precedence, so a note linked to both reports the topic's issue.
		if (this.topic != null) {
			return this.topic.getIssue();
		} else if (this.exercise != null) {
			return this.exercise.getIssue();
		}
		return null;
	}

	public ForeignCollection<ILPLink> getLinks() {
		// Notes that ORMLite has not loaded, such as new ones, have no collection. The note DAO
		// assigns an empty one to the field named "links", and that string must match the field
		// name. The refresh then loads any stored rows. If this fails, the error is logged and
		// null is returned.
		if (links == null) {
			try {
				PersistenceManager.getInstance().getNoteDao().assignEmptyForeignCollection(this, "links");
				links.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for note.links", e);
			}
		}
		return links;
	}

	public boolean hasLinks() {
		// Goes through getFirstLink, which never creates the collection, so a note whose links
		// were never initialised reports false.
		return (getFirstLink() != null);
	}

	public void setLinks(ForeignCollection<ILPLink> links) {
		this.links = links;
	}

	public void addLinksObject(ILPLink link) {
		getLinks().add(link);
	}

	public void removeLinksObject(ILPLink link) {
		getLinks().remove(link);
	}

	public void removeAllLinksObjects() {
		// Links are copied into a list first so that the removals do not run while an iterator
		// over the collection is still open.
		List<ILPLink> temp = new ArrayList<ILPLink>();
		for (ILPLink link : this.getLinks()) {
			temp.add(link);
		}
		for (ILPLink link : temp) {
			getLinks().remove(link);
		}
	}

	/**
	 * Reads only the first element and closes the closeable iterator in finally so the underlying
	 * query is released. Any exception and a null collection both give null.
	 */
	public ILPLink getFirstLink() {
		CloseableIterator<ILPLink> iter = null;
		try {
			if (links != null) {
				iter = links.closeableIterator();
				if (iter.hasNext()) {
					return iter.next();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (iter != null) {
				try {
					iter.close();
				} catch (IOException e) {
					// ignore this
				}
			}
		}
	}

	@Override
	public String toString() {
		// Uses the raw title field, so a stored "null" string shows as is.
		return "ILPNote [title= " + title + ", type=" + type + ", contentType=" + contentType + ", pk=" + pk + "]";
	}

	@Override
	public ForeignCollection<ILPSharing> getSharings() {
		// Same lazy set-up as getLinks, but a failure also shows the internal-error message
		// through the application menu.
		if (sharings == null) {
			try {
				PersistenceManager.getInstance().getNoteDao().assignEmptyForeignCollection(this, "sharings");
				sharings.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for sharings", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError", new Object[0]);
			}
		}
		return sharings;
	}

	/**
	 * Topic access path, otherwise exercise id, otherwise an empty string; a null value on the
	 * chosen model also gives "".
	 */
	public String getReferencingModelId() {
		if (getTopic() != null) {
			return (getTopic().getAccessPath() != null) ? getTopic().getAccessPath() : "";
		} else if (getExercise() != null) {
			return (getExercise().getExerciseId() != null) ? getExercise().getExerciseId() : "";
		} else {
			return "";
		}
	}

	public String getReferencingModelTitle() {
		if (getTopic() != null) {
			return (getTopic().getTitle() != null) ? getTopic().getTitle() : "";
		} else if (getExercise() != null) {
			return (getExercise().getTitle() != null) ? getExercise().getTitle() : "";
		} else {
			return "";
		}
	}

	/**
	 * Level of the topic, else of the exercise; 0 when the note has neither.
	 */
	public Integer getLevel() {
		if (getTopic() != null) {
			return getTopic().getLevel();
		} else if (getExercise() != null) {
			return getExercise().getLevel();
		} else {
			return 0;
		}
	}

	/**
	 * Four fixed highlight colours. Each has a numeric code stored in the colour index column, a
	 * localization key, a CSS class and the application property key for its hex value.
	 */
	public enum AnnotationColor {
		ANNOTATION_COLOR_1(1, "annotation.label.color.1", "annotationColor1", "ILPBook.annotation.color.1.hex"),
		ANNOTATION_COLOR_2(2, "annotation.label.color.2", "annotationColor2", "ILPBook.annotation.color.2.hex"),
		ANNOTATION_COLOR_3(3, "annotation.label.color.3", "annotationColor3", "ILPBook.annotation.color.3.hex"),
		ANNOTATION_COLOR_4(4, "annotation.label.color.4", "annotationColor4", "ILPBook.annotation.color.4.hex");

		/**
		 * Maps each code to its constant. It is filled by the static block, which runs after all
		 * constants exist.
		 */
		private final static Map<Integer, AnnotationColor> lookup = new HashMap<Integer, AnnotationColor>();

		static {
			for (AnnotationColor s : EnumSet.allOf(AnnotationColor.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private String hexColor;
		private int code;
		private String localizable;
		private String cssClass;

		AnnotationColor(int code, String localizableKey, String cssClass, String hex) {
			// The hex value is read from AppProperties when the enum class is first initialised,
			// so the properties must be available before any note colour is used.
			this.hexColor = AppProperties.getInstance().getRequiredString(hex);
			this.code = code;
			this.localizable = localizableKey;
			this.cssClass = cssClass;
		}

		public int getCode() {
			return code;
		}

		public String getLocalizable() {
			return localizable;
		}

		public String getCssClass() {
			return this.cssClass;
		}

		public String getHexString() {
			return this.hexColor;
		}

		public String formatHexStringWithAlpha(float alpha) {
			// Scales alpha from 0..1 to 0..255 and truncates it. For example, 0.5 gives 127
			// ("7f"), and 0.02 gives 5, which is padded to "05" and appended to the hex colour.
			String aHex = Integer.toHexString((int) (alpha * 255f));
			// keep the alpha part two digits wide
			if (aHex.length() < 2) {
				aHex = "0" + aHex;
			}
			return getHexString() + aHex;
		}

		/**
		 * Unknown codes, including 0, resolve to colour 1.
		 */
		public static AnnotationColor get(int colorCode) {
			AnnotationColor color = lookup.get(colorCode);
			return (color == null) ? ANNOTATION_COLOR_1 : color;
		}

		/**
		 * A minDistance of -1 marks that no candidate has been measured yet. Because the
		 * comparison is strict, the earlier colour wins a tie.
		 */
		public static AnnotationColor get(UIColor uicolor) {
			AnnotationColor result = ANNOTATION_COLOR_1;
			float minDistance = -1;
			for (AnnotationColor annotationColor : AnnotationColor.values()) {
				float distance = uicolor.distance(UIColor.fromHex(annotationColor.getHexString()));
				if ((minDistance < 0) || (minDistance > distance)) {
					minDistance = distance;
					result = annotationColor;
				}
			}
			return result;
		}

		public static AnnotationColor annotationColorFromColorString(String color) {
			if (StringUtils.isNotEmpty(color)) {
				// A non-empty CSV colour is parsed and snapped to the nearest annotation colour; a
				// null or empty string gives colour 1.
				return AnnotationColor.get(UIColor.parseCsv(color));
			} else {
				return AnnotationColor.ANNOTATION_COLOR_1;
			}
		}

		@Deprecated
		public UIColor oldMarkerColor() {
			// Legacy colour looked up by name in CourseSettings for this annotation colour.
			// oldSidenoteColor below does the same with the side-note names.
			return UIColor.fromString(CourseSettings.getInstance().getMarkerColorName(this));
		}

		@Deprecated
		public UIColor oldSidenoteColor() {
			return UIColor.fromString(CourseSettings.getInstance().getNoteColorName(this));
		}
	}

	public enum NoteType {
		/**
		 * The code is the value stored in the type column; NOTE_TYPE_UNDEFINED uses the empty
		 * string.
		 */
		NOTE_TYPE_UNDEFINED(""), NOTE_TYPE_SUMMARY("S"), NOTE_TYPE_SIDENOTE("N"), NOTE_TYPE_HIGHLIGHT("H"), NOTE_TYPE_EDITABLE_FIELD("E"), NOTE_TYPE_ANNOTATED_IMAGE(
				"A");

		private final static Map<String, NoteType> lookup = new HashMap<String, ILPNote.NoteType>();

		static {
			for (NoteType s : EnumSet.allOf(NoteType.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private String code;

		NoteType(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

		public static NoteType get(String code) {
			// Returns null for a null or unknown code.
			return lookup.get(code);
		}
	}

	public enum ContentType {
		/**
		 * The integer is the value stored in the content type column, 0 to 6. The second argument
		 * is a CSS class and the third a short name.
		 */
		CONTENT_TYPE_NONE(0, "noteContentTypeNone", "none"), CONTENT_TYPE_PLAIN_TEXT(1, "noteContentTypePlainText", "plain"), CONTENT_TYPE_RICH_TEXT(2,
				"noteContentTypeRichText",
				"rich"), CONTENT_TYPE_LINK_TEXT(3, "noteContentTypeLinkText", "file"), CONTENT_TYPE_DRAWING_TEXT(4, "noteContentTypeDrawingText", "draw"), CONTENT_TYPE_EDITABLE_TEXT_ENTRY(
				5, "noteContentTypeEditableTextEntry", "editableTextEntry"), CONTENT_TYPE_EDITABLE_CHECKBOX(6, "noteContentEditableCheckbox", "editableCheckbox");

		private final static Map<Integer, ContentType> lookup = new HashMap<Integer, ILPNote.ContentType>();

		static {
			for (ContentType s : EnumSet.allOf(ContentType.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private int code;
		private String cssClass;
		private String shortName;

		ContentType(int code, String cssClass, String shortName) {
			this.code = code;
			this.cssClass = cssClass;
			this.shortName = shortName;
		}

		public int getCode() {
			return code;
		}

		public static ContentType get(int code) {
			return lookup.get(code);
		}

		public static ContentType get(String code) {
			// Throws NumberFormatException when the string is not an integer.
			int icode = Integer.parseInt(code);
			return lookup.get(icode);
		}

		public String getCssClass() {
			return cssClass;
		}

		public String getShortName() {
			return shortName;
		}
	}
}
