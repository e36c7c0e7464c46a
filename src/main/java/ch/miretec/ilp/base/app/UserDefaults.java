/*
 * Keeps string preferences per name in a properties file, User_<name>.properties, inside a
 * configurable directory. An instance loads its file once when created, and changes stay in memory
 * until save writes the whole set back. Typed getters parse the stored strings. setDirectory must
 * run before the first getDefault, because the path is fixed at construction.
 */
package ch.miretec.ilp.base.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class UserDefaults {

	private static Logger log = Logger.getLogger(UserDefaults.class);
	private static String defaultName = "Default";
	/**
	 * Only getDefault fills this map, and it creates the Default instance on its first call.
	 */
	private static Map<String, UserDefaults> instances = new HashMap<String, UserDefaults>();
	private static String directory = "preferences";

	public static UserDefaults getDefault() {
		UserDefaults userDefaults = UserDefaults.instances.get(defaultName);
		if (userDefaults == null) {
			userDefaults = new UserDefaults(defaultName);
			instances.put(defaultName, userDefaults);
		}
		return userDefaults;
	}

	static public void setDirectory(String userDefaultsDirectory) {
		log.info("Using userDefaults in " + userDefaultsDirectory);
		UserDefaults.directory = userDefaultsDirectory;
	}

	protected UserDefaults(String name) {
		this.name = name;
		if (UserDefaults.directory.length() == 0) {
			System.err.println("UserDefaults.directory not initialized");
		}
		file = new File(UserDefaults.directory, "User_" + this.name + ".properties");
		properties = new Properties();
		load();
	}

	private void load() {
		try {
			// A missing file just leaves the properties empty; other read errors are only logged.
			try (FileReader reader = new FileReader(file)) {
				properties.load(reader);
			}
		} catch (FileNotFoundException e) {
			log.info("UserDefaults(" + name + ") empty at " + file);
		} catch (IOException e) {
			log.error("Could not read properties due to an IOError at " + file, e);
		}
	}

	public Object getObject(String key) {
		return properties.get(key);
	}

	public void put(String key, Object value) {
		// Every value is stored as its string form, so null becomes the text null.
		properties.put(key, "" + value);
	}

	/**
	 * Value comes before key here, and also in putBoolean(Boolean, String) and putFloat(float,
	 * String), unlike the other setters.
	 */
	public void putString(String value, String key) {
		put(key, (Object) value);
	}

	public void putBoolean(Boolean value, String key) {
		put(key, (Object) value);
	}

	public void remove(String key) {
		properties.remove(key);
	}

	public String getString(String key) {
		Object o = getObject(key);
		if (o != null) {
			return o.toString();
		} else {
			return "";
		}
	}

	public String getString(String key, String defaultValue) {
		Object o = getObject(key);
		if (o != null) {
			return getString(key);
		}
		return defaultValue;
	}

	public int getInt(String key) {
		return Integer.parseInt(getString(key));
	}

	/**
	 * The default applies only when the stored text is missing or blank; non-numeric text throws
	 * NumberFormatException.
	 */
	public int getInt(String key, int defaultValue) {
		if (getString(key).trim().length() > 0) {
			return getInt(key);
		}
		return defaultValue;
	}

	public float getFloat(String key) {
		return Float.parseFloat(getString(key));
	}

	public float getFloat(String key, float defaultValue) {
		if (getString(key).trim().length() > 0) {
			return getFloat(key);
		}
		return defaultValue;
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	/**
	 * Example: after putBoolean("x", null) the stored text is null, which is not blank, so
	 * getBoolean("x", true) returns false.
	 */
	public Boolean getBoolean(String key, Boolean defaultValue) {
		if (getString(key).trim().length() > 0) {
			return getBoolean(key);
		}
		return defaultValue;
	}

	public void putInteger(String string, Integer integer) {
		properties.put(string, "" + integer);
	}

	public void putFloat(String string, Float f) {
		properties.put(string, "" + f);
	}

	public void putFloat(float f, String key) {
		putFloat(key, Float.valueOf(f));
	}

	public void putBoolean(String key, Boolean b) {
		properties.put(key, "" + b);
	}

	/**
	 * Creates the parent directory first. On failure it logs, asks the app menu to show a
	 * not-writable message with the path, and returns false.
	 */
	public synchronized boolean save() {
		try {
			FileUtils.forceMkdir(file.getParentFile());
			try (PrintWriter writer = new PrintWriter(file)) {
				properties.store(writer, "UserDefaults written at " + new Date());
			}
			return true;
		} catch (Exception e) {
			log.error("Could not write UserDefaults to: " + file + ", absolutePath: " + file.getAbsolutePath() + ": " + e);
			AppContext.getInstance().getMenu().showMessage("message.directory.not.writable", new Object[] { file.getAbsolutePath() });
			return false;
		}
	}

	private String name;
	private File file;
	private Properties properties;

	public Properties getProperties() {
		return properties;
	}

}
