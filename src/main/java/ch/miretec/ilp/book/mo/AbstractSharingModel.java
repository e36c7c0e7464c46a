/*
 * Extends the Core Data base with a nullable, indexed sharing-type column and a foreign collection
 * of ILPSharing rows sorted by ZCREATIONDATE. The column holds a raw Integer code, which
 * SharingType maps to and from an enum. Subclasses supply getSharings. Adding, removing and the
 * transaction lookup all go through that method, so the subclass decides which collection they
 * work on.
 */
package ch.miretec.ilp.book.mo;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Model extension for sharing types.
 */
public abstract class AbstractSharingModel extends AbstractCoreDataModel {
    private static Logger logger = Logger.getLogger(AbstractSharingModel.class);

    /**
     * Enum for differentiating different sharing states 
     *
     */
    public enum SharingType {
        SHARING_TYPE_NONE(0), SHARING_TYPE_SENT(1), SHARING_TYPE_RECEIVED(2);

        /**
         * The static block runs after the three constants exist. Each code is distinct, so every
         * constant gets its own map entry.
         */
        private static final Map<Integer, SharingType> lookup = new HashMap<Integer, SharingType>();

        static {
            for (SharingType uit : EnumSet.allOf(SharingType.class)) {
                lookup.put(uit.getCode(), uit);
            }
        }

        private int code;

        private SharingType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * A code with no constant, such as 5, yields null rather than an exception.
         */
        public static SharingType get(int code) {
            return lookup.get(code);
        }

        public static SharingType get(String value) {
            // A non-numeric string, or null, makes parseInt throw NumberFormatException. "1"
            // resolves to SHARING_TYPE_SENT.
            int code = Integer.parseInt(value);
            return lookup.get(code);
        }
    }

    public AbstractSharingModel() {
        super();
    }

    public static final String SHARINGTYPE_FIELD_NAME = "ZSHARINGTYPE";
    public static final String SHARING_FK_FIELD_NAME = "ZSHARING";

    @DatabaseField(columnName = SHARINGTYPE_FIELD_NAME, canBeNull = true, index = true)
    protected Integer sharingType;

    /**
     * ORMLite fills this collection with ILPSharing rows whose foreign key points back to this
     * model, ordered by their ZCREATIONDATE column.
     */
    @ForeignCollectionField(orderColumnName = "ZCREATIONDATE")
    protected ForeignCollection<ILPSharing> sharings;

    public Integer getSharingType() {
        return sharingType;
    }

    public void setSharingType(Integer sharingType) {
        this.sharingType = sharingType;
    }

    public AbstractSharingModel.SharingType getSharingTypeEnum() {
        // A null column is read as SHARING_TYPE_NONE. A stored 2 gives SHARING_TYPE_RECEIVED, and
        // an unknown code gives null.
        if (sharingType != null) {
            return AbstractSharingModel.SharingType.get(sharingType.intValue());
        } else {
            return AbstractSharingModel.SharingType.SHARING_TYPE_NONE;
        }
    }

    public void setSharingTypeEnum(AbstractSharingModel.SharingType sharingType) {
        // Only the numeric code is stored, and a null argument throws NullPointerException.
        this.sharingType = sharingType.getCode();
    }

    public abstract ForeignCollection<ILPSharing> getSharings();

    public void setSharings(ForeignCollection<ILPSharing> sharings) {
        this.sharings = sharings;
    }

    public void addSharingsObject(ILPSharing value) {
        getSharings().add(value);
    }

    public void removeSharingsObject(ILPSharing value) {
        getSharings().remove(value);
    }

    /**
     * Walks this model's sharings in collection order and returns the first one that the
     * transaction's own sharing collection also contains. Returns null when there is no overlap.
     */
    public ILPSharing sharingInTransaction(ILPSharingTransaction transaction) {
        ILPSharing sharing = null;
        Collection<ILPSharing> allCoreDataSharings = getSharings();
        for (ILPSharing ilpSharing : allCoreDataSharings) {
            if (transaction.getSharings().contains(ilpSharing)) {
                sharing = ilpSharing;
                break;
            }
        }
        return sharing;
    }

}
