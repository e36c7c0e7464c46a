/*
 * Maps one row of a join table that links a course definition to a group through two foreign-key
 * columns. Loaded rows hold the course and group with only their ids set. getILPCourseDef and
 * getGroup notice this by a null title or name and refresh the object through the
 * PersistenceManager DAOs before returning it. The setters and constructor only assign references.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "Z_COURSE_GROUP")
public class ILPCourseDef_Group {

    private static Logger logger = Logger.getLogger(ILPCourseDef_Group.class);

    public static final String PK_ID_FIELD_NAME    = "Z_PK";
    public static final String TABLE_NAME          = "Z_COURSE_GROUP";
    public static final String GROUP_FK_FIELD_NAME  = "Z_FKGROUPS";
    public static final String COURSEDEF_FK_FIELD_NAME = "Z_FKCOURSES";

    /**
     * Generated by the database on insert, and null until the row is created.
     */
    @DatabaseField(columnName = PK_ID_FIELD_NAME, index = true, generatedId = true)
    private Integer pk;

    @DatabaseField(columnName = COURSEDEF_FK_FIELD_NAME, foreign = true, index = true)
    private ILPCourseDef courseDef;

    /**
     * Stored as grantedGroup but read and written through getGroup and setGroup.
     */
    @DatabaseField(columnName = GROUP_FK_FIELD_NAME, foreign = true, index = true)
    private ILPGroup grantedGroup;

    /**
     * ORMLite calls this no-argument constructor when it builds rows read from the table.
     */
    public ILPCourseDef_Group() {
    }

    public ILPCourseDef_Group(ILPCourseDef courseDef, ILPGroup grantedGroup) {
        this.courseDef = courseDef;
        this.grantedGroup = grantedGroup;
    }

    public ILPCourseDef getILPCourseDef() {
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

    public ILPGroup getGroup() {
        // A null name marks a group holding only its id. A group whose name really is null
        // triggers a refresh on every call.
        if (grantedGroup != null && grantedGroup.getName() == null) {
            try {
                PersistenceManager.getInstance().getGroupDao().refresh(grantedGroup);
            } catch (SQLException e) {
                String message = String.format(Locale.ENGLISH, "Cannot refresh ILPGroup: %s", e.toString());
                logger.error(message);
            }
        }
        return grantedGroup;
    }

    public void setGroup(ILPGroup grantedGroup) {
        this.grantedGroup = grantedGroup;
    }
}
