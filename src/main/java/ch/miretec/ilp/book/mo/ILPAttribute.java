package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

/*
 * This is the DO object for the ILP core data table. It inherits the common
 * fields from AbstractCoreDataModel.
 */
@DatabaseTable(tableName = ILPAttribute.TABLE_NAME)
public class ILPAttribute extends AbstractCoreDataModel {

	// TABLE FIELDS
	// FK
	public static final String ISSUEDEF_FK_FIELD_NAME = "ZISSUE";
	public static final String KEY_FIELD_NAME = "ZKEY";
	public static final String TABLE_NAME = "ZILPATTRIBUTE";
	// FK
	public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";

	public static final String VALUE_FIELD_NAME = "ZVALUE";

	private static Logger logger = Logger.getLogger(ILPAttribute.class);
	
	/**
	 * Not auto-refreshed, so a loaded attribute may hold a topic with only its id set.
	 */
	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, index = true)
	private ILPTopic topic;

	@DatabaseField(columnName = ISSUEDEF_FK_FIELD_NAME, foreign = true, index = true)
	private ILPIssueDef issueDef;

	public ILPAttribute() {
	}

	/**
	 * A null title is taken to mean the topic is not loaded yet. A topic whose title really is
	 * null is refreshed on every call. If the refresh fails, the error is logged and the partly
	 * filled object is returned.
	 */
	public ILPTopic getTopic() {
		
		/*
		 * the inner entity may be lazy loaded and then is not populated
		 */
		if (topic != null && topic.getTitle() == null)
			try {
				PersistenceManager.getInstance().getTopicDao().refresh(topic);
			} catch (SQLException ex) {
				String msg = String.format(Locale.ENGLISH, "Cannot refresh the topic on property. Message: %s ", ex);
				logger.error(msg);
			}
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}
	
	/**
	 * Same rule as getTopic, with a null issue id as the sign that the issue is not loaded.
	 */
	public ILPIssueDef getIssueDef() {
		
		/*
		 * the inner entity may be lazy loaded and then is not populated
		 */
		if (issueDef != null && issueDef.getIssueId() == null)
			try {
				PersistenceManager.getInstance().getIssueDefDao().refresh(issueDef);
			} catch (SQLException ex) {
				String msg = String.format(Locale.ENGLISH, "Cannot refresh the issue on property. Message: %s ", ex);
				logger.error(msg);
			}
		return issueDef;
	}

	public void setIssueDef(ILPIssueDef issueDef) {
		this.issueDef = issueDef;
	}	

	
	@DatabaseField(canBeNull = false, columnName = KEY_FIELD_NAME, index = true)
	private String key;

	@DatabaseField(canBeNull = true, columnName = VALUE_FIELD_NAME)
	private String value;

	
	/**
	 * get the key for this property
	 * 
	 * @return key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Set a key for this property. This is required and cannot be null.
	 * 
	 * @param key
	 *            key.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * get the value for this property
	 * 
	 * @return value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set a value for this property. This is optional and can be null.
	 * 
	 * @param value
	 */
	public void setValue(String value){
		this.value=value;
	}

	/** 
	 * Get the boolean value
	 * 
	 * @return boolean or null if not set yet
	 */	
	public Boolean boolValue() {
		// Boolean.parseBoolean gives true only for "true", ignoring case; any other text gives
		// false.
		if (value != null) 
			return Boolean.parseBoolean(this.value);
		else
			return null;
	}
	
	/** 
	 * Get the integer value
	 * 
	 * @return integer or null if not set yet
	 */	
	public Integer intValue() {
		// Text that is not an integer throws NumberFormatException; floatValue behaves the same
		// way.
		if (value != null) 
			return Integer.parseInt(this.value);
		else
			return null;
	}
	
	/** 
	 * Get the float value
	 * 
	 * @return float or null if not set yet
	 */		
	public Float floatValue() {
		if (value != null) 
			return Float.parseFloat(this.value);
		else
			return null;
	}
	
	/** 
	 * Get the string value
	 * 
	 * @return string or null if not set yet
	 */		
	public String stringValue() {
		return value;
	}

}
