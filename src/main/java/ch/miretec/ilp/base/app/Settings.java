/*
 * Keeps one shared Settings, a ConfigProperties created on the first getInstance call.
 */
package ch.miretec.ilp.base.app;

public class Settings extends ConfigProperties {

	private static Settings instance;

	public static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	protected Settings() {
	}
}
