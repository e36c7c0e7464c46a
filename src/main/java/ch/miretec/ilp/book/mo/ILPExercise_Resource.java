/*
 * Maps one row of a join table that links an exercise to a resource through two foreign-key
 * columns. When ORMLite reads a row, both referenced objects carry only their ids. getILPExercise
 * and getResource spot this by a null reference or identifier and refresh through the
 * PersistenceManager DAOs before returning the object. Setters and the constructor only assign
 * references.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "Z_EXERCISE_RESOURCE")
public class ILPExercise_Resource {

    private static Logger logger = Logger.getLogger(ILPExercise_Resource.class);

    public static final String PK_FIELD_NAME        = "Z_PK";
    public static final String TABLE_NAME          = "Z_EXERCISE_RESOURCE";
    public static final String RESOURCE_FK_FIELD_NAME  = "Z_RESOURCES";
    public static final String EXERCISE_FK_FIELD_NAME = "Z_EXERCISES";

    /**
     * Assigned by the database on insert and null until the row is created.
     */
    @DatabaseField(columnName = PK_FIELD_NAME, index = true, generatedId = true)
    private Integer pk;

    @DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, foreign = true, index = true)
    private ILPExercise exercise;

    @DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, foreign = true, index = true)
    private ILPResource resource;

    public ILPExercise_Resource() {
    }

    public ILPExercise_Resource(ILPExercise ilpExercise, ILPResource ilpResource) {
        this.exercise = ilpExercise;
        this.resource = ilpResource;
    }

    public ILPExercise getILPExercise() {
        // The marker here is the exercise reference, whereas ILPExercise_Classification checks the
        // title. A stored null reference causes a refresh on every call.
        if (exercise != null && exercise.getReference() == null) {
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

    public ILPResource getResource() {
        // A null identifier marks a resource that holds only its id.
        if (resource != null && resource.getIdentifier() == null) {
            try {
                PersistenceManager.getInstance().getResourceDao().refresh(resource);
            } catch (SQLException e) {
                String message = String.format(Locale.ENGLISH, "Cannot refresh ILPResource: %s", e.toString());
                logger.error(message);
            }
        }
        return resource;
    }

    public void setResource(ILPResource resource) {
        this.resource = resource;
    }
}
