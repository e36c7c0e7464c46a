/*
 * Maps one row of the link table between issue definitions and classifications, holding a
 * generated key and a foreign key to each side. Foreign objects come back from the database with
 * only their IDs, so each getter refreshes its object through the matching DAO when a column it
 * relies on is still null.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * 
 * Many to many link table between IssueDef and Classification
 * 
 * <b>Migration Notes:</b>
 * <ul>
 * <li>Fka Z_7ISSUES - JOIN to issuedef.Z_PK</li>
 * <li>Fka Z_4CLASSIFICATIONS1 - JOIN to classification.Z_PK</li>
 * </ul>
 * 
 */
@DatabaseTable(tableName = ILPIssueDef_Classification.TABLE_NAME)
public class ILPIssueDef_Classification
{

    /**
     * ORMLite uses these names for the table and its columns, so renaming one changes which column
     * is read and written.
     */
    public static final String PK_FIELD_NAME = "Z_PK";
    public static final String ISSUEDEF_FK_FIELD_NAME = "Z_7ISSUES";
    public static final String CLASSIFICATION_FK_FIELD_NAME = "Z_4CLASSIFICATIONS1";
    public static final String TABLE_NAME = "Z_4ISSUES";

    private static Logger logger = Logger.getLogger(ILPIssueDef_Classification.class);

    /**
     * Assigned by the database when the row is inserted.
     */
    @DatabaseField(columnName = PK_FIELD_NAME, generatedId = true, index = true)
    private Integer pk;

    @DatabaseField(columnName = ISSUEDEF_FK_FIELD_NAME, foreign = true, index = true)
    private ILPIssueDef issueDef;
    @DatabaseField(columnName = CLASSIFICATION_FK_FIELD_NAME, foreign = true, index = true)
    private ILPClassification classification;

    /**
     * Used by ORMLite to create instances for rows it reads.
     */
    public ILPIssueDef_Classification()
    {
    }

    public ILPIssueDef_Classification(ILPIssueDef issueDef, ILPClassification classification)
    {
        super();
        this.issueDef = issueDef;
        this.classification = classification;
    }

    /**
     * Get the ILPIssueDef and lazy loads the database values if necessary.
     */
    public ILPIssueDef getILPIssueDef()
    {
        // A null title marks an issue definition that holds only its ID, and refresh loads the
        // rest into the same object. If the refresh fails, the error is logged and the object is
        // returned as it was.
        if (this.issueDef != null && this.issueDef.getTitle() == null)
        {
            try
            {
                PersistenceManager.getInstance().getIssueDefDao().refresh(this.issueDef);
            }
            catch (SQLException e)
            {
                String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPIssueDef: %s", e);
                logger.error(msg);
            }
        }
        return this.issueDef;
    }

    public void setIssueDef(ILPIssueDef issueDef)
    {
        this.issueDef = issueDef;
    }

    /**
     * Get the ILPClassification and lazy loads the database values if necessary.
     */
    public ILPClassification getClassification()
    {
        // Uses a null name as the not-yet-loaded signal; on SQLException the error is logged and
        // the classification is returned unrefreshed.
        if (this.classification != null && this.classification.getName() == null)
        {
            try
            {
                PersistenceManager.getInstance().getClassificationDao().refresh(this.classification);
            }
            catch (SQLException e)
            {
                String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPClassification: %s", e);
                logger.error(msg);
            }
        }
        return this.classification;
    }

    public void setClassification(ILPClassification classification)
    {
        this.classification = classification;
    }
}
