/*
 * Row of the ZILPABSTRACT table holding a nullable title and text, linked through indexed
 * foreign-key columns to one issue definition and one course definition. The two foreign getters
 * load the linked object on demand. If the object's own id field is still null, they refresh it
 * through the PersistenceManager DAO before returning it.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "ZILPABSTRACT")
public class ILPAbstract extends AbstractCoreDataModel {

    private static Logger logger = Logger.getLogger(ILPAbstract.class);

    public static final String TABLE_NAME = "ZILPABSTRACT";

    public static final String ISSUEDEF_FK_FIELD_NAME = "ZISSUEDEF";

    public static final String COURSEDEF_FK_FIELD_NAME = "ZCOURSEDEF";
    public static final String TITLE_FIELD_NAME = "ZTITLE";
    public static final String TEXT_FIELD_NAME = "ZTEXT";

    /**
     * With foreign=true, only the issue's key is stored in ZISSUEDEF. A freshly read object
     * carries that key alone until it is refreshed.
     */
    @DatabaseField(columnName = ISSUEDEF_FK_FIELD_NAME, index = true, foreign = true)
    private ILPIssueDef issueDef;

    @DatabaseField(columnName = COURSEDEF_FK_FIELD_NAME, index = true, foreign = true)
    private ILPCourseDef courseDef;

    @DatabaseField(columnName = TEXT_FIELD_NAME, canBeNull = true)
    private String text;

    @DatabaseField(columnName = TITLE_FIELD_NAME, canBeNull = true)
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ILPCourseDef getCourseDef() {
        if (this.courseDef != null) {
            // A null course id is taken to mean only the key was loaded. refresh fills the
            // remaining fields of the same instance from the database, so later calls skip the
            // query.
            if (this.courseDef.getCourseId() == null) {
                try {
                    PersistenceManager.getInstance().getCourseDefDao().refresh(courseDef);
                } catch (SQLException e) {
                    String logMessage = String.format(Locale.ENGLISH, "Cannot refresh the course on property. Message: %s ", e);
                    // On failure the error is only logged, and the partly loaded instance is still
                    // returned.
                    logger.error(logMessage);
                }
            }
        }
        return courseDef;
    }

    public void setCourseDef(ILPCourseDef courseDef) {
        this.courseDef = courseDef;
    }

    public ILPIssueDef getIssueDef() {
        if (this.issueDef != null) {
            // Same lazy load as getCourseDef: a null issue id triggers a DAO refresh of this
            // instance. A failure is logged and the unrefreshed object is returned.
            if (this.issueDef.getIssueId() == null) {
                try {
                    PersistenceManager.getInstance().getIssueDefDao().refresh(issueDef);
                } catch (SQLException e) {
                    String logMessage = String.format(Locale.ENGLISH, "Cannot refresh the issue on property. Message: %s ", e);
                    logger.error(logMessage);
                }
            }
        }
        return issueDef;
    }

    public void setIssueDef(ILPIssueDef issueDef) {
        this.issueDef = issueDef;
    }

}
