package ch.miretec.ilp.base.app;

public class Settings2 extends ConfigProperties {

	private static Settings2 instance;

	public static Settings2 getInstance() {
		if (instance == null) {
			instance = new Settings2();
		}
		return instance;
	}

	protected Settings2() {
	}
}
