/*
 * Typed read access to a commons-configuration CompositeConfiguration. String values are trimmed,
 * empty strings count as unset for booleans, and the boolean, image and color getters build on the
 * trimmed-string lookup. The image getters fall back to placeholder files and then to the
 * AppContext resource helper.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.app.AppUtils.EnvironmentType;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.UIColor;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConfigProperties {

    private static Logger log = Logger.getLogger(ConfigProperties.class);

    private CompositeConfiguration config = new CompositeConfiguration();

    public CompositeConfiguration getConfig() {
        return config;
    }

    public String[] getStringArray(String key) {
        return config.getStringArray(key);
    }

    public String[] getValues(String key) {
        return getStringArray(key);
    }

    /**
     * Missing or empty values give false.
     */
    public boolean getBoolean(String key) {
        return getBooleanObject(key, Boolean.FALSE);
    }


    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    /**
     * Boolean.parseBoolean does not throw, so only true in any letter case yields true; e.g. yes
     * gives false, while an empty value gives the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        try {
            if (value != null && value.length() > 0) {
                return Boolean.parseBoolean(value);
            }
        } catch (Exception e) {
            log.warn("Could not get boolean for key: " + key, e);
        }
        return defaultValue;
    }

    public Boolean getBooleanObject(String key, Boolean defaultValue) {
        String value = getString(key);
        try {
            if (value != null && value.length() > 0) {
                return Boolean.valueOf(value);
            }
        } catch (Exception e) {
            log.warn("Could not get boolean for key: " + key, e);
        }
        return defaultValue;
    }


    public int getInt(String key, int defaultValue) {
        return config.getInt(key, defaultValue);
    }


    public String getString(String key) {
        return getTrimmedString(key, null);
    }

    /**
     * Only logs a warning when the key is missing; callers still receive null.
     */
    public String getRequiredString(String key) {
        String value = getString(key);
        if (value == null) {
            log.warn("Undefined property: " + key);
        }
        return value;
    }

    /**
     * A key holding only spaces counts as unset, because the value is trimmed before the check.
     */
    public boolean hasValue(String key) {
        return StringUtils.isNotEmpty(getString(key));
    }

    public String getString(String key, String defaultValue) {
        return getTrimmedString(key, defaultValue);
    }

    /**
     * The default applies only when the key is absent; a present empty value returns the empty
     * string.
     */
    public String getTrimmedString(String key, String defaultValue) {
        String string = config.getString(key);
        if (string != null) {
            return string.trim();
        }
        return defaultValue;
    }

    /**
     * The key doubles as the default path, so an unknown name is tried as a file path itself. If
     * loading fails, an environment-specific placeholder file is tried and then the resource
     * helper's generated image. The warning is logged on every fallback, and the result stays null
     * when both placeholders fail and no resource helper is set.
     */
    public ImageResource getImage(String name) {
        String path = getTrimmedString(name, name);
        ImageResource image = null;
        if (path != null) {
            image = ImageResource.fromFile(path);
        }
        if (image == null) {
            if (AuthSettings.getInstance().getEnvironmentType() == EnvironmentType.ENVIRONMENT_TYPE_RELEASE) {
                image = ImageResource.fromFile("icons/common/placeholder.png");
            } else {
                image = ImageResource.fromFile("icons/common/placeholder_debug.png");
            }
            if (image == null) {
                if (AppContext.getInstance().getResourceHelper() != null) {
                    image = AppContext.getInstance().getResourceHelper().createPlaceholderImage();
                } else {
                    log.warn("No resourceHelper defined to create default image");
                }
            }
            log.warn("Could not load Image named: " + name + ", Filename: " + path);
        }
        return image;
    }



    /**
     * Treats the name as a file path, not a config key, and needs the AppContext resource helper
     * set for the placeholder path.
     */
    public ImageResource loadImage(String name) {
        if (name == null) {
            return AppContext.getInstance().getResourceHelper().createPlaceholderImage();
        }
        ImageResource image = ImageResource.fromFile(name);
        if (image == null) {
            image = AppContext.getInstance().getResourceHelper().createPlaceholderImage();
            log.warn("Could not load Image: " + name);

        }

        return image;
    }

    /**
     * Adds a trailing slash to the folder when missing; unlike getImage there is no placeholder
     * fallback.
     */
    public ImageResource getImageFromFolder(String name, String folder) {
        String value = getTrimmedString(name, name);
        ImageResource image = null;
        if (value != null) {
            if (!folder.endsWith("/")) {
                folder = folder + "/";
            }
            image = ImageResource.fromFile(folder + value);
        }
        return image;
    }

    public UIColor getStyle(String name, String defaultValue) {
        String hex = getTrimmedString(name, defaultValue);
        return UIColor.fromHex(hex);
    }

    public String getJoinedString(String key) {
        return StringUtils.join(config.getStringArray(key), ",");
    }

}
