/*
 * Out-parameter a request fills with a ServerError; a null error means none.
 */
package ch.miretec.ilp.base.browser;

public class ErrorHolder {

	public ServerError error;

	@Override
	public String toString() {
		return error != null ? error.toString() : "null";
	}
}
