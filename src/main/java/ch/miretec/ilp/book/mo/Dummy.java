/*
 * ORMLite table "dummy" with only a generated integer id. Equality and hash both come from that
 * id, and an exact class match is required.
 */
package ch.miretec.ilp.book.mo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "dummy")
public class Dummy {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The no-argument constructor lets ORMLite create instances by reflection when it reads rows.
     */
    Dummy() {

    }

    public int getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == this.getClass()) {
            Dummy candC = (Dummy) obj;
            return (id == candC.id);
        }
        return false;
    }
}
