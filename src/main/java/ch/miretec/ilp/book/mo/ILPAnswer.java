/*
 * Maps one row of table ZILPANSWER to an answer object through ORMLite annotations, with its
 * question as a foreign entity and its links and sharings as foreign collections. Answer text
 * passes through CourseSettings, encoded when set and decoded when read, so the column holds the
 * encoded form. The links and sharings collections are created on first access through the answer
 * DAO, and migrateAnswerReferenceInText rewrites the text and saves it through the same DAO.
 * AnswerType maps the integer in the type column to an enum constant.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppContext;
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
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This class provides access to the attributes of an answer.
 */
@DatabaseTable(tableName = ILPAnswer.TABLE_NAME)
public class ILPAnswer extends AbstractSharingModel {

	// TABLE FIELDS
	public static final String ANSWERDELETED_FIELD_NAME = "ZANSWERDELETED";
	public static final String ANSWERTIMESECS_FIELD_NAME = "ZANSWERTIMESECS";
	public static final String CORRECT_FIELD_NAME = "ZCORRECT";
	public static final String EASYNESS_FIELD_NAME = "ZEASYNESS";
	public static final String FEEDBACKTEXT_FIELD_NAME = "ZFEEDBACKTEXT";
	public static final String LASTUPDATE_FIELD_NAME = "ZLASTUPDATE";
	public static final String NUMBER_FIELD_NAME = "ZNUMBER";
	// FK
	public static final String QUESTION_FK_FIELD_NAME = "ZQUESTION";
	public static final String REFERENCE_FIELD_NAME = "ZREFERENCE";
	public static final String REPETITIONINDAYS_FIELD_NAME = "ZREPETITIONINDAYS";
	public static final String SCORE_FIELD_NAME = "ZSCORE";
	public static final String TABLE_NAME = "ZILPANSWER";
	public static final String TEXT_FIELD_NAME = "ZTEXT";
	public static final String TYPE_FIELD_NAME = "ZTYPE";
	/* Inverse relationship */
	@ForeignCollectionField
	private ForeignCollection<ILPLink> links;
	
	private static Logger logger = Logger.getLogger(ILPAnswer.class);

	
	@DatabaseField(canBeNull = true, columnName = ANSWERDELETED_FIELD_NAME, index = true)
	private Boolean answerDeleted;

	@DatabaseField(canBeNull = true, columnName = ANSWERTIMESECS_FIELD_NAME)
	private Float answerTimeSecs;

	@DatabaseField(canBeNull = true, columnName = CORRECT_FIELD_NAME, index = true)
	private Boolean correct;

	@DatabaseField(canBeNull = true, columnName = EASYNESS_FIELD_NAME)
	private Float easyness;

	@DatabaseField(canBeNull = true, columnName = FEEDBACKTEXT_FIELD_NAME)
	private String feedbackText;

	@DatabaseField(canBeNull = true, columnName = LASTUPDATE_FIELD_NAME)
	private DateTime lastUpdate;
	
	@DatabaseField(canBeNull = true, columnName = NUMBER_FIELD_NAME, index = true)
	private Integer number;

	/**
	 * foreignAutoRefresh makes ORMLite load the referenced question whenever this answer is read,
	 * following further auto-refreshed foreign fields up to three levels deep.
	 */
	@DatabaseField(columnName = QUESTION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3, index = true)
	private ILPQuestion question;

	@DatabaseField(canBeNull = true, columnName = REFERENCE_FIELD_NAME, index = true)
	private String reference;

	@DatabaseField(canBeNull = true, columnName = REPETITIONINDAYS_FIELD_NAME)
	private Float repetitionInDays;

	@DatabaseField(canBeNull = true, columnName = SCORE_FIELD_NAME)
	private Float score;

	@DatabaseField(canBeNull = true, columnName = TEXT_FIELD_NAME)
	private String text;

	@DatabaseField(canBeNull = true, columnName = TYPE_FIELD_NAME, index = true)
	private Integer type;

	public ILPAnswer() {
	}

	public Boolean isCorrect() {
		return correct;
	}
	
	/**
	 * Null-safe form of isCorrect: a null column value counts as false, so callers can use the
	 * result in a condition without unboxing a null.
	 */
	public Boolean isCorrectValue() {
		if (correct != null && correct)
			return true;
		else
			return false;
	}

	public void setCorrect(Boolean correct) {
		this.correct = correct;
	}

	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	/**
	 * Overload for java.util.Date that wraps the value in a Joda DateTime; a null date clears the
	 * field instead of being passed to the DateTime constructor.
	 */
	public void setLastUpdate(Date date) {
		if (date != null)
			this.lastUpdate = new DateTime(date);
		else
			this.lastUpdate = null;
	}	

	public String getFeedbackText() {
		return feedbackText;
	}

	public void setFeedbackText(String feedbackText) {
		this.feedbackText = feedbackText;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * Returns the decoded form, with this answer passed as context; the field itself holds what
	 * setText stored after encodeAnswerId.
	 */
	public String getText() {
		String answerText = text;
		return CourseSettings.getInstance().decodeAnswerId(answerText, this);
	}

	public void setText(String text) {
		this.text = CourseSettings.getInstance().encodeAnswerId(text, this);
	}

	public Integer getType() {
		return type;
	}
	
	/**
	 * Throws NullPointerException when the type column is null, and returns null for a code that
	 * no AnswerType has.
	 */
	public AnswerType getAnswerType() {
		return AnswerType.get(type.intValue());
	}

	public void setType(Integer type) {
		this.type = type;
	}
	
	/**
	 * Stores only the enum's code; a null argument throws NullPointerException.
	 */
	public void setAnswerType(AnswerType type) {
		this.type = type.getCode();
	}	

	public ILPQuestion getQuestion() {
		return question;
	}

	public void setQuestion(ILPQuestion question) {
		this.question = question;
	}

	public Float getAnswerTimeSecs() {
		return answerTimeSecs;
	}

	public void setAnswerTimeSecs(Float answerTimeSecs) {
		this.answerTimeSecs = answerTimeSecs;
	}

	public Float getEasyness() {
		return easyness;
	}

	public void setEasyness(Float easyness) {
		this.easyness = easyness;
	}

	public Float getRepetitionInDays() {
		return repetitionInDays;
	}

	public void setRepetitionInDays(Float repetitionInDays) {
		this.repetitionInDays = repetitionInDays;
	}

	public Float getScore() {
		return score;
	}

	public void setScore(Float score) {
		this.score = score;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public Boolean getAnswerDeleted() {
		return answerDeleted;
	}

	public Boolean isAnswerDeleted() {
		// treat NULL as false
		if (answerDeleted != null && answerDeleted == true)
			return true;
		else
			return false;
	}

	public void setAnswerDeleted(Boolean answerDeleted) {
		this.answerDeleted = answerDeleted;
	}

	
	/**
	 * Compares the decoded text with the question's reference and, on a mismatch, puts that
	 * reference in front of the part after the delimiter. For example, reference "Q2", delimiter
	 * "#" and text "Q1#abc" give "Q2#abc", which is written to the database at once.
	 */
	public void migrateAnswerReferenceInText(String textIdDelimiter) {
		/*
		 * If the text does not start with the question reference, it is rewritten as
		 * question reference + delimiter + the part after the delimiter.
		 */
		String text = getText();
		// Null or blank text has nothing to migrate and is left unchanged.
		if (StringUtils.isBlank(text)) {
			return;
		}
		try {
			if ( !text.startsWith(getQuestion().getReference())) {
				String afterCut = TextUtils.afterIndexOf(text, textIdDelimiter);
				String newAnswerText = getQuestion().getReference()+textIdDelimiter+afterCut;
				setText(newAnswerText);		
				// Saves immediately, so each mismatching answer causes its own update call.
				PersistenceManager.getInstance().getAnswerDao().update(this);
			}
		} catch (Exception ex) {
			// Any failure, including a null question or reference, is only logged; if the update
			// itself fails, the in-memory text has already been changed by setText.
			logger.error("Could not replace question reference in answer text after edition migration. " + ex);
		}
	}
	
	// Accessors for the field 'links'
	/**
	 * @return the collection of related ILPLink entities
	 */
	public ForeignCollection<ILPLink> getLinks() {
		// Creates the collection lazily: assignEmptyForeignCollection sets the field by the name
		// "links", which must match this field, and refreshCollection then loads it. If the
		// assignment throws, links stays null and null is returned.
		if (this.links == null) {
			try {
				PersistenceManager.getInstance().getAnswerDao().assignEmptyForeignCollection(this, "links");
				links.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for answer.links", e);
			}
		}
		return links;
	}

	/**
	 * @param value Sets the new collection of ILPLink entities
	 */
	public void setLinks(ForeignCollection<ILPLink> value) {
		this.links = value;
	}
	/**
	 * @param value An ILPLink entity to be added to links
	 */
	public void addLinksObject(ILPLink value) {
		// Goes through getLinks so the collection exists first; adding to an ORMLite
		// ForeignCollection also inserts the link into the database.
		this.getLinks().add(value);
	}
	
	/**
	 * @param value An ILPLink entity to be removed from the links collection
	 */
	public void removeLinksObject(ILPLink value) {
		this.getLinks().remove(value);
	}
	
	/**
	 * @return true if the collection contains at least one ILPLink entity
	 */
	public boolean hasLinks() {
		
		CloseableIterator<ILPLink> iterator = null;
		
		try {
			// Unlike getLinks, this never creates the collection: an unassigned collection, or any
			// exception while iterating, reports false.
			if (links == null) return false;
			iterator = this.links.closeableIterator();
			if (iterator.hasNext()) {		
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		} finally {   
			// Closes the iterator on every path so the database cursor it holds is released; an
			// IOException on close is ignored.
			try { if (iterator != null) iterator.close(); }
			catch (IOException e) {}
		}
		

	}
	
	// Accessors for the field 'links' END
	
	@Override
	public ForeignCollection<ILPSharing> getSharings() {
		// Same lazy creation as getLinks for the inherited sharings field, but a failure is also
		// shown to the user as an internal error message.
		if (this.sharings == null) {
			try {
				PersistenceManager.getInstance().getAnswerDao().assignEmptyForeignCollection(this, "sharings");
				sharings.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for sharings", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError", new Object[0]);
			}
		}
		return sharings;
	}	
	
	@Override
	public void addSharingsObject(ILPSharing value) {
		this.getSharings().add(value);
	}
	
	@Override
	public void removeSharingsObject(ILPSharing value) {
		this.getSharings().remove(value);
	}	
	
	@Override
	public String toString() {
		return "ILPAnswer [reference=" + reference + ", type=" + type
				+ ", number=" + number + ", pk=" + pk + "]";
	}

	
	public enum AnswerType {
		
		ANSWER_TYPE_ANY (0),
		ANSWER_TYPE_TEMPLATE (1),
		ANSWER_TYPE_USER (2),
		ANSWER_TYPE_CORRECT(3),
		ANSWER_TYPE_SHARED(4);

        /**
         * Filled in the static block because enum constants are constructed before the enum's
         * other static fields, so the constructor could not add to this map.
         */
        private final static Map<Integer, AnswerType> lookup = new HashMap<>();

        static {
            for(AnswerType s : EnumSet.allOf(AnswerType.class))
            	lookup.put(s.getCode(), s);
        }
		
		private int code;
		
		private AnswerType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
		
		/**
		 * Returns null for a code with no constant, for example 5.
		 */
		public static AnswerType get(int answerTypeCode) { 
			return lookup.get(answerTypeCode); 
		}
		
		public static AnswerType get(String answerTypeCode) { 
			// A non-numeric string makes parseInt throw NumberFormatException before any lookup.
			int typeCode = Integer.parseInt(answerTypeCode);
			return lookup.get(typeCode); 
		}
	}
	

}
