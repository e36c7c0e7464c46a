/*
 * Maps one row of a join table that links an exercise to a classification through two foreign-key
 * columns. Rows read by ORMLite hold the exercise and classification with only their ids.
 * getExercise and getClassification check a null title or name and then refresh through the
 * PersistenceManager DAOs before returning. The fields are package-private, so code in this
 * package can also reach them directly without that refresh.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * The annotation reads TABLE_NAME, so the table name lives in one place.
 */
@DatabaseTable(tableName = ILPExercise_Classification.TABLE_NAME)
public class ILPExercise_Classification {

    private static Logger logger = Logger.getLogger(ILPExercise_Classification.class);

    public static final String PK_ID_FIELD_NAME             = "Z_PK";
    public static final String TABLE_NAME                   = "Z_4EXERCISES";
    public static final String EXERCISE_FK_FIELD_NAME       = "Z_EXERCISES";
    public static final String CLASSIFICATION_FK_FIELD_NAME = "Z_CLASSIFICATIONS";

    /**
     * The database sets this key on insert, and it is null until the row is created.
     */
    @DatabaseField(columnName = PK_ID_FIELD_NAME, generatedId = true, index = true)
    Integer pk;

    @DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, foreign = true, index = true)
    ILPExercise exercise;

    @DatabaseField(columnName = CLASSIFICATION_FK_FIELD_NAME, foreign = true, index = true)
    ILPClassification classification;

    public ILPExercise getExercise() {
        // A null title marks an exercise loaded with only its id; an exercise whose stored title
        // is null is refreshed on each call.
        if (exercise != null && exercise.getTitle() == null) {
            try {
                PersistenceManager.getInstance().getExerciseDao().refresh(exercise);
            } catch (SQLException e) {
                String message = String.format(Locale.ENGLISH, "Cannot refresh ILPExercise: %s", e.toString());
                logger.error(message);
            }
        }
        return exercise;
    }

    public void setExercise(ILPExercise exercise) {
        this.exercise = exercise;
    }

    public ILPClassification getClassification() {
        if (classification != null && classification.getName() == null) {
            try {
                PersistenceManager.getInstance().getClassificationDao().refresh(classification);
            } catch (SQLException e) {
                String message = String.format(Locale.ENGLISH, "Cannot refresh ILPClassification: %s", e.toString());
                logger.error(message);
            }
        }
        return classification;
    }

    public void setClassification(ILPClassification classification) {
        this.classification = classification;
    }

    /**
     * Package-private, so ORMLite uses it to build rows, while code outside this package must use
     * the two-argument constructor.
     */
    ILPExercise_Classification() {
    }

    public ILPExercise_Classification(ILPExercise exercise, ILPClassification classification) {
        this.exercise = exercise;
        this.classification = classification;
    }
}
