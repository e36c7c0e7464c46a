package ch.miretec.ilp.book.mo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of SQLite's sqlite_sequence table (name, seq), which holds the last id of each
 * AUTOINCREMENT table. The table has no id column of its own, so the row id stands for it.
 */
@DatabaseTable(tableName = "sqlite_sequence")
public class SqliteSequence {

    @DatabaseField(columnName = "rowid", generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "seq")
    private int seq;

    public SqliteSequence() {
    }

    public SqliteSequence(int id, String name, int seq) {
        this.id = id;
        this.name = name;
        this.seq = seq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
