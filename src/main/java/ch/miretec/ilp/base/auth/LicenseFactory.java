/*
 * Converts a License record into a LicenseInfo and defines the three enums that the conversion
 * runs through. createLicense picks the expiry date and reduces the register and verify status
 * numbers to one code. It resolves that code to a LicenseState, maps the state to an
 * AuthorizationState, and resolves the strategy label to a LicensingStrategy. Each enum fills
 * static HashMaps from its constants when the class loads, so every lookup is an exact match on a
 * code or label. Unknown labels fall back to a default constant, while an unmatched status code
 * can come back from LicenseState.fromCode as null.
 */
package ch.miretec.ilp.base.auth;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.license.License;
import ch.miretec.ilp.base.text.NumberParser;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Has only static members and nested enums, so it is used without creating an instance.
 */
public class LicenseFactory {
    private static Logger logger = Logger.getLogger(LicenseFactory.class);

    /**
     * Returns a LicenseInfo with the license code, the given sku and appKey, an expiry date, the
     * strategy and the authorization state; the expiry stays null when the expiration date is
     * blank or does not parse.
     */
    public static LicenseInfo createLicense(final License license, final String sku, final String appKey) {
        Date upperLimit = null;
        String _expirationDate = license.getExpirationDate();
        if (StringUtils.isNotBlank(_expirationDate)) {
            upperLimit = NumberParser.parseDateSafely(_expirationDate);
            // When the expiration date parses, a start date exists and the day count is positive,
            // the end becomes start plus days; e.g. 30 days gives 30 × 86,400 = 2,592,000 seconds
            // added to validFrom, replacing the parsed expiration date.
            if (upperLimit != null && license.getValidFrom() != null && license.getValidForDays() > 0) {
                int seconds = (int) (license.getValidForDays() * 24.0 * 60.0 * 60.0);
                upperLimit = DateUtils.addSeconds(NumberParser.parseDateSafely(license.getValidFrom()), seconds);
            }
        }
        int registerStatus = (int) license.getRegisterStatus();
        // A non-zero register status wins and only a zero one falls back to the verify status; if
        // both are zero, code 0 resolves to kLicenseStateCommunicationError and so to
        // AUTHORIZATION_STATE_UNDEFINED.
        int status = registerStatus == 0 ? (int) license.getVerifyStatus() : registerStatus;
        AuthorizationState authorizationState = AuthorizationState.fromLicenseState(LicenseState.fromCode(status));
        // A blank or unknown strategy label yields DEVICE, not UNDEFINED.
        LicensingStrategy licensingStrategy = LicensingStrategy.fromLabel(license.getLicensingStrategy());
        return LicenseInfo.newInstance(license.getCode(), sku, upperLimit, licensingStrategy, authorizationState, appKey);
    }


    /**
     * Numeric license status codes: values below 1000 that match HTTP status numbers, and a 10xxx
     * range where many entries are those numbers plus 10000 (10200, 10304, 10409).
     */
    public enum LicenseState {
        kLicenseStateUndefined(0),
        kLicenseStateCreated(201),
        kLicenseStateNoContent(204),
        kLicenseStatePartialContent(206),
        kLicenseStateMultiStatus(207),
        kLicenseStateModified(304),
        kLicenseStateBadRequest(400),
        kLicenseStateUnauthorized(401),
        kLicenseStateForbidden(403),
        kLicenseStateNotAllowed(404),
        kLicenseStateInvalidMethod(405),
        kLicenseStateTimeout(408),
        kLicenseStateConflict(409),
        kLicenseStateGone(410),
        kLicenseStateRequestRangeNotSatisfiable(416),
        kLicenseStateLicenseServerInternalError(500),
        kLicenseStateUnavailable(503),
        kLicenseStateServerError(510),
        kLicenseStateNetworkError(511),
        kLicenseStateJSONParserError(512),
        /**
         * Shares code 0 with kLicenseStateUndefined; being declared later, it is the constant
         * byCode keeps for 0.
         */
        kLicenseStateCommunicationError(0),
        kLicenseStateInternalError(1),
        kLicenseStateSuccess(10200),
        kLicenseStateUpdated(10201),
        kLicenseStateAsynchronousRequestSent(10202),
        kLicenseStateNoContentResponse(10204),
        kLicenseStateMultiStatusResponse(10207),
        kLicenseStateNotModified(10304),
        kLicenseStateDeviceAlreadyRegisteredForLicense(10310),
        kLicenseStateAuthenticationError(10311),
        kLicenseStateInvalidOperation1(10400),
        kLicenseManagerUnauthorized(10401),
        kLicenseStateOperationNotAllowed(10403),
        kLicenseStateInvalidOperation(10404),
        kLicenseStateInvalidApiKeyMandantCombination(10406),
        kLicenseStateInvalidAPIKey(10407),
        kLicenseStateConflictResponse(10409),
        kLicenseStateInvalidLicenseCode(10410),
        kLicenseStateLicenseIsRegisteredForOtherDevice(10411),
        kLicenseStateLicenseNotValidYet(10412),
        kLicenseStateMissingParameter(10413),
        kLicenseStateLicenseHasExpired(10414),
        kLicenseStateNoDeviceRegisteredForLicense(10415),
        kLicenseStateInvalidPasswordForDevice(10416),
        kLicenseStateValidPasswordRequiredForOperation(10417),
        kLicenseStateInvalidContract(10418),
        kLicenseStateMaxNumberOfAllowedDevicesReached(10419),
        kLicenseStateIvalidLicenseAPIKeyCombination(10420),
        kLicenseStateUnknownSKU(10421),
        kLicenseStateLicenseTemplateNotAvailable(10422),
        kLicenseStateProductPrefixTooShort(10423),
        kLicenseStateNoRandomSeedAvailable(10424),
        kLicenseStateInvalidLicenseForProduct(10425),
        kLicenseStateInvalidUser(10426),
        kLicenseStateInvalidDevice(10427),
        kLicenseStateUserAlreadyUsed(10428),
        kLicenseStateUserHasNoProducts(10429),
        kLicenseStateRemoteServerError(10430),
        kLicenseStateInvalidActivationCode(10431),
        kLicenseStateActicationCodeAlreadyUsed(10432),
        kLicenseStateInvalidProperty(10433),
        kLicenseStateUserCreateError(10434),
        kLicenseStateUserResetPasswordError(10435),
        kLicenseStateCreationDisabled(10436),
        kLicenseStateLicenseServerUnsupported(10437),
        kLicenseStateLoginCurrentlyBlocked(10503),
        kLicenseStateLicenseNotSaved(10510),
        ;

        private int code;

        LicenseState(int code) {
            this.code = code;
        }

        /**
         * Filled once in declaration order, so for a duplicate code the last constant put wins.
         */
        private static final Map<Integer, LicenseState> byCode = new HashMap<Integer, LicenseState>();

        static {
            for (LicenseState state : EnumSet.allOf(LicenseState.class)) {
                byCode.put(state.getCode(), state);
            }
        }

        public int getCode() {
            return code;
        }

        /**
         * Tries the exact code first: 401 hits kLicenseStateUnauthorized directly, while 200 is
         * absent, so 10200 is tried and gives kLicenseStateSuccess, and 310 becomes 10310,
         * kLicenseStateDeviceAlreadyRegisteredForLicense. For a non-negative code the retried call
         * holds at least 10000 and does not retry again. A code with no match returns null;
         * kLicenseStateUndefined comes back only when the lookup throws.
         */
        public static LicenseState fromCode(int code) {
            try {
                LicenseState state = byCode.get(code);
                // unknown codes below 10000 are retried in the license manager's 10xxx range
                if (state == null && (code < 10000 && code < 19999)) {
                    state = fromCode(code + 10000);
                }
                return state;
            } catch (Exception e) {
                logger.error("Undefined code: " + code);
            }
            return kLicenseStateUndefined;
        }

        /**
         * Uses the decimal code as the key into the LicenseManager localizer, with Locale.ENGLISH
         * keeping the digits ASCII; e.g. kLicenseStateLicenseHasExpired looks up "10414".
         */
        public String getMessage() {
            String code = String.format(Locale.ENGLISH, "%d", getCode());
            return Localizer.getInstance("LicenseManager").get(code);
        }

        @Override
        public String toString() {
            return "LicenseState." + name() + "(" + code + ")";
        }
    }

    /**
     * How a license check ends up for the application, each constant with a unique code and label,
     * so byName and byCode each hold every constant.
     */
    public enum AuthorizationState {
        AUTHORIZATION_STATE_UNDEFINED(0, "undefined"),
        AUTHORIZATION_STATE_LICENSE_REGISTERED(1, "registered"),
        AUTHORIZATION_STATE_LICENSE_UNREGISTERED(2, "unregistered"),
        AUTHORIZATION_STATE_LICENSE_EXPIRED(3, "expired"),
        AUTHORIZATION_STATE_LICENSE_DEVICE_FAILURE(4, "deviceFailure"),
        AUTHORIZATION_STATE_LICENSE_VERIFICATION_FAILED(5, "verificationFailed"),
        AUTHORIZATION_STATE_LICENSE_INVALID(6, "invalid"),
        AUTHORIZATION_STATE_UNRESTRICTED(7, "unrestricted"),
        AUTHORIZATION_STATE_ISSUE_BASED(8, "issueBased"),
        ;

        private int code;
        private String label;

        AuthorizationState(int code, String label) {
            this.code = code;
            this.label = label;
        }

        private static final Map<String, AuthorizationState> byName = new HashMap<String, AuthorizationState>();
        private static final Map<Integer, AuthorizationState> byCode = new HashMap<Integer, AuthorizationState>();

        static {
            for (AuthorizationState state : EnumSet.allOf(AuthorizationState.class)) {
                byName.put(state.getLabel(), state);
                byCode.put(state.getCode(), state);
            }
        }

        public String getLabel() {
            return label;
        }

        public int getCode() {
            return code;
        }

        /**
         * Exact, case-sensitive match such as "deviceFailure"; blank or unknown labels give
         * AUTHORIZATION_STATE_UNDEFINED.
         */
        public static AuthorizationState fromLabel(String label) {
            if (StringUtils.isBlank(label)) {
                return AUTHORIZATION_STATE_UNDEFINED;
            }
            AuthorizationState state = byName.get(label);
            return state == null ? AUTHORIZATION_STATE_UNDEFINED : state;

        }

        /**
         * An unknown code, e.g. 9, gives AUTHORIZATION_STATE_UNDEFINED.
         */
        public static AuthorizationState fromCode(int code) {
            AuthorizationState state = byCode.get(code);
            return state == null ? AUTHORIZATION_STATE_UNDEFINED : state;
        }

        /**
         * Success or already-registered count as registered; the four device-related failures as
         * device failure; expired and not-yet-valid both as expired; an invalid license code as
         * invalid; a communication error as undefined. Every other state falls to verification
         * failed, including kLicenseStateUndefined and the null that fromCode returns for an
         * unmatched code.
         */
        public static AuthorizationState fromLicenseState(LicenseState licenseState) {
            if (licenseState == LicenseState.kLicenseStateSuccess
                    ||
                    licenseState == LicenseState.kLicenseStateDeviceAlreadyRegisteredForLicense) {
                return AUTHORIZATION_STATE_LICENSE_REGISTERED;
            } else if (licenseState == LicenseState.kLicenseStateMaxNumberOfAllowedDevicesReached
                    ||
                    licenseState == LicenseState.kLicenseStateLicenseIsRegisteredForOtherDevice
                    ||
                    licenseState == LicenseState.kLicenseStateInvalidPasswordForDevice
                    ||
                    licenseState == LicenseState.kLicenseStateNoDeviceRegisteredForLicense) {
                return AUTHORIZATION_STATE_LICENSE_DEVICE_FAILURE;
            } else if (licenseState == LicenseState.kLicenseStateLicenseHasExpired
                    ||
                    licenseState == LicenseState.kLicenseStateLicenseNotValidYet) {
                return AUTHORIZATION_STATE_LICENSE_EXPIRED;
            } else if (licenseState == LicenseState.kLicenseStateInvalidLicenseCode) {
                return AUTHORIZATION_STATE_LICENSE_INVALID;
            } else if (licenseState == LicenseState.kLicenseStateCommunicationError) {
                return AUTHORIZATION_STATE_UNDEFINED;
            } else {
                return AUTHORIZATION_STATE_LICENSE_VERIFICATION_FAILED;
            }
        }

        @Override
        public String toString() {
            return "AuthorizationState(" + code + ") " + name();
        }
    }

    /**
     * Strategy labels as read from License.getLicensingStrategy(); fromLabel uses DEVICE, not
     * UNDEFINED, as its default.
     */
    public enum LicensingStrategy {
        UNDEFINED("undefined"),
        DEVICE("device"),
        FLOATING("floating"),
        USERDOMAIN("userdomain"),
        SITE("site"),
        ;

        private String label;

        LicensingStrategy(String label) {
            this.label = label;
        }

        private static final Map<String, LicensingStrategy> byName = new HashMap<String, LicensingStrategy>();

        static {
            for (LicensingStrategy state : EnumSet.allOf(LicensingStrategy.class)) {
                byName.put(state.getLabel(), state);
            }
        }

        public String getLabel() {
            return label;
        }

        /**
         * Exact, case-sensitive match: "floating" gives FLOATING, while "Floating", blank or null
         * give DEVICE.
         */
        public static LicensingStrategy fromLabel(String label) {
            if (StringUtils.isBlank(label)) {
                return DEVICE;
            }
            LicensingStrategy state = byName.get(label);
            return state == null ? DEVICE : state;
        }

        @Override
        public String toString() {
            return "LicensingStrategy." + name();
        }
    }


}
