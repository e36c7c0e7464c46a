/*
 * ORMLite entity for one key/value setting row that can be tied to a course and carries an integer
 * target code read through TargetType. The value is stored as text, and the typed accessors parse
 * it each time they are called. The course is a foreign field without auto-refresh and is loaded
 * on first access when only its id is present.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

@SuppressWarnings("javadoc")
@DatabaseTable(tableName = ILPProperty.TABLE_NAME)
public class ILPProperty extends AbstractCoreDataModel {
	private static Logger logger = Logger.getLogger(ILPProperty.class);

	public static final String TABLE_NAME = "ZILPPROPERTY";

	public static final String COURSE_FK_FIELD_NAME = "ZCOURSE";
	public static final String KEY_FIELD_NAME = "ZKEY";
	public static final String TARGET_FIELD_NAME = "ZTARGET";
	public static final String VALUE_FIELD_NAME = "ZVALUE";

	@DatabaseField(columnName = TARGET_FIELD_NAME, canBeNull = true, index = true)
	private Integer target;
	@DatabaseField(columnName = KEY_FIELD_NAME, canBeNull = false, index = true)
	private String key;
	@DatabaseField(columnName = COURSE_FK_FIELD_NAME, foreign = true, index = true)
	private ILPCourseDef course;
	@DatabaseField(columnName = VALUE_FIELD_NAME, canBeNull = true)
	private String value;

	public Integer getTarget() {
		return target;
	}

	public void setTarget(Integer target) {
		this.target = target;
	}

	public TargetType getTargetType() {
		return TargetType.fromCode(target);
	}

	/**
	 * Writes the same target column as setTarget.
	 */
	public void setType(Integer type) {
		this.target = type;
	}

	public void setTargetType(TargetType type) {
		target = type.getCode();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public ILPCourseDef getCourse() {
		// An unloaded foreign course carries only its key, so a null courseId triggers a refresh
		// through the course DAO. If the refresh fails, the error is logged and the partly filled
		// object is returned.
		if (course != null) {
			if (course.getCourseId() == null) {
				try {
					PersistenceManager.getInstance().getCourseDefDao()
							.refresh(course);
				} catch (SQLException e) {
					String message = String.format(
							Locale.ENGLISH,
							"Cannot refresh the Course on property. Message: %s ",
							e);
					logger.error(message);
				}
			}
		}
		return course;
	}

	public void setCourse(ILPCourseDef course) {
		this.course = course;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean boolValue() {
		// Null when no value is stored. Otherwise true only for "true" in any letter case, and
		// false for any other text.
		return (value != null) ? Boolean.parseBoolean(value) : null;
	}

	public Integer intValue() {
		// Throws NumberFormatException for non-numeric text; floatValue does the same for text
		// that is not a float.
		return (value != null) ? Integer.parseInt(value) : null;
	}

	public Float floatValue() {
		return (value != null) ? Float.parseFloat(value) : null;
	}
	
	public String stringValue() {
		return value;
	}

}
