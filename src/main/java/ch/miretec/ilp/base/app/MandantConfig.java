/*
 * Configuration for one mandant. Besides the scoped properties it inherits, it keeps a map of
 * environments, a list of names with a subset marked as default, and an active flag. Environment
 * lookups fall back to an enabled environment, and isCatalogOutdated compares a catalog file's
 * modification time with the recorded import date.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MandantConfig extends ScopedPropertyHolder {

	private static Logger log = Logger.getLogger(MandantConfig.class);
	private boolean active;

	private List<String> names = new ArrayList<String>();
	private List<String> defaultNames = new ArrayList<String>();
	private Map<String, CatalogItem> environments = new HashMap<String, CatalogItem>();

	/**
	 * Returns the first enabled entry found while iterating the map, or null when none is enabled.
	 * getEnvironment falls back to this method, so it can return null too.
	 */
	public CatalogItem getDefaultEnvironment() {

		for (String key : getEnvironments().keySet()) {
			CatalogItem s = getEnvironments().get(key);
			if (s.enabled) {

				return s;
			}
		}
		return null;
	}

	public CatalogItem getEnvironment(String id) {
		CatalogItem m = getEnvironments().get(id);

		if (m == null) {
			m = getDefaultEnvironment();
		}
		return m;
	}

	public Map<String, CatalogItem> getEnvironments() {
		return environments;
	}

	public List<String> getNames() {
		return names;
	}

	public List<String> getDefaultNames() {
		return defaultNames;
	}

	/**
	 * A default name is added to both lists; duplicates are not filtered.
	 */
	public void addName(String name, boolean isDefault) {
		names.add(name);
		if (isDefault) {
			defaultNames.add(name);
		}
	}

	/**
	 * Example: an import at 10:00 and a file modified at 11:00 give true, while equal times give
	 * false. A missing import date counts as the epoch, so any later modification time reads as
	 * outdated.
	 */
	public boolean isCatalogOutdated(String catalogName) {
		Date lastImportDate = AuthSettings.getInstance().getLastImportDate(catalogName, getName());

		if (lastImportDate == null) {
			log.info("(Re)importing catalog to get the correct settings date: " + catalogName);
			lastImportDate = DateHelper.epoch();
		}
		String path = TextUtils.joinPath("Catalog", catalogName);
		String joinPath = TextUtils.joinPath(ProgramInfo.getBaseDir(), path);
		Date modified = FileHelper.getLastModified(joinPath);
		return (lastImportDate.compareTo(modified) < 0);
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		return "Mandant: " + getName();
	}

}
