/*
 * Maps one row of the user–group link table: a generated key plus foreign keys to a group and a
 * user. Rows read back hold only the foreign IDs of those objects, so each getter loads the rest
 * from its DAO when it finds the object still empty.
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
 * Many to many link table between User and Group
 * 
 * <b>Migration Notes:</b>
 * <ul>
 * <li>Fka Z_USERS - JOIN to user.Z_PK</li>
 * <li>Fka Z_GROUPS - JOIN to group.Z_PK</li>
 * </ul>
 * 
 */
@DatabaseTable(tableName = ILPGroup_User.TABLE_NAME)
public class ILPGroup_User
{

    public static final String PK_FIELD_NAME = "Z_PK";
    public static final String USER_FK_FIELD_NAME = "Z_USERS";
    public static final String GROUP_FK_FIELD_NAME = "Z_GROUPS";
    public static final String TABLE_NAME = "Z_GROUP_USER";

    private static Logger logger = Logger.getLogger(ILPGroup_User.class);

    /**
     * Filled in by the database when the row is created, so it stays null on objects built with
     * the two-argument constructor until they are saved.
     */
    @DatabaseField(columnName = PK_FIELD_NAME, generatedId = true, index = true)
    private Integer pk;

    @DatabaseField(columnName = GROUP_FK_FIELD_NAME, foreign = true, index = true)
    private ILPGroup group;
    @DatabaseField(columnName = USER_FK_FIELD_NAME, foreign = true, index = true)
    private ILPUser user;

    /**
     * ORMLite needs this no-argument constructor to build objects for rows it reads.
     */
    public ILPGroup_User()
    {
    }

    public ILPGroup_User(ILPGroup group, ILPUser user)
    {
        super();
        this.group = group;
        this.user = user;
    }

    /**
     * Get the ILPGroup and lazy loads the database values if necessary.
     */
    public ILPGroup getILPGroup()
    {
        // A null name is taken as the sign that the group holds only its ID, since name is a
        // non-null column for a loaded group. Refresh fills the object in place; on SQLException
        // the error is logged and the unloaded group is returned.
        if (this.group != null && this.group.getName() == null)
        {
            try
            {
                PersistenceManager.getInstance().getGroupDao().refresh(this.group);
            }
            catch (SQLException e)
            {
                String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPGroup: %s", e);
                logger.error(msg);
            }
        }
        return this.group;
    }

    public void setGroup(ILPGroup group)
    {
        this.group = group;
    }

    /**
     * Get the ILPUser and lazy loads the database values if necessary.
     */
    public ILPUser getUser()
    {
        // Same pattern, keyed on a null user ID; a refresh failure is logged and the partly filled
        // user is still returned.
        if (this.user != null && this.user.getUserID() == null)
        {
            try
            {
                PersistenceManager.getInstance().getUserDao().refresh(this.user);
            }
            catch (SQLException e)
            {
                String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPUser: %s", e);
                logger.error(msg);
            }
        }
        return this.user;
    }

    public void setUser(ILPUser user)
    {
        this.user = user;
    }
}
