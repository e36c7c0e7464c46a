/*
 * Base for ORMLite-mapped rows whose key columns are Z_PK, Z_ENT and Z_OPT, as Core Data stores
 * use them. Subclasses inherit the three columns with their accessors. Identity comes from the
 * primary key together with the entity type. equals and hashCode read the same two fields, so
 * equal objects always hash alike.
 */
package ch.miretec.ilp.book.mo;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class AbstractCoreDataModel implements Serializable {

    public static final String PK_FIELD_NAME = "Z_PK";
    public static final String _ENT_FIELD_NAME = "Z_ENT";
    public static final String _OPT_FIELD_NAME = "Z_OPT";
    /**
     * generatedId makes ORMLite assign pk when the row is created, so a new object holds 0 until
     * then.
     */
    @DatabaseField(columnName = PK_FIELD_NAME, generatedId = true)
    protected int pk;
    @DatabaseField(columnName = _ENT_FIELD_NAME)
    protected int zEnt;
    @DatabaseField(columnName = _OPT_FIELD_NAME)
    protected int zOpt;

    /**
     * CoreData's primary key
     */
    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    /**
     * CoreData's internal attribute for entity type
     */
    public int getzEnt() {
        return zEnt;
    }

    public void setzEnt(int zEnt) {
        this.zEnt = zEnt;
    }

    /**
     * CoreData's optimistic locking count field.
     */
    public int getzOpt() {
        return zOpt;
    }

    public void setzOpt(int zOpt) {
        this.zOpt = zOpt;
    }

    /**
     * Unique key made of entity name + primary key
     */
    public String getUniqueKey() {
        String className = this.getClass().getSimpleName();
        // No separator is added, so a class named ILPAbstract with pk 7 gives "ILPAbstract7"; the
        // runtime subclass name is used, not this base class.
        return className + pk;
    }

    /**
     * Based on primary key and entity type only.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: pk 5 and zEnt 3 give 31*1+5 = 36, then 36*31+3 = 1119. Both fields can be
        // changed through setters, so an object whose pk or zEnt changes while it sits in a
        // hash-based collection can no longer be found there.
        result = prime * result + pk;
        result = prime * result + zEnt;
        return result;
    }

    /**
     * Models are equal if class, primary key and entity type match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means two different subclasses with the same pk and zEnt are
        // never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        AbstractCoreDataModel other = (AbstractCoreDataModel) obj;
        if (pk != other.pk) {
            return false;
        }
        if (zEnt != other.zEnt) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Reflection lists every field, inherited ones included, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
