package ch.miretec.ilp.base.auth;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;

import ch.miretec.ilp.android.base.cloud.CognitoIdentityProvider;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.license.TokenResponse;
import ch.miretec.ilp.book.authorization.PermissionProperties;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPUser;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * What a login leaves behind, put in place through the app's own classes, as the licence server's
 * stand-in refuses every login: the user's name and password, the session of each sign-in service,
 * the accepted terms, the licence's permissions (cloud quota and groups), the cloud encryption key,
 * the Cognito identity the cloud's SDK keeps for the user and the user's row with that identity.
 */
public class LoggedIn {

	public static void as(Activity activity, String user) throws Exception {
		AuthSettings auth = AuthSettings.getInstance();
		MandantManager registry = AppContext.getInstance().getMandantRegistry();
		auth.replaceAuthorization(user, "password-of-" + user, registry.getMandant(auth.getMandantId()).getName(),
				auth.getCurrentService().getServiceId());
		for (ServiceUser signedIn : auth.getServiceCredentials()) {
			signedIn.getService().updateUser(user, auth.getAuthorization(signedIn.getService().getMandantId(), user, signedIn.getService().getServiceId()));
			signedIn.getService().handleLoginResponse(new TokenResponse(new JSONObject("{\"id_token\":\"session-of-" + user
					+ "\",\"expires_in\":3600,\"meta\":{\"Status\":10200}}")));
		}
		auth.markSlaAccepted();
		// a key of the user's own: its first eight characters, all that the cloud's cipher takes, differ from user to user
		auth.setCloudEncryptionKey(UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
		CourseSettings.getInstance().setLicense(new PermissionProperties("{\"permission.cloud.quotaBytes\":{\"value\":\"1073741824\",\"scope\":"
				+ "\"PERMISSION_SCOPE_LICENSE\"},\"permission.sharing.group.create.maxGroups\":{\"value\":\"2\",\"scope\":\"PERMISSION_SCOPE_LICENSE\"}}"));
		if (Security.getProvider("AndroidKeyStore") == null) {
			Security.addProvider(new DeviceKeyStore());
		}
		// the Cognito identity of the user, as the SDK keeps it after a first link of the cloud (Cognito's stand-in gives
		// each client, named by its User-Agent, an identity of its own)
		Regions region = Regions.valueOf(registry.getValue("AMAZON_COGNITO_REGION"));
		ClientConfiguration client = new ClientConfiguration().withUserAgent(user.replace("@", "_")).withProtocol(Protocol.HTTP);
		CognitoIdentityProvider identity = new CognitoIdentityProvider(activity, registry.getValue("AMAZONS3_ACCOUNT_ID"),
				registry.getValue("AWS_COGNITO_IDENTITY_POOL_ID"), client, region);
		// the identity that the licence server's token would bring replaces one an earlier user left on this device
		new CognitoCachingCredentialsProvider(activity, identity, region, client).clear();
		identity.getToken();
		// the user's row, with the cloud identity
		ILPUser row = BookRepository.getInstance().findUserByUserId(user);
		row = row != null ? row : BookRepository.getInstance().createUser(user);
		row.setCloudID(identity.getIdentityId());
		PersistenceManager.getInstance().getUserDao().update(row);
	}

	/** The device's key store (AndroidKeyStore), which the SDK keeps the identity with and Robolectric leaves out: AES keys in memory. */
	public static class DeviceKeyStore extends Provider {
		static final Map<String, Key> KEYS = new ConcurrentHashMap<String, Key>();

		DeviceKeyStore() {
			super("AndroidKeyStore", "1.0", "the device's key store, in memory");
			put("KeyStore.AndroidKeyStore", Store.class.getName());
			put("KeyGenerator.AES", Generator.class.getName());
		}

		public static class Generator extends KeyGeneratorSpi {
			String alias;

			protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
				alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
			}

			protected void engineInit(SecureRandom random) {
				throw new UnsupportedOperationException("a key needs its alias");
			}

			protected void engineInit(int size, SecureRandom random) {
				throw new UnsupportedOperationException("a key needs its alias");
			}

			protected SecretKey engineGenerateKey() {
				byte[] bytes = new byte[32];
				new SecureRandom().nextBytes(bytes);
				SecretKey key = new SecretKeySpec(bytes, "AES");
				KEYS.put(alias, key);
				return key;
			}
		}

		public static class Store extends KeyStoreSpi {
			public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
			public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
			public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
			public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
			public int engineSize() { return KEYS.size(); }
			public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
			public void engineLoad(InputStream stream, char[] password) {}
			public Certificate[] engineGetCertificateChain(String alias) { return null; }
			public Certificate engineGetCertificate(String alias) { return null; }
			public Date engineGetCreationDate(String alias) { return null; }
			public boolean engineIsCertificateEntry(String alias) { return false; }
			public String engineGetCertificateAlias(Certificate cert) { return null; }
			public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
			public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
			public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
			public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
		}
	}

	/**
	 * Points the cloud SDK's Cognito endpoint at the stand-in, through the SDK's own setting (a regions file, holding the
	 * one region the stand-in's environment config names); the app's requests to S3 follow the setting ilp.host.
	 */
	public static void cognitoAt(String host) {
		StringBuilder regions = new StringBuilder("<XML><Regions><Region><Name>").append(Regions.EU_CENTRAL_1.getName())
				.append("</Name><Domain>amazonaws.com</Domain><Endpoint><ServiceName>cognito-identity</ServiceName><Http>true</Http>")
				.append("<Https>true</Https><Hostname>").append(host.replaceFirst("^https?://", "")).append("</Hostname></Endpoint></Region>");
		try {
			File file = File.createTempFile("aws-regions", ".xml");
			file.deleteOnExit();
			Files.write(file.toPath(), regions.append("</Regions></XML>").toString().getBytes(StandardCharsets.UTF_8));
			System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", file.getPath());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
