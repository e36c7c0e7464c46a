/*
 * Maps one row of a join table that links one course definition to one classification through two
 * foreign-key columns. ORMLite fills a plain foreign field with only its id when it reads a row.
 * Each getter therefore checks a column that a loaded object would have set. If that column is
 * null, the getter refreshes the object through the matching DAO from PersistenceManager before
 * returning it. The setters and the two-argument constructor only assign references; nothing is
 * written to the database here.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "Z_4COURSES")
public class ILPCourseDef_Classification {

    private static Logger logger = Logger.getLogger(ILPCourseDef_Classification.class);

    public static final String PK_ID_FIELD_NAME            = "Z_PK";
    public static final String TABLE_NAME                  = "Z_4COURSES";
    public static final String CLASSIFICATION_FK_FIELD_NAME = "Z_4CLASSIFICATIONS2";
    public static final String COURSEDEF_FK_FIELD_NAME     = "Z_5COURSES";

    /**
     * The database assigns this key on insert, so it stays null on objects built by the
     * two-argument constructor until they are created through a DAO.
     */
    @DatabaseField(columnName = PK_ID_FIELD_NAME, index = true, generatedId = true)
    private Integer pk;

    @DatabaseField(columnName = COURSEDEF_FK_FIELD_NAME, foreign = true, index = true)
    private ILPCourseDef courseDef;

    @DatabaseField(columnName = CLASSIFICATION_FK_FIELD_NAME, foreign = true, index = true)
    private ILPClassification classification;

    /**
     * ORMLite calls this no-argument constructor to build instances when it reads rows.
     */
    public ILPCourseDef_Classification() {
    }

    public ILPCourseDef_Classification(ILPCourseDef courseDef, ILPClassification classification) {
        this.courseDef = courseDef;
        this.classification = classification;
    }

    public ILPCourseDef getILPCourseDef() {
        // A null title marks a course that holds only its id. A course whose stored title really
        // is null is refreshed again on every call.
        if (courseDef != null && courseDef.getTitle() == null) {
            try {
                PersistenceManager.getInstance().getCourseDefDao().refresh(courseDef);
            } catch (SQLException e) {
                String message = String.format(Locale.ENGLISH, "Cannot refresh ILPCourseDef: %s", e.toString());
                logger.error(message);
            }
        }
        return courseDef;
    }

    public void setCourseDef(ILPCourseDef courseDef) {
        this.courseDef = courseDef;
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
}
