/*
 * Exercises Keychain as a password-protected secret file. Secrets are put, removed and saved on a
 * background thread, and a second Keychain opened on the same file with the same password reads
 * them back. The save tests poll the file because saveAsync returns before writing, and opening a
 * half-written or absent file throws IOException. The third test hands a keychain to
 * ProxyConfigurator through AppContext and checks that the default Authenticator gives out the
 * stored password for proxy requests only.
 */
package ch.miretec.ilp.base.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.nio.file.Files;

import org.junit.Test;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.UserDefaults;

public class KeychainTest {

	@Test
	public void savedSecretsAreReadBackFromTheFileWithItsPasswordOnly() throws Exception {
		// The .store directory does not exist in the fresh temp directory, so the save has to
		// create it.
		File file = new File(Files.createTempDirectory("keychain").toFile(), ".store/app");
		char[] password = "device-secret".toCharArray();
		Keychain keychain = new Keychain(password, file);
		keychain.putSecret("sku-1", "Authorization.licenseInfo", "code;2030-01-01".toCharArray());
		keychain.saveAsync();

		String secret = null;
		// Up to 50 tries 100 ms apart, about five seconds, before secret is still null and the
		// assertion fails.
		for (int i = 0; i < 50 && secret == null; i++) {
			Thread.sleep(100);
			try {
				secret = new Keychain(password, file).getSecret("sku-1", "Authorization.licenseInfo");
			} catch (IOException stillWriting) {
				// the file is written by the save thread
			}
		}
		assertEquals("code;2030-01-01", secret);
		// A wrong password makes opening the file throw rather than return empty secrets.
		assertThrows(IOException.class, () -> new Keychain("other".toCharArray(), file));
	}

	@Test
	public void aSecretPutTwiceThenRemovedIsNotSavedIntoTheFile() throws Exception {
		File file = new File(Files.createTempDirectory("keychain").toFile(), ".store/app");
		char[] password = "device-secret".toCharArray();
		Keychain keychain = new Keychain(password, file);
		keychain.putSecret("sku-1", "Authorization.license", "old".toCharArray());
		keychain.putSecret("sku-1", "Authorization.license", "new".toCharArray());
		keychain.removeSecret("sku-1", "Authorization.license");
		keychain.putSecret("sku-1", "Authorization.personalId", "p-7".toCharArray());
		keychain.saveAsync();

		Keychain saved = null;
		// The loop goes on while the opened file lacks personalId, not only while opening throws.
		for (int i = 0; i < 50 && (saved == null || saved.getSecret("sku-1", "Authorization.personalId") == null); i++) {
			Thread.sleep(100);
			try {
				saved = new Keychain(password, file);
			} catch (IOException stillWriting) {
				// the file is written by the save thread
			}
		}
		assertEquals("p-7", saved.getSecret("sku-1", "Authorization.personalId"));
		// The later remove wins over both earlier puts, so no value for that key reaches the file.
		assertNull(saved.getSecret("sku-1", "Authorization.license"));
	}

	@Test
	public void theProxyPasswordInTheKeychainIsHandedToTheProxyOnly() throws Exception {
		File dir = Files.createTempDirectory("proxy").toFile();
		// Points UserDefaults at the temp directory, where the proxy host, port and user set below
		// are stored.
		UserDefaults.setDirectory(dir.getPath());
		UserDefaults.getDefault().put("proxy.http.host", "proxy.example.org");
		UserDefaults.getDefault().put("proxy.http.port", "3128");
		UserDefaults.getDefault().put("proxy.http.username", "erika");
		Keychain keychain = new Keychain("device-secret".toCharArray(), new File(dir, ".store/app"));
		keychain.putSecret("HttpProxyPassword", "Proxy", "proxy-secret".toCharArray());
		// ProxyConfigurator gets the keychain through AppContext's primary view, so it is set
		// before applyProxySettings.
		AppContext.getInstance().setPrimaryView(keychain);
		new ProxyConfigurator().applyProxySettings();

		PasswordAuthentication toProxy = Authenticator.requestPasswordAuthentication("proxy.example.org", null, 3128,
				"http", "proxy", "basic", null, RequestorType.PROXY);
		assertEquals("erika", toProxy.getUserName());
		assertEquals("proxy-secret", new String(toProxy.getPassword()));
		// A server request to another host gets null, so the password is not offered to sites.
		assertNull(Authenticator.requestPasswordAuthentication("www.example.org", null, 443,
				"https", "site", "basic", null, RequestorType.SERVER));
	}
}
