/*
 * Checked exception for schema problems; its four constructors only pass the message and cause
 * through to Exception.
 */
package ch.miretec.ilp.book.dao;

public class SchemaException extends Exception {

	public SchemaException() {
	}

	public SchemaException(String message, Throwable cause) {
		super(message, cause);
	}

	public SchemaException(String message) {
		super(message);
	}

	public SchemaException(Throwable cause) {
		super(cause);
	}

}
