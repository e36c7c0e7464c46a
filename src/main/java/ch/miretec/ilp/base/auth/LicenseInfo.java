/*
 * Models a single license and decides from its fields whether it is usable. Validity (expiry
 * against the current time) and authorization (the stored AuthorizationState, read together with
 * the licensing strategy) are kept apart; needsRefresh and isActive combine them. A license can be
 * flattened to a single storage string with toStorageString and rebuilt with fromStorageString,
 * where each field is found by its key and the shared delimiter.
 */
package ch.miretec.ilp.base.auth;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.auth.LicenseFactory.AuthorizationState;
import ch.miretec.ilp.base.auth.LicenseFactory.LicensingStrategy;
import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A license with its code, owner, expiry date, licensing strategy and authorization state.
 */
public class LicenseInfo {
	
	private static Logger logger = Logger.getLogger(LicenseInfo.class);

	private String licenseCode;
	private String personalId;
	/**
	 * A null value means the license never expires; isValid then always returns true.
	 */
	private Date validUntil;
	private LicensingStrategy licensingStrategy;
	private AuthorizationState authorizationState;
	/**
	 * Not part of equals or hashCode, so two licenses differing only in this id compare equal.
	 */
	private String authenticationServiceId;
	
	/**
	 * Copies the arguments into a new instance without checking them, so any field may be null.
	 */
	public static LicenseInfo create(String licenseCode, String personalId, Date validThru, LicensingStrategy strategy, 
			AuthorizationState authorizationState, String authenticationServiceId) {
		LicenseInfo result = new LicenseInfo();
		result.licenseCode = licenseCode;
		result.personalId = personalId;
		result.validUntil = validThru;
		result.licensingStrategy = strategy;
		result.authorizationState = authorizationState;
		result.authenticationServiceId = authenticationServiceId;
		return result;
	}

	/**
	 * Delegates to create with the same arguments in the same order.
	 */
	public static LicenseInfo newInstance(String licenseCode, String personalId, Date validUntil,
			LicensingStrategy licensingStrategy, AuthorizationState authorizationState,
			String authenticationServiceId) {
		return create(licenseCode, personalId, validUntil, licensingStrategy, authorizationState, authenticationServiceId);
	}

	public String getMaskedLicenseCode() {
		return maskLicenseCode(licenseCode);
	}

	/**
	 * Needs a non-null code of at least 12 characters, otherwise substring throws; for example a
	 * 20-character code becomes its first 12 characters followed by "...".
	 */
	public static String maskLicenseCode(String licenseCode) {
		return String.format("%s...", licenseCode.substring(0, 12));
	}

	/**
	 * Responds only to license validity.
	 * Returns true, if the license has no expiry date or has not expired yet.
	 * 
	 * To verify if the license is authorized, a call to isAuthorized() is required.
	 */
	public boolean isValid() {
		if (validUntil == null) {
			return true;
		}
		// DateHelper reports a positive count for a date still in the future, so a date exactly
		// equal to now, or past, counts as expired.
		double seconds = DateHelper.secondsFromNow(validUntil);
		return seconds > 0;
	}

	/**
	 * Responds with the opposite of isValid()
	 */
	public boolean isExpired() {
		return !isValid();
	}
	
	/**
	 * When the license is still authorized but has expired, it needs to be refreshed.
	 */
	public boolean needsRefresh() {
		// True only for a license whose date has passed while its state still passes isAuthorized.
		return isExpired() && isAuthorized();
	}
	
	/**
	 * Returns true, if the authorization state allows the license to be used.
	 *  
	 * Note that this method ignores expiration!
	 */
	public boolean isAuthorized() {
		// UNDEFINED is accepted at once for strategies other than SITE and USERDOMAIN; for those
		// two strategies it falls through to the later checks.
		if (authorizationState == AuthorizationState.AUTHORIZATION_STATE_UNDEFINED && !isSiteOrUserDomain()) {
			return true;
		}
		if (authorizationState == AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED) {
			return true;
		}
		if (authorizationState == AuthorizationState.AUTHORIZATION_STATE_LICENSE_UNREGISTERED) {
			return false;
		}
		if (authorizationState == AuthorizationState.AUTHORIZATION_STATE_LICENSE_EXPIRED) {
			return false;
		}
		if (authorizationState == AuthorizationState.AUTHORIZATION_STATE_LICENSE_INVALID) {
			return false;
		}
		if (authorizationState == AuthorizationState.AUTHORIZATION_STATE_LICENSE_DEVICE_FAILURE) {
			return false;
		}
		// VERIFICATION_FAILED blocks only SITE and USERDOMAIN licenses; for any other strategy it
		// reaches the final true.
		if (isSiteOrUserDomain() && authorizationState ==  AuthorizationState.AUTHORIZATION_STATE_LICENSE_VERIFICATION_FAILED) {
			return false;
		}
		// Any state not matched above, including null, is treated as authorized.
		return true;
	}

	public boolean isActive() {
		// The license code must be non-null; an empty code makes the license inactive whatever its
		// state.
		return licenseCode.length() > 0 && isAuthorized();
	}

	public boolean isSiteOrUserDomain() {
		return licensingStrategy != null && (licensingStrategy == LicensingStrategy.USERDOMAIN || licensingStrategy == LicensingStrategy.SITE);
	}

	public boolean isOtherStrategy() {
		// A null strategy counts as "other" here, while isSiteOrUserDomain returns false for it.
		return licensingStrategy != LicensingStrategy.SITE && licensingStrategy != LicensingStrategy.USERDOMAIN;
	}

	/**
	 * Throws on a null strategy; getAuthorizationStateCode below does the same for a null state.
	 */
	public String getLicensingStrategyCode() {
		return licensingStrategy.getLabel();
	}

	public String getAuthorizationStateCode() {
		return authorizationState.getLabel();
	}


	public String getLicenseCode() {
		return licenseCode;
	}


	public String getPersonalId() {
		return personalId;
	}


	public Date getValidUntil() {
		return validUntil;
	}

	public LicensingStrategy getLicensingStrategy() {
		return licensingStrategy;
	}


	public void setLicensingStrategy(LicensingStrategy authorizationStrategy) {
		this.licensingStrategy = authorizationStrategy;
	}


	public AuthorizationState getAuthorizationState() {
		return authorizationState;
	}


	public void setAuthorizationState(AuthorizationState authorizationState) {
		this.authorizationState = authorizationState;
	}

	public String getAuthenticationServiceId() {
		return authenticationServiceId;
	}

	public String toStorageString() {
		// Each field is written as key, colon, value and the delimiter "$$##$$", and the extract
		// methods below read it back in that form. A null licenseCode becomes empty and a null
		// validUntil becomes empty, but a null personalId or authenticationServiceId is written as
		// the text "null". The state and strategy must be non-null.
		return String.format("personalId:%s$$##$$licenseCode:%s$$##$$validUntil:%s$$##$$authorizationState:%s$$##$$licensingStrategy:%s$$##$$authenticationServiceId:%s$$##$$", 
				personalId, StringUtils.isNotEmpty(licenseCode) ? licenseCode : "", 
				validUntil != null ? NumberParser.formatDate(validUntil) : "", 
						authorizationState.getLabel(), licensingStrategy.getLabel(), authenticationServiceId);
	}	

	public static LicenseInfo fromStorageString(String string) {
		// Field order in the string does not matter, since each value is found by its own key.
		return newInstance(extractLicenseCode(string), extractPersonalId(string), extractValidUntil(string),
				extractLicensingStrategy(string), extractAuthorizationState(string), extractAuthServiceId(string));

	}

	private static String extractLicenseCode(String string) {
		// Takes the text between the first occurrence of the key and the next delimiter after it.
		return TextUtils.substringBetween(string, "licenseCode:", "$$##$$");
	}

	private static String extractPersonalId(String string) {
		return TextUtils.substringBetween(string, "personalId:", "$$##$$");
	}

	private static String extractAuthServiceId(String string) {
		String result = TextUtils.substringBetween(string, "authenticationServiceId:", "$$##$$");
		// An empty or literal "null" id, as written for a null field, is recovered from stored
		// credentials whose name matches the personal id; with no match the empty or "null" value
		// is returned unchanged.
		if (StringUtils.isEmpty(result) || result.equals("null")) {
			String personalId = extractPersonalId(string);
			ServiceUser credentials = AuthSettings.getInstance().findCredentialsByName(personalId);
			if (credentials != null) {
				result = credentials.getService().getServiceId();
				logger.warn("No authenticationServiceId found in licenseInfo, returning detected value from personalId: " + result);
			}
		}
		return result;
	}

	private static Date extractValidUntil(String string) {
		String msgValue = TextUtils.substringBetween(string, "validUntil:", "$$##$$");
		Date result = null;
		// Empty or literal "null" text leaves the date null.
		if (StringUtils.isNotEmpty(msgValue) && !msgValue.equals("null")) {
			try {
				result = NumberParser.parseDate(msgValue);
			} catch (ParseException e) {
				// A date that cannot be parsed is logged and left null, so the rebuilt license
				// never expires.
				logger.warn("Could not convert validUntilDate: " + msgValue, e);
			}
		}
		return result;
	}

	private static AuthorizationState extractAuthorizationState(String string) {
		String authStateCode = TextUtils.substringBetween(string, "authorizationState:", "$$##$$");
		// Reverses getLabel, as used by toStorageString for the state; extractLicensingStrategy
		// does the same for the strategy.
		AuthorizationState result = AuthorizationState.fromLabel(authStateCode);
		return result;
	}

	private static LicensingStrategy extractLicensingStrategy(String string) {
		String strategyCode = TextUtils.substringBetween(string, "licensingStrategy:", "$$##$$");
		LicensingStrategy result = LicensingStrategy.fromLabel(strategyCode);
		return result;
	}

	@Override
	public String toString() {
		return toDisplayString();
	}

	public String toDisplayString() {
		// Only the masked code is shown, so the code must meet the 12-character rule of
		// maskLicenseCode.
		String validValue = getMaskedLicenseCode();
		// The "fine" entry reports isAuthorized only and ignores expiry.
		return String.format(Locale.ENGLISH, 
				"licenseCode: %s, personalId: %s, validUntil: %s, licensingStrategy: %s, authorizationState: %s, authenticationSeriviceId: %s, fine: %s", 
				validValue, personalId, 
				validUntil == null ? "" : validUntil, 
						licensingStrategy.getLabel(), authorizationState.getLabel(), authenticationServiceId,
						isAuthorized() ? "true" : "false");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same five fields that equals compares, so equal objects produce equal hash
		// codes.
		result = prime * result + ((authorizationState == null) ? 0 : authorizationState.hashCode());
		result = prime * result + ((licenseCode == null) ? 0 : licenseCode.hashCode());
		result = prime * result + ((licensingStrategy == null) ? 0 : licensingStrategy.hashCode());
		result = prime * result + ((personalId == null) ? 0 : personalId.hashCode());
		result = prime * result + ((validUntil == null) ? 0 : validUntil.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LicenseInfo other = (LicenseInfo) obj;
		// Enum values are compared by identity, which also covers null on both sides.
		if (authorizationState != other.authorizationState)
			return false;
		if (licenseCode == null) {
			if (other.licenseCode != null)
				return false;
		} else if (!licenseCode.equals(other.licenseCode))
			return false;
		if (licensingStrategy != other.licensingStrategy)
			return false;
		if (personalId == null) {
			if (other.personalId != null)
				return false;
		} else if (!personalId.equals(other.personalId))
			return false;
		if (validUntil == null) {
			if (other.validUntil != null)
				return false;
		} else if (!validUntil.equals(other.validUntil))
			return false;
		return true;
	}




}
