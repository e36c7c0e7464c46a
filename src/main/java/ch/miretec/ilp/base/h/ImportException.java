/*
 * Checked exception carrying a message and the underlying cause of a failed import.
 */
package ch.miretec.ilp.base.h;

public class ImportException extends Exception {
	public ImportException() {
	}
	public ImportException(String pMsg, Throwable pE) {
		super(pMsg, pE);
	}

}
