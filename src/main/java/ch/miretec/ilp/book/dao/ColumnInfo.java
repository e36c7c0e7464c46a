/*
 * Holds one column's description as read from a table-info row: its position, name, mapped ORMLite
 * type, not-null flag, default value text and primary-key field.
 */
package ch.miretec.ilp.book.dao;

import com.j256.ormlite.field.DataType;

public class ColumnInfo {
	private long cid;
	private String name;
	DataType type;
	boolean notNull;
	String dfltValue;
	long pk;

	public ColumnInfo(long cid, String name, DataType type, boolean notNull, String dfltValue, long pk) {
		this.cid = cid;
		this.name = name;
		this.type = type;
		this.notNull = notNull;
		this.dfltValue = dfltValue;
		this.pk = pk;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	/**
	 * This is debug text only; cid has no getter, so this is its only outlet.
	 */
	public String toString() {
		return "DBFieldMetaType [cid=" + cid + ", name=" + name + ", type=" + type + ", notNull=" + notNull + ", dfitValue="
				+ dfltValue + ", pk=" + pk + "]";
	}

}
