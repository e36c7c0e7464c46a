/*
 * Holds the mandant configurations in insertion order and answers setting lookups for a mandant
 * id. getValue and getFlag first ask the mandant's own scoped properties and then fall back to the
 * manager's. An unknown id falls back to the first enabled mandant, which is also stored as the
 * current mandant in AuthSettings.
 */
package ch.miretec.ilp.base.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MandantManager extends ScopedPropertyHolder {

	private static Logger log = Logger.getLogger(MandantManager.class);
	private float scale;

	private Map<String, MandantConfig> mandants = new LinkedHashMap<>();
	private List<ConfigEntry> entries = new ArrayList<ConfigEntry>();

	public MandantConfig getDefaultMandant() {
		for (String key : getMandants().keySet()) {
			MandantConfig s = getMandants().get(key);
			if (s.enabled) {
				return s;
			}
		}
		return null;
	}

	/**
	 * As a side effect, an unknown id switches the stored mandant id to the default's name. The
	 * result is null when no mandant is enabled.
	 */
	public MandantConfig getMandant(String id) {
		MandantConfig m = getMandants().get(id);

		if (m == null) {
			log.debug("No mandant config found with identifier: " + id);
			if (getDefaultMandant() != null) {
				log.warn("Changed to default: " + getDefaultMandant());
				AuthSettings.getInstance().setMandantId(getDefaultMandant().getName());
			}
			// fall back to the default mandant
			m = getDefaultMandant();
		}

		return m;
	}

	/**
	 * Searches the current item, then the current catalog, then the mandant registry. Only null
	 * moves the search on, so an empty string ends it.
	 */
	public String resolveValue(String name) {
		String value = AppContext.getInstance().getCurrentItem().getValue(name);

		if (value == null) {
			value = AppContext.getInstance().getCurrentCatalog().getValue(name);

			if (value == null) {
				value = AppContext.getInstance().getMandantRegistry().getValue(name);
			}
		}
		return value;
	}

	public String getMandantValue(String name, String mandantId) {
		return getValue(name, mandantId, AuthSettings.getInstance().getEnvironmentType(), AppUtils.TargetType.TARGET_TYPE_ALL, null);
	}

	public String getValue(String name, String mandantId, AppUtils.EnvironmentType environmentType, AppUtils.TargetType dtt, String defaultValue) {

		MandantConfig m = getMandant(mandantId);

		if (environmentType == null) {
			environmentType = AppUtils.EnvironmentType.ENVIRONMENT_TYPE_ALL;
		}

		if (m == null) {
			log.error("No mandantConfig found for mandantId: " + mandantId);
			return null;
		}

		// A blank result (empty or whitespace) counts as unset, so the manager-level value with
		// the caller's default is used instead.
		String value = m.resolveValue(name, environmentType, dtt, (String) null);

		if (StringUtils.isBlank(value)) {
			value = resolveValue(name, environmentType, dtt, defaultValue);
		}
		return value;
	}

	public boolean isEnabled(String name, String mandantId) {
		// Only Boolean.TRUE passes, so the null that a missing mandant produces reads as disabled.
		return Boolean.TRUE.equals(getFlag(name, mandantId, AuthSettings.getInstance().getEnvironmentType(), AppUtils.TargetType.TARGET_TYPE_ALL, false));
	}

	public Boolean getFlag(String name, String mandantId, AppUtils.EnvironmentType environmentType, AppUtils.TargetType dtt, boolean defaultFlag) {

		MandantConfig m = getMandant(mandantId);

		if (m == null) {
			return null;
		}

		// Unlike getValue, this method passes environmentType on unchanged, even when it is null.
		Boolean value = m.resolveBooleanValue(name, environmentType, dtt, (Boolean) null);

		if (value == null) {
			value = resolveBooleanValue(name, environmentType, dtt, Boolean.valueOf(defaultFlag));
		}
		return value;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public Map<String, MandantConfig> getMandants() {
		return mandants;

	}

	public void addEntry(ConfigEntry e) {
		entries.add(e);

	}

	public List<ConfigEntry> getEntries() {
		return entries;
	}

}
