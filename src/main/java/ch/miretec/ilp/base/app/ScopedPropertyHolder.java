/*
 * Named holder of string values scoped by environment and target platform, each stored under a key
 * built from the name and both enum codes. The getters use the current environment from
 * AuthSettings and the platform from TargetType.detectCurrent. resolveValue then widens the scope
 * step by step until it finds a non-empty value. Equality and hashing use only the name and the
 * runtime class.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.app.AppUtils.EnvironmentType;
import ch.miretec.ilp.base.app.AppUtils.TargetType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ScopedPropertyHolder {

    private static Logger log = Logger.getLogger(ScopedPropertyHolder.class);

    private String name;
    private String description;

    private Map<String, String> values = new HashMap<String, String>();
    boolean enabled;

    /**
     * E.g. name LOGO with ENVIRONMENT_TYPE_DEBUG (code 1) and TARGET_TYPE_WIN (code 5) gives
     * LOGO#E1#T5.
     */
    public String buildKey(String name, EnvironmentType environmentType, TargetType targetType) {

        return String.format("%s#E%d#T%d", name, environmentType.getCode(), targetType.getCode());

    }

    /**
     * The value comes first in the argument list; storing again under the same scope overwrites
     * the earlier value.
     */
    public void putValue(String value, String name, EnvironmentType environmentType, TargetType targetType) {
        String builtKey = buildKey(name, environmentType, targetType);
        values.put(builtKey, value);

    }

    public String getValue(String name) {
        EnvironmentType environmentType = AuthSettings.getInstance().getEnvironmentType();
        TargetType targetType = TargetType.detectCurrent();
        return resolveValue(name, environmentType, targetType, null);
    }

    public String getValue(String name, String fallback) {
        EnvironmentType environmentType = AuthSettings.getInstance().getEnvironmentType();
        TargetType targetType = TargetType.detectCurrent();
        return resolveValue(name, environmentType, targetType, fallback);
    }

    // Looks up the exact scope first, then widens to the RCP and ALL target/environment scopes.
    public String resolveValue(String name, EnvironmentType environmentType, TargetType targetType, String fallback) {
        // For WIN in DEBUG the keys tried are #E1#T5, #E1#T2, #E1#T0, #E0#T2, #E0#T0, then #E0#T5
        // and #E0#T2 again. For ANDROID in DEBUG they are #E1#T3, #E1#T0, #E0#T0, #E0#T3, so an
        // environment-specific all-platform value beats an all-environment Android one. Empty
        // strings count as missing at every step.
        String key = buildKey(name, environmentType, targetType);
        String value = values.get(key);
        if (value != null && value.length() > 0) {
            return value;
        }

        if (targetType == TargetType.TARGET_TYPE_MAC || targetType == TargetType.TARGET_TYPE_WIN) {
            key = buildKey(name, environmentType, TargetType.TARGET_TYPE_RCP);
            value = values.get(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }

        // Skipped when the target is already ALL, since its first lookup would repeat the exact
        // key.
        if (targetType != TargetType.TARGET_TYPE_ALL) {
            key = buildKey(name, environmentType, TargetType.TARGET_TYPE_ALL);
            value = values.get(key);
            if (value != null && value.length() > 0) {
                return value;
            }

            if (targetType == TargetType.TARGET_TYPE_MAC || targetType == TargetType.TARGET_TYPE_WIN) {
                key = buildKey(name, EnvironmentType.ENVIRONMENT_TYPE_ALL, TargetType.TARGET_TYPE_RCP);
                value = values.get(key);
                if (value != null && value.length() > 0) {
                    return value;
                }
            }

            key = buildKey(name, EnvironmentType.ENVIRONMENT_TYPE_ALL, TargetType.TARGET_TYPE_ALL);
            value = values.get(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }

        key = buildKey(name, EnvironmentType.ENVIRONMENT_TYPE_ALL, targetType);
        value = values.get(key);
        if (value != null && value.length() > 0) {
            return value;
        }

        if (targetType == TargetType.TARGET_TYPE_MAC || targetType == TargetType.TARGET_TYPE_WIN) {
            key = buildKey(name, EnvironmentType.ENVIRONMENT_TYPE_ALL, TargetType.TARGET_TYPE_RCP);
            value = values.get(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        // Reached only when every scope is missing or empty; the fallback may be null.
        return fallback;
    }

    /**
     * The primitive fallback is boxed for resolveBooleanValue, so the unboxed result is never
     * null.
     */
    public boolean getBooleanValue(String name, boolean fallback) {
        EnvironmentType environmentType = AuthSettings.getInstance().getEnvironmentType();
        TargetType targetType = TargetType.detectCurrent();
        return resolveBooleanValue(name, environmentType, targetType,fallback);

    }

    /**
     * Any non-empty value is parsed, so only true in any letter case yields true and e.g. yes
     * yields false; an absent value returns the fallback, which may be null.
     */
    public Boolean resolveBooleanValue(String name, EnvironmentType environmentType, TargetType targetType, Boolean fallback) {
        String value = resolveValue(name, environmentType, targetType, null);
        if (value != null) {
            return Boolean.parseBoolean(value);
        }
        return fallback;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Only the name contributes, matching equals; two holders with the same name but different
     * values hash and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares runtime classes, so holders of different subclasses are never equal even with
        // the same name.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScopedPropertyHolder other = (ScopedPropertyHolder) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }


}
