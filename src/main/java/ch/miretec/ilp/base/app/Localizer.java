/*
 * Looks up display strings by key in named localizers, each created the first time its name is
 * requested. Each localizer has base properties filled by loadFile and an ordered stack of named
 * layers placed on top of them. A lookup checks the newest layer first, then the base, and finally
 * returns the key itself. Loaded text is normalized by postprocess, values may reference other
 * keys as ${key}, and getFormatted fills %s-style placeholders.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Localizer {

	private static Logger log = Logger.getLogger(Localizer.class);
	/**
	 * Registry keyed by name: getInstance creates an entry on the first request and returns that
	 * same object for every later request with the name.
	 */
	static Map<String, Localizer> instances = new HashMap<>();
	private OrderedMap layers;
	private Properties properties;

	public static Localizer getCommon() {
		return getInstance("common");
	}

	public static Localizer getInstance(String name) {
		Localizer localizer = instances.get(name);
		if (localizer == null) {
			localizer = new Localizer();
			instances.put(name, localizer);
		}
		return localizer;
	}

	public static String format(String key, Object... args) {
		return getCommon().getFormatted(key, args);
	}

	public static String getText(String key) {
		return getCommon().get(key);
	}

	public Localizer() {
		layers = new ListOrderedMap();
		if (properties == null) {
			properties = new Properties();
		}
	}

	/**
	 * With keepOld false the base properties are replaced before reading. With true the file's
	 * entries are added over the existing ones, and duplicate keys take the file's value. Read
	 * failures are only logged, and postprocess still runs on the whole base set.
	 */
	public void loadFile(String path, boolean keepOld, ClassLoader classLoader, String subfolder) {
		if (!keepOld) {
			properties = new Properties();
		}
		try {
			String data = FileHelper.readWebResourceText(path, classLoader, subfolder);
			if (data != null) {
				properties.load(new StringReader(data));
			}
		} catch (Exception e) {
			log.error("Could not load LocalizableString from " + path, e);
		}
		postprocess(properties);
	}

	/**
	 * postprocess normalizes the given Properties in place, so the caller's object changes too.
	 */
	public void addLayer(Properties layer, String name) {
		layers.put(name, layer);
		postprocess(layer);
	}

	public void removeLayer(String name) {
		layers.remove(name);
	}

	/**
	 * Without arguments the raw value is returned. With arguments it is formatted only when it
	 * contains a percent sign, using English conventions; for example, the value "Hello %s" with
	 * "Ann" gives "Hello Ann".
	 */
	public String getFormatted(String key, Object... args) {
		if (args == null || args.length <= 0) {
			return get(key);
		}

		String value = get(key);
		if (value.contains("%")) {
			return String.format(Locale.ENGLISH, value, args);
		} else {
			return value;
		}
	}

	public String get(String key) {
		if (key == null) {
			return "";
		}
		String value = lookup(key);
		if (!value.equals(key)) {
			return value;
		} else {
			return key;
		}
	}

	/**
	 * Looks the key up in the layers, newest first, then in the base properties.
	 *
	 * @param key
	 * @return value for given key, or the key itself if none is found
	 */
	protected String lookup(String key) {
		if (key == null) {
			return null;
		}
		if (layers.size() > 0) {
			// Walks backwards from the last-added layer: with layers a then b holding the same
			// key, b's value wins.
			String layer = (String) layers.lastKey();
			do {
				String value = ((Properties) layers.get(layer)).getProperty(key);
				if (value != null) {
					return resolveReferences(value);
				}
				layer = (String) layers.previousKey(layer);
			} while (layer != null);
		}
		String value = properties.getProperty(key);
		value = resolveReferences(value);
		return value != null ? value : key;
	}

	/**
	 * Turns entries like {@code "systemName" = "Example";} into {@code systemName=Example}.
	 * 
	 * @param props
	 */
	public void postprocess(Properties props) {
		Enumeration<?> names = props.propertyNames();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			key = key.trim();
			if (StringUtils.isEmpty(key)) {
				continue;
			}
			try {
				String sanitizedKey;
				if (key.startsWith("\"")) {
					sanitizedKey = key.substring(1);
				} else {
					sanitizedKey = key;
				}
				if (sanitizedKey.endsWith("\"")) {
					sanitizedKey = sanitizedKey.substring(0, sanitizedKey.length() - 1);
				}

				String value = props.getProperty(key);
				if (key == null) {
					continue;
				}

				key = key.trim();
				value = value.trim();
				if (value.startsWith("\"")) {
					value = value.substring(1);
				}

				// After the leading quote is removed, a value like Example"; // note is cut at the
				// quote-semicolon, leaving Example. A plain trailing "; is dropped.
				if (value.matches(".*\";\\s*//.*")) {
					value = TextUtils.substringBefore(value, "\";");
				} else if (value.endsWith("\";")) {
					value = value.substring(0, value.length() - 2);
				}
				// The raw key is removed, and the value is stored under the key stripped of its
				// surrounding quotes.
				props.remove(key);
				// `%@` becomes `%s` so that String.format in getFormatted can fill it.
				props.put(sanitizedKey, value.replace("%@", "%s"));  // Cocoa2Java notation
			} catch (Exception e) {
				log.error("Could not postprocess localizableString with key: " + key, e);
			}
		}
	}

	// replaces ${otherKey} references with the localized value of otherKey
	private String resolveReferences(String value) {
		if (value == null) {
			return null;
		}
		// Each ${name} is replaced by get(name), which searches the layers and resolves nested
		// references too. For example, "${app} help" with app=Tool gives "Tool help".
		Pattern p = Pattern.compile("\\$\\{([^\\}]+?)\\}");
		Matcher m = p.matcher(value);
		String result = value;

		while (m.find()) {
			String nestedKey = m.group(1);
			String nestedReplacement = get(nestedKey);
			String templateToReplace = "${" + nestedKey + "}";
			result = result.replace(templateToReplace, nestedReplacement);

		}
		if (result == null) {
			return value;
		}
		return result;
	}

}
