/*
 * Holds one configuration setting: a name, a string value, a target type and four flags. All of
 * them are fixed at construction except the loaded flag, which setLoaded can change later.
 */
package ch.miretec.ilp.base.app;

public class ConfigEntry {

	private String name;
	private String value;
	private boolean readOnly;
	private AppUtils.TargetType targetType;
	private boolean hidden;
	private boolean overridable;
	private boolean loaded;

	/**
	 * The parameter order differs from the field order: overridable comes before hidden, so
	 * callers must pass them in this order. The final argument sets the loaded flag.
	 */
	public ConfigEntry(String name, String value, boolean readOnly, boolean overridable, boolean hidden, AppUtils.TargetType targetType, boolean reloaded) {
		this.name = name;
		this.value = value;
		this.readOnly = readOnly;
		this.overridable = overridable;
		this.targetType = targetType;
		this.hidden = hidden;
		setLoaded(reloaded);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public AppUtils.TargetType getTargetType() {
		return targetType;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isOverridable() {
		return overridable;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean reloaded) {
		this.loaded = reloaded;
	}

}
