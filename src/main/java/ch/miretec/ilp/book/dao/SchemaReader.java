package ch.miretec.ilp.book.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SchemaReader<T> {
	private static Logger log = Logger.getLogger(SchemaReader.class);

	public TableSchema readSchema(ConnectionSource conn, Class<T> classToTest, String tableName) {
		try {
			String statement = "PRAGMA table_info(" + tableName + ")";
			BaseDaoImpl theDao = (BaseDaoImpl) DaoManager.createDao(conn, classToTest);
			if (theDao.isTableExists()) {
				GenericRawResults<ColumnInfo> rawResults = theDao.queryRaw(statement, new RawRowMapper<ColumnInfo>() {
					@Override
					public ColumnInfo mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						return parseColumnRow(columnNames, resultColumns);
					}

					public ColumnInfo parseColumnRow(final String[] columnNames, final String[] resultColumns) {
						DataType type = DataType.UNKNOWN;
						String dbType;
						long cid = columnNames[0].equals("cid") ? Long.parseLong(resultColumns[0]) : -1;
						String name = columnNames[1].equals("name") ? resultColumns[1] : null;
						if (columnNames[2].equals("type")) {
							// map SQL type names onto ORMLite DataType names
							dbType = resultColumns[2];
							if ("BIGINT".equals(dbType)) {
								dbType = "LONG";
							}
							if ("SMALLINT".equals(dbType)) {
								dbType = "INTEGER";
							}
							if ("VARCHAR".equals(dbType)) {
								dbType = "STRING";
							}
							// valueOf is exact and case-sensitive, so an unmapped name such as
							// TEXT is logged and the column keeps UNKNOWN.
							try {
								type = DataType.valueOf(dbType);
							} catch (Exception e) {
								log.error("Cannot convert dataType: " + dbType + " to ormDataType: ", e);
							}
						}
						boolean notNull = columnNames[3].equals("notnull") ? resultColumns[3].equals("1") : false;
						String dfitValue = columnNames[4].equals("dflt_value") ? resultColumns[4] : null;
						long pk = columnNames[5].equals("pk") ? Long.parseLong(resultColumns[5]) : -1;
						return new ColumnInfo(cid, name, type, notNull, dfitValue, pk);
					}
				});
				TableSchema schema = new TableSchema();
				Iterator<ColumnInfo> resultIterator = rawResults.closeableIterator();
				while (resultIterator.hasNext()) {
					ColumnInfo fieldMetaType = resultIterator.next();
					schema.addColumn(fieldMetaType);
				}
				return schema;
			} else {
				log.error("Datbase table: " + tableName + " does not exist");
			}
		} catch (Exception e) {
			log.error("Could not extract databaseSchema from table: " + tableName, e);
		}
		return null;
	}

}
