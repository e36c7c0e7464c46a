/*
 * Stores Joda DateTime values in a LONG column as whole seconds after 2001-01-01 midnight in the
 * JVM's default time zone, shared through a single instance.
 */
package ch.miretec.ilp.book.schema.converter;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateTimeType;

import org.joda.time.DateTime;

/**
 * Persists a DateTime as a number of seconds since 2001-01-01 00:00.
 */
public class SecondsSince2001Type extends DateTimeType {
	public static DateTime EPOCH = new DateTime(2001, 1, 1, 0, 0);
	private static final SecondsSince2001Type INSTANCE = new SecondsSince2001Type();

	private SecondsSince2001Type() {
		super(SqlType.LONG, new Class[] { DateTime.class });
	}

	public static SecondsSince2001Type getInstance() {
		return INSTANCE;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		DateTime d = (DateTime) javaObject;
		if (d == null)
			return null;
		// Integer division drops milliseconds: 2001-01-01 00:01:30.750 becomes 90750 / 1000 = 90,
		// and reading it back gives 00:01:30.000.
		return (d.getMillis() - EPOCH.getMillis()) / 1000;
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		return new DateTime((Long) sqlArg * 1000 + EPOCH.getMillis());
	}
}
