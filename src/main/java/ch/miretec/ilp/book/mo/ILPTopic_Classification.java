/*
 * Stores one row in a join table that pairs a topic with a classification, mapped to the database
 * by ORMLite. Both references are foreign fields, so a loaded row first holds objects with little
 * more than their ids filled in. Each getter detects such an unloaded object and refreshes it in
 * place through the DAO from PersistenceManager before returning it. Refresh failures are only
 * logged, and the getter still returns the object, possibly half filled.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Join entity linking a topic to a classification.
 */
@DatabaseTable(tableName = ILPTopic_Classification.TABLE_NAME)
public class ILPTopic_Classification  {
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ILPTopic_Classification.class);

	/**
	 * These are compile-time constants because the annotations below must take constant values.
	 * Renaming a constant changes the mapped column.
	 */
	public static final String TABLE_NAME = "Z_4TOPICS", PK_ID_FIELD_NAME = "Z_PK", 
			TOPIC_FK_FIELD_NAME = "Z_13TOPICS", CLASSIFICATION_FK_FIELD_NAME = "Z_4CLASSIFICATIONS";
	

	/**
	 * The database generates this value when the row is created, so it stays null on a new object
	 * until the DAO inserts it.
	 */
	@DatabaseField(columnName = PK_ID_FIELD_NAME, generatedId = true, index = true)
	Integer pk;
	
	/**
	 * With foreign = true, ORMLite stores only the topic's id in this column. On load, the topic
	 * object has its id set and its other fields empty.
	 */
	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, index = true)
	ILPTopic topic;

	@DatabaseField(columnName = CLASSIFICATION_FK_FIELD_NAME, foreign = true, index = true)
	ILPClassification classification;

	/**
	 * A null title is taken to mean the topic has not been loaded yet. The refresh fills this same
	 * instance rather than replacing it. A topic whose title really is null is refreshed again on
	 * every call, and if the refresh throws, the topic is returned unchanged.
	 */
	public ILPTopic getTopic() {
		if (topic != null && topic.getTitle() == null) {
			try {
				PersistenceManager.getInstance().getTopicDao().refresh(topic);
			} catch (SQLException e) {
				final String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPTopic: %s", e);
				logger.error(msg);
			}
		}
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	/**
	 * Works like getTopic, but uses a null name as the sign that the classification has not been
	 * loaded.
	 */
	public ILPClassification getClassification() {
		if (classification != null && classification.getName() == null) {
			try {
				PersistenceManager.getInstance().getClassificationDao().refresh(classification);
			} catch (SQLException e) {
				final String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPClassification: %s", e);
				logger.error(msg);
			}
		}
		return classification;
	}

	public void setClassification(ILPClassification classification) {
		this.classification = classification;
	}
	
	ILPTopic_Classification() {
		// All persisted classes must define a no-arg constructor with at least package visibility used by ORMLite
	}

	/**
	 * The pk stays null here, so the row exists in the database only after a DAO create.
	 */
	public ILPTopic_Classification(ILPTopic topic, ILPClassification classification) {
		this.topic = topic;
		this.classification = classification;
	}
}
