/*
 * Stores named values of any type and reads them back as strings, ints or booleans. A missing or
 * null value reads as the empty string.
 */
package ch.miretec.ilp.base.text;

import java.util.HashMap;
import java.util.Map;

public class PropertyMap {
    private Map<String, Object> values = new HashMap<>();

    public PropertyMap() {
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value != null) {
            return value.toString();
        }
        return "";
    }

    /**
     * Throws NumberFormatException for a missing value or non-integer text, such as "" or "1.5".
     */
    public int getInt(String name) {
        return Integer.parseInt(getString(name));
    }

    /**
     * Falls back to dfault only for missing or blank values. Non-numeric text still throws, and "
     * 7 " throws too, because the untrimmed string is parsed.
     */
    public int getIntOrDefault(String name, int dfault) {
        String value = getString(name);
        if (value.trim().length() > 0) {
            return getInt(name);
        }
        return dfault;
    }

    public boolean getBoolean(String name) {
        // Only "true", in any letter case, gives true; missing values give false.
        return Boolean.parseBoolean(getString(name));
    }

    /**
     * Returns dfault, which may be null, for missing or blank values; any other text is parsed by
     * getBoolean.
     */
    public Boolean getBooleanOrDefault(String name, Boolean dfault) {
        String value = getString(name);
        if (value.trim().length() > 0) {
            return getBoolean(name);
        }
        return dfault;
    }
}
