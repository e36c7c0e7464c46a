package ch.miretec.ilp.book.mo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of CoreData's Z_PRIMARYKEY table: the entity number, its name and the highest pk given out.
 * PersistenceManager.migrateSequenceTable copies these rows into sqlite_sequence.
 */
@DatabaseTable(tableName = "Z_PRIMARYKEY")
public class CoreDataPrimaryKey {

    @DatabaseField(columnName = "Z_ENT", id = true)
    private int zEnt;
    @DatabaseField(columnName = "Z_NAME")
    private String zName;
    @DatabaseField(columnName = "Z_SUPER")
    private int zSuper;
    @DatabaseField(columnName = "Z_MAX")
    private int zMax;

    CoreDataPrimaryKey() {
    }

    public int getzEnt() {
        return zEnt;
    }

    public String getzName() {
        return zName;
    }

    public int getzMax() {
        return zMax;
    }
}
