/*
 * Encrypts an inline environment XML with DesEncrypter, loads it through EnvironmentConfigParser
 * and checks the result in the shared MandantManager and AuthSettings singletons. The config has a
 * general SERVER value, one scoped to debug on Android and a resource sync file for Android. It
 * also has two mandants; the second is flagged default and brings its own catalog, SERVER value
 * and default agent.
 */
package ch.miretec.ilp.base.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils.EnvironmentType;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.ConfigEntry;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.text.DesEncrypter;

public class EnvironmentConfigParserTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String CONFIG = "<environment><identifier>prod</identifier><name>Production</name><version>2.5</version>"
			+ "<property><key>SERVER</key><value>all.example</value></property>"
			+ "<property environment='debug' target='AND'><key>SERVER</key><value>debug-android.example</value></property>"
			+ "<resourceSync><file target='AND'><remoteFile>res.zip</remoteFile><localDir>res</localDir><unzip>true</unzip></file></resourceSync>"
			+ "<mandant><identifier>M1</identifier><name>First</name><default>false</default></mandant>"
			+ "<mandant><identifier>M2</identifier><name>Second</name><default>true</default>"
			+ "<catalogs><catalog><file>m2.xml</file><preload>true</preload></catalog></catalogs>"
			+ "<property><key>SERVER</key><value>m2.example</value></property>"
			+ "<agents><agent><identifier>A1</identifier><name>Agent</name><default>true</default></agent></agents></mandant>"
			+ "</environment>";

	@BeforeClass
	public static void keepPreferencesInTemp() {
		// Runs once before any test, so that values stored through UserDefaults land in the
		// temporary folder rather than the real preferences directory.
		UserDefaults.setDirectory(tmp.getRoot().getAbsolutePath());
	}

	@Test
	public void encryptedConfigBecomesTheMandantRegistry() throws Exception {
		File file = tmp.newFile("environment.xml");
		try (OutputStream out = new FileOutputStream(file)) {
			// The same key string must encrypt here and decrypt in the parser; the file on disk
			// holds only the ciphertext.
			new DesEncrypter("catalogkey").encryptStream(new ByteArrayInputStream(CONFIG.getBytes("UTF-8")), out);
		}

		new EnvironmentConfigParser(new DesEncrypter("catalogkey")).load(file);

		MandantManager registry = AppContext.getInstance().getMandantRegistry();
		// The registry's name is taken from the identifier element, not the name element.
		assertEquals("prod", registry.getName());
		// 2.5 appears only in the version element of the config.
		assertEquals(2.5f, registry.getScale(), 0.001f);
		// a scoped value wins for its environment and platform only; elsewhere the general one applies
		assertEquals("debug-android.example",
				registry.resolveValue("SERVER", EnvironmentType.ENVIRONMENT_TYPE_DEBUG, TargetType.TARGET_TYPE_ANDROID, null));
		assertEquals("all.example",
				registry.resolveValue("SERVER", EnvironmentType.ENVIRONMENT_TYPE_RELEASE, TargetType.TARGET_TYPE_ANDROID, null));
		ConfigEntry entry = registry.getEntries().get(0);
		assertEquals(TargetType.TARGET_TYPE_ANDROID, entry.getTargetType());

		// the mandant flagged as default is chosen, with its default agent
		MandantConfig mandant = registry.getDefaultMandant();
		// getName gives the identifier M2, not the name Second.
		assertEquals("M2", mandant.getName());
		assertEquals("M2", AuthSettings.getInstance().getMandantId());
		assertEquals("A1", AuthSettings.getInstance().getAgentId("M2"));
		assertTrue(mandant.getDefaultNames().contains("m2.xml"));
		// Asked for mandant M2, the mandant's own SERVER value wins over the environment-wide
		// all.example.
		assertEquals("m2.example", registry.getValue("SERVER", "M2", EnvironmentType.ENVIRONMENT_TYPE_RELEASE, TargetType.TARGET_TYPE_ALL, null));
		assertNull(registry.getMandants().get("M1").getDefaultEnvironment());
		// Catalog files belong to the mandant that lists them. M1 lists none and has no default
		// environment.
		assertFalse(registry.getMandants().get("M1").getDefaultNames().contains("m2.xml"));
	}
}
