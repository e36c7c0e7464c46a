package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Entity for JOIN relation table storing many topics-to-many-resources.</br>
 * topic-*->[resource] </br>
 */
@DatabaseTable(tableName = ILPTopic_Resource.TABLE_NAME)
public class ILPTopic_Resource  {
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ILPTopic_Resource.class);

	public static final String TABLE_NAME = "Z_TOPIC_RESOURCE";
	public static final String PK_FIELD_NAME = "Z_PK";
	public static final String TOPIC_FK_FIELD_NAME = "Z_TOPICS";
	public static final String RESOURCE_FK_FIELD_NAME = "Z_RESOURCES";
	
	
	/**
	 * generatedId means the database assigns the key on create. The two-argument constructor
	 * leaves it null until the row is inserted.
	 */
	@DatabaseField(columnName = PK_FIELD_NAME, generatedId = true, index = true)
	private Integer pk;
	
	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, index = true)
	private ILPTopic topic;

	@DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, foreign = true, index = true)
	private ILPResource resource;

	public ILPTopic_Resource() {
		// All persisted classes must define a no-arg constructor with at least package visibility used by ORMLite
	}
	
	public ILPTopic_Resource(ILPTopic topic, ILPResource resource) {
		this.topic = topic;
		this.resource = resource;
	}

	/**
	 * Return the resource. If it has not been initialized, refresh the field before returning.
	 * @return the resource
	 */
	public ILPResource getResource() {
		// The resource counts as unloaded while its identifier is null. A resource whose stored
		// identifier really is null is refreshed again on every call.
		if (resource != null && resource.getIdentifier() == null) {
			try {
				PersistenceManager.getInstance().getResourceDao().refresh(resource);
			} catch (SQLException e) {
				// The failure is only logged. The resource is returned with just its id set.
				final String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPResource: %s", e);
				logger.error(msg);
			}
		}
		return resource;
	}

	public void setResource(ILPResource resource) {
		this.resource = resource;
	}

	public ILPTopic getTopic() {
		// if the topic is non-null then fill in the internals
		if (topic != null && topic.getOrder() == null) {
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

}
