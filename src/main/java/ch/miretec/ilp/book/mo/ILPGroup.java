/*
 * Maps a group row for ORMLite and connects it to the services a group depends on. The stored
 * group ID is encoded and decoded through CourseSettings. The group's encryption key is kept in
 * AuthSettings under the stored ID. Membership, invitees and granted courses are read through
 * BookRepository and SharingManager, and are written as link rows through PersistenceManager DAOs.
 * Admin and member states are persisted as nullable integer codes and converted to the nested
 * enums on read, while equality and hashing rest on the superclass together with the stored group
 * ID.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.sharing.SharingManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * 
 * Represents an ILP group.
 * 
 */
@DatabaseTable(tableName = ILPGroup.TABLE_NAME)
public class ILPGroup extends AbstractCoreDataModel
{
    public static final String TABLE_NAME = "ZILPGROUP";
    @Deprecated
    public static final String IS_OPEN_NAME = "ZIOPEN";
    public static final String PUBLIC_KEY_NAME = "ZPUBLICKEY";
    public static final String LASTUPDATE_NAME = "ZLASTUPDATE";
    public static final String INVITE_CODE_NAME = "ZINVITECODE";
    @Deprecated
    public static final String IS_ACTIVE_NAME = "ZISACTIVE";
    public static final String GROUP_ID_NAME = "ZGROUPID";
    public static final String CREATION_DATE_NAME = "ZCREATIONDATE";
    public static final String NAME_NAME = "ZNAME";
    public static final String GROUP_MEMBER_STATE_NAME = "ZGROUPMEMBERSTATE";
    public static final String GROUP_ADMIN_STATE_NAME = "ZGROUPADMINSTATE";

    public static final String ADMIN_FK_FIELD_NAME = "ZADMIN";

    private static Logger logger = Logger.getLogger(ILPGroup.class);

    /**
     * Stored as the enum's integer code; null means no state has been set, and getGroupAdminState
     * then returns null.
     */
    @DatabaseField(columnName = GROUP_ADMIN_STATE_NAME, canBeNull = true, index = true)
    private Integer groupAdminStateType;

    @DatabaseField(columnName = GROUP_MEMBER_STATE_NAME, canBeNull = true, index = true)
    private Integer groupMemberStateType;

    @DatabaseField(columnName = NAME_NAME, canBeNull = false, index = true)
    private String name;

    /**
     * Defaults to the moment the object is built; for rows read from the database ORMLite
     * overwrites it with the stored value.
     */
    @DatabaseField(columnName = CREATION_DATE_NAME, canBeNull = false)
    private DateTime creationDate = new DateTime();

    /**
     * Starts as a fresh upper-case random UUID, so a new group has an ID before setGroupID is
     * called. This raw stored value is what the column, the encryption key lookup, toString,
     * equals and hashCode use, while getGroupID returns it decoded.
     */
    @DatabaseField(columnName = GROUP_ID_NAME, canBeNull = true, index = true)
    private String groupID = UUID.randomUUID().toString().toUpperCase();

    @DatabaseField(columnName = INVITE_CODE_NAME, canBeNull = true)
    private String inviteCode;

    @DatabaseField(columnName = LASTUPDATE_NAME, canBeNull = true)
    private DateTime lastUpdate;

    @DatabaseField(columnName = PUBLIC_KEY_NAME, canBeNull = true)
    private String publicKey;

    // One to many. This is the "one" part.
    @DatabaseField(columnName = ADMIN_FK_FIELD_NAME, foreign = true, maxForeignAutoRefreshLevel = 3, foreignAutoRefresh = true, index = true)
    private ILPUser admin;

    /**
     * ORMLite builds objects for rows it reads through this no-argument constructor and then fills
     * the fields, so the field defaults above hold only until they are overwritten.
     */
    public ILPGroup()
    {
        super();
    }

    /**
     * Leaves the admin and member states null and keeps the generated group ID and current
     * creation date.
     */
    public ILPGroup(String inviteCode, String name, ILPUser admin)
    {
        this();
        this.inviteCode = inviteCode;
        this.name = name;
        this.admin = admin;
    }

    public DateTime getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate)
    {
        this.creationDate = creationDate;
    }

    public String getGroupID()
    {
        // Returns the stored value passed through CourseSettings.decodeGroupId with this group as
        // context; the stored form is whatever setGroupID produced with encodeGroupId.
        return CourseSettings.getInstance().decodeGroupId(groupID, this);
    }

    public void setGroupID(String groupID)
    {
        this.groupID = CourseSettings.getInstance().encodeGroupId(groupID, this);
    }

    public String getGroupIDTruncated()
    {
        // Shortens the decoded ID, not the stored one.
        return TextUtils.shortenUuid(getGroupID());
    }

    public String getInviteCode()
    {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode)
    {
        this.inviteCode = inviteCode;
    }

    public DateTime getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(DateTime lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public GroupAdminState getGroupAdminState()
    {
        // A code with no matching constant also yields null, since the lookup map has no entry for
        // it.
        return groupAdminStateType == null ? null : GroupAdminState.get(groupAdminStateType);
    }

    public Integer getGroupAdminStateType()
    {
        return groupAdminStateType;
    }

    public void setGroupAdminState(GroupAdminState groupAdminState)
    {
        // The argument must be non-null because its code is read; this setter cannot clear the
        // column back to null.
        this.groupAdminStateType = groupAdminState.getCode();
    }

    public GroupMemberState getGroupMemberState()
    {
        // Same mapping as the admin state: a null column or an unmapped code gives null.
        return groupMemberStateType == null ? null : GroupMemberState.get(groupMemberStateType);
    }

    public Integer getGroupMemberStateType()
    {
        return groupMemberStateType;
    }

    public void setGroupMemberState(GroupMemberState groupMemberState)
    {
        // Requires a non-null state, since its code is read.
        this.groupMemberStateType = groupMemberState.getCode();
    }

    // Convenience functions

    /**
     * Creates a DES encrypter for this group from the group key in {@link AuthSettings} and {@link AuthSettings#getGlobalSharingSalt()}.
     * 
     * @return the encrypter, or null if there is no group key or it could not be created
     */
    public DesEncrypter createDESEncrypterForGroup()
    {
        final DesEncrypter encrypter;
        // The key is looked up under the stored group ID, so a group whose ID never had a key
        // stored gets null here.
        String groupKey = this.getGroupEncryptionKey();
        if (groupKey != null)
        {
            try
            {
                // Pairs the per-group key with the single salt shared by all groups. Any exception
                // from construction is logged and turned into a null result, so callers must check
                // for null in both the missing-key and the failing case.
                encrypter = new DesEncrypter(groupKey, AuthSettings.getInstance().getGlobalSharingSalt());
                return encrypter;
            }
            catch (Exception e)
            {
                logger.error("Could no create DES Encrypter fo group " + this + ", reason: " + e);
                return null;
            }
        }
        else
        {
            logger.warn("Cannot create des encryptor. Empty group-key");
            return null;
        }
    }

    public String getGroupEncryptionKey()
    {
        // Looks up by the raw stored groupID field, not by the decoded value from getGroupID.
        // setGroupEncryptionKey stores under the same raw value, so the two stay paired as long as
        // the stored ID does not change between them.
        String key = AuthSettings.getInstance().getGroupEncryptionKey(groupID);
        return key;
    }

    public void setGroupEncryptionKey(String key)
    {
        AuthSettings.getInstance().storeGroupEncryptionKey(key, groupID);
    }

    /**
     * The admin foreign field auto-refreshes up to three nested levels, so a group loaded from the
     * database already carries its admin's columns, not only its key.
     */
    public ILPUser getAdmin()
    {
        return admin;
    }

    public void setAdmin(ILPUser admin)
    {
        this.admin = admin;
    }

    public void addUserObject(ILPUser user) throws SQLException
    {
        // A link row is created only when the member list could be read, the user is not already a
        // member, and the user is not the admin; otherwise nothing is written. The admin must be
        // non-null here because equals is called on it, and each getMembers call queries the
        // repository again.
        if (this.getMembers() != null && !this.getMembers().contains(user)
                && !this.getAdmin().equals(user))
        {
            ILPGroup_User gu = new ILPGroup_User(this, user);
            // The insert goes straight to the database, and a SQLException from the DAO propagates
            // to the caller.
            PersistenceManager.getInstance().getGroupUserDao().create(gu);
        }
    }

    @Override
    public String toString()
    {
        // Shows the stored group ID, not the decoded one.
        return "ILPGroup [groupID=" + groupID + ", name=" + name + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Example: if the superclass hash is 7, the result is 31 * 7 + groupID.hashCode(), that is
        // 217 plus the ID's hash; a null ID adds 0.
        int result = super.hashCode();
        result = prime * result + ((groupID == null) ? 0 : groupID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // Both the superclass state and the stored group ID must match for two groups to be equal.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ILPGroup other = (ILPGroup) obj;
        if (groupID == null)
        {
            if (other.groupID != null)
                return false;
        }
        else if (!groupID.equals(other.groupID))
            return false;
        return true;
    }

    public static enum GroupAdminState
    {
        /**
         * Codes 0 to 2 are the values written to the admin-state column, so changing a code
         * changes how existing rows are read.
         */
        GROUP_ADMIN_STATE_UNKNOWN(0, "sharing.label.group.unknown", "statusGroupUnknown"),
        GROUP_ADMIN_STATE_OPEN(1, "sharing.label.group.open", "statusGroupOpen"),
        GROUP_ADMIN_STATE_CLOSED(2, "sharing.label.group.closed", "statusGroupClosed");

        private int code;
        private String localizable;
        private String cssClass;

        private GroupAdminState(int code, String localizable, String cssClass)
        {
            this.code = code;
            this.localizable = localizable;
            this.cssClass = cssClass;
        }

        public String getLocalizable()
        {
            // Returns the translated text for the key, not the key itself.
            return Localizer.getCommon().get(this.localizable);
        }

        public String getCssClass()
        {
            return this.cssClass;
        }

        public int getCode()
        {
            return code;
        }

        public static GroupAdminState get(int code)
        {
            // Returns null for a code with no constant, for example get(5).
            return lookup.get(code);
        }

        public static GroupAdminState get(String code)
        {
            // A non-numeric string makes Integer.parseInt throw NumberFormatException; a numeric
            // one behaves like get(int), so get("1") gives GROUP_ADMIN_STATE_OPEN.
            int intval = Integer.parseInt(code);
            return lookup.get(intval);
        }

        /**
         * Declared before the static block so that the map exists when the block fills it. Enum
         * constants are created before both, so every constant is present for the loop.
         */
        private static final Map<Integer, GroupAdminState> lookup = new HashMap<Integer, ILPGroup.GroupAdminState>();

        static
        {
            for (GroupAdminState s : EnumSet.allOf(GroupAdminState.class))
                lookup.put(s.getCode(), s);
        }
    }

    public static enum GroupMemberState
    {
        /**
         * Codes 0 to 4 are the values stored in the member-state column; unlike the admin state, 0
         * here means pending and unknown is 4.
         */
        GROUP_MEMBER_STATE_PENDING(0, "sharing.label.group.pending", "statusGroupPending"),
        GROUP_MEMBER_STATE_JOINED(1, "sharing.label.group.joined", "statusGroupJoined"),
        GROUP_MEMBER_STATE_LEFT(2, "sharing.label.group.left", "statusGroupLeft"),
        GROUP_MEMBER_STATE_REQUEST_UNSENT(3, "sharing.label.group.request.unsent", "statusGroupRequestUnsent"),
        GROUP_MEMBER_STATE_UNKNOWN(4, "sharing.label.group.unknwon", "statusGroupUnknown");

        private int code;
        private String localizable;
        private String cssClass;

        private GroupMemberState(int code, String localizable, String cssClass)
        {
            this.code = code;
            this.localizable = localizable;
            this.cssClass = cssClass;
        }

        public String getLocalizable()
        {
            return Localizer.getCommon().get(this.localizable);
        }

        public String getCssClass()
        {
            return this.cssClass;
        }

        public int getCode()
        {
            return code;
        }

        public static GroupMemberState get(int code)
        {
            // Returns null for codes outside 0 to 4.
            return lookup.get(code);
        }

        public static GroupMemberState get(String code)
        {
            // Throws NumberFormatException for non-numeric input; get("3") gives
            // GROUP_MEMBER_STATE_REQUEST_UNSENT.
            int intval = Integer.parseInt(code);
            return lookup.get(intval);
        }

        /**
         * Filled once by the static block below with every constant keyed by its code.
         */
        private static final Map<Integer, GroupMemberState> lookup = new HashMap<Integer, ILPGroup.GroupMemberState>();

        static
        {
            for (GroupMemberState s : EnumSet.allOf(GroupMemberState.class))
                lookup.put(s.getCode(), s);
        }
    }

    public List<ILPUser> getInvitees() throws ConnectException
    {
        // Delegates to SharingManager, and a ConnectException from that call reaches the caller.
        return SharingManager.getInstance().getInvitees(this);
    }

    public List<ILPUser> getMembers()
    {
        // Queried from the repository on every call, with no caching in this object.
        return BookRepository.getInstance().findUsersOfGroup(this);
    }

    public List<ILPCourseDef> getGrantedCourses()
    {
        return BookRepository.getInstance().findGrantedCourses(this);
    }

    public void setGrantedCourses(List<ILPCourseDef> coursedef)
    {
        // Each course gets its own link row, and a failure for one course is logged while the loop
        // continues, so some links can be added while others are skipped. Existing grants are not
        // removed here, so the method adds grants rather than replacing them.
        for (ILPCourseDef cd : coursedef)
        {
            try
            {
                ILPCourseDef_Group cdgroup = new ILPCourseDef_Group(cd, this);
                PersistenceManager.getInstance().getCourseDefGroupDao().create(cdgroup);
            }
            catch (Exception e)
            {
                logger.warn("Could not create granted courses in group " + this + ", reason: " + e);
            }

        }
    }

    public String getPublicKey()
    {
        return publicKey;
    }

    public void setPublicKey(String publicKey)
    {
        this.publicKey = publicKey;
    }

    public int getNumberOfSharedContents()
    {
        return 0;
    }
}
