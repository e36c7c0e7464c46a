/*
 * Keeps one process-wide enabled flag, false until setEnabled is called, in an instance created
 * when the class loads.
 */
package ch.miretec.ilp.base.browser;

import org.apache.log4j.Logger;

public class SettingsHolder {

	private static SettingsHolder instance = new SettingsHolder();
	private boolean enabled;
	private Logger log = Logger.getLogger(SettingsHolder.class);
	
	public static SettingsHolder getInstance() {
		return instance;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
