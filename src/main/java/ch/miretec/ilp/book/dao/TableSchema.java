/*
 * Indexes ColumnInfo entries by column name; adding a second column with the same name replaces
 * the first.
 */
package ch.miretec.ilp.book.dao;

import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.Map;

public class TableSchema {
	private Map<String, ColumnInfo> columns = new HashMap<String, ColumnInfo>();

	public DataType getColumnType(String fieldName) {
		ColumnInfo fieldMetaType = columns.get(fieldName);
		if (fieldMetaType != null) {
			return fieldMetaType.getType();
		} else {
			// Absent columns report UNKNOWN, so hasColumnType(name, UNKNOWN) is also true for a
			// column that does not exist.
			return DataType.UNKNOWN;
		}
	}

	public void addColumn(ColumnInfo fieldMetaType) {
		columns.put(fieldMetaType.getName(), fieldMetaType);
	}

	public boolean hasColumnType(String fieldName, DataType dataType) {
		return dataType.equals(getColumnType(fieldName));
	}
	
}
