/*
 * Models one exercise question as an ORMLite row. It holds bit-flag answer formats, an answered
 * flag, text that is encoded and decoded through CourseSettings, and a presentation-property
 * string that TextUtils parses on every lookup. Answers come either from an eager foreign
 * collection, filled lazily when absent, or from BookRepository queries by answer type. Correct
 * answers are shuffled once according to the exercise's type and randomized flag, then cached on
 * the instance until setAnswers resets them.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@DatabaseTable(tableName = ILPQuestion.TABLE_NAME)
public class ILPQuestion extends AbstractCoreDataModel {
    /**
     * Powers of two so several formats can be stored together in answerFormat, e.g. 2|4 = 6 marks
     * both answers-per-question and fill-placeholder.
     */
    public static final Integer ANSWER_FORMAT_QUESTION_WITH_ANSWER = 1;
    public static final Integer ANSWER_FORMAT_ANSWERS_PER_QUESTION = 2;
    public static final Integer ANSWER_FORMAT_FILL_PLACEHOLDER = 4;
    public static final Integer ANSWER_FORMAT_GENERATE_LIST = 8;

	/**
	 * Database table and column names used by the ORMLite annotations below.
	 */
	public static final String TABLE_NAME = "ZILPQUESTION";
	public static final String ANSWERED_FIELD_NAME = "ZANSWERED";
	public static final String ANSWERFORMAT_FIELD_NAME = "ZANSWERFORMAT";
	public static final String NUMBER_FIELD_NAME = "ZNUMBER";
	public static final String EXERCISE_FK_FIELD_NAME = "ZEXERCISE";
	public static final String REFERENCE_FIELD_NAME = "ZREFERENCE";
	public static final String TEXT_FIELD_NAME = "ZTEXT";
	public static final String TYPE_FIELD_NAME = "ZTYPE";
	public static final String PRESENTATIONPROPERTIES_FIELD_NAME = "ZPRESENTATIONPROPERTIES";
	/**
	 * Keys looked up in the presentationProperties string through the property accessors.
	 */
	public static final String PRESENTATION_PROPERTY_FIXED_LAYOUT="fixedLayout";
	public static final String PRESENTATION_PROPERTY_ANSWER_COLUMNS="AnswerColumns";
	public static final String PRESENTATION_PROPERTY_ARRANGEMENT_TABLE="ArrangementTable";
	
	public static final String PRESENTATION_PROPERTY_COLORS="Colors";
	public static final String PRESENTATION_PROPERTY_CONTENT_EDITABLE="ContentEditable";
	public static final String PRESENTATION_PROPERTY_IMAGE_HEIGHT_PX="ImageHeightPx";
	public static final String PRESENTATION_PROPERTY_IMAGE_NAME="ImageName";
    public static final String PRESENTATION_PROPERTY_IMAGE_WIDTH_PX="ImageWidthPx";
    public static final String PRESENTATION_PROPERTY_INSERTION_ALIGNMENT="InsertionAlignment";
	
	public static final String PRESENTATION_PROPERTY_INSERTION_ELEMENTS="InsertionElements";
	public static final String PRESENTATION_PROPERTY_INSERTION_ELEMENT_DELIMITER="|";
	public static final String PRESENTATION_PROPERTY_ORIENTATION="Orientation";
	public static final String PRESENTATION_PROPERTY_ORIENTATION_HORIZONTAL="Horizontal";
	public static final String PRESENTATION_PROPERTY_ORIENTATION_VERTICAL="Vertical";
	public static final String PRESENTATION_PROPERTY_PUNCTUATIONS="Punctuations";
	
	private static Logger logger = Logger.getLogger(ILPQuestion.class);

    /**
     * Each alignment carries a fixed integer code, exposed through getCode, separate from its
     * ordinal.
     */
    public static enum ElementInsertionAlignment{
        ELEMENT_INSERTION_ALIGNMENT_UNDEFINED(0),
        ELEMENT_INSERTION_ALIGNMENT_LEFT(1),
        ELEMENT_INSERTION_ALIGNMENT_RIGHT(2),
        ELEMENT_INSERTION_ALIGNMENT_CENTER_PADDING(3),
        ELEMENT_INSERTION_ALIGNMENT_CENTER(4),
        ELEMENT_INSERTION_ALIGNMENT_CLICK_POSITION(5);

        private int code;
        ElementInsertionAlignment(int code){
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

	/**
	 * Nullable bit set of ANSWER_FORMAT_* flags; null matches no format in hasAnswerFormat.
	 */
	@DatabaseField(canBeNull = true, columnName = ILPQuestion.ANSWERFORMAT_FIELD_NAME)
	private Integer answerFormat;
	@DatabaseField(canBeNull = true, columnName = ILPQuestion.ANSWERED_FIELD_NAME)
	private Boolean answered;
	/**
	 * Loaded together with the question; if it is still null, getAnswers assigns an empty
	 * collection.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<ILPAnswer> answers;

	/**
	 * Not annotated, so never persisted; it caches one shuffled order so repeated calls on this
	 * instance return the same sequence.
	 */
	private List<ILPAnswer> correctAnswersPossiblyRandomized;
	/**
	 * Auto-refreshed foreign row up to three levels deep; the randomization logic reads its type
	 * and randomized flag.
	 */
	@DatabaseField(columnName = ILPQuestion.EXERCISE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPExercise exercise;
	@DatabaseField(canBeNull = true, columnName = ILPQuestion.NUMBER_FIELD_NAME, index = true)
	private Integer number;

	/**
	 * Raw property text read anew by TextUtils.getParamValue on each lookup.
	 */
	@DatabaseField(canBeNull = true, columnName = ILPQuestion.PRESENTATIONPROPERTIES_FIELD_NAME)
	String presentationProperties;

	@DatabaseField(canBeNull = true, columnName = ILPQuestion.REFERENCE_FIELD_NAME, index = true)
	private String reference;

	@DatabaseField(canBeNull = true, columnName = ILPQuestion.TEXT_FIELD_NAME)
	private String text;

	@DatabaseField(canBeNull = true, columnName = ILPQuestion.TYPE_FIELD_NAME, index = true)
	private Integer type;
	
	public ILPQuestion() {
	}

    public Integer getAnswerFormat() {
        return answerFormat;
    }

    public void setAnswerFormat(Integer answerFormat) {
        this.answerFormat = answerFormat;
    }

    /**
     * True when any bit is shared: with answerFormat 6, format 2 gives 6&2=2, so true, while
     * format 8 gives 0, so false.
     */
    public boolean hasAnswerFormat(int format){
	    if(answerFormat == null)
	        return false;
	    if(( format & getAnswerFormat()) != 0)
	        return true;
	    return false;
    }

	/**
	 * Treats null as false, whereas getAnswered returns the stored value, possibly null.
	 */
	public Boolean isAnswered(){
	    return answered != null && answered;
    }

    public Boolean getAnswered() {
        return answered;
    }

    public void setAnswered(Boolean answered) {
        this.answered = answered;
    }

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * Stores the converted identifier, so getReference returns the converted form, not the
	 * argument.
	 */
	public void setReferenceNormalized(String normalizedReference) {
		this.reference = TextUtils.toSafeIdentifier(normalizedReference);
	}

	/**
	 * The column holds the encoded form; both getText and setText pass this question to
	 * CourseSettings, so reading the field directly bypasses decoding.
	 */
	public String getText() {
		return CourseSettings.getInstance().decodeQuestionId(text, this);
	}

	public void setText(String text) {
		this.text = CourseSettings.getInstance().encodeQuestionId(text, this);
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public ILPExercise getExercise() {
		return exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	/**
	 * Returns the user and correct answers.
	 * 
	 * @return the answers
	 */
	public ForeignCollection<ILPAnswer> getAnswers() {
		// On SQLException the error is logged and a message shown, and answers may still be null
		// when returned.
		if (answers == null)
			try {
				PersistenceManager.getInstance().getQuestionDao().assignEmptyForeignCollection(this, "answers");
				this.answers.refreshCollection();
			} catch (SQLException e) {
                logger.error("Could not create empty foreign collection for issue.answers",e);
                AppContext.getInstance().getMenu().showMessage("message.internalError");
            }

		return answers;
	}

    /**
     * Sets the user and correct answers.
     *
     * @param answers the answers
     */
    public void setAnswers(ForeignCollection<ILPAnswer> answers) {
        this.answers = answers;
        // Drops the cached correct answers so the next call re-queries and re-shuffles.
        correctAnswersPossiblyRandomized = null;
    }

	/**
	 * Returns the {@link ILPAnswer}s classified as correct answers possibly
	 * randomized.
	 * 
	 * @return the answers
	 */
	public List<ILPAnswer> getCorrectAnswersPossiblyRandomized() {
	    // Computed only on the first call, or after setAnswers.
	    if(correctAnswersPossiblyRandomized == null){
	        List<ILPAnswer> answers;
            try {
                answers = BookRepository.getInstance().findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, this);
            } catch (SchemaException e) {
                logger.error("Could not fetch correct answers for question: " + this, e);
                // The empty list is not cached, so a later call retries the query.
                return new ArrayList<ILPAnswer>();
            }
            boolean randomize = false;
            // Whether to shuffle depends on the exercise type; types not listed keep the
            // repository order.
            switch(getExercise().getExerciseType()) {
                case EXERCISE_TYPE_MULTICHOICE:
                case EXERCISE_TYPE_SINGLECHOICE:
                    // A randomized choice exercise with format 2 shuffles, but format 6 does not,
                    // because it also carries FILL_PLACEHOLDER.
                    if(getExercise().isRandomized() && hasAnswerFormat(ANSWER_FORMAT_ANSWERS_PER_QUESTION)
                            && !hasAnswerFormat(ANSWER_FORMAT_FILL_PLACEHOLDER))
                        randomize = true;
                    break;
                // Match exercises follow the exercise's randomized flag alone, regardless of
                // answer format.
                case EXERCISE_TYPE_MATCH_REUSE:
                case EXERCISE_TYPE_MATCH_SINGLE_USE:
                    randomize = getExercise().isRandomized();
                    break;
                case EXERCISE_TYPE_MATCH_POSITION:
                    randomize = getExercise().isRandomized();
                    break;
                default:
                    break;
            }
            if(randomize)
                Collections.shuffle(answers);
	        correctAnswersPossiblyRandomized = answers;
        }
		return correctAnswersPossiblyRandomized;
	}
	/**
	 * Returns the {@link ILPAnswer}s classified as correct answers.
	 * 
	 * @return the answers
	 */
	public List<ILPAnswer> getCorrectAnswers() {
		List<ILPAnswer> answers;
	    try {
			answers = BookRepository.getInstance().findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, this);
		} catch (SchemaException e) {
			logger.error("Could not fetch correct answers for question: " + this, e);
			answers = new ArrayList<ILPAnswer>();
		}
	    return answers;
	}
	
	/**
	 * Returns the {@link ILPAnswer}s classified as user answers.
	 * 
	 * @return the answers
	 */
	public List<ILPAnswer> getUserAnswers() {
		List<ILPAnswer> answers;
	    try {
			answers = BookRepository.getInstance().findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, this);
		} catch (SchemaException e) {
			logger.error("Could not fetch user answers for question: " + this, e);
			answers = new ArrayList<ILPAnswer>();
		}
	    return answers;
	}
	
    /**
     * Returns the {@link ILPAnswer}s classified as shared answers.
     * 
     * @return the answers
     */
	public List<ILPAnswer> getSharedAnswers() {
		List<ILPAnswer> answers;
	    try {
			answers = BookRepository.getInstance().findAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_SHARED, this);
		} catch (SchemaException e) {
			logger.error("Could not fetch shared answers for question: " + this, e);
			answers = new ArrayList<ILPAnswer>();
		}
	    return answers;
	}
	
	public String getPresentationProperties() {
		return presentationProperties;
	}

	public void setPresentationProperties(String presentationProperties) {
		this.presentationProperties = presentationProperties;
	}
	
    /**
     * Every typed accessor funnels through here, so each lookup re-parses presentationProperties.
     */
    private String propertyFor_defaultProperty(String name, String defaultValue) {
		return TextUtils.getParamValue(presentationProperties, name, defaultValue, true);
	}

	// logs an error if the property is undefined
    public String propertyFor(String name){
        String defaultValue=null;
        String result = propertyFor_defaultProperty(name, defaultValue);
        if(StringUtils.isBlank(result)){
            logger.error(String.format(Locale.ENGLISH , "No property defined for question: %s, named: %s",reference ,name));
        }
        return result;
    }

    /**
     * A blank value falls back to the default, but any other text except "true" in any case gives
     * false, e.g. "yes" yields false.
     */
    public boolean propertyBoolean_defaultValue(String name, boolean defaultValue){
	    String string =  propertyFor_defaultProperty(name, null);
	    if(StringUtils.isNotBlank(string)){
	        return Boolean.parseBoolean(string);
        }
        return defaultValue;
    }

	public float propertyFloat_defaultValue(String name, float defaultValue){
		String string =  propertyFor_defaultProperty(name, null);
		if(StringUtils.isNotBlank(string)){
			// Non-blank text that is not a float throws NumberFormatException instead of returning
			// the default.
			return Float.parseFloat(string);
		}
		return defaultValue;
	}

    public int propertyInt_defaultValue(String name, int defaultValue){
        String string =  propertyFor_defaultProperty(name, null);
        if(StringUtils.isNotBlank(string)){
            // Non-blank text such as "3.5" throws NumberFormatException instead of returning the
            // default.
            return Integer.parseInt(string);
        }
        return defaultValue;
    }

    /**
     * Blank values count as missing, so "   " returns the default.
     */
    public String propertyString_defaultValue(String name, String defaultValue){
        String string =  propertyFor_defaultProperty(name, null);
        if(StringUtils.isNotBlank(string)){
            return string;
        }
        return defaultValue;
    }

    public boolean isOrientationVertical(){
        // A missing orientation defaults to Vertical and returns true; the comparison is
        // case-sensitive, so "vertical" returns false.
        return propertyString_defaultValue(PRESENTATION_PROPERTY_ORIENTATION,PRESENTATION_PROPERTY_ORIENTATION_VERTICAL).equals(ILPQuestion.PRESENTATION_PROPERTY_ORIENTATION_VERTICAL);
    }
	@Override
	public String toString() {
		// Includes the exercise's own toString output and the inherited pk.
		return "ILPQuestion [reference=" + reference + ", type=" + type + ", exercise=" + exercise + ", pk=" + pk + "]";
	}
}
