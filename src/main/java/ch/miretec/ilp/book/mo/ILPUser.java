/*
 * Maps a user row to its table through ORMLite. Column names are shared constants, and the cloud
 * id is stored in encoded form through CourseSettings, so getCloudID decodes and setCloudID
 * encodes. Name and email getters turn null into an empty string, and the display helpers
 * getFullname and userInitials fall back to the email or user id. The admin-group and
 * owned-transaction collections are created lazily through the user DAO. Joined and pending groups
 * are queried from BookRepository on each call, and the add methods insert join rows at once.
 * Equality and hashing combine the superclass result with userID.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPUser.TABLE_NAME)
public class ILPUser extends AbstractCoreDataModel {

	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ILPUser.class);

	public static final String AVATAR_NAME = "ZAVATAR";
	public static final String CLOUD_ID_NAME = "ZCLOUDID";
	public static final String CREATION_DATE_NAME = "ZCREATIONDATE";
	public static final String EMAIL_NAME = "ZEMAIL";
	public static final String FIRSTNAME_NAME = "ZFIRSTNAME";
	public static final String GENDER_NAME = "ZGENDER";
	public static final String LASTNAME_NAME = "ZLASTNAME";
	public static final String LASTUPDATE_NAME = "ZLASTUPDATE";
	
	public static final String PUBLIC_KEY_NAME = "ZPUBLICKEY";
	public static final String TABLE_NAME = "ZILPUSER";
	public static final String USER_ID_NAME = "ZUSERID";

	@DatabaseField(canBeNull = true, columnName = ILPUser.AVATAR_NAME)
	private String avatar;

	/**
	 * This holds the output of encodeUserId, not the plain id. getEncryptedCloudID returns it raw.
	 */
	@DatabaseField(canBeNull = true, columnName = ILPUser.CLOUD_ID_NAME)
	private String cloudID; // the ENCRYPTED ID in the cloud

	/**
	 * Declared not null, yet neither constructor sets it, so it must be assigned before the row is
	 * inserted.
	 */
	@DatabaseField(canBeNull = false, columnName = ILPUser.CREATION_DATE_NAME)
	private DateTime creationDate;

	@DatabaseField(canBeNull = true, columnName = ILPUser.EMAIL_NAME)
	private String email;

	@DatabaseField(canBeNull = true, columnName = ILPUser.FIRSTNAME_NAME)
	private String firstname;

	@DatabaseField(canBeNull = true, columnName = ILPUser.GENDER_NAME)
	private String gender;

	@DatabaseField(canBeNull = true, columnName = ILPUser.LASTNAME_NAME)
	private String lastname;

	@DatabaseField(canBeNull = true, columnName = ILPUser.LASTUPDATE_NAME)
	private DateTime lastUpdate;

	@DatabaseField(canBeNull = true, columnName = ILPUser.PUBLIC_KEY_NAME)
	private String publicKey;

	/**
	 * Not null and indexed. Only the one-argument constructor sets it, so after the no-arg
	 * constructor it must be set before insert.
	 */
	@DatabaseField(canBeNull = false, columnName = ILPUser.USER_ID_NAME, index = true)
	private String userID;

	// ===== Database fields relating to external objects =======

	@ForeignCollectionField(orderColumnName = "ZADMIN")
	private ForeignCollection<ILPGroup> adminGroups;

	@ForeignCollectionField(orderColumnName = "ZOWNER")
	private ForeignCollection<ILPSharingTransaction> ownedTransactions;

	public ILPUser() {
		super();
	}

	public ILPUser(String userID) {
		this.userID = userID;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	
	/**
	 * Decodes the stored value on every call, passing this user to CourseSettings. This makes it
	 * the inverse of setCloudID.
	 */
	public String getCloudID() {
		return CourseSettings.getInstance().decodeUserId(cloudID,this);
	}
	
	public void setCloudID(String identifier) {
		this.cloudID = CourseSettings.getInstance().encodeUserId(identifier,this);
	}
	
	/**
	 * Shortens the decoded id, not the stored encoded one.
	 */
	public String getCloudIDTruncated() {
		return TextUtils.shortenUuid(getCloudID());
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}

	public String getEmail() {
		// never returns null
		return email == null ? "" : email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The email wins whenever it is non-null, even if it is empty. With email null and userID
	 * "u1", this returns "u1".
	 */
	public String getEmailOrUserID() {
		// never returns null
		return email == null ? userID == null ? "" : userID : email;
	}
	
	public String getFirstname() {
		// never returns null
		return firstname == null ? "" : firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	// never returns null
	public String getLastname() {
		return lastname == null ? "" : lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	/**
	 * Return firstname + " " + lastname, or the email (or user ID) if the names are missing
	 * 
	 * @return the display name, never null
	 */
	public String getFullname() {
		// Handle the case when first and last names are "unknown" or "null"
		// and return the email or user ID in that case
		if (StringUtils.isNotBlank(getFirstname()) && StringUtils.isNotBlank(getLastname()) &&
				(getFirstname().equals("unknown") == false || getLastname().equals("unknown") == false) &&
				(getFirstname().equals("null") == false || getLastname().equals("null") == false)) {
			return getFirstname() + " " + getLastname();
		} else
			return getEmailOrUserID();
	}

	/**
	 * Reads the raw fields, taking the upper-cased first character of each non-blank name. A first
	 * name "ada" with no last name gives "A". Only when neither name adds a letter does it use the
	 * first character of the email or user id. With nothing set, it returns an empty string.
	 */
	public String userInitials() {
		String result = "";
		if (!TextUtils.isBlankString(firstname)) {
			result += firstname.substring(0, 1).toUpperCase();
		}
		if (!TextUtils.isBlankString(lastname)) {
			result += lastname.substring(0, 1).toUpperCase();
		}
		if (result.length() == 0 && !TextUtils.isBlankString(getEmailOrUserID())) {
			result += getEmailOrUserID().substring(0, 1).toUpperCase();
		}
		return result;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * assignEmptyForeignCollection sets the field on this object by its name, "adminGroups", so
	 * renaming the field breaks this call. refreshCollection then loads its rows. On SQLException
	 * the error is logged and shown, and the field may still be null when returned.
	 */
	public ForeignCollection<ILPGroup> getAdminGroups() {
		if (adminGroups == null) {
			try {
				PersistenceManager.getInstance().getUserDao().assignEmptyForeignCollection(this, "adminGroups");
				adminGroups.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for user.adminGroups", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}
		return adminGroups;
	}

	public void setAdminGroups(ForeignCollection<ILPGroup> adminGroups) {
		this.adminGroups = adminGroups;
	}

	/**
	 * Each call runs a fresh repository query; the result is not cached on the user.
	 */
	public List<ILPGroup> getJoinedGroups() {

		return BookRepository.getInstance().findMemberGroups(this);
	}
	
	public List<ILPGroup> getPendingGroups() {
		return BookRepository.getInstance().findPendingGroups(this);
	}
	
		/**
		 * Uses the same lazy pattern as getAdminGroups, bound to the field name
		 * "ownedTransactions".
		 */
		public ForeignCollection<ILPSharingTransaction> getOwnedTransactions() {
			if (ownedTransactions == null) {
				try {
					PersistenceManager.getInstance().getUserDao().assignEmptyForeignCollection(this, "ownedTransactions");
					ownedTransactions.refreshCollection();
				} catch (SQLException e) {
					logger.error("Could not create empty foreign collection for user.ownedSharingTransactions", e);
					AppContext.getInstance().getMenu().showMessage("message.internalError");
				}
			}
			return ownedTransactions;
		}

		public void setOwnedTransactions(ForeignCollection<ILPSharingTransaction> ownedTransactions) {
			this.ownedTransactions = ownedTransactions;
		}
	
	/**
	 * Inserts the join row right away, and SQLException reaches the caller. Nothing here checks
	 * whether the pair already exists.
	 */
	public void addGroupObject(ILPGroup group) throws SQLException {
		ILPGroup_User join = new ILPGroup_User(group, this);
		final Dao<ILPGroup_User, Integer> dao = PersistenceManager.getInstance().getGroupUserDao();
		dao.create(join);
	}

	/**
	 * Like addGroupObject, but inserts an ILPSharingTransaction_User row through its own DAO.
	 */
	public void addParticipatedSharingTransactionObject(ILPSharingTransaction transaction) throws SQLException {

		final ILPSharingTransaction_User join = new ILPSharingTransaction_User(transaction,this);
		final Dao<ILPSharingTransaction_User, Integer> dao = PersistenceManager.getInstance()
				.getSharingTransactionUserDao();
		
		dao.create(join);
	}
	

	/**
	 * Mixes userID into the superclass hash, so two users equal under equals get the same hash
	 * code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((userID == null) ? 0 : userID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check runs before the class comparison, so both it and a matching userID
		// must hold.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPUser other = (ILPUser) obj;
		if (userID == null) {
			if (other.userID != null)
				return false;
		} else if (!userID.equals(other.userID))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ILPUser [userID=" + userID + ", firstname=" + firstname + ", lastname=" + lastname + "]";
	}

	public String getEncryptedCloudID() {
		return cloudID;
	}

}
