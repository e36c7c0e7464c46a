/*
 * An ORMLite-mapped classification row with a type code, name, optional mandant id and language
 * code, plus a nested enum that maps integer codes to classification types. Getters lazily load
 * the row through the classification DAO while the name is still null, so an instance holding only
 * its key fills itself on first read. Localized labels come from AuthSettings, keyed by name or
 * type code. Related-entity queries delegate to PersistenceManager; on SQL failure they log and
 * return null.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = ILPClassification.TABLE_NAME)
public class ILPClassification extends AbstractCoreDataModel implements Comparable<ILPClassification> {
	public static final String TABLE_NAME = "ZILPCLASSIFICATION";
	public static final String TYPE_FIELD_NAME = "ZTYPE";
	public static final String NAME_FIELD_NAME = "ZNAME";
	public static final String MANDANTID_FIELD_NAME = "ZMANDANTID";
	public static final String LANGUAGECODE_FIELD_NAME = "ZLANGUAGECODE";
	/**
	 * Length limit for localizedTypeAbbrev: an 8-character label is cut to its first 5 characters,
	 * while shorter labels pass through unchanged.
	 */
	private static final int MAX_LOCALIZED_TYPE_LENGTH = 5;
	
	public static final String CLASSIFICATION_TYPE_XML_EXPORT_PREFIX = "classificationType_";
	
	private static Logger logger = Logger.getLogger(ILPClassification.class);
	
	public static enum ClassificationType {
		CLASSIFICATION_TYPE_NONE(0),
		CLASSIFICATION_TYPE_ASPECT(1),
		CLASSIFICATION_TYPE_CATEGORY(2),
		CLASSIFICATION_TYPE_LOCATION(3),
        CLASSIFICATION_TYPE_EXERCISE_CATEGORY(4);
		
		private int code;
		
		private static final Map<Integer, ClassificationType> lookup = new HashMap<Integer, ClassificationType>();
		
		static {
			for (ClassificationType s : EnumSet.allOf(ClassificationType.class)) {
				lookup.put(s.getCode(), s);
			}
		}
		
		private ClassificationType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public static ClassificationType get(int code) {
			return lookup.get(code);
		}
		
		/**
		 * Integer.parseInt throws NumberFormatException on non-numeric text; "3" resolves to
		 * CLASSIFICATION_TYPE_LOCATION.
		 */
		public static ClassificationType get(String value) {
			int code = Integer.parseInt(value);
			return lookup.get(code);
		}
	}
	
	@DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false, index = true)
	private Integer type;
	
	@DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = false, index = true)
	private String name;
	
	@DatabaseField(columnName = MANDANTID_FIELD_NAME, canBeNull = true, index = true)
	private String mandantId;
	
	@DatabaseField(columnName = LANGUAGECODE_FIELD_NAME, canBeNull = true, index = true)
	private String languageCode;
	
	public Integer getType() {
		refreshObject();
		return type;
	}

	public ClassificationType getClassificationType() {
		// The Integer is unboxed to call get(int), so a null type throws NullPointerException here
		// instead of returning null.
		return ClassificationType.get(getType());
	}
	
	public void setType(Integer type) {
		this.type = type;
	}
	
	public void setClassificationType(ClassificationType type) {
	    this.type = type.getCode();
	}

	public String getName() {
		refreshObject();
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMandantId() {
		refreshObject();
		return mandantId;
	}

	public void setMandantId(String mandantId) {
		this.mandantId = mandantId;
	}

	public String getLanguageCode() {
		refreshObject();
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	
	public String localizedName() {
		refreshObject();
		String loc = AuthSettings.getTextWithSuffix("label.classification.", name);
		// A result that still starts with the key prefix is treated as a missing translation, and
		// the raw name is shown instead.
		return loc.startsWith("label.classification") ? name : loc;
	}
	
	// Loads the fields from the database if this object has not been populated yet
	private void refreshObject() {
		// The name column is non-null in the table, so a null name marks an unloaded object; if
		// the refresh fails, the error is logged and the fields stay null.
		if (name == null) {
			try {
				PersistenceManager.getInstance().getClassificationDao().refresh(this);
			} catch (SQLException e) {
				logger.error("Could not refresh classification: " + this, e);
			}
		}
	}
	
	public String localizedType() {
		refreshObject();
		// The key suffix is the numeric code, e.g. type 2 gives suffix "2"; unlike localizedName
		// there is no fallback, so a missing translation is returned as is.
		return AuthSettings.getTextWithSuffix("label.classification.", String.format(Locale.ENGLISH, "%s", type));
	}
	
	public String localizedTypeAbbrev() {
		String loc = localizedType();
		return loc.length() > MAX_LOCALIZED_TYPE_LENGTH ? loc.substring(0, MAX_LOCALIZED_TYPE_LENGTH) : loc; 
	}
	
	@Override
	public int compareTo(ILPClassification classification) {
		int e = 0;
		// Orders by name only, via getters that may load either object; two classifications with
		// equal names compare as 0.
		e = this.getName().compareTo(classification.getName());
		return e;
	}
	
	/**
	 * Returns null rather than an empty list when the query fails, so callers must check for null.
	 */
	public List<ILPExercise> getRelatedExercises(final String language, ILPExercise.ExerciseGroup group, ILPIssueDef issueDef) {
	    try {
	        return PersistenceManager.getInstance().findExercises(this, language, group, issueDef);
	    } catch (SQLException e) {
	        logger.error("Could not fetch exercises of classification: " + this, e);
	        return null;
	    }
	}
	
	/**
	 * Same null-on-failure contract as getRelatedExercises.
	 */
	public List<ILPTopic> getRelatedTopics(ILPIssueDef issueDef) {
		try {
			return PersistenceManager.getInstance().findTopicsByClassificationAndIssue(this, issueDef);
		} catch (SQLException e) {
			logger.error("Could not fetch topics of classification: " + this, e);
			return null;
		}
	}
	
	/**
	 * Same null-on-failure contract as getRelatedExercises.
	 */
	public List<ILPCourseDef> getRelatedCourses() {
		try {
			return PersistenceManager.getInstance().findCoursesByClassification(this);
		} catch (SQLException e) {
			logger.error("Could not fetch courses of classification: " + this, e);
			return null;
		}
	}
	
	/**
	 * Same null-on-failure contract as getRelatedExercises.
	 */
	public List<ILPIssueDef> getRelatedIssues() {
		try {
			return PersistenceManager.getInstance().findIssuesByClassification(this);
		} catch (SQLException e) {
			logger.error("Could not fetch issues of classification: " + this, e);
			return null;
		}
	}
	
}
