/*
 * Holds the application's per-user settings behind one lazily created shared instance: the current
 * mandant and its authentication services, stored user names and authorization secrets, cloud and
 * sharing keys, device id, proxy, sync and LMS values. Plain values are read from and written to
 * UserDefaults, and most setters save it straight away, while secrets go to the Keychain that
 * AppContext returns, mostly its primary view. Many getters cache what they read in fields or
 * maps, so changes made elsewhere stay unseen until a clear or reset method runs. Credential
 * storage keys are derived from the mandant that getMandantId reports, so switching mandants
 * changes which entries are read. Installation values are decrypted with DesEncrypter keyed by the
 * asset URL.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.ServiceUser;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.cloud.CloudServiceType.CloudServiceKind;
import ch.miretec.ilp.base.exceptions.UncheckedException;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.Keychain;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AuthSettings {
	private static Logger log = Logger.getLogger(AuthSettings.class);

	/**
	 * Key under which the chosen UI language sits in the user defaults; getLanguage reads it only
	 * while the cached language field is null.
	 */
	public static String languageKey = "user.language";

	/**
	 * Shared instance created by the first getInstance call; the constructor is public as well,
	 * and methods that call getInstance() explicitly act on this shared object rather than on the
	 * receiver.
	 */
	static AuthSettings instance = null;
	/**
	 * Returned by getDefaultPort; getJettyPort falls back to it and persists it when the stored
	 * port is 0.
	 */
	private int defaultPort;

	private String globalSharingSalt;
	private Date slaAcceptedDate;

	/**
	 * Built lazily by getLocalService and dropped by clearAuthorizationState, so the next call
	 * builds it again.
	 */
	private AuthenticationService localService;
	/**
	 * Null means not built yet; getAuthenticationServices fills it from the mandant registry, and
	 * resetAuthenticationServices sets it back to null to force a rebuild.
	 */
	private List<AuthenticationService> authenticationServices;

	private String language;

	private String catalogEncryptionKey;
	/**
	 * Read and cached only by isUseSystemProxy, where null means the proxy.use.system default has
	 * not been read yet.
	 */
	private Boolean autoRegister;
	private String httpProxyHost, httpProxyPort, httpProxyUsername,
			httpProxyPassword, socksProxyHost, socksProxyPort,
			socksProxyUsername, socksProxyPassword;
	private String internalUsername, internalPassword;

	private String mandantId;
	/**
	 * Agent ids by mandant id, filled by getAgentId, getCurrentAgentId and setAgentId; a lookup
	 * that yields null is not stored, so it is retried on the next call.
	 */
	private Map<String, String> agentIds;

	/**
	 * Creates the object on first use; later calls return the same object unless the
	 * package-visible instance field is reassigned.
	 */
	public static AuthSettings getInstance() {
		if (instance == null) {
			instance = new AuthSettings();
		}
		return instance;
	}

	private String deviceId;
	private String cloudEncryptionKey;
	private String cloudSalt;
	private String globalSharingKey;

	private final String cloudTokenKey = "cloud.dropbox.token";

	/**
	 * Values from loadPassword keyed by buildUserKey; any cached entry, even an empty string, is
	 * reused until removed or cleared.
	 */
	private Map<String, String> passwordCache;
	/**
	 * Values from getAuthorization keyed by buildPasswordKey; unlike passwordCache, an empty
	 * cached value counts as a miss and is resolved again.
	 */
	private Map<String, String> credentialCache;

	/**
	 * In-memory flag only; it is not persisted, so each new instance starts with false.
	 */
	private boolean catalogLoaded = false;

	public AuthSettings() {
		this.passwordCache = new HashMap<String, String>();
		this.credentialCache = new HashMap<String, String>();
		this.agentIds = new HashMap<String, String>();
	}

	/**
	 * Resolution order: cached field, then the stored user default, then the JVM locale, then a
	 * fallback checked against ILPBase.application.languages.
	 */
	public String getLanguage() {
		if (this.language == null) {
			this.language = UserDefaults.getDefault().getString(
					AuthSettings.languageKey);
		}
		// A non-blank value, whether stored or cached, is returned without being checked against
		// the configured languages.
		if (StringUtils.isNotBlank(this.language)) {
			return this.language;
		} else if (StringUtils.isEmpty(this.language)) {
			this.language = Locale.getDefault().getLanguage();
		}
		String standardFallbackLanguage = "de";
		String[] languages = AppProperties.getInstance().getStringArray(
				"ILPBase.application.languages");
		if (languages != null) {
			// The fallback becomes "en" if "en" appears before a match; for example, languages
			// ["fr","en"] with locale "it" finds no match and falls back to "en", while a null
			// list keeps "de".
			for (String language : languages) {
				if (language.equals("en")) {
					standardFallbackLanguage = "en";
				}
				if (language.equals(this.language)) {
					return this.language;
				}
			}
		}
		// The fallback is cached, so every later call returns it from the field at the first
		// check.
		this.language = standardFallbackLanguage;
		return this.language;
	}

	public String getLocalizedLanguage() {
		// Looks up the key language.<code>, for example language.de, in the common localizer.
		return Localizer.getCommon().get("language." + getLanguage());
	}

	public boolean hasCredentials() {
		// getCurrentAuthorization itself calls getCurrentPassword, so both halves depend on the
		// same stored value.
		return StringUtils.isNotBlank(getCurrentAuthorization())
				&& StringUtils.isNotBlank(getCurrentPassword());
	}

	public boolean isLoggedIn() {
		try {
			// Returns true at the first service with usable credentials; getServiceCredentials
			// only yields services whose stored value is non-blank.
			for (ServiceUser serviceUser : getServiceCredentials()) {
				AuthenticationService authService = serviceUser.getService();
				String mandantId = authService.getMandantId();
				String password = loadPassword(mandantId,
						authService.getServiceId());
				// The stored value from loadPassword is passed as the user-name part of the
				// authorization key.
				String authorization = getAuthorization(mandantId, password,
						authService.getServiceId());
				// Validation runs before the check below, so hasValidToken reflects the
				// credentials just passed in.
				authService.validateWith(password, authorization, AppContext
						.getInstance().getSecondaryColorScheme());
				// && binds tighter than ||, so this reads: a valid token, or both authorization
				// and password non-blank.
				if (authService.hasValidToken()
						|| StringUtils.isNotBlank(authorization)
						&& StringUtils.isNotBlank(password)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole loop, so later services are not checked and the method
			// returns false.
			log.error("Could not check if logged in with any provider", e);
		}
		return false;
	}

	public String loadPassword(String mandantId, String serviceId) {
		// Lookup order on a cache miss: installation setting under the license principal key, then
		// the user default under the full key, then a legacy mandant-only key that gets migrated.
		String key = buildUserKey(mandantId, serviceId);
		if (this.passwordCache.get(key) == null) {
			String password;
			String principalKey = buildLicensePrincipalKey(mandantId);
			// First lookup legacy way of storage, from installation.properties
			password = Settings.getInstance().getTrimmedString(principalKey, "").trim();
			if (password.length() == 0) {
				password = UserDefaults.getDefault().getString(key,
						(String) null);
				// Migrate if not set
				if (StringUtils.isEmpty(password)) {
					// With serviceId null, buildUserKey yields Authorization.user.<mandant>, or
					// Authorization.user for the current mandant.
					String legacyKey = buildUserKey(mandantId, null);
					password = UserDefaults.getDefault().getString(legacyKey,
							(String) null);
					// The literal string "null" is treated the same as a missing entry and becomes
					// an empty string.
					if (password == null || password.equals("null")) {
						password = "";
					} else {
						// Copies the legacy value to the full key, deletes the legacy key and
						// saves, so the next lookup finds the full key directly.
						UserDefaults.getDefault().put(key, password);
						UserDefaults.getDefault().remove(legacyKey);
						UserDefaults.getDefault().save();
					}
				}
			}
			// Caches even an empty result, so later calls skip all lookups until the cache is
			// cleared.
			this.passwordCache.put(key, password);
		}
		return this.passwordCache.get(key);
	}

	public String getCurrentPassword() {
		// Resolves the stored value for the current mandant and the current service;
		// replaceAuthorization writes this slot from its userName argument.
		MandantManager mandantRegistry = AppContext.getInstance()
				.getMandantRegistry();
		MandantConfig currentMandantConfig = mandantRegistry.getMandant(getMandantId());
		// With no current mandant config the mandant id is null, and buildUserKey then returns its
		// default key Authorization.user.
		String currentMandantId = currentMandantConfig != null ? currentMandantConfig
				.getName() : null;
		String password;
		// Goes through the shared instance and requires getCurrentService to return a service,
		// because its id is read directly below.
		AuthenticationService currentService = AuthSettings.getInstance()
				.getCurrentService();
		password = loadPassword(currentMandantId,
				currentService.getServiceId());
		return password;
	}

	public void storeAuthorization(String password, String mandantId,
			String serviceId) {
		// A non-empty value updates both the cache and the user defaults; an empty or null one
		// removes the key from both.
		String key = buildUserKey(mandantId, serviceId);
		if (StringUtils.isNotEmpty(password)) {
			this.passwordCache.put(key, password);
			UserDefaults.getDefault().putString(password, key);
		} else {
			this.passwordCache.remove(key);
			UserDefaults.getDefault().remove(key);
		}
		// Saves even when the call only removed an entry.
		UserDefaults.getDefault().save();
	}

	public void clearAuthorization(String userName, String mandantId,
			String serviceId) {
		// Clears the keychain secret first, then the user-default value and its cache entry;
		// userName only shapes the keychain key.
		this.storeKeychainPassword(null, userName, mandantId, serviceId);
		this.storeAuthorization((String) null, mandantId, serviceId);
	}

	public String getAuthorization(String mandantId, String userName,
			String serviceId) {
		// Lookup order on a cache miss: decrypted installation license password, then the keychain
		// under the full key, then a legacy mandant-only keychain key that gets migrated.
		String key = buildPasswordKey(mandantId, userName, serviceId);
		if (StringUtils.isEmpty(this.credentialCache.get(key))) {
			String authorization = getLicensePassword(mandantId);
			if (StringUtils.isBlank(authorization)) {
				// First look for new entries
				Keychain keychain = AppContext.getInstance().getPrimaryView();
				authorization = keychain.getSecret(key, "Authorization");
				if (StringUtils.isEmpty(authorization)) {
					// Move an entry stored under the mandant-only key to the
					// full key
					String legacyKey = buildPasswordKey(mandantId,
							(String) null, (String) null);
					authorization = keychain.getSecret(legacyKey,
							"Authorization");
					if (StringUtils.isNotEmpty(authorization)) {
						// Removes the legacy entry, clears the full key, then stores the value
						// under it, so the secret ends up under exactly one key.
						keychain.removeSecret(legacyKey, "Authorization");
						this.storeKeychainPassword(null, userName, mandantId,
								serviceId);
						this.storeKeychainPassword(authorization, userName,
								mandantId, serviceId);
					}
				}
			}
			// Caches whatever was found, possibly null or empty; such values are resolved again
			// next time because the check above uses isEmpty.
			this.credentialCache.put(key, authorization);
		}
		return this.credentialCache.get(key);
	}

	public String getCurrentAuthorization() {
		// Returns null when there is no current mandant config or no current service; otherwise
		// the stored value from getCurrentPassword is used as the user-name part of the key.
		MandantManager mandantRegistry = AppContext.getInstance()
				.getMandantRegistry();
		MandantConfig currentMandantConfig = mandantRegistry.getMandant(getMandantId());
		AuthenticationService currentService = AuthSettings.getInstance()
				.getCurrentService();
		String currentUserName = getCurrentPassword();
		return currentMandantConfig != null && currentService != null ? getAuthorization(
				currentMandantConfig.getName(), currentUserName,
				currentService.getServiceId()) : null;
	}

	public void storeKeychainPassword(String password, String userName,
			String mandantId, String serviceId) {
		try {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			String key = buildPasswordKey(mandantId, userName, serviceId);
			// Removing first means a blank password leaves no entry at all instead of a stale one.
			keychain.removeSecret(key, "Authorization");
			if (StringUtils.isNotBlank(password)) {
				keychain.putSecret(key, "Authorization", password.toCharArray());
			}
			// saveAsync is called after each change so the keychain is written out.
			keychain.saveAsync();
			// A blank but non-null password is still cached, even though the keychain now holds
			// nothing for it.
			if (password != null) {
				this.credentialCache.put(key, password);
			} else {
				this.credentialCache.remove(key);
			}
		} catch (Exception e) {
			log.error("Could not store authorization password for mandantId "
					+ mandantId + " in keychain", e);
		}
	}

	public void replaceAuthorization(String userName, String password,
			String mandantId, String serviceId) {
		this.storeAuthorization(userName, mandantId, serviceId);
		this.storeKeychainPassword(password, userName, mandantId, serviceId);
	}

	protected String getLicensePassword(String mandantId) {
		// The asset URL from AppContext serves as the DES key; returns null when the setting is
		// empty or decryption fails, the failure being logged.
		String key = AppContext.getInstance().getAssetUrl();
		String credentialsKey = buildLicenseCredentialsKey(mandantId);
		String encrypted = Settings.getInstance().getTrimmedString(credentialsKey,
				"").trim();
		if (encrypted.length() > 0) {
			log.info("Got login info from installation");
			try {
				return new DesEncrypter(key).decryptString(encrypted);
			} catch (Exception e) {
				log.error("Could not decrypt licensePassword: " + e);
			}
		}
		return null;
	}

	protected String buildUserKey(String mandantId, String serviceId) {
		// Example: with current mandant "a", mandant "a" gives Authorization.user; mandant "b"
		// with service "s" gives Authorization.user.b.s, and without a service
		// Authorization.user.b.
		MandantManager mandantRegistry = AppContext.getInstance()
				.getMandantRegistry();
		MandantConfig currentMandantConfig = mandantRegistry.getMandant(getMandantId());
		// Falls back to default prefix if mandantId is currentMandantId or if
		// no mandant is configured
		return currentMandantConfig == null
				|| currentMandantConfig.getName().equals(mandantId) ? "Authorization.user"
				: StringUtils.isNotEmpty(serviceId) ? "Authorization.user."
						+ mandantId + "." + serviceId : "Authorization.user."
						+ mandantId;
	}

	protected String buildPasswordKey(String mandantId, String userName,
			String serviceId) {
		MandantManager mandantRegistry = AppContext.getInstance()
				.getMandantRegistry();
		MandantConfig currentMandantConfig = mandantRegistry.getMandant(getMandantId());
		// Falls back to default prefix if mandantId is currentMandantId
		return currentMandantConfig.getName().equals(mandantId) ? StringUtils
				.isNotEmpty(userName) ? "Authorization.password." + userName
				: "Authorization.password"
				: StringUtils.isNotEmpty(serviceId)
						&& StringUtils.isNotEmpty(userName) ? "Authorization.password."
						+ mandantId + "." + userName + "." + serviceId
						: "Authorization.password." + mandantId;
	}

	protected String buildLicensePrincipalKey(String mandantId) {
		// The current mandant, or no configured mandant at all, uses the bare key
		// licensePrincipal; any other mandant "b" uses licensePrincipal.b.
		MandantManager mandantRegistry = AppContext.getInstance()
				.getMandantRegistry();
		MandantConfig currentMandantConfig = mandantRegistry.getMandant(getMandantId());
		// Falls back to default prefix if mandantId is currentMandantId or if
		// no mandant is configured
		return currentMandantConfig == null
				|| currentMandantConfig.getName().equals(mandantId) ? "licensePrincipal"
				: "licensePrincipal." + mandantId;
	}

	protected String buildLicenseCredentialsKey(String mandantId) {
		// Like buildLicensePrincipalKey but without the null check, so a current mandant config
		// must exist.
		MandantManager mandantRegistry = AppContext.getInstance()
				.getMandantRegistry();
		MandantConfig currentMandantConfig = mandantRegistry.getMandant(getMandantId());
		// Falls back to default prefix if mandantId is currentMandantId
		return currentMandantConfig.getName().equals(mandantId) ? "licenseCredentials"
				: "licenseCredentials." + mandantId;
	}

	public boolean isAutoRegister() {
		// Allow registration without license principal (default)
		// If licensePrincipal is found, it takes precedence
		boolean autoRegister = UserDefaults.getDefault().getBoolean(
				"license.autoregister", true);
		String principal = Settings.getInstance().getTrimmedString("licensePrincipal", "")
				.trim();
		if (StringUtils.isNotBlank(principal)) {
			autoRegister = true;
		}
		return autoRegister;
	}

	public void setAutoRegister(boolean value) {
		UserDefaults.getDefault().putBoolean(value, "license.autoregister");
		UserDefaults.getDefault().save();
	}

	public List<String> getFloatingIps() {
		// The installation setting is DES-encrypted JSON keyed by the asset URL; the entries of
		// its "ip" array are returned, and on an empty setting or any error the list is empty.
		String key = AppContext.getInstance().getAssetUrl();
		String data = Settings.getInstance()
				.getTrimmedString("forceLicenseTypeFloatingWithIP", "").trim();
		List<String> array = new ArrayList<String>();
		if (data.length() > 0) {
			log.info("Got ip addresses to force floating license from installation");
			String json;
			try {
				json = new DesEncrypter(key).decryptString(data);
				org.json.JSONObject object = new org.json.JSONObject(json);
				org.json.JSONArray items = object.optJSONArray("ip");
				if (items != null) {
					for (int i = 0; i < items.length(); i++) {
						array.add(items.getString(i));
					}
				}
			} catch (Exception e) {
				log.error("Could not read forceLicenseTypeFloatingWithIP from installation.properties: "
						+ e);
			}
		}
		return array;
	}

	public boolean isFloatingLicense() {
		// True when the external IP is in the forced list or, when email domains are configured,
		// when the stored current value ends in one of them.
		List<String> ipAdresses = getFloatingIps();
		List<String> emailDomains = getFloatingEmailDomains();
		boolean isFloatingLicense = false;
		if (ipAdresses.size() > 0) {
			String currentIP = SystemInfo.getInstance().getExternalIp();
			if (currentIP != null && ipAdresses.contains(currentIP)) {
				isFloatingLicense = true;
			}
		}
		if (emailDomains.size() > 0) {
			// The non-short-circuit | still runs isEmailForcedFloating after an IP match, which
			// decrypts the domain list once more.
			isFloatingLicense = isFloatingLicense
					| isEmailForcedFloating(getCurrentPassword());
		}
		return isFloatingLicense;
	}

	public List<String> getFloatingEmailDomains() {
		// Same scheme as getFloatingIps, reading the "emailDomain" array of the decrypted JSON.
		String key = AppContext.getInstance().getAssetUrl();
		String data = Settings.getInstance()
				.getTrimmedString("forceLicenseTypeFloatingWithEmailDomain", "").trim();
		List<String> array = new ArrayList<String>();
		if (data.length() > 0) {
			log.info("Got email domains to force floating license from installation");
			String json;
			try {
				json = new DesEncrypter(key).decryptString(data);
				org.json.JSONObject object = new org.json.JSONObject(json);
				org.json.JSONArray items = object.optJSONArray("emailDomain");
				if (items != null) {
					for (int i = 0; i < items.length(); i++) {
						array.add(items.getString(i));
					}
				}
			} catch (Exception e) {
				log.error("Could not read forceLicenseTypeFloatingWithEmailDomain from installation.properties: "
						+ e);
			}
		}
		return array;
	}

	public List<AuthenticationService> getAuthenticationServices() {
		// Built once: first a default entry from the registry-wide IDP values for the current
		// mandant, then one entry per mandant config that declares IDP_AUTHENTICATION_SERVICE.
		if (this.authenticationServices == null) {
			this.authenticationServices = new ArrayList<AuthenticationService>();

			MandantManager mandantRegistry = AppContext.getInstance()
					.getMandantRegistry();
			MandantConfig mandantConfig = mandantRegistry.getMandant(getMandantId());

			String defaultIdpType = AppContext.getInstance()
					.getMandantRegistry()
					.getValue("IDP_AUTHENTICATION_SERVICE_TYPE", "LOCAL");
			String defaultIdp = AppContext.getInstance().getMandantRegistry()
					.getValue("IDP_AUTHENTICATION_SERVICE", "local");

			// The empty list has already been assigned to the field, so it stays cached and later
			// calls return it without retrying until resetAuthenticationServices runs.
			if (mandantConfig == null) {
				log.error("No mandantConfig found in environmentConfig");
				return this.authenticationServices;
			}
			String currentMandantId = mandantConfig.getName();
			String defaultIdpName = mandantConfig.getName();

			String defaultIpdOrderSystemType = AppContext.getInstance()
					.getMandantRegistry()
					.getValue("IDP_AUTHENTICATION_SERVICE_ORDER_SYSTEM_TYPE", null);
			String defaultIpdOrderSystemName = AppContext.getInstance()
					.getMandantRegistry()
					.getValue("IDP_AUTHENTICATION_SERVICE_ORDER_SYSTEM_NAME", null);
			// Only the IdP id "local" sets this flag; the default entry passes true as its last
			// argument, while per-mandant entries pass false.
			boolean isValidCode = defaultIdp.equals("local");

			AuthenticationService defaultAuthService = AuthenticationService
					.createService(defaultIdpType, currentMandantId,
							defaultIdp, defaultIdpName,
							defaultIpdOrderSystemType,
							defaultIpdOrderSystemName, isValidCode, true);
			// Being first in the list, the default entry wins in findServiceByType over a
			// per-mandant entry for the same mandant.
			this.authenticationServices.add(defaultAuthService);

			// The current mandant also appears in this loop, so it gets a second entry if it
			// declares an IdP itself.
			for (MandantConfig config : mandantRegistry.getMandants().values()) {
				String idp = config.getValue("IDP_AUTHENTICATION_SERVICE", null);
				if (idp != null) {
					String type = config.getValue(
							"IDP_AUTHENTICATION_SERVICE_TYPE", null);
					if (type == null) {
						log.warn("No authenticationServiceType declared fpr authenticationServiceId: "
								+ idp);
						// A mandant that names an IdP without a type is logged and treated as
						// LOCAL.
						type = "LOCAL";
					}
					String mandantName = config.getName();
					String ipdOrderSystemType = config.getValue(
							"IDP_AUTHENTICATION_SERVICE_ORDER_SYSTEM_TYPE",
							null);
					String ipdOrderSystemName = config.getValue(
							"IDP_AUTHENTICATION_SERVICE_ORDER_SYSTEM_NAME",
							null);
					boolean isLocalIdp = idp.equals("local");
					AuthenticationService authService = AuthenticationService
							.createService(type, config.getName(), idp, mandantName,
									ipdOrderSystemType, ipdOrderSystemName,
									isLocalIdp, false);
					this.authenticationServices.add(authService);
				}
			}
			log.info("Configured " + this.authenticationServices.size()
					+ " authenticationServices");
		}
		return this.authenticationServices;
	}

	public AuthenticationService findServiceByName(String serviceId) {
		// Exact, case-sensitive match on the service id; the first match in list order is
		// returned, or null.
		for (AuthenticationService service : this
				.getAuthenticationServices()) {
			if (service.getServiceId().equals(serviceId)) {
				return service;
			}
		}
		return null;
	}

	public AuthenticationService getServiceOrDefault(String serviceId) {
		AuthenticationService service = this.findServiceByName(serviceId);
		// Falls back to the current service when no service has the given id.
		return service == null ? this.getCurrentService() : service;
	}

	public AuthenticationService findServiceByType(String type) {
		// Compares the argument against each service's mandant id; with no match it returns the
		// service whose id is "local", which may be null.
		for (AuthenticationService service : this
				.getAuthenticationServices()) {
			if (service.getMandantId().equals(type)) {
				return service;
			}
		}
		return this.findServiceByName("local");
	}

	public AuthenticationService getCurrentService() {
		// With a current mandant config, the first service for that mandant is returned; with
		// none, the lazily built local service is used.
		MandantManager mandantRegistryInstance = AppContext.getInstance()
				.getMandantRegistry();
		MandantConfig currentMandantConfig = mandantRegistryInstance.getMandant(getMandantId());
		return currentMandantConfig != null ? getInstance().findServiceByType(
				currentMandantConfig.getName()) : this.getLocalService();
	}

	public AuthenticationService getLocalService() {
		// Created once with IdP "local" and display name Internal; the mandant is the current
		// one's name, or "" when none is configured.
		if (this.localService == null) {
			MandantManager mandantRegistryInstance = AppContext.getInstance()
					.getMandantRegistry();
			MandantConfig currentMandantConfig = mandantRegistryInstance.getMandant(getMandantId());
			this.localService = AuthenticationService.createService("local",
					currentMandantConfig != null ? currentMandantConfig.getName()
							: "", "local", "Internal", null, null, true, true);
		}
		return this.localService;
	}

	public Set<AuthenticationService> getServicesWithPasswords() {
		// Sets the user name and license code on each service as a side effect; how duplicates
		// collapse in the set depends on the service's equals and hashCode.
		Set<AuthenticationService> serviceList = new HashSet<AuthenticationService>();
		for (ServiceUser serviceUser : getServiceCredentials()) {
			AuthenticationService service = serviceUser.getService();
			String authorization = this.getAuthorization(
					service.getMandantId(), serviceUser.getUserName(),
					service.getServiceId());
			service.setUsername(serviceUser.getUserName());
			service.setLicenseCode(authorization);
			serviceList.add(service);
		}
		return serviceList;
	}

	public List<ServiceUser> getServiceCredentials() {
		List<ServiceUser> serviceCredentials = new ArrayList<ServiceUser>();
		// Services that are enabled all share the current stored value; disabled ones use their
		// own stored value, and services whose value is blank are left out.
		for (AuthenticationService service : this.getAuthenticationServices()) {
			String mandantId = service.getMandantId();
			String password;
			if (service.isEnabled()) {
				password = this.getCurrentPassword();
			} else {
				password = this.loadPassword(mandantId, service.getServiceId());
			}
			if (StringUtils.isNotBlank(password)) {
				serviceCredentials.add(new ServiceUser(service, password));
			}
		}
		return serviceCredentials;
	}

	public ServiceUser findCredentialsByName(String username) {
		// Blank names return null at once; otherwise the first credential whose user name equals
		// the argument exactly is returned.
		if (StringUtils.isBlank(username)) {
			return null;
		}
		for (ServiceUser serviceUser : this.getServiceCredentials()) {
			if (username.equals(serviceUser.getUserName())) {
				return serviceUser;
			}
		}
		return null;
	}

	public boolean isEmailForcedFloating(String email) {
		// Compares, exact and case-sensitive, the text that TextUtils.afterLastMatch returns for
		// "@" against each configured domain; null input returns false.
		if (email == null) {
			return false;
		}
		List<String> emailDomains = this.getFloatingEmailDomains();
		for (String emailDomain : emailDomains) {
			if (TextUtils.afterLastMatch(email, "@").equals(emailDomain)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasUsedLearningApps() {
		return UserDefaults.getDefault().getBoolean(
				"exerciseLearningApps.usedFirstTime");
	}

	public void setUsedLearningApps(boolean value) {
		UserDefaults.getDefault().putBoolean(value,
				"exerciseLearningApps.usedFirstTime");
		UserDefaults.getDefault().save();
	}

	public Date getLastFullSyncDate() {
		// A value that NumberParser cannot parse is logged and reported as null.
		String str = UserDefaults.getDefault().getString(
				"cloud.synchDate.full");
		try {
			Date date = NumberParser.parseSyncDate(str);
			return date;
		} catch (ParseException e) {
			log.warn(
					"Could not parse time from last full cloud-sync date", e);
			return null;
		}
	}

	public String getLastFullSyncDateString() {
		return UserDefaults.getDefault().getString("cloud.synchDate.full");
	}

	/**
	 * Stores the date as text via NumberParser.formatSyncDate and saves at once; the partial-sync
	 * pair below works the same way.
	 */
	public void setLastFullSyncDate(Date date) {
		UserDefaults.getDefault().putString(NumberParser.formatSyncDate(date),
				"cloud.synchDate.full");
		UserDefaults.getDefault().save();
	}

	public Date getLastPartialSyncDate() {
		String str = UserDefaults.getDefault().getString(
				"cloud.synchDate.partial");
		try {
			Date date = NumberParser.parseSyncDate(str);
			return date;
		} catch (ParseException e) {
			log.warn(
					"Could not parse time from last partial cloud-sync date", e);
			return null;
		}
	}

	public String getLastPartialSyncDateString() {
		return UserDefaults.getDefault()
				.getString("cloud.synchDate.partial");
	}

	public void setLastPartialSyncDate(Date date) {
		UserDefaults.getDefault().putString(
				NumberParser.formatSyncDate(date), "cloud.synchDate.partial");
		UserDefaults.getDefault().save();
	}

	public boolean hasUsedWebPage() {
		return UserDefaults.getDefault().getBoolean(
				"exerciseWebPage.usedFirstTime");
	}

	public void setUsedWebPage(boolean value) {
		UserDefaults.getDefault().putBoolean(value, "exerciseWebPage.usedFirstTime");
		UserDefaults.getDefault().save();
	}

	public String getMandantId() {
		// Re-reads the stored mandant id while the field is null or empty, so an empty value is
		// never held in the field for long.
		if (this.mandantId == null || this.mandantId.length() == 0) {
			this.mandantId = UserDefaults.getDefault().getString(
					"environment.currentMandantId");
		}
		return this.mandantId;
	}

	public void setMandantId(String mandantId) {
		// Updates the field and the stored value together, so later key builders see the new
		// mandant at once.
		this.mandantId = mandantId;
		UserDefaults.getDefault().putString(mandantId,
				"environment.currentMandantId");
		UserDefaults.getDefault().save();
	}

	public String getAgentId(String mandantId) {
		String agentId = this.agentIds.get(mandantId);
		// The stored key is environment.mandant.<mandant>.currentAgentId, built with
		// Locale.ENGLISH.
		if (agentId == null) {
			agentId = UserDefaults.getDefault().getString(
					String.format(Locale.ENGLISH,
							"environment.mandant.%s.currentAgentId", mandantId));
			if (agentId != null) {
				this.agentIds.put(mandantId, agentId);
			}
		}
		return agentId;
	}

	public void setAgentId(String agentId, String mandantId) {
		// Writes the cache before the user default, so getAgentId returns the new id even before
		// the save completes.
		this.agentIds.put(mandantId, agentId);
		UserDefaults.getDefault().putString(agentId,
				String.format(Locale.ENGLISH,
						"environment.mandant.%s.currentAgentId", mandantId));
		UserDefaults.getDefault().save();
	}

	public String getCurrentAgentId() {
		// Same lookup as getAgentId, applied to the current mandant id.
		String mandantId = this.getMandantId();
		String agentId = this.agentIds.get(mandantId);
		if (agentId == null) {
			agentId = UserDefaults.getDefault().getString(
					String.format(Locale.ENGLISH,
							"environment.mandant.%s.currentAgentId", mandantId));
			if (agentId != null) {
				this.agentIds.put(mandantId, agentId);
			}
		}
		return agentId;
	}

	public int getJettyPort() {
		// A stored 0 means unset: the default port is then returned and written back, so the next
		// call reads it directly.
		int port = UserDefaults.getDefault().getInt(
				"ILPBase.jetty.port", 0);
		if (port == 0) {
			port = this.getDefaultPort();
			this.setJettyPort(port);
		}
		return port;
	}

	public void setJettyPort(int port) {
		UserDefaults.getDefault().putInteger(
				"ILPBase.jetty.port", port);
		UserDefaults.getDefault().save();
	}

	public int getDefaultPort() {
		return this.defaultPort;
	}

	public int getMaxFileSize() {
		// 7 MiB, that is 7 * 1024 * 1024 = 7,340,032 bytes.
		return 7 * 1024 * 1024;
	}

	public boolean hasCloudServices() {
		// True when the registry's CLOUD_AVAILABLE_SERVICES value is non-blank.
		return StringUtils.isNotBlank(AppContext.getInstance()
				.getMandantRegistry()
				.getValue("CLOUD_AVAILABLE_SERVICES"));
	}

	public List<CloudServiceKind> getCloudServices(boolean withNone) {
		// Parses the comma-separated CLOUD_AVAILABLE_SERVICES value; for example
		// "CLOUD_SERVICE_ICLOUD,foo" with withNone true gives [NONE, ICLOUD], and foo is logged
		// and skipped.
		String avaialbleServiceString = AppContext.getInstance()
				.getMandantRegistry().getValue("CLOUD_AVAILABLE_SERVICES");
		String[] cloudServices = avaialbleServiceString != null ? avaialbleServiceString
				.split(",") : new String[0];
		int supportedCloudServices = cloudServices.length;
		List<CloudServiceKind> enumItems = new ArrayList<CloudServiceKind>();
		// An empty value splits into one empty string, so NONE is still added and the empty name
		// is logged as invalid.
		if (supportedCloudServices > 0) {
			if (withNone) {
				enumItems.add(CloudServiceKind.CLOUD_SERVICE_NONE);
			}
			for (String string : cloudServices) {
				try {
					enumItems.add(CloudServiceKind.valueOf(string.trim()));
				} catch (Exception e) {
					log.warn("Could not add cloud service "
							+ string + " to supported service types, reason: "
							+ e);
				}
			}
		}
		// On the other platform, ICLOUD and OTHER are dropped after parsing, so the example above
		// would leave only [NONE].
		if (ProgramInfo.isOtherPlatform()) {
			enumItems.remove(CloudServiceKind.CLOUD_SERVICE_ICLOUD);
			enumItems.remove(CloudServiceKind.CLOUD_SERVICE_OTHER);
		}
		return enumItems;
	}

	public void setLinkedCloudService(CloudServiceKind cloudServiceKind) {
		UserDefaults.getDefault().putString(cloudServiceKind.name(),
				"cloud.service.linked");
		UserDefaults.getDefault().save();
	}

	public CloudServiceKind getLinkedCloudService() {
		// Defaults to CLOUD_SERVICE_NONE when nothing is stored; a stored name that is not an enum
		// constant makes valueOf throw IllegalArgumentException.
		return CloudServiceKind.valueOf(UserDefaults.getDefault().getString(
				"cloud.service.linked",
				CloudServiceKind.CLOUD_SERVICE_NONE.name()));
	}

	public void setEbookSynchronize(String synchronizeType) {
		UserDefaults.getDefault().putString(synchronizeType,
				"ebook.synchronize");
		UserDefaults.getDefault().save();
	}

	public String getEbookSynchronize() {
		// With nothing stored, the mode is EBOOK_SYNCHRONIZE_ON_LEAVE, so isSynchronizeOnLeave is
		// true by default.
		return UserDefaults.getDefault().getString("ebook.synchronize",
				"EBOOK_SYNCHRONIZE_ON_LEAVE");
	}

	public boolean isSynchronizeOnLeave() {
		String synchronizeType = this.getEbookSynchronize();
		// Both the on-leave and the on-edit modes count as synchronize on leave.
		return "EBOOK_SYNCHRONIZE_ON_LEAVE"
				.equals(synchronizeType)
				|| "EBOOK_SYNCHRONIZE_ON_EDIT".equals(synchronizeType);
	}

	public boolean isSynchronizeManually() {
		return "EBOOK_SYNCHRONIZE_MANUALLY"
				.equals(this.getEbookSynchronize());
	}

	public boolean isSynchronizeNever() {
		return "EBOOK_SYNCHRONIZE_NEVER".equals(this.getEbookSynchronize());
	}

	public void setCloudSyncMedia(boolean value) {
		UserDefaults.getDefault().putBoolean("cloud.sync.media",
				value);
		UserDefaults.getDefault().save();
	}

	public boolean isCloudSyncMedia() {
		return UserDefaults.getDefault().getBoolean(
				"cloud.sync.media", true);
	}

	public void setCloudEncryptMedia(boolean value) {
		UserDefaults.getDefault().putBoolean("cloud.encrypt.media",
				value);
		UserDefaults.getDefault().save();
	}

	public void setCloudEncryptionKey(String encryptionKey) {
		// The field is set before the keychain write, so the new key is used in memory even if
		// storing it fails.
		this.cloudEncryptionKey = encryptionKey;
		try {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			keychain.removeSecret("CloudEncryptionKey", "Authorization");
			if (StringUtils.isNotBlank(encryptionKey)) {
				keychain.putSecret("CloudEncryptionKey", "Authorization",
						encryptionKey.toCharArray());
			}
			keychain.saveAsync();
		} catch (IOException e) {
			log.error("Could not store cloud encryption key in keychain", e);
		}
	}

	public String getCloudEncryptionKey() {
		// A blank cached key is re-read from the keychain; with no keychain it stays as it is.
		if (StringUtils.isBlank(this.cloudEncryptionKey)) {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			if (keychain != null) {
				this.cloudEncryptionKey = keychain.getSecret(
						"CloudEncryptionKey", "Authorization");
			}
		}
		return this.cloudEncryptionKey;
	}

	public void clearCloudEncryptionKey() {
		this.setCloudEncryptionKey(null);
	}

	public String getGlobalSharingKey() {
		return this.globalSharingKey;
	}

	public void setGlobalSharingKey(String globalSharingKey) {
		this.globalSharingKey = globalSharingKey;
	}

	public String generateRandomKey() {
		// Draws 100 characters from code points 32 to 126 (the end bound 127 is exclusive) with a
		// SecureRandom.
		SecureRandom secureRandom = new SecureRandom();
		// Printable ASCII characters, drawn from a secure source
		String random = RandomStringUtils.random(100, 32, 127, false, false,
				null, secureRandom);
		// The offset lies in 0..91, so the 8-character slice always fits; for example offset 10
		// takes characters 10 to 17.
		int offset = secureRandom.nextInt(100 - 8);
		String salt = random.substring(offset, offset + 8);
		return salt;
	}

	public DesEncrypter createCloudEncrypter() {
		// Returns null when no cloud key is available or when DesEncrypter cannot be built; the
		// salt is whatever setCloudSalt stored, possibly null.
		String randomSalt = this.getCloudSalt();
		String encryptionKey = this.getCloudEncryptionKey();
		DesEncrypter encrypter = null;
		try {
			if (encryptionKey != null) {
				encrypter = new DesEncrypter(encryptionKey, randomSalt);
			} else {
				log.error("Cannot create des encryptor. Empty key");
			}
		} catch (Exception e) {
			log.error("Could not create DESEncrypter for cloud: " + e);
		}
		return encrypter;
	}

	public DesEncrypter createGlobalSharingEncrypter() {
		// Same pattern as createCloudEncrypter, using the global sharing key and salt.
		String encryptionKey = this.getGlobalSharingKey();
		DesEncrypter encrypter = null;
		try {
			if (encryptionKey != null) {
				encrypter = new DesEncrypter(encryptionKey,
						this.getGlobalSharingSalt());
			} else {
				log.error("Cannot create global sharing DES encryptor. Empty key");
			}
		} catch (Exception e) {
			log.error("Could not create DESEncrypter for global sharing: " + e);
		}
		return encrypter;
	}

	public String getCloudSalt() {
		return this.cloudSalt;
	}

	public void setCloudSalt(String cloudSalt) {
		this.cloudSalt = cloudSalt;
	}

	public String getGlobalSharingSalt() {
		return this.globalSharingSalt;
	}

	public void setGlobalSharingSalt(String salt) {
		this.globalSharingSalt = salt;
	}

	// SLA

	public void markSlaAccepted() {
		// Stamps the current time as the acceptance date.
		this.storeSlaAcceptedDate(new Date());
	}

	public void storeSlaAcceptedDate(Date date) {
		// The keychain account is the stored current value from getCurrentPassword, so each stored
		// user has a separate acceptance entry.
		String key = this.getCurrentPassword();
		this.slaAcceptedDate = date;
		try {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			keychain.removeSecret(key, "SLAAcceptedService");
			if (date != null) {
				// The date is stored via NumberParser.formatTimestamp, while getSlaAcceptedDate
				// reads it back with NumberParser.parseStoredDate.
				keychain.putSecret(key, "SLAAcceptedService",
						NumberParser.formatTimestamp(date)
								.toCharArray());
			} else {
				keychain.removeSecret(key, "SLAAcceptedService");
			}
			keychain.saveAsync();
		} catch (IOException e) {
			log.error("Could not store cloud encryption key in keychain", e);
		}
	}

	public Date getSlaAcceptedDate() {
		// Only a null field triggers a keychain read, so once a date is found it is not read again
		// until storeSlaAcceptedDate changes it.
		if (this.slaAcceptedDate == null) {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			if (keychain != null) {
				String dateString = keychain.getSecret(
						this.getCurrentPassword(), "SLAAcceptedService");
				if (StringUtils.isNotBlank(dateString)) {
					try {
						this.slaAcceptedDate = NumberParser.parseStoredDate(dateString);
					} catch (Exception e) {
						log.error("Could not parse slaAcceptedDate: "
								+ dateString, e);
					}
				}
			}
		}
		return this.slaAcceptedDate;
	}

	public void clearSlaAccepted() {
		this.storeSlaAcceptedDate(null);
	}

	public boolean isSlaAccepted() {
		return this.getSlaAcceptedDate() != null;
	}

	// custom urls
	public String getUrlScheme() {
		return AppProperties.getInstance().getString(
				"ILPBase.application.url.scheme", "");
	}

	public String getUrlPrefix() {
		// With no configured scheme this yields just "://".
		return this.getUrlScheme() + "://";
	}

	// localized strings
	public static String getText(String key) {
		// Delegates with no suffix, so the key is used unchanged.
		return AuthSettings.getTextWithSuffix(key, null);
	}

	public static String getTextWithSuffix(String key, String suffix) {
		// The suffix is appended directly: key "title" with suffix ".short" looks up
		// "title.short".
		String textKey = suffix != null ? key + suffix : key;
		return Localizer.getCommon().get(textKey);
	}

	public static String formatText(String localizedKey, Object... parameters) {
		// Formats with Locale.ENGLISH, so %d with 3 gives "3" regardless of the UI language; a key
		// without translation is returned as the text itself, unformatted.
		String textStr = Localizer.getCommon().get(localizedKey);
		if (textStr != null) {
			textStr = String.format(Locale.ENGLISH, textStr, parameters);
		} else {
			// If no translation exists, display the localizedKey
			textStr = localizedKey;
		}
		return textStr;
	}

	public String loadTemplate(String resource) {
		// Tries the app-code-prefixed template first, templates/<app code>_<resource>, then the
		// bare resource; the first two steps yield a resolved path.
		String templatePath = FileHelper.resolveBundlePath("templates/"
				+ AppProperties.getInstance().getString("ILPView.app.code")
				+ "_" + resource);
		if (templatePath == null) {
			templatePath = FileHelper.resolveBundlePath(resource);
		}
		if (templatePath == null) {
			// Fall back to the config bundle's templates folder
			templatePath = loadFileContent(resource, "templates/");
		}
		return templatePath;
	}

	public String loadFileContent(String filename, String folder) {
		try {
			// Adds the separator only when needed: ("a.html","templates") and
			// ("a.html","templates/") both give templates/a.html.
			String path = folder + (folder.endsWith("/") ? "" : "/")
					+ filename;
			return AppContext.getInstance().getResourceHelper()
					.lookupValue(path,
							"ch.miretec.ilp.config");
		} catch (Exception e) {
			String message = "Could not load file content from file: "
					+ filename + " in folder: " + folder + " of bundle: "
					+ "ch.miretec.ilp.config";
			log.error(message, e);
			throw new UncheckedException(message, e);
		}
	}

	public String getSecretPrefix() {
		// Places the bundle identifier between two fixed literals.
		return "weglian" + this.getBundleIdentifier() + "302";
	}

	public String getBundleIdentifier() {
		return AppProperties.getInstance().getString(
				"ILPBase.system.application.bundleIdentifier");
	}

	public String getUserBundleIdentifier() {
		return AppProperties.getInstance().getString(
				"ILPBase.system.application.bundleIdentifier")
				+ ".user";
	}

	public String createUniqueDeviceId() {
		// Stores the system's device identifier in the keychain under UniqueDeviceId/Device and in
		// the field; a null identifier is only logged.
		String uniqueDeviceId = SystemInfo.getInstance()
				.getUniqueDeviceIdentifier();
		if (uniqueDeviceId == null) {
			log.warn("Could not create uniqueDeviceId");
		} else {
			log.info("Updating device id");
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			if (keychain != null) {
				if (uniqueDeviceId != null && uniqueDeviceId.length() > 0) {
					keychain.removeSecret("UniqueDeviceId", "Device");
					keychain.putSecret("UniqueDeviceId", "Device",
							uniqueDeviceId.toCharArray());
					this.setDeviceId(uniqueDeviceId);
				}
				try {
					keychain.saveAsync();
				} catch (Exception e) {
					log.error("Could not store uniqueDeviceId in keychain", e);
					// On a save failure the field is reset, yet the identifier is still returned
					// to the caller.
					this.setDeviceId(null);
				}
			} else {
				log.warn("Cannot store uniqueDeviceId due to keychain null");
			}
		}
		return uniqueDeviceId;
	}

	public String getUniqueDeviceId() {
		// Lookup order: cached field, then the keychain, then a newly created id; the created id
		// is cached even if the keychain save failed.
		if (this.deviceId == null) {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			if (keychain != null) {
				this.setDeviceId(keychain.getSecret("UniqueDeviceId",
						"Device"));
			} else {
				log.info("No keychain found to get uniqueDeviceId");
			}
			if (StringUtils.isEmpty(this.deviceId)) {
				log.info("No deviceId stored, creating");
				this.setDeviceId(this.createUniqueDeviceId());
			}
		}
		return this.deviceId;
	}

	public String getHashedDeviceId() {
		// MD5 hex of the device id, which getUniqueDeviceId creates first when none is stored.
		return TextUtils.md5Hex(this.getUniqueDeviceId());
	}

	// Proxy settings

	public Boolean isUseSystemProxy() {
		// Read once with a default of false and cached; later changes to proxy.use.system are not
		// seen by this instance.
		if (this.autoRegister == null) {
			this.autoRegister = UserDefaults.getDefault().getBoolean(
					"proxy.use.system", false);
		}
		return this.autoRegister;
	}

	public boolean hasHttpProxy() {
		// Both host and port must be non-blank; the values are strings and are not checked as
		// numbers.
		return StringUtils.isNotBlank(this.getHttpProxyHost())
				&& StringUtils.isNotBlank(this.getHttpProxyPort());
	}

	public String getHttpProxyHost() {
		// The empty default is cached too, so an unset host costs one lookup; the other proxy
		// getters follow the same pattern.
		if (this.httpProxyHost == null) {
			this.httpProxyHost = UserDefaults.getDefault().getString(
					"proxy.http.host", "");
		}
		return this.httpProxyHost;
	}

	public String getHttpProxyPort() {
		if (this.httpProxyPort == null) {
			this.httpProxyPort = UserDefaults.getDefault().getString(
					"proxy.http.port", "");
		}
		return this.httpProxyPort;
	}

	public String getHttpProxyUsername() {
		if (this.httpProxyUsername == null) {
			this.httpProxyUsername = UserDefaults.getDefault().getString(
					"proxy.http.username", "");
		}
		return this.httpProxyUsername;
	}

	public String getHttpProxyPassword() {
		// Proxy passwords come from the primary keychain under the Proxy group; a missing secret
		// is cached as "" so the keychain is not asked again.
		if (this.httpProxyPassword == null) {
			this.httpProxyPassword = AppContext.getInstance()
					.getPrimaryView().getSecret("HttpProxyPassword", "Proxy");
			if (this.httpProxyPassword == null) {
				this.httpProxyPassword = "";
			}
		}
		return this.httpProxyPassword;
	}

	public boolean hasHttpProxyAuth() {
		return StringUtils.isNotBlank(this.getHttpProxyUsername())
				&& StringUtils.isNotBlank(this.getHttpProxyPassword());
	}

	public boolean hasSocksProxy() {
		return StringUtils.isNotBlank(this.getSocksProxyHost())
				&& StringUtils.isNotBlank(this.getSocksProxyPort());
	}

	public String getSocksProxyHost() {
		if (this.socksProxyHost == null) {
			this.socksProxyHost = UserDefaults.getDefault().getString(
					"proxy.socks.host", "");
		}
		return this.socksProxyHost;
	}

	public String getSocksProxyPort() {
		if (this.socksProxyPort == null) {
			this.socksProxyPort = UserDefaults.getDefault().getString(
					"proxy.socks.port", "");
		}
		return this.socksProxyPort;
	}

	public String getSocksProxyUsername() {
		if (this.socksProxyUsername == null) {
			this.socksProxyUsername = UserDefaults.getDefault().getString(
					"proxy.socks.username", "");
		}
		return this.socksProxyUsername;
	}

	public String getSocksProxyPassword() {
		if (this.socksProxyPassword == null) {
			this.socksProxyPassword = AppContext.getInstance()
					.getPrimaryView().getSecret("SocksProxyPassword", "Proxy");
			if (this.socksProxyPassword == null) {
				this.socksProxyPassword = "";
			}
		}
		return this.socksProxyPassword;
	}

	public boolean hasSocksProxyAuth() {
		return StringUtils.isNotBlank(this.getSocksProxyUsername())
				&& StringUtils.isNotBlank(this.getSocksProxyPassword());
	}

	public String getCatalogEncryptionKey() {
		// With no key set, a fixed literal key is assigned and logged as a warning;
		// setCatalogEncryptionKey should run first for any other key.
		if (this.catalogEncryptionKey == null) {
			log.warn("Default key set");
			this.catalogEncryptionKey = "setCatalogEncryptionKey(String)";
		}
		return this.catalogEncryptionKey;
	}

	public void setCatalogEncryptionKey(String catalogEncryptionKey) {
		this.catalogEncryptionKey = catalogEncryptionKey;
	}

	// Environment

	public AppUtils.EnvironmentType getEnvironmentType() {
		// A missing or empty value means RELEASE; any other string must name an enum constant, or
		// valueOf throws IllegalArgumentException.
		String typeString = UserDefaults.getDefault().getString(
				"environment.type");
		if (typeString == null || typeString.length() == 0) {
			return AppUtils.EnvironmentType.ENVIRONMENT_TYPE_RELEASE;
		}
		return AppUtils.EnvironmentType.valueOf(typeString);
	}

	public void setEnvironmentType(AppUtils.EnvironmentType type) {
		UserDefaults.getDefault().put("environment.type", type.name());
		UserDefaults.getDefault().save();
	}

	public void setEnvironmentTypeByName(String envType) {
		// An unknown name is logged and RELEASE is stored in its place.
		try {
			this.setEnvironmentType(AppUtils.EnvironmentType
					.valueOf(envType));
		} catch (Exception e) {
			log.error("Invalid environmentType: " + envType
					+ ". Setting to RELEASE");
			this.setEnvironmentType(AppUtils.EnvironmentType.ENVIRONMENT_TYPE_RELEASE);
		}
	}

	// Various

	public void setResourceEmbedderDone(boolean done) {
		// Stores the flag as the text "true" or "false", which isResourceEmbedderDone reads back
		// as a boolean.
		UserDefaults.getDefault().put("resource.embedder.done",
				String.valueOf(done));
		UserDefaults.getDefault().save();
	}

	public boolean isResourceEmbedderDone() {
		return UserDefaults.getDefault().getBoolean(
				"resource.embedder.done", false);
	}

	public void setCatalogLoaded(boolean catalogLoaded) {
		this.catalogLoaded = catalogLoaded;
	}

	public boolean isCatalogLoaded() {
		return this.catalogLoaded;
	}

	public Date getLastCatalogSyncDate() {
		String dateStr = UserDefaults.getDefault().getString(
				"catalog.lastSynchDate");
		// An empty string counts as no date, matching setLastCatalogSyncDate, which writes "" for
		// a null date.
		if (StringUtils.isNotEmpty(dateStr)) {
			try {
				return NumberParser
						.parseTimestamp(dateStr);
			} catch (ParseException e) {
				log.error("Could not parse lastCatalogSynchDate: " + dateStr,
						e);
			}
		}
		return null;
	}

	public void setLastCatalogSyncDate(Date date) {
		String dateStr = date != null ? NumberParser
				.formatTimestamp(date) : "";
		UserDefaults.getDefault().putString(dateStr,
				"catalog.lastSynchDate");
		UserDefaults.getDefault().save();
	}

	public Date getLastEnvironmentConfigSyncDate() {
		String dateStr = UserDefaults.getDefault().getString(
				"environmentConfig.lastSynchDate");
		// Only null is skipped here, so an empty stored string reaches the parser and is logged as
		// a parse error.
		if (dateStr != null) {
			try {
				return NumberParser
						.parseTimestamp(dateStr);
			} catch (ParseException e) {
				log.error("Could not parse lastEnvironmentConfigSynchDate: "
						+ dateStr, e);
			}
		}
		return null;
	}

	public void setLastEnvironmentConfigSyncDate(Date date) {
		String dateStr = NumberParser.formatTimestamp(date);
		UserDefaults.getDefault().putString(dateStr,
				"environmentConfig.lastSynchDate");
		UserDefaults.getDefault().save();
	}

	public Date getLastImportDate(String filename, String mode) {
		// The key puts mode before filename: mode "full" and file "a.xml" give
		// catalog.lastImportDate.full.a.xml.
		String key = String.format("catalog.lastImportDate.%s.%s", mode,
				filename);
		String dateStr = UserDefaults.getDefault().getString(key);
		Date parsedDate;
		if (StringUtils.isNotBlank(dateStr)) {
			try {
				parsedDate = NumberParser
						.parseTimestamp(dateStr);
			} catch (ParseException e) {
				log.warn("Could not parse catalog file import date: " + dateStr
						+ " of file: " + filename, e);
				parsedDate = null;
			}
		} else {
			parsedDate = null;
		}
		return parsedDate;
	}

	public void setLastImportDate(Date date, String filename, String mode) {
		String dateStr = NumberParser.formatTimestamp(date);
		String key = String.format("catalog.lastImportDate.%s.%s", mode,
				filename);
		UserDefaults.getDefault().putString(dateStr, key);
		UserDefaults.getDefault().save();
	}

	public void pruneCatalogImportDates() {
		try {
			Properties props = UserDefaults.getDefault().getProperties();
			// Matching keys are collected first, so removals happen after the iteration over the
			// key set has ended.
			List<String> matchingKeys = new ArrayList<String>();
			for (Object key : props.keySet()) {
				if (key.toString().startsWith("catalog.lastImportDate.")) {
					matchingKeys.add(key.toString());
				}
			}
			for (String key : matchingKeys) {
				UserDefaults.getDefault().remove(key);
			}
			UserDefaults.getDefault().save();
		} catch (Exception e) {
			log.error(
					"Could not prune catalog import dates from user defaults.",
					e);
		}
	}

	public boolean verifyInternalPassword() {
		String username = getInternalUsername();
		String password = getInternalPassword();
		// Both values must be non-empty; the stored password then has to equal the value derived
		// from the user name.
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			try {
				return deriveInternalPassword(username).equals(password);
			} catch (Exception e) {
				log.error("Could not verify access to internal password: " + e);
			}
		}
		return false;
	}

	public String deriveInternalPassword(String username) throws Exception {
		// Encrypts the user name with a fixed literal key; the result depends only on the user
		// name.
		String encrypted = new DesEncrypter(
				"Settings.removeListViewParent(129)")
				.encryptString(username);
		// Takes five characters ending one before the last: for a 24-character result these are
		// indices 18 to 22.
		return encrypted
				.substring(encrypted.length() - 6, encrypted.length() - 1);
	}

	public String getInternalUsername() {
		// A blank field is re-read from the user defaults; null is returned as "".
		if (StringUtils.isBlank(this.internalUsername)) {
			this.internalUsername = UserDefaults.getDefault().getString(
					"intern.preferences.username");
		}
		return this.internalUsername == null ? "" : this.internalUsername;
	}

	public void setInternalUsername(String value) {
		this.internalUsername = value;
		UserDefaults.getDefault().putString(value, "intern.preferences.username");
		UserDefaults.getDefault().save();
	}

	public String getInternalPassword() {
		// Read from the secondary keychain view, with the user name as account, and never cached;
		// null becomes "".
		String username = this.getInternalUsername();
		String password = "";
		Keychain keychain = AppContext.getInstance().getSecondaryView();
		if (keychain != null) {
			password = keychain.getSecret(username, "intern.preferences");
		}
		return password == null ? "" : password;
	}

	public void storeInternalCredentials(String username, String password) {
		// A null user name is ignored entirely; a null password removes the keychain entry, and
		// any other value replaces it.
		if (username == null) {
			log.warn("Empty username to store in keychain, ignoring");
		} else {
			Keychain keychain = AppContext.getInstance().getSecondaryView();
			if (password == null) {
				log.info("Removing keychain entry for " + username
						+ " and intern.preferences");
				keychain.removeSecret(username, "intern.preferences");
			} else {
				keychain.putSecret(username, "intern.preferences",
						password.toCharArray());
			}
			try {
				keychain.saveAsync();
			} catch (IOException e) {
				log.error(
						"Could not store internal preferences credentials in keychain",
						e);
			}
			// The user name is persisted even when saving the keychain failed.
			this.setInternalUsername(username);
			this.internalPassword = password;
		}
	}

	public String[] getFeedbackGeneralTo() {
		// Splits on commas without trimming, so "a, b" yields "a" and " b"; a missing value gives
		// an empty array, and the other recipient getters work the same way.
		String encodedString = AppContext.getInstance().getMandantRegistry()
				.getValue("RECIPIENTS_FEEDBACK_GENERAL_TO");
		if (encodedString != null) {
			return encodedString.split(",");
		} else {
			return new String[] {};
		}
	}

	public String[] getFeedbackGeneralCc() {
		String encodedString = AppContext.getInstance().getMandantRegistry()
				.getValue("RECIPIENTS_FEEDBACK_GENERAL_CC");
		if (encodedString != null) {
			return encodedString.split(",");
		} else {
			return new String[] {};
		}
	}

	public String[] getFeedbackTechnicalTo() {
		String encodedString = AppContext.getInstance().getMandantRegistry()
				.getValue("RECIPIENTS_FEEDBACK_TECHNICAL_TO");
		if (encodedString != null) {
			return encodedString.split(",");
		} else {
			return new String[] {};
		}
	}

	public String[] getFeedbackTechnicalCc() {
		String encodedString = AppContext.getInstance().getMandantRegistry()
				.getValue("RECIPIENTS_FEEDBACK_TECHNICAL_CC");
		if (encodedString != null) {
			return encodedString.split(",");
		} else {
			return new String[] {};
		}
	}

	public String getReviewAppUrl() {
		return AppContext.getInstance().getMandantRegistry()
				.getValue("REVIEW_APP_URL");
	}

	public String getDownloadAppUrl() {
		return AppContext.getInstance().getMandantRegistry()
				.getValue("DOWLNOAD_APP_URL");
	}

	public String getAppWebsiteUrl() {
		return AppContext.getInstance().getMandantRegistry()
				.getValue("APP_WEBSITE_URL");
	}

	public String getAppAlertMessage() {
		// The key uses the upper-cased language code, for example APP_ALERT_MESSAGE_DE.
		return AppContext.getInstance().getMandantRegistry()
				.getValue("APP_ALERT_MESSAGE_" + getLanguage().toUpperCase());
	}

	// Key: Agent id
	public String getCurrentLmsUsername() {
		return this.getLmsUsername(this.getCurrentAgentId());
	}

	public String getLmsUsername(String agentId) {
		// The stored key is login.lms.username.<agent id>; a missing entry is returned as "".
		String username = UserDefaults.getDefault().getString(
				String.format("login.lms.username.%s", agentId));
		return username == null ? "" : username;
	}

	public void setCurrentLmsUsername(String username) {
		this.saveLmsUsername(username, this.getCurrentAgentId());
	}

	public void saveLmsUsername(String username, String agentId) {
		// Refuses to store when the user name or the agent id is empty, only logging a warning.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(agentId)) {
			log.warn("Could not save username for agent. Empty string");
			return;
		}
		UserDefaults.getDefault().putString(username,
				String.format("login.lms.username.%s", agentId));
		UserDefaults.getDefault().save();
	}

	public void setLmsPassword(String passwrod) {
		this.storeLmsPassword(passwrod, this.getCurrentAgentId());
	}

	public void storeLmsPassword(String password, String agentId) {
		// The user name must be saved first: with none stored for the agent the password is
		// dropped silently.
		String username = this.getLmsUsername(agentId);
		if (username.length() == 0) {
			return;
		}
		Keychain keychain = AppContext.getInstance().getPrimaryView();
		// Keychain account is the LMS user name and the group is the agent id; getLmsPassword
		// reads the same pair.
		keychain.putSecret(username, agentId, password.toCharArray());
		try {
			keychain.saveAsync();
		} catch (IOException e) {
			log.error("Could not store LMS password in keychain", e);
		}
	}

	public String getCurrentLmsPassword() {
		return this.getLmsPassword(this.getCurrentAgentId());
	}

	public String getLmsPassword(String agentId) {
		String username = this.getLmsUsername(agentId);
		// Returns "" without touching the keychain when no user name is stored for the agent.
		if (username.length() == 0) {
			return "";
		}
		return AppContext.getInstance().getPrimaryView()
				.getSecret(username, agentId);
	}

	public URL getCurrentLmsUrl() {
		return this.getLmsUrl(AppContext.getInstance().getCurrentItem());
	}

	public URL getLmsUrl(CatalogItem catalogItem) {
		// Reads LMS_URL from the catalog item; a malformed URL is logged and returned as null.
		String escapedUrl = catalogItem.getValue("LMS_URL");
		try {
			return new URL(escapedUrl);
		} catch (MalformedURLException e) {
			log.warn("Cold not get LMS URL");
			return null;
		}
	}

	public boolean hasLmsLoginUrl(CatalogItem catalogItem) {
		String escapedUrl = catalogItem.getValue("LMS_LOGIN_URL");
		return TextUtils.isNotBlankString(escapedUrl) ? true : false;
	}

	public URL getLmsLoginUrl() {
		String escapedUrl = AppContext.getInstance().getCurrentItem()
				.getValue("LMS_LOGIN_URL");
		// A null or empty LOGIN value returns null before URL parsing; the logout getter below
		// parses without this check.
		if (escapedUrl == null || escapedUrl.isEmpty()) {
			return null;
		}
		try {
			return new URL(escapedUrl);
		} catch (MalformedURLException e) {
			log.warn("Cold not get LMS URL Login");
			return null;
		}
	}

	public URL getLmsLogoutUrl() {
		String escapedUrl = AppContext.getInstance().getCurrentItem()
				.getValue("LMS_LOGOUT_URL");
		try {
			return new URL(escapedUrl);
		} catch (MalformedURLException e) {
			log.warn("Cold not get LMS URL Logout");
			return null;
		}
	}

	public ImageResource getEnvironmentConfig() {
		// Returns the current catalog item's logo.
		CatalogItem item = AppContext.getInstance().getCurrentItem();
		return item.getLogo();
	}

	public void clearLocalCatalog() {
		File catalogFolder = new File(this.getCatalogDirectory());
		try {
			log.info("Deleting local catalog files");
			// cleanDirectory deletes the folder's contents but keeps the folder itself; an
			// IOException is only logged.
			FileUtils.cleanDirectory(catalogFolder);
		} catch (IOException e) {
			log.error("Could not clean directory: " + catalogFolder, e);
		}
	}

	public void clearImageCache() {
		File catalogFolder = new File(ProgramInfo.getImageResourcesDir());
			try {
				log.info("Deleting imageCache files");
				FileUtils.cleanDirectory(catalogFolder);
			} catch (IOException e) {
				log.error("Could not clean directory: " + catalogFolder
						+ " : " + e);
		}
	}

	public String getCatalogDirectory() {
		// The catalog lives in a Catalog folder under ProgramInfo's base directory.
		return TextUtils.joinPath(ProgramInfo.getBaseDir(), "Catalog");
	}

	public boolean isCloudSync3g() {
		return UserDefaults.getDefault().getBoolean(
				"cloud.sync.3g", false);
	}

	public void setCloudSync3g(boolean value) {
		UserDefaults.getDefault().putBoolean("cloud.sync.3g",
				value);
		UserDefaults.getDefault().save();
	}

	// Groupcasting

	public void storeGroupEncryptionKey(String groupShareKey, String groupId) {
		// Entries are named GroupEncryptionKey_<group id> in the GroupEncryptionService group of
		// the primary keychain.
		String key = this.buildGroupKeyName(groupId);
		try {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			keychain.removeSecret(key, "GroupEncryptionService");
			// A blank key leaves the entry removed, which is how clearGroupEncryptionKey works by
			// passing "".
			if (StringUtils.isNotBlank(groupShareKey)) {
				keychain.putSecret(key, "GroupEncryptionService",
						groupShareKey.toCharArray());
			}
			keychain.saveAsync();
		} catch (Exception e) {
			log.error("Could not store group encryption key in keychain", e);
		}
	}

	public String getGroupEncryptionKey(String groupId) {
		// A blank group id returns null without touching the keychain.
		if (StringUtils.isNotBlank(groupId)) {
			return AppContext.getInstance().getPrimaryView()
					.getSecret(this.buildGroupKeyName(groupId),
							"GroupEncryptionService");
		}
		return null;
	}

	public void clearGroupEncryptionKey(String groupId) {
		this.storeGroupEncryptionKey("", groupId);
	}

	private String buildGroupKeyName(String groupId) {
		return "GroupEncryptionKey_" + groupId;
	}

	// Caching

	/** Writes the settings kept in the user defaults to disk. */
	public void persist() {
		UserDefaults.getDefault().save();
	}

	/** Ends the sign-in session of every authentication service. */
	public void clearSession() {
		// The service list is not built here; with no list, only the local service, if created, is
		// cleared.
		if (this.authenticationServices != null) {
			for (AuthenticationService service : this.authenticationServices) {
				service.clearSession();
			}
		}
		if (this.localService != null) {
			this.localService.clearSession();
		}
	}

	/** Forgets the passwords and credentials held in memory and the internal login. */
	public void clearCredentials() {
		// Services stay built; clearAuthorizationState is the counterpart that drops them.
		this.passwordCache.clear();
		this.credentialCache.clear();
		this.internalUsername = null;
		this.internalPassword = null;
	}

	/** After a logout: the services and their cached passwords are set up again on next use. */
	public void clearAuthorizationState() {
		// Unlike clearCredentials, the credential cache is kept here.
		this.passwordCache.clear();
		resetAuthenticationServices();
		this.localService = null;
	}

	public void resetAuthenticationServices() {
		this.authenticationServices = null;
	}

	public DesEncrypter createCatalogEncrypter() {
		DesEncrypter catalogEncrypter = null;
		// Reads the key from the shared instance, so the fixed default is used there when no key
		// was set; a construction error is logged and null returned.
		String encryptionKey = getInstance().getCatalogEncryptionKey();
		try {
			catalogEncrypter = new DesEncrypter(encryptionKey);
		} catch (Exception e) {
			log.error("Could not create catalogEncrypter", e);
		}
		return catalogEncrypter;
	}

	public void setDeviceId(String deviceId) {
		// Only sets the field; nothing is written to the keychain, which createUniqueDeviceId
		// does.
		this.deviceId = deviceId;
	}
}
