/*
 * Tracks, per product SKU, which access policy and which stored license apply to courses and
 * issues, and answers whether content, topics, exercises and toolbar features may be used. License
 * records live in the application keychain under the SKU and a fixed key, and a map caches them on
 * first read. Storing or removing a record also writes the derived authorization state onto the
 * matching course or issue rows in the database. The network side logs users in, creates or
 * updates identities, redeems coupons, and registers or unregisters this device, turning returned
 * licenses into stored records and reporting outcomes through a LicenseCallback. A cloud
 * encryption key and an SLA acceptance date are also read from or written to user properties on
 * the license service.
 */
package ch.miretec.ilp.book.authorization;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.auth.LicenseInfo;
import ch.miretec.ilp.base.auth.LoginResult;
import ch.miretec.ilp.base.auth.ServiceUser;
import ch.miretec.ilp.base.auth.UserManager;
import ch.miretec.ilp.base.browser.SettingsHolder;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.license.CodeRedemption;
import ch.miretec.ilp.base.license.DeviceDetail;
import ch.miretec.ilp.base.license.License;
import ch.miretec.ilp.base.license.MetaHolder;
import ch.miretec.ilp.base.license.MetaProperty;
import ch.miretec.ilp.base.license.UserInfo;
import ch.miretec.ilp.base.license.Agent;
import ch.miretec.ilp.base.license.ProfileProperty;
import ch.miretec.ilp.base.license.Sync;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.Keychain;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProductLock;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LicenseManager {

	private static Logger log = Logger.getLogger(LicenseManager.class);
	/**
	 * Access policy per SKU, filled by registerCoursePolicy and registerIssuePolicy; a later
	 * registration under the same SKU replaces the earlier one, whether it came from a course or
	 * an issue.
	 */
	private Map<String, AccessPolicy> policiesBySku;
	/**
	 * Cache of license records read from the keychain. getLicenseInfo puts a default LicenseInfo
	 * here for a SKU with nothing stored, so the keychain is read once per SKU; storeLicense and
	 * removeLicense keep the cache in step with the keychain.
	 */
	private Map<String, LicenseInfo> licenseInfoBySku;
	/**
	 * When false, discoverAndRegisterLicenses locks every product before activating the freshly
	 * fetched licenses, provided the service is enabled.
	 */
	private boolean floatingAllowed;
	/**
	 * Feature switches; a feature never enabled or disabled reads as off in isFeatureEnabled.
	 */
	private Map<FeatureAccess, Boolean> featureAccessFlags = new HashMap<>();

	/**
	 * Builds a manager that allows floating licenses only if the application context reports it
	 * has started at the moment of creation.
	 */
	public static LicenseManager createDefault() {
		return create("-", 16, AppContext.getInstance().isStarted());
	}

	/**
	 * Only floatingAllowed is kept from the arguments. initMaps must run before any lookup, since
	 * both per-SKU maps start out null.
	 */
	public static LicenseManager create(String prefix, int length, boolean floatingAllowed) {
		LicenseManager licenseManager = new LicenseManager();
		licenseManager.floatingAllowed = floatingAllowed;
		licenseManager.initMaps();
		return licenseManager;
	}

	/**
	 * Replaces both per-SKU maps, dropping all registered policies and cached license records.
	 */
	protected void initMaps() {
		licenseInfoBySku = new HashMap<>(2);
		policiesBySku = new HashMap<>(2);
	}

	/**
	 * The UserManager that validates codes and performs the remote identity, license, device and
	 * property calls; it is fetched from the application context on each call and not cached here.
	 */
	public UserManager getLicenseService() {
		return AppContext.getInstance().getSecondaryColorScheme();
	}

	/**
	 * Reads four course properties for the currently detected target and picks the policy by name.
	 * For example, with no properties set the name defaults to ILPRestrictedNumberPolicy and the
	 * result is an AccessLimitFilter with 10 allowed accesses and countPerIssue false. An unknown
	 * name is logged and yields null, which isCourseAuthorizedByPolicy treats as not allowed.
	 */
	public AccessPolicy createPolicy(ILPCourseDef course) {
		String policyClassName = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "AuthorizationAccessPolicy", "ILPRestrictedNumberPolicy");
		int numberOfAllowedAccesses = course.propertyIntForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "AuthorizationAccessPolicy.numberOfAllowedAccesses", 10);
		boolean countPerIssue = course.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "AuthorizationAccessPolicy.countPerIssue", false);
		// Only the all-topics policy uses this value; it is null when the property is absent.
		String restrictedTag = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "AuthorizationAccessPolicy.restrictedTag", null);
		if (policyClassName.equals("ILPRestrictedNumberPolicy")) {
			return AccessLimitFilter.create(this, numberOfAllowedAccesses, countPerIssue);
		} else if (policyClassName.equals("ILPRestrictedAccessAllTopicsPolicy")) {
			return ExcerptTagFilter.create(this, restrictedTag);
		} else if (policyClassName.equals("ILPUnrestrictedAccessPolicy")) {
			return UnrestrictedFilter.create(this);
		}
		log.error(String.format(Locale.ENGLISH, "Undefined authorizationAccessPolicy: %s", policyClassName));
		return null;
	}

	/**
	 * A course with a null or empty SKU is not registered, so isAuthorized later returns false for
	 * it. The debug note is skipped for one particular brand.
	 */
	public void registerCoursePolicy(AccessPolicy policy, ILPCourseDef courseDef) {
		if (courseDef.getSku() != null && courseDef.getSku().length() > 0) {
			policiesBySku.put(courseDef.getSku(), policy);
		} else {
			if (!AppContext.getInstance().getBrand().equals("IHK")) {
				log.debug(String.format("Authorization problem: No productSKU supplied to register course %s with reference %s for authorization. Maybe ignored with issue based authorization.", courseDef.getCourseId(), courseDef.getReference()));
			}
		}
	}

	/**
	 * Issues with a null or empty SKU are skipped without a log entry.
	 */
	public void registerIssuePolicy(AccessPolicy policy, ILPIssueDef issueDef) {
		if (issueDef.getSku() != null && issueDef.getSku().length() > 0) {
			policiesBySku.put(issueDef.getSku(), policy);
		}
	}

	/**
	 * A SchemaException from the repository is logged and turned into null, so callers cannot tell
	 * a missing course from a failed lookup.
	 */
	public ILPCourseDef findCourse(String sku) {
		ILPCourseDef courseDef;
		try {
			courseDef = BookRepository.getInstance().findCourseBySku(sku);
		} catch (SchemaException e) {
			log.error("No course found for sku: " + sku);
			courseDef = null;
		}
		return courseDef;
	}

	/**
	 * Looks up issues by their sku attribute. With several matches the first one returned is used
	 * and a warning lists them all; a null sku, no match or a repository error all give null.
	 */
	public ILPIssueDef findIssue(String sku) {
		try {
			if (sku == null) {
				return null;
			}
			List<?> issues = BookRepository.getInstance().getIssuesByAttribute("sku", sku);
			if (issues.size() > 0) {
				if (issues.size() > 1) {
					log.warn("More than one issue found with sku:" + sku + ", issues are: " + issues);
				}
				return (ILPIssueDef) issues.get(0);
			}
		} catch (SchemaException e) {
			log.error("No issue found with sku: " + sku, e);
		} catch (SQLException e) {
			log.error("No issue found with sku: " + sku, e);
		}
		return null;
	}

	/**
	 * Issues are searched before courses, so a SKU used by both is described as the issue. A
	 * course with title T and print code P gives "T,  P," and one without print code gives "T,
	 * ,"; an unknown SKU logs an error and gives an empty string.
	 */
	public String describeProduct(String sku) {
		ILPIssueDef issueDef = findIssue(sku);
		if (issueDef != null) {
			return String.format("%s, %s", issueDef.getTitle(), issueDef.getReference());
		} else {
			ILPCourseDef courseDef = findCourse(sku);
			if (courseDef != null) {
				return String.format(Locale.ENGLISH, "%s,  %s,", courseDef.getTitle(), (courseDef.getPrintCode() != null) ? courseDef.getPrintCode() : "");
			} else {
				log.error("No product found for sku: " + sku);
			}
		}
		return "";
	}

	/**
	 * Blank SKUs count as unknown without a repository query; otherwise a match as issue or as
	 * course is enough. getUnknownSkus relies on this to decide which SKUs to send when
	 * registering the device.
	 */
	public boolean isKnownSku(String sku) {
		if (StringUtils.isBlank(sku)) {
			return false;
		}
		if (findIssue(sku) != null) {
			return true;
		}
		if (findCourse(sku) != null) {
			return true;
		}
		return false;
	}

	/**
	 * A license counts only when a record with a code exists, the record reports itself active and
	 * the license service accepts its code.
	 */
	public boolean hasValidLicense(String sku) {
		LicenseInfo licenseInfo = getLicenseInfo(sku);
		return ((licenseInfo != null) &&
                (licenseInfo.isActive()) &&
                (isValidLicenseCode(licenseInfo.getLicenseCode())
        ));
	}

	public boolean hasLicenseInfo(String sku) {
		return getLicenseInfo(sku) != null;
	}

	/**
	 * A registered policy that allows access wins outright; otherwise a valid stored license is
	 * the fallback. With no registered policy the answer is false even when a valid license is
	 * stored.
	 */
	public boolean isAuthorized(String sku) {
		AccessPolicy policy = policiesBySku.get(sku);
		if (policy != null) {
			if (policy.isAllowed()) {
				return true;
			}
			return hasValidLicense(sku);
		} else {
			return false;
		}
	}

	/**
	 * Unlike isAuthorized, a course with no registered policy gets one built from its properties
	 * on the spot. That policy only serves this answer and is not registered in the map.
	 */
	public boolean isCourseAuthorizedByPolicy(ILPCourseDef course) {
		AccessPolicy policy = policiesBySku.get(course.getSku());
		if (policy == null) {
			policy = createPolicy(course);
		}
		return (policy != null && policy.isAllowed());
	}

	/**
	 * A course without SKU finds no policy in the map and is refused.
	 */
	public boolean isCourseAuthorized(ILPCourseDef course) {
		if (course == null) {
			return false;
		}
		return isAuthorized(course.getSku());
	}

	/**
	 * Considers only the stored license and ignores any policy.
	 */
	public boolean isCourseLicensed(ILPCourseDef course) {
		if (course == null) {
			return false;
		}
		return hasValidLicense(course.getSku());
	}

	/**
	 * Returns early when the course itself is authorized; otherwise the result is true if at least
	 * one of its issues is authorized. The loop does not stop at the first success, so every issue
	 * is checked.
	 */
	public boolean isCourseOrIssueAuthorized(ILPCourseDef course) {
		boolean allowed = false;
		allowed |= isCourseAuthorized(course);
		if (allowed) {
			return allowed;
		}
		for (ILPIssueDef issueDef : course.getIssues()) {
			allowed |= isIssueAuthorized(issueDef);
		}
		return allowed;
	}

	/**
	 * Same shape as isCourseOrIssueAuthorized, but tests stored licenses only and ignores
	 * policies.
	 */
	public boolean isCourseOrIssueLicensed(ILPCourseDef course) {
		boolean allowed = false;
		allowed |= isCourseLicensed(course);
		if (allowed) {
			return allowed;
		}
		for (ILPIssueDef issueDef : course.getIssues()) {
			allowed |= isIssueLicensed(issueDef);
		}
		return allowed;
	}

	public boolean isIssueAuthorized(ILPIssueDef issue) {
		return isAuthorized(issue.getSku());
	}

	public boolean isIssueLicensed(ILPIssueDef issue) {
		return hasValidLicense(issue.getSku());
	}

	/**
	 * Delegated to the license service; used when reading stored licenses in hasValidLicense and
	 * before storing new ones in verifyAndStoreLicense.
	 */
	public boolean isValidLicenseCode(String licenseKey) {
		return getLicenseService().isValidCode(licenseKey);
	}

	/**
	 * Runs the locking inside one database transaction, so the course updates made by lockCourse
	 * are committed together. Exceptions inside lockAll are logged and swallowed there, so the
	 * callable returns normally and the transaction commits; only errors from setting up the
	 * transaction reach the outer catch.
	 */
	public void lockProducts() {
		log.info("Locking all products");
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
					new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							return lockAll();
						}

						// Locks every course without saving the keychain per course, then saves
						// the keychain once at the end.
						public Void lockAll() throws Exception {
							try {
								for (ILPCourseDef courseDef : BookRepository.getInstance().findAllCourses()) {
									lockCourse(courseDef, false);
								}
								storeKeychain();
							} catch (Exception e) {
								log.error("Could not lock products: " + e.getMessage(), e);
							}
							return null;
						}
					});
		} catch (Exception e) {
			log.error("lockProducts failed", e);
		}
	}

	/**
	 * Locks the product ids of the course and of each issue and removes their stored licenses
	 * without saving per SKU. The keychain is saved once at the end only when store is true.
	 */
	public void lockCourse(ILPCourseDef courseDef, boolean store) {
		if (courseDef.getIssues() != null) {
			for (ILPIssueDef issueDef : courseDef.getIssues()) {
				if (StringUtils.isNotBlank(issueDef.getProductId())) {
					ProductLock.lockProduct(issueDef.getProductId(), false);
				}
				if (StringUtils.isNotBlank(issueDef.getSku())) {
					removeLicense(issueDef.getSku(), false);
				}
			}
		}
		// An issue-licensed course whose state is neither unrestricted nor undefined is reset to
		// undefined and saved at once; a failed update is only logged.
		if (courseDef.isIssueBasedLicensed() &&
				(courseDef.getAuthorizationState() != LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED) &&
				(courseDef.getAuthorizationState() != LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED)) {
			courseDef.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED);
			try {
				PersistenceManager.getInstance().getCourseDefDao().update(courseDef);
			} catch (SQLException e) {
				log.error("Could not update course: " + courseDef);
			}
		}
		if (StringUtils.isNotBlank(courseDef.getProductId())) {
			ProductLock.lockProduct(courseDef.getProductId(), false);
		}
		if (StringUtils.isNotBlank(courseDef.getSku())) {
			removeLicense(courseDef.getSku(), false);
		}
		if (store) {
			storeKeychain();
		}
	}

	protected AccessPolicy getPolicy(String sku) {
		return policiesBySku.get(sku);
	}

	/**
	 * True only when a policy is registered for the SKU and allows access. getAuthorizationState
	 * uses this to report unrestricted when no license is stored.
	 */
	protected boolean isSkuAuthorizedByPolicy(String sku) {
		AccessPolicy policy = getPolicy(sku);
		return (policy != null && policy.isAllowed());
	}

    /**
     * Null topics and user topics are always accessible. The issue's SKU is preferred; when it is
     * null, the owning course's SKU is used.
     */
    public boolean canAccessTopic(ILPTopic topic) {
		if (topic == null) {
			return true;
		}
		if (topic.isUserTopic()) {
			return true;
		}
		String productSKU = topic.getIssue().getSku();
		if (productSKU == null) {
			productSKU = topic.getIssue().getCourse().getSku();
		}
		return canAccessTopicForSku(topic, productSKU);
	}

	/**
	 * A missing SKU or a SKU without registered policy denies access; otherwise the policy decides
	 * for this topic.
	 */
	public boolean canAccessTopicForSku(ILPTopic topic, String productSKU) {
		if (productSKU == null) {
			log.warn("No productSKU defined for canAccessDetailsOfTopic: " + topic.getTitle());
			return false;
		}
		AccessPolicy policy = policiesBySku.get(productSKU);
		if (policy == null) {
			return false;
		}
		return policy.canAccessTopic(topic, productSKU);
	}

	/**
	 * Null exercises are accessible; the SKU falls back from the issue to its course in the same
	 * way as in canAccessTopic.
	 */
	public boolean canAccessExercise(ILPExercise exercise) {
		if (exercise == null) {
			return true;
		}
		String productSKU = exercise.getIssue().getSku();
		if (productSKU == null) {
			productSKU = exercise.getIssue().getCourse().getSku();
		}
		return canAccessExerciseForSku(exercise, productSKU);
	}

	/**
	 * A null SKU denies access with a warning; otherwise the policy registered for the SKU
	 * decides.
	 */
	public boolean canAccessExerciseForSku(ILPExercise exercise, String productSKU) {
		if (productSKU == null) {
			log.warn("No productSKU defined for canAccessExercise_withProductSKU: " + exercise.getExerciseId());
			return false;
		}
		AccessPolicy policy = policiesBySku.get(productSKU);
		return policy.canAccessExercise(exercise, productSKU);
	}

	/**
	 * Unset features read as disabled, so a feature must be switched on with enableFeature before
	 * any canUseFeature check can succeed.
	 */
	public boolean isFeatureEnabled(FeatureAccess feature) {
		Object flagObject = featureAccessFlags.get(feature);
		if (flagObject != null && flagObject instanceof Boolean) {
			return  (Boolean)flagObject;
		}
		return false;
	}

	public void enableFeature(FeatureAccess feature) {
		featureAccessFlags.put(feature, true);
	}

	public void disableFeature(FeatureAccess feature) {
		featureAccessFlags.put(feature, false);
	}

	/**
	 * Needs both the global switch and a true course property, for the current target, named by
	 * the feature key; the property defaults to false.
	 */
	public boolean canUseFeatureInCourse(FeatureAccess feature, ILPCourseDef course) {
		if (!isFeatureEnabled(feature)) {
			return false;
		}
		return course.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), feature.getKey(), false);
	}

	/**
	 * Like canUseFeatureInCourse, but reads the issue's attribute or property under the feature
	 * key.
	 */
	public boolean canUseFeatureInIssue(FeatureAccess feature, ILPIssueDef issue) {
		if (!isFeatureEnabled(feature)) {
			return false;
		}
		return issue.attributeOrPropertyBooleanForKey_defaultValue(feature.getKey(), false);
	}

	/**
	 * The course property is read as text, defaulting to "false", and
	 * CourseAccess.evaluateFeatureValue decides from that text and the given exercise group.
	 */
	public boolean canUseFeatureInGroup(FeatureAccess feature, ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) {
		if (!isFeatureEnabled(feature)) {
			return false;
		}
		String coursePropertyValue = issue.getCourse().propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), feature.getKey(), "false");
		return CourseAccess.evaluateFeatureValue(coursePropertyValue, exerciseGroup);
	}

	/**
	 * Uses the exercise's own issue and exercise group.
	 */
	public boolean canUseFeatureForExercise(FeatureAccess feature, ILPExercise exercise) {
		return canUseFeatureInGroup(feature, exercise.getIssue(), exercise.getExerciseGroup());
	}

	/**
	 * The service name is the license server URL.
	 */
	public String getServiceName() {
		return getLicenseService().getServerUrl();
	}

	/**
	 * Keeps at most the first 12 characters and always appends "...". A 30-character URL gives its
	 * first 12 characters plus "...", and a 5-character one gives all 5 plus "...".
	 */
	public String getShortServiceName() {
		return getServiceName().substring(0, Math.min(getServiceName().length(), 12)) + "...";
	}

	/**
	 * Blank SKUs give null without touching the keychain. On the first request for a SKU the
	 * keychain secret is parsed, or a default LicenseInfo is cached when nothing is stored, so
	 * later calls skip the keychain.
	 */
	public LicenseInfo getLicenseInfo(String sku) {
		if (StringUtils.isBlank(sku)) {
			return null;
		}
		if (licenseInfoBySku.get(sku) == null) {
			String licenseInfoString = AppContext.getInstance().getPrimaryView().getSecret(sku, "Authorization.licenseInfo");
			if (StringUtils.isNotEmpty(licenseInfoString)) {
				LicenseInfo licenseInfo = LicenseInfo.fromStorageString(licenseInfoString);
				licenseInfoBySku.put(sku, licenseInfo);
			} else {
				licenseInfoBySku.put(sku, new LicenseInfo());
			}
		}
		LicenseInfo licenseInfo = licenseInfoBySku.get(sku);
		// A record without a license code is reported as null, so callers can treat null as
		// meaning no license.
		return (licenseInfo.getLicenseCode() == null) ? null : licenseInfo;
	}

	public String getLicenseCode(String sku) {
		LicenseInfo licenseInfo = getLicenseInfo(sku);
		if (licenseInfo != null) {
			return licenseInfo.getLicenseCode();
		}
		return null;
	}

	/**
	 * The personal id stored with the license; collectAuthenticationServices uses it as the user
	 * name.
	 */
	public String getLicenseUserId(String sku) {
		LicenseInfo licenseInfo = getLicenseInfo(sku);
		if (licenseInfo != null) {
			return licenseInfo.getPersonalId();
		}
		return null;
	}

	/**
	 * Service id stored with the license, or null when no license is stored.
	 */
	public String getAuthenticationServiceId(String sku) {
		if (sku == null) {
			return null;
		}
		LicenseInfo licenseInfo = getLicenseInfo(sku);
		if (licenseInfo != null) {
			return licenseInfo.getAuthenticationServiceId();
		}
		return null;
	}

	/**
	 * With no stored license the service id is null, and AuthSettings.getServiceOrDefault chooses
	 * the service.
	 */
	public AuthenticationService getAuthenticationService(String sku) {
		String serviceId = getAuthenticationServiceId(sku);
		return AuthSettings.getInstance().getServiceOrDefault(serviceId);
	}

	/**
	 * Gives UNDEFINED when no license is stored.
	 */
	public LicenseFactory.LicensingStrategy getLicensingStrategy(String sku) {
		LicenseInfo licenseInfo = getLicenseInfo(sku);
		if (licenseInfo != null) {
			return licenseInfo.getLicensingStrategy();
		}
		return LicenseFactory.LicensingStrategy.UNDEFINED;
	}

	/**
	 * A stored license's own state takes precedence. Without a license, a registered policy that
	 * allows access reports unrestricted and anything else reports undefined.
	 */
	public LicenseFactory.AuthorizationState getAuthorizationState(String sku) {
		LicenseInfo licenseInfo = getLicenseInfo(sku);
		if (licenseInfo != null) {
			return  licenseInfo.getAuthorizationState();
		}
		if (isSkuAuthorizedByPolicy(sku)) {
			return LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED;
		} else {
			return LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED;
		}
	}

	/**
	 * Receives outcomes from the network operations. The message arguments passed by this class
	 * are mostly localization keys such as message.license.serverError, though some carry text
	 * from the license service.
	 */
	public interface LicenseCallback {
		void onLicenseFailed(LicenseManager manager, LicenseInfo licenseInfo, String sku, String message);
		void onFailure(LicenseManager manager, String username, String message);
		void onMessage(LicenseManager manager, String message);
		void onStatus(String couponCode, String message);
		void onLicenseRejected(LicenseManager manager, LicenseInfo licenseInfo, String sku, String message);
		void onAuthorized(LicenseManager manager, LicenseInfo licenseInfo, String sku, String message);
		void onError(LicenseManager manager, String username, String message);
		void onProgress(String message);
		void onInfo(String message);
	}

	/**
	 * Non-static inner class, so instances need an enclosing LicenseManager; loginAllUsers passes
	 * the user name as its first argument.
	 */
	public class LoginFailedException extends Exception {

		public String sku;
		public AuthenticationService service;
		public String message;

		public LoginFailedException(String sku, AuthenticationService service, String message) {
			this.sku = sku;
			this.service = service;
			this.message = message;
		}
	}

	/**
	 * Collects the non-empty SKUs of the given courses and issues. For each SKU it then resolves
	 * the service recorded with its license and fills in the stored user name and the credential
	 * held in AuthSettings. Results go into a set, so duplicates collapse according to the
	 * service's equality; a SKU whose service is missing or whose lookup throws is logged and
	 * skipped.
	 */
	public Set<AuthenticationService> collectAuthenticationServices(List<ILPCourseDef> courseDefs, List<ILPIssueDef> issueDefs) {
		List<String> skus = new ArrayList<String>();
		Set<AuthenticationService> authenticationServices = new HashSet<>();
		for (ILPCourseDef courseDef : courseDefs) {
			if (StringUtils.isNotEmpty(courseDef.getSku())) {
				skus.add(courseDef.getSku());
			}
		}
		for (ILPIssueDef issueDef : issueDefs) {
			if (StringUtils.isNotEmpty(issueDef.getSku())) {
				skus.add(issueDef.getSku());
			}
		}
		for (String sku : skus) {
			try {
				AuthenticationService service = getAuthenticationService(sku);
				if (service == null) {
					log.error("No authenticationService found for sku: " + sku);
					continue;
				}
				String username = getLicenseUserId(sku);
				String password = AuthSettings.getInstance().getAuthorization(service.getMandantId(), username, service.getServiceId());
				service.setUsername(username);
				service.setLicenseCode(password);
				authenticationServices.add(service);
			} catch (Exception e) {
				log.error("No authenticationService found for sku: " + sku, e);
			}
		}
		return authenticationServices;
	}

	/**
	 * Consumes the given set one service at a time. It logs in with the stored user name and
	 * license code and recurses from that login's callback, whether the login succeeded or failed,
	 * until the set is empty. A failed login only shows a message, and the final callback is
	 * always given a successful LoginResult.
	 */
	public void autoLogin(Set<AuthenticationService> authenticationServices, LoginResult.LoginCallback callback) {
		AuthenticationService service = null;
		if (authenticationServices.iterator().hasNext()) {
			service = authenticationServices.iterator().next();
		}
		if (service != null) {
			// Logs in with one service at a time and continues with the rest once it has answered
			authenticationServices.remove(service);
			log.info(String.format("Performing autoLogin with authenticationService: %s and user: %s", service.getServiceId(), service.getUsername()));
			// service is reassigned above, so the anonymous callback cannot capture it; it
			// captures this final copy instead.
			final AuthenticationService capturedService = service;
			service.login(service.getUsername(), service.getLicenseCode(), getLicenseService(), new LoginResult.LoginCallback() {
				@Override
				public void onSuccess(LoginResult result) {
					log.info(String.format("Successfully logged in with authenticationService: %s and user: %s", capturedService.getServiceId(), capturedService.getUsername()));
					autoLogin(authenticationServices, callback);
				}

				@Override
				public void onFailure(LoginResult result) {
					log.warn(String.format("Could not perform autoLogin with authenticationService: %s and user: %s", capturedService.getServiceId(), capturedService.getUsername()));
					AppContext.getInstance().getMenu().showMessage(result.getMessage(), capturedService.getUsername(), capturedService.getServiceUrl());
					autoLogin(authenticationServices, callback);
				}
			});
		} else {
			log.info("Finished autologin with authenticationServices");
			callback.onSuccess(new LoginResult(true, ""));
		}
	}

	/**
	 * A record without a code is ignored and leaves the keychain and the cache untouched.
	 * Otherwise the record is written as a storage string under the SKU and saved to disk
	 * asynchronously only when storeKeychain is true.
	 */
	public void storeLicense(LicenseInfo licenseInfo, String sku, boolean storeKeychain) {
		if (StringUtils.isBlank(licenseInfo.getLicenseCode())) {
			log.warn("No licenseCode for productSKU: " + sku + ". Not updating");
			return;
		}
		try {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			keychain.putSecret(sku, "Authorization.licenseInfo", licenseInfo.toStorageString().toCharArray());
			if (storeKeychain) {
				keychain.saveAsync();
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not store license in keychain", e);
			// On a keychain failure the product's state is set to undefined and the cache keeps
			// its previous entry.
			storeAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED, sku);
			return;
		}
		// Only after a successful write does the record's own state reach the matching course or
		// issue and replace the cache entry.
		storeAuthorizationState(licenseInfo.getAuthorizationState(), sku);
		licenseInfoBySku.put(sku, licenseInfo);
	}

	/**
	 * Nothing is removed when the current state is unrestricted or undefined, which includes a SKU
	 * with no stored license and no allowing policy. Otherwise the keychain entry is deleted and
	 * the product state is reset to undefined.
	 */
	public void removeLicense(String sku, boolean storeKeychain) {
		LicenseFactory.AuthorizationState authorizationState = getAuthorizationState(sku);
		if (authorizationState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED) || authorizationState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED)) {
			return;
		}
		try {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			keychain.removeSecret(sku, "Authorization.licenseInfo");
			if (storeKeychain) {
				storeKeychain();
			}
			storeAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED, sku);
		} catch (Exception e) {
			ErrorLog.logException("Could not remove license in keychain", e);
		}
		// The cache entry is dropped even when the keychain call failed, so the next read goes
		// back to the keychain.
		licenseInfoBySku.remove(sku);
	}

	@Deprecated
	public void migrateLegacyLicense(String sku, boolean storeKeychain) {
		try {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			String licenseCode = keychain.getSecret(sku, "Authorization.license");
			if (StringUtils.isBlank(licenseCode)) {
				return;
			}
			String personalId = keychain.getSecret(sku, "Authorization.personalId");
			String validUntilStr = keychain.getSecret(sku, "Authorization.validUntil");
			Date validUntil = null;
			if (StringUtils.isNotBlank(validUntilStr)) {
				try {
					validUntil = NumberParser.parseDate(validUntilStr);
				} catch (ParseException e) {
					log.warn("Could not convert validUntilDate: " + validUntilStr, e);
				}
			}
			LicenseFactory.LicensingStrategy licensingStrategy = LicenseFactory.LicensingStrategy.fromLabel(keychain.getSecret(sku, "Authorization.licensingStrategy"));
			LicenseFactory.AuthorizationState authorizationState = LicenseFactory.AuthorizationState.fromLabel(keychain.getSecret(sku, "Authorization.authorizationState"));
			String authenticationServiceId  = keychain.getSecret(sku, "Authorization.authenticationServiceId");
			LicenseInfo info = LicenseInfo.create(licenseCode, personalId, validUntil, licensingStrategy, authorizationState, (authenticationServiceId != null) ? authenticationServiceId : "");
			keychain.putSecret(sku, "Authorization.licenseInfo", info.toStorageString().toCharArray());
			keychain.removeSecret(sku, "Authorization.license");
			keychain.removeSecret(sku, "Authorization.personalId");
			keychain.removeSecret(sku, "Authorization.validUntil");
			keychain.removeSecret(sku, "Authorization.licensingStrategy");
			keychain.removeSecret(sku, "Authorization.authorizationState");
			keychain.removeSecret(sku, "Authorization.authenticationServiceId");
			if (storeKeychain) {
				keychain.saveAsync();
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not store license in keychain", e);
		}
	}

	/**
	 * Asynchronous save of the whole keychain; failures are only logged.
	 */
	public void storeKeychain() {
		try {
			AppContext.getInstance().getPrimaryView().saveAsync();
		} catch (Exception e) {
			ErrorLog.logException("Could not store keychain", e);
		}
	}

	/**
	 * A course SKU sets the state on the course and on each of its issues that carries the same
	 * SKU. An issue SKU sets the issue's state and marks the parent course issue-based, or
	 * undefined when the new state is undefined; an issue without course is left unchanged.
	 * Database errors are logged as warnings and not rethrown.
	 */
	protected void storeAuthorizationState(LicenseFactory.AuthorizationState authorizationState, String sku) {
		try {
			ILPCourseDef courseDef = findCourse(sku);
			if (courseDef != null) {
				courseDef.setAuthorizationState(authorizationState);
				PersistenceManager.getInstance().getCourseDefDao().update(courseDef);
				for (ILPIssueDef issueDef : courseDef.getIssues()) {
					if (sku.equals(issueDef.getSku())) {
						issueDef.setAuthorizationState(authorizationState);
						PersistenceManager.getInstance().getIssueDefDao().update(issueDef);
					}
				}
			} else {
				ILPIssueDef issueDef = findIssue(sku);
				if (issueDef != null) {
					ILPCourseDef parent = issueDef.getCourse();
					if (parent == null) {
						log.error("Issue has no course: " + issueDef);
						return;
					}
					issueDef.setAuthorizationState(authorizationState);
					if (authorizationState != LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED) {
						parent.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_ISSUE_BASED);
					} else {
						parent.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED);
					}
					PersistenceManager.getInstance().getIssueDefDao().update(issueDef);
					PersistenceManager.getInstance().getCourseDefDao().update(parent);
				} else {
					log.warn(String.format("No product found with sku: %s to store authorizationState: %s", sku, authorizationState));
				}
			}
		} catch (Exception e) {
			log.warn("Could not store product with sku: " + sku, e);
		}
	}

	/**
	 * Logs out each authentication service configured in AuthSettings through the license service.
	 */
	public void logoutAllServices() {
		for (AuthenticationService service : AuthSettings.getInstance().getAuthenticationServices()) {
			getLicenseService().logout(service);
		}
	}

	/**
	 * Returns false without a network call when external access is disabled, reporting through the
	 * callback or, with none, through a menu message. The server's status code is mapped to a
	 * LicenseState: success and updated count as done. Any other state is passed to onError with
	 * the server's additional info appended when present, and exceptions are reported as a server
	 * error.
	 */
	public boolean createUser(final String person, final String password, final String givenname, final String familyname, final String nickname, final String gender, final String email, final String birthdate, final String locale, final String timezone, final String picture, final AuthenticationService service, final LicenseCallback callback) {
		try {
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				log.warn("Cannot create user due to no network connection");
				if (callback != null) {
					callback.onLicenseRejected(this, null, null, "message.license.noNetwork");
				} else {
					AppContext.getInstance().getMenu().showMessage("message.license.noNetwork");
				}
				return false;
			}
			log.info(String.format(Locale.ENGLISH, "Creating user: %s", person));
			UserInfo userInfo = getLicenseService().createIdentity(person, password, givenname, familyname, nickname, gender, email, birthdate, locale ,timezone, picture, service);
			// The status is cast to int before lookup, so fromCode receives the numeric server
			// status.
			LicenseFactory.LicenseState licenseState = LicenseFactory.LicenseState.fromCode((int) userInfo.getMeta().getStatus());
			if (licenseState == LicenseFactory.LicenseState.kLicenseStateSuccess ||
					licenseState == LicenseFactory.LicenseState.kLicenseStateUpdated) {
				log.info(String.format(Locale.ENGLISH, "%s user: %s", (licenseState == LicenseFactory.LicenseState.kLicenseStateSuccess) ? "Activated" : "Updated", person));
			} else {
				String errorMessage = getLicenseService().getLicenseMessage(licenseState);
				if (userInfo != null && userInfo.getMeta().getAdditionalInfo() != null) {
					errorMessage += ". " + userInfo.getMeta().getAdditionalInfo();
				}
				log.warn(String.format(Locale.ENGLISH, "Could not create identity with user %s due to server error: %s, %s. AdditionalInfo: %s", person, licenseState, errorMessage, userInfo.getMeta().getAdditionalInfo()));
				callback.onError(this, person, errorMessage);
				return false;
			}
			return true;
		} catch (Exception e) {
			ErrorLog.logException("Error in createUser: ", e);
			if (callback != null) {
				callback.onError(this, person, "message.license.serverError");
			} else {
				AppContext.getInstance().getMenu().showMessage("message.license.serverError");
			}
		}
		return false;
	}

	/**
	 * Follows createUser, except that a conflict state also counts as success and other failures
	 * go to onLicenseRejected instead of onError.
	 */
	public boolean updateUser(final String person, final String password, final String givenname, final String familyname, final String nickname, final String gender, final String email, final String birthdate, final String locale, final String timezone, final String picture, final AuthenticationService service, final LicenseCallback callback) {
		try {
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				log.warn("Cannot update user due to no network connection");
				if (callback != null) {
					callback.onLicenseRejected(this, null, null, "message.license.noNetwork");
				} else {
					AppContext.getInstance().getMenu().showMessage("message.license.noNetwork");
				}
				return false;
			}
			log.info(String.format(Locale.ENGLISH, "Updating user: %s", person));
			UserInfo userInfo = getLicenseService().updateIdentity(person, password, givenname, familyname, nickname, gender, email, birthdate, locale, timezone, picture, service);
			LicenseFactory.LicenseState licenseState = LicenseFactory.LicenseState.fromCode((int) userInfo.getMeta().getStatus());
			if (licenseState == LicenseFactory.LicenseState.kLicenseStateSuccess ||
					licenseState == LicenseFactory.LicenseState.kLicenseStateUpdated) {
				log.info(String.format(Locale.ENGLISH, "%s user: %s", (licenseState == LicenseFactory.LicenseState.kLicenseStateSuccess) ? "Activated" : "Updated", person));
			} else if (licenseState != LicenseFactory.LicenseState.kLicenseStateConflict) {
				String message = getLicenseService().getLicenseMessage(licenseState);
				log.warn(String.format(Locale.ENGLISH, "Could not update user %s due to server error: %s, %s. AdditionalInfo: %s", person, licenseState, message, userInfo.getMeta().getAdditionalInfo()));
				callback.onLicenseRejected(this, null, null, message);
				return false;
			}
			return true;
		} catch (Exception e) {
			ErrorLog.logException("Error in updateUser: ", e);
			if (callback != null) {
				callback.onError(this, person, "message.license.serverError");
			} else {
				AppContext.getInstance().getMenu().showMessage("message.license.serverError");
			}
		}
		return  false;
	}

	/**
	 * Returns the identity only when the credentials validate; invalid credentials give null
	 * without any callback, and exceptions are reported through onFailure.
	 */
	public UserInfo fetchUser(String person, String password, AuthenticationService service, LicenseCallback callback) {
		try {
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				log.warn("Cannot fetch user due to no network connection");
				if (callback != null) {
					callback.onLicenseRejected(this, null, null, "message.license.noNetwork");
				} else {
					AppContext.getInstance().getMenu().showMessage("message.license.noNetwork");
				}
				return null;
			}
			if (getLicenseService().validateCredentials(person, password, service)) {
				log.info(String.format(Locale.ENGLISH, "Retrieving user: %s from %s", person, service.getServiceUrl()));
				UserInfo userInfo = getLicenseService().getIdentity(person, password, service);
				LicenseFactory.LicenseState.fromCode((int) userInfo.getMeta().getStatus());
				return userInfo;
			}
		} catch (Exception e) {
			ErrorLog.logException("Error in updateUser: " + person + " from " + service.getServiceUrl(), e);
			if (callback != null) {
				callback.onFailure(this, person, "message.license.serverError");
			} else {
				AppContext.getInstance().getMenu().showMessage("message.license.serverError");
			}
		}
		return null;
	}

	/**
	 * The settings holder is enabled for the remote calls and disabled again in the finally block
	 * on every exit. Failed credential checks show a login-failed message and return null. A
	 * status other than success or updated calls onFailure but still returns the Sync; only the
	 * no-network case and exceptions give null.
	 */
	public Sync fetchUserProfile(String person, String password, AuthenticationService service, LicenseCallback callback) {
		Sync sync = null;
		try {
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				log.warn("Cannot fetch user profile due to no network connection");
				if (callback != null) {
					callback.onLicenseRejected(this, null, null, "message.license.noNetwork");
				} else {
					AppContext.getInstance().getMenu().showMessage("message.license.noNetwork");
				}
				return null;
			}
			SettingsHolder.getInstance().setEnabled(true);
			if (!getLicenseService().validateCredentials(person, password, service)) {
				AppContext.getInstance().getMenu().showMessage("message.login.failed");
				return null;
			}
			sync = getLicenseService().getUserProfile(person, password, service);
			LicenseFactory.LicenseState licenseState = LicenseFactory.LicenseState.fromCode((int) sync.getMeta().getStatus());
			if (licenseState != LicenseFactory.LicenseState.kLicenseStateSuccess &&
					licenseState != LicenseFactory.LicenseState.kLicenseStateUpdated) {
				String message = getLicenseService().getLicenseMessage(licenseState);
				log.warn(String.format(Locale.ENGLISH, "Could not get profile for user %s due to server error: %s, %s. AdditionalInfo: %s", person, licenseState, message, (sync.getMeta() != null) ? sync.getMeta().getAdditionalInfo() : ""));
				if (callback != null) {
					callback.onFailure(this, person, message);
				}
				return sync;
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not get identity", e);
			if (callback != null) {
				callback.onFailure(this, person, "message.license.serverError");
			} else {
				AppContext.getInstance().getMenu().showMessage("message.license.serverError");
			}
			return null;
		} finally {
			SettingsHolder.getInstance().setEnabled(false);
		}
		return sync;
	}

	/**
	 * Full sign-in flow for one service. In order, it clears the cloud key for SSL services and
	 * logs out when the stored credentials are not authorized. It then registers the order manager
	 * unless the service is unconfigured, fetches or creates the cloud key, redeems an optional
	 * coupon and reads the profile. Finally it registers the device for profile SKUs the
	 * repository does not know, reads the profile again and activates the licenses from that
	 * second read. Registration and coupon failures end the flow with false, and exceptions are
	 * reported as a server error.
	 */
	public boolean discoverAndRegisterLicenses(final AuthenticationService service, String couponCode, final LicenseCallback callback) {
		String person = service.getUsername();
		String password = service.getLicenseCode();
		try {
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				log.warn("Cannot authorize due to no network connection");
				callback.onLicenseRejected(this, null, null, "message.license.noNetwork");
				return false;
			}
			if (service.isSslRequired()) {
				AuthSettings.getInstance().clearCloudEncryptionKey();
			}
			if (!service.isAuthorized(person, password)) {
				getLicenseService().logout(service);
			}
			if (!service.isUnconfigured()) {
				MetaHolder response = getLicenseService().registerOrderManager(person, password, service);
				// Only a plain success lets the flow continue; updated or not-modified states
				// abort it here.
				LicenseFactory.LicenseState licenseState = LicenseFactory.LicenseState.fromCode((int) response.getMeta().getStatus());
				if (licenseState != LicenseFactory.LicenseState.kLicenseStateSuccess) {
					String message = getLicenseService().getLicenseMessage(licenseState);
					log.warn(String.format(Locale.ENGLISH, "Could not register external order system %s for user %s due to server error: %s, %s. AdditionalInfo: %s", service, person, licenseState.toString(), message, (response.getMeta() != null) ? response.getMeta().getAdditionalInfo() : ""));
					callback.onFailure(this, person, message);
					return false;
				}
			}

			if (service.isSslRequired()) {
				fetchOrCreateCloudKey(person, password);
			}
			if (StringUtils.isNotBlank(couponCode)) {
				log.info("Activating coupon: " + couponCode);
				callback.onInfo(Localizer.getCommon().get("portalV2.label.processing.activateCoupon"));
				CodeRedemption couponResponse = getLicenseService().activateCouponOnUser(person, password, couponCode, service);
				LicenseFactory.LicenseState licenseState = LicenseFactory.LicenseState.fromCode((int) couponResponse.getMeta().getStatus());
				// Coupons also accept updated and not-modified states; any other state goes to
				// onStatus together with the coupon code.
				if (licenseState != LicenseFactory.LicenseState.kLicenseStateSuccess &&
						licenseState != LicenseFactory.LicenseState.kLicenseStateUpdated &&
						licenseState != LicenseFactory.LicenseState.kLicenseStateNotModified) {
					String message = getLicenseService().getLicenseMessage(licenseState);
					log.warn(String.format(Locale.ENGLISH, "Could not activate coupon with user %s due to server error: %s, %s. AdditionalInfo: %s", person, licenseState.toString(), message, (couponResponse.getMeta() != null) ? couponResponse.getMeta().getAdditionalInfo() : ""));
					callback.onStatus(couponCode, message);
					return false;
				}
				log.info(String.format(Locale.ENGLISH, "%s user: %s", (licenseState == LicenseFactory.LicenseState.kLicenseStateSuccess) ? "Activated" : "Updated", person));
			}
			Sync userProfile = fetchUserProfile(person, password, service, callback);
			List<License> goingLicenses = (userProfile.getProfile() != null) ? userProfile.getProfile().getLicenses() : null;
			log.info(String.format("Got %d licenses from userProfile with user: %s on authenticationService: %s", (goingLicenses != null) ? goingLicenses.size() : 0, person, service.getServiceId()));
			// getUnknownSkus turns a null license list into an empty one, so registration then
			// sends no SKUs.
			List<License> gotLicenses = registerDevice(person, password, getUnknownSkus(goingLicenses), service, callback);
			log.info(String.format("Got %d licenses from registerDevice with user: %s on authenticationService: %s", (gotLicenses != null) ? gotLicenses.size() : 0, person, service.getServiceId()));
			// Activation uses this second profile read, taken after the device registration.
			Sync afterRegisterUserProfile = fetchUserProfile(person, password, service, callback);
			List<License> userProfileLicenses = (afterRegisterUserProfile.getProfile() != null) ? afterRegisterUserProfile.getProfile().getLicenses() : null;
			log.info(String.format("Got %d licenses from second userProfile with user: %s on authenticationService: %s", (userProfileLicenses != null) ? userProfileLicenses.size() : 0, person, service.getServiceId()));
			// Locking here removes stored licenses before the profile's licenses are activated
			// again below.
			if (!floatingAllowed && service.isEnabled()) {
				lockProducts();
			}
			activateLicenses(userProfileLicenses, person, service, callback);
		} catch (Exception e) {
			ErrorLog.logException("Error in discoverAndRegisterLicensesForUser: ", e);
			callback.onLicenseRejected(this, null, null, "message.license.serverError");
			return false;
		} finally {
			// fetchUserProfile already disables the holder; this also turns it off on every exit
			// from this flow.
			SettingsHolder.getInstance().setEnabled(false);
		}
		return true;
	}

	/**
	 * Success, updated and both multi-status states return the server's license list. Any other
	 * state is reported through onProgress and, like an exception, yields null.
	 */
	public List<License> registerDevice(String username, String password, List<String> deviceSkus, AuthenticationService srv, LicenseCallback callback) {
		ArrayList<License> licenses = null;
		try {
			log.info("Registering device");
			callback.onInfo(Localizer.getCommon().get("portalV2.label.processing.registerDevice"));
			getLicenseService().validateCredentials(username, password, srv);
			DeviceDetail deviceDetail = getLicenseService().registerDevice(username, password, deviceSkus, srv);
			LicenseFactory.LicenseState licenseState = LicenseFactory.LicenseState.fromCode((int) deviceDetail.getMeta().getStatus());
			if (licenseState == LicenseFactory.LicenseState.kLicenseStateSuccess ||
					licenseState == LicenseFactory.LicenseState.kLicenseStateUpdated ||
					licenseState == LicenseFactory.LicenseState.kLicenseStateMultiStatus ||
					licenseState == LicenseFactory.LicenseState.kLicenseStateMultiStatusResponse) {
				log.info(String.format(Locale.ENGLISH, "Registered device for user: %s", username));
				licenses = deviceDetail.getLicenses();
			} else {
				log.warn(String.format(Locale.ENGLISH, "Could not register device: %d, %s", (int) deviceDetail.getMeta().getStatus(), deviceDetail.getMeta().getAdditionalInfo()));
				String message = getLicenseService().getLicenseMessage(licenseState);
				log.warn(String.format(Locale.ENGLISH, "Could not register device for user %s due to server error: %s, %s. AdditionalInfo: %s", username, licenseState, message, deviceDetail.getMeta().getAdditionalInfo()));
				callback.onProgress(message);
			}
		} catch (Exception e) {
			log.error("Could not registger device for user: " + username + " on authenticationService: " + srv, e);
		}
		return licenses;
	}

	/**
	 * A null input gives an empty list. SKUs keep their input order and repeat if the input
	 * repeats them; null SKUs are dropped.
	 */
	public List<String> getUnknownSkus(List<License> licenses) {
		List<String> unknownSkus = new ArrayList<>();
		if (licenses == null) {
			return unknownSkus;
		}
		for (License license : licenses) {
			String sku = license.getSku();
			if (sku != null && !isKnownSku(sku)) {
				unknownSkus.add(sku);
			}
		}
		return unknownSkus;
	}

	/**
	 * Does nothing for a null or empty list. Each license is activated without its own keychain
	 * save, then the keychain is saved once asynchronously.
	 */
	protected void activateLicenses(List<License> licenses, String person, AuthenticationService service, LicenseCallback callback) {
		if ((licenses != null) && (licenses.size() > 0)) {
			if (callback != null) {
				callback.onInfo(Localizer.getCommon().get("portalV2.label.processing.activateCourses"));
			}
			log.debug(String.format("Got %d licenses for user %s", licenses.size(), person));
			for (License authorization : licenses) {
				activateLicense(authorization, person, false, service, callback);
			}
			try {
				AppContext.getInstance().getPrimaryView().saveAsync();
			} catch (IOException e) {
				log.warn("Could not store keychain after registering licenses");
			}
		}
	}

	public void activateLicense(License authorization, String person, boolean store, AuthenticationService service, LicenseCallback callback) {
		// A license with an empty code or SKU is rejected through the callback as a server error.
		// Otherwise the catalogs of the mandants named by its agents are preloaded, and the record
		// is verified and stored.
		String licenseCode = authorization.getFormattedCode();
		String productSKU = authorization.getSku().trim();
		String licensingStrategy = authorization.getLicensingStrategy();
		LicenseInfo licenseInfo = LicenseFactory.createLicense(authorization, person, service.getServiceId());
		// An empty strategy label is replaced by the DEVICE label before conversion, so a license
		// without strategy counts as a device license.
		licenseInfo.setLicensingStrategy(LicenseFactory.LicensingStrategy.fromLabel((licensingStrategy.length() == 0) ? LicenseFactory.LicensingStrategy.DEVICE.getLabel() : licensingStrategy));
		if (StringUtils.isEmpty(licenseCode)) {
			log.warn(String.format(Locale.ENGLISH, "Got an empty licenseCode for sku: %s", productSKU));
			callback.onLicenseRejected(this, licenseInfo, productSKU, "message.license.serverError");
		} else if (StringUtils.isEmpty(productSKU)) {
			log.warn(String.format(Locale.ENGLISH, "Got an empty sku for licenseCode: %s", licenseInfo.getLicenseCode()));
			callback.onLicenseRejected(this, licenseInfo, productSKU, "message.license.serverError");
		} else {
			List<MandantConfig> mandantFound = findAgents(authorization.getAgents(), productSKU);
			if (mandantFound.size() > 0) {
				for (MandantConfig mandantConfig : mandantFound) {
					ILPInitializer.getInstance().preloadMandantCatalogs(mandantConfig, true);
				}
			} else {
				log.error(String.format("No agent defined for product with SKU: %s. Cannot configure catalog file. Please fix product configuration on the license server", productSKU));
			}
			// The record is stored under the SKU as received, not under the trimmed copy used in
			// the checks above.
			verifyAndStoreLicense(licenseInfo, authorization.getSku(), false, callback);
		}
		if (store) {
			try {
				AppContext.getInstance().getPrimaryView().saveAsync();
			} catch (IOException e) {
				log.warn("Could not store keychain after registering licenses");
			}
		}
	}

	/**
	 * Agents whose names start with "Default" are ignored, and the rest are matched to catalogs by
	 * name. If none match, an error is logged when several mandants exist, and the default mandant
	 * from the application properties is used if configured. Agents "Default" and "X" with a
	 * catalog for X yield [X]; agent "Default" alone yields the default mandant.
	 */
	protected List<MandantConfig> findAgents(ArrayList<Agent> agents, String sku) {
		List<MandantConfig> list = new ArrayList<>();
		for (Agent agent : agents) {
			String agentName = agent.getName();
			if (!agentName.startsWith("Default")) {
				MandantConfig config = AppContext.getInstance().findCatalog(agentName);
				if (config != null) {
					list.add(config);
				}
			}
		}
		if (list.size() == 0) {
			if (AppContext.getInstance().getMandantRegistry().getMandants().size() > 1) {
				log.error(String.format("Could not find a mandant from productAgents. Please fix the Agent on the product: %s", sku));
			}
			String defaultMandantName = AppProperties.getInstance().getString("ILPView.app.default.mandant");
			if (defaultMandantName != null) {
				list.add(AppContext.getInstance().findCatalog(defaultMandantName));
			}
		}
		return list;
	}

	/**
	 * Rejects a code the license service does not accept, then a missing code or SKU, before
	 * storing. A stored license is announced through onAuthorized with an empty message, and any
	 * exception is reported as an internal error.
	 */
	protected void verifyAndStoreLicense(LicenseInfo licenseInfo, String productSKU, boolean store, LicenseCallback callback) {
		try {
			if (!isValidLicenseCode(licenseInfo.getLicenseCode())) {
				log.warn(String.format(Locale.ENGLISH, "Wrong format in licenseCode: %s", licenseInfo.getLicenseCode()));
				callback.onLicenseRejected(this, licenseInfo, productSKU, "message.license.wrongCodeFormat");
				return;
			}
			if ((licenseInfo.getLicenseCode() == null) || (productSKU == null)) {
				log.error(String.format(Locale.ENGLISH, "No licenseCode or productSKU received from response: licenseCode: %s, productSKU: %s", licenseInfo.getLicenseCode(), productSKU));
				callback.onLicenseRejected(this, licenseInfo, productSKU, "message.license.serverError");
				return;
			}
			log.info(String.format(Locale.ENGLISH, "Authorized license for product: %s, sku: %s, device: %s, %s",  describeProduct(productSKU),  productSKU, getShortServiceName(), licenseInfo.toDisplayString()));
			storeLicense(licenseInfo, productSKU, store);
			callback.onAuthorized(this, licenseInfo, productSKU, "");
		} catch (Exception e) {
			ErrorLog.logException("Error in licenseManager: didFinishWithOperationStatus: ", e);
			callback.onLicenseRejected(this, licenseInfo, productSKU, "message.internalError");
		}
	}

	/**
	 * Only runs when auto-registration is on. With floating licenses configured device licenses
	 * are released, otherwise floating ones; only licenses of the chosen strategy are touched.
	 */
	public void unregisterDevice(String username, String password, AuthenticationService service) {
		if (AuthSettings.getInstance().isAutoRegister()) {
			if (AuthSettings.getInstance().isFloatingLicense()) {
				log.info("Device is allowed to unregister device licenses");
				unregisterDeviceLicenses(LicenseFactory.LicensingStrategy.DEVICE, username, password, service);
			} else {
				unregisterDeviceLicenses(LicenseFactory.LicensingStrategy.FLOATING, username, password, service);
			}
		}
	}

	/**
	 * Courses with a SKU are handled as a whole, others issue by issue. A failure is logged per
	 * course so the remaining courses still run, and the keychain is saved once at the end.
	 */
	public void unregisterDeviceLicenses(LicenseFactory.LicensingStrategy licensingStrategy, String person, String password, AuthenticationService service) {
		List<ILPCourseDef> courseDefs;
		try {
			courseDefs = BookRepository.getInstance().findAllCourses();
		} catch (Exception e) {
			log.error("Could not fetch courses to unregister licenses", e);
			return;
		}
		for (ILPCourseDef courseDef : courseDefs) {
			try {
				if (StringUtils.isNotBlank(courseDef.getSku())) {
					unregisterLicense(courseDef.getSku(), licensingStrategy, courseDef.getCourseId(), person, password, false, service);
				} else {
					for (ILPIssueDef issueDef : courseDef.getIssues()) {
						unregisterLicense(issueDef.getSku(), licensingStrategy, issueDef.getIssueId(), person, password, false, service);
					}
				}
			} catch (Exception e) {
				ErrorLog.logException("Could not unregister device of license with course: " + courseDef.getCourseId(), e);
			}
		}
		try {
			AppContext.getInstance().getPrimaryView().saveAsync();
		} catch (IOException e) {
			log.warn("Could not store keychain after unregistering licenses");
		}
	}

	/**
	 * Only a stored license whose strategy matches is touched. It is marked unregistered and
	 * stored before the server's answer is checked, so the local state changes even when the
	 * server refuses. Success and no-content count as unregistered; other states are only logged.
	 */
	public void unregisterLicense(String productSKU, LicenseFactory.LicensingStrategy licensingStrategy, String productName, String person, String password, boolean store, AuthenticationService service)  {
		LicenseInfo licenseInfo = getLicenseInfo(productSKU);
		if ((licenseInfo != null) && (licenseInfo.getLicensingStrategy() == licensingStrategy)) {
			log.info("Unregistering license type " + licensingStrategy.getLabel() + " for " + productName + ", sku: " + productSKU);
			LicenseFactory.LicenseState licenseState = LicenseFactory.LicenseState.fromCode((int) getLicenseService().unregisterDeviceOfUser(person, password, licenseInfo.getLicenseCode(), service).getMeta().getStatus());
			licenseInfo.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_UNREGISTERED);
			storeLicense(licenseInfo, productSKU, store);
			if ((licenseState == LicenseFactory.LicenseState.kLicenseStateSuccess) ||  (licenseState == LicenseFactory.LicenseState.kLicenseStateNoContent)) {
				log.info(String.format("Successfully unregistered device: %s, user: %s, productSKU: %s, %s", getShortServiceName(), person, productSKU, licenseInfo));
			} else {
				String message = getLicenseService().getLicenseMessage(licenseState);
				log.warn(String.format("Failed to unregister device: %s, user: %s, productSKU: %s. Reason: %s. %s. Keeping license for this device", getShortServiceName(), person, productSKU, message, licenseInfo));
			}
		}
	}

	/**
	 * Takes the first cloud.encryptionKey property and stores it in AuthSettings only when it
	 * differs from the current key. When the profile holds no non-blank key, or properties is
	 * null, fetchOrCreateCloudKey is asked to read or create one.
	 */
	public void storeCloudEncryptionKey(List<ProfileProperty> properties, String person, String password) {
		String cloudEncryptionKey = null;
		try {
			if (properties != null) {
				for (ProfileProperty metaProperty : properties) {
					if (metaProperty.getKey().equals("cloud.encryptionKey")) {
						cloudEncryptionKey = metaProperty.getValue();
						break;
					}
				}
				if (StringUtils.isNotBlank(cloudEncryptionKey) && !cloudEncryptionKey.equals(AuthSettings.getInstance().getCloudEncryptionKey())) {
					log.info("Received and stored cloud encryption key");
					AuthSettings.getInstance().setCloudEncryptionKey(cloudEncryptionKey);
				}
			}
			if (StringUtils.isBlank(cloudEncryptionKey)) {
				fetchOrCreateCloudKey(person, password);
			}
		} catch (Exception e) {
			ErrorLog.logException(String.format("Could not configure the cloud encryption key for user: %s" , person), e);
		}
	}

	/**
	 * Configured means fetchOrCreateCloudKey produced a non-empty key for the credentials
	 * currently held in AuthSettings, so this check can create and upload a new key as a side
	 * effect.
	 */
	public boolean isCloudConfigured() {
		String licenseUsername = AuthSettings.getInstance().getCurrentPassword();
		String licensePassword = AuthSettings.getInstance().getCurrentAuthorization();
		String encryptionKey;
		if (StringUtils.isNotBlank(licenseUsername) && StringUtils.isNotBlank(licensePassword)) {
			encryptionKey = fetchOrCreateCloudKey(licenseUsername, licensePassword);
		} else {
			log.warn("No license user stored to configure cloud");
			encryptionKey = null;
		}
		return encryptionKey != null && encryptionKey.length() > 0;
	}

	/**
	 * Looks for the key in this order: the local key from AuthSettings, then the user property on
	 * the server, then a freshly generated key that is kept only if it could be stored on the
	 * server. The literal text "null" counts as missing. An empty user name returns null before
	 * any remote call, even when a local key exists; exceptions are logged and the key found so
	 * far is returned.
	 */
	public String fetchOrCreateCloudKey(String person, String password) {
		String encryptionKey = null;
		try {
			encryptionKey = AuthSettings.getInstance().getCloudEncryptionKey();
			if (person.length() == 0) {
				log.warn("Empty licenseUsername, cannot configure cloud encryption key");
				return null;
			}
			if (StringUtils.isBlank(encryptionKey)) {
				String cloudEncryptionKey = getUserProperty("cloud.encryptionKey", person, password);
				if (StringUtils.isNotBlank(cloudEncryptionKey) && !cloudEncryptionKey.equals("null")) {
					log.info(String.format("Fetched cloud encryption key from ls: %s", TextUtils.truncateWithEllipsis(cloudEncryptionKey, 2)));
					AuthSettings.getInstance().setCloudEncryptionKey(cloudEncryptionKey);
					encryptionKey = cloudEncryptionKey;
				}
			}
			if (StringUtils.isBlank(encryptionKey) || encryptionKey.equals("null")) {
				log.info("Generating a new cloud encryption key");
				encryptionKey = AuthSettings.getInstance().generateRandomKey();
				if (setUserProperty(person, password, "cloud.encryptionKey", encryptionKey)) {
					log.info(String.format("Stored cloud encryption key on ls: %s", TextUtils.truncateWithEllipsis(encryptionKey, 2)));
					AuthSettings.getInstance().setCloudEncryptionKey(encryptionKey);
				} else {
					log.warn("Could not store cloud encryption key on ls");
					encryptionKey = null;
				}
			} else {
				log.info("Existing cloud encryption key: " + TextUtils.truncateWithEllipsis(encryptionKey, 2));
			}
		} catch (Exception e) {
			ErrorLog.logException(String.format("Could not configure the cloud encryption key for user: %s ", person), e);
		}
		return encryptionKey;
	}

	/**
	 * For SSL services the cloud key and SLA date are taken from the profile properties before and
	 * after storing the profile licenses; other services only store licenses. An exception is
	 * logged and skips the remaining steps.
	 */
	public void processUserProfile(Sync userProfile, String person, String password, AuthenticationService service) {
		try {
			if (service.isSslRequired()) {
				storeCloudEncryptionKey(userProfile.getProfile().getProperties(), person, password);
			}
			storeProfileLicenses(userProfile, person);
			if (service.isSslRequired()) {
				storeSlaFromProfile((List<ProfileProperty>) userProfile.getProfile().getProperties(), person);
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not process user profile for user: " + person, e);
		}
	}

	/**
	 * Reads the current license settings, applies the profile to them and writes them back.
	 */
	protected void storeProfileLicenses(Sync userProfile, String person) {
		PermissionProperties ilpLicense = CourseSettings.getInstance().getLicense();
		ilpLicense.applyUserProfile(userProfile);
		CourseSettings.getInstance().setLicense(ilpLicense);
	}

	/**
	 * Writes one property through the current service from AuthSettings rather than a passed-in
	 * one. Only a plain success returns true; a null result or other status is logged with the
	 * server's additional info, and offline use returns false.
	 */
	public boolean setUserProperty(String person, String password, String key, String value) {
		try {
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				log.warn("Cannot store user property: " + key + " due to no network connection");
				return false;
			}
			log.info(String.format(Locale.ENGLISH, "Storing user property: %s for user: %s", key, person));
			SettingsHolder.getInstance().setEnabled(true);
			AuthenticationService service = AuthSettings.getInstance().getCurrentService();
			MetaProperty result = getLicenseService().setPropertyForUser(person, password, key, value, service);
			if ((result != null) && (LicenseFactory.LicenseState.fromCode((int) result.getMeta().getStatus()) == LicenseFactory.LicenseState.kLicenseStateSuccess)) {
				return true;
			}
			String errorMessage = key + ". Reason: " + ((result != null) ? result.getMeta().getAdditionalInfo() : null);
			log.error(String.format(Locale.ENGLISH, "Error in setPropertyForUser: %s", errorMessage));
		} catch (Exception e) {
			ErrorLog.logException("Error in setPropertyForUser", e);
		}
		return false;
	}

	/**
	 * Returns the server's value for the key through the current service, or null when offline or
	 * on error; fetchOrCreateCloudKey treats blank values and the text "null" as missing.
	 */
	public String getUserProperty(String key, String person, String password) {
		try {
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				log.warn("Cannot retrieve user property: " + key + " due to no network connection");
				return null;
			}
			SettingsHolder.getInstance().setEnabled(true);
			AuthenticationService service = AuthSettings.getInstance().getCurrentService();
			return getLicenseService().getPropertyForUser(person, password, key, service);
		} catch (Exception e) {
			ErrorLog.logError("Error in propertyForUser", e);
		}
		return null;
	}

	/**
	 * For each stored service credential, loads the user name and authorization from AuthSettings,
	 * validates them (a failure is only logged) and logs in. The first failed login throws, so
	 * later services are not attempted; an empty or null credential list does nothing.
	 */
	public void loginAllUsers() throws LoginFailedException {
		if ((AuthSettings.getInstance().getServiceCredentials() != null) && (AuthSettings.getInstance().getServiceCredentials().size() > 0)) {
			for (ServiceUser serviceUser : AuthSettings.getInstance().getServiceCredentials()) {
				AuthenticationService service = serviceUser.getService();
				String mandantId = service.getMandantId();
				String serviceId = service.getServiceId();
				String username = AuthSettings.getInstance().loadPassword(mandantId, serviceId);
				String authorization = AuthSettings.getInstance().getAuthorization(mandantId, username, serviceId);
				if (!getLicenseService().validateCredentials(username, authorization, service)) {
					log.warn(String.format("Could not login with username: %s on authenticationService: %s", username, service.getServiceId()));
				}
				if (!getLicenseService().login(username, authorization, service)) {
					throw new LoginFailedException(username, service, Localizer.getCommon().getFormatted("portalV2.text.messageBox.loginFailed.message", username, service.getErrorMessage()));
				}
			}
		}
	}

	/**
	 * Asks the local service to send a reset mail; success returns true and offline use returns
	 * false without any message.
	 */
	public boolean requestPasswordReset(final String email, final LicenseCallback callback) {
		try {
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				log.warn("Cannot request reset password due to no network connection");
				return false;
			}
			AuthenticationService service = AuthSettings.getInstance().getLocalService();
			MetaHolder holder = getLicenseService().resetPassword(email, service);
			if ((holder != null) &&  (holder.getMeta().getStatus() == LicenseFactory.LicenseState.kLicenseStateSuccess.getCode())) {
				return true;
			}
			String errorMessage;
			// Status 404 gives a user-not-found message. Other failures combine the formatted
			// failure text with the service's message for the state and any additional info, as
			// "text: details. info"; the result goes to onMessage when a callback is given.
			if (holder.getMeta().getStatus() == 404) {
				errorMessage = Localizer.getCommon().get("message.reset.password.failed.user.not.found");
			} else {
				errorMessage = AuthSettings.formatText("message.reset.password.failed", email);
				String details = getLicenseService().getLicenseMessage(LicenseFactory.LicenseState.fromCode((int) holder.getMeta().getStatus()));
				if (details.length() > 0) {
					errorMessage = errorMessage.concat(": ").concat(details);
				}
				if (holder.getMeta().getAdditionalInfo() != null) {
					errorMessage = errorMessage.concat(". " + holder.getMeta().getAdditionalInfo());
				}
			}
			log.error("Error in resetPasswordRequest: " + errorMessage);
			if (callback != null) {
				callback.onMessage(this, errorMessage);
			}
		} catch (Exception e) {
			ErrorLog.logException("Error in resetPasswordRequest: ", e);
		}
		return false;
	}

	/**
	 * Checks a stored license locally; no record or an empty code ends without a callback. A
	 * license that reports isOtherStrategy also needs this device's id to match, otherwise it is
	 * marked as a device failure, saved and reported. Licenses of a site or user domain and those
	 * needing refresh need network access: offline, they are marked expired or
	 * verification-failed, saved and reported. Otherwise the record is left unchanged and only
	 * logged.
	 */
	public void verifyLicense(final String productSKU, final String username, final LicenseCallback callback) {
		final LicenseInfo licenseInfo = getLicenseInfo(productSKU);
		if ((licenseInfo == null) || StringUtils.isEmpty(licenseInfo.getLicenseCode())) {
			log.warn(String.format("Verification failed due to missing licenseInfo for %s, sku: %s", username, productSKU));
			return;
		}
		boolean deviceValid = ((!licenseInfo.isOtherStrategy()) || (isDeviceIdValid()));
		if (!deviceValid) {
			log.warn(String.format(Locale.ENGLISH, "Verification failed due to device changed for %s, sku: %s, device: %s, %s", username, productSKU, getShortServiceName(), licenseInfo.toDisplayString()));
			licenseInfo.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_DEVICE_FAILURE);
			storeLicense(licenseInfo, productSKU, true);
			callback.onLicenseFailed(this, licenseInfo, productSKU, "message.license.device.changed");
			return;
		}
		boolean verificationRequired = licenseInfo.isSiteOrUserDomain() || licenseInfo.needsRefresh();
		if (!SystemInfo.getInstance().isExternalAccessAllowed() && verificationRequired) {
			log.warn(String.format(Locale.ENGLISH, "Verification failed due to network unavailable, but required verification. Invalidating %s, sku: %s, device: %s. %s", username, productSKU, getShortServiceName(), licenseInfo.toDisplayString()));
			// Needing refresh takes precedence over the domain reason when choosing the failure
			// state.
			if (licenseInfo.needsRefresh()) {
				log.warn(String.format(Locale.ENGLISH, "Verification failed due to license expired for %s, sku: %s, device: %s. %s", username, productSKU, getShortServiceName(), licenseInfo.toDisplayString()));
				licenseInfo.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_EXPIRED);
				callback.onLicenseFailed(this, licenseInfo, productSKU, "message.license.verfication.expired");
			} else {
				licenseInfo.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_VERIFICATION_FAILED);
				callback.onLicenseFailed(this, licenseInfo, productSKU, "message.license.verfication.network.required");
			}
			storeLicense(licenseInfo, productSKU, true);
			return;
		}
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			log.info(String.format("External verification of license skipped due to no network for %s, sku: %s", username, productSKU));
			return;
		}
		log.info(String.format("Successfully verified license for %s, sku: %s", username, productSKU));
	}

	/**
	 * Compares the unique device id stored in AuthSettings with this machine through SystemInfo.
	 */
	public boolean isDeviceIdValid() {
		String deviceId = AuthSettings.getInstance().getUniqueDeviceId();
		boolean valid = SystemInfo.getInstance().matchesDevice(deviceId);
		if (!valid) {
			log.warn("UniqueDeviceId does not match the stored entry.");
		}
		return valid;
	}

	/**
	 * When the ids do not match, a new device id is created and its hash handed to the license
	 * service. The return value is the state before that, so false means a new id was just made.
	 */
	public boolean ensureDeviceRegistered() {
		boolean deviceIdValid = isDeviceIdValid();
		if (!deviceIdValid) {
			AuthSettings.getInstance().createUniqueDeviceId();
			getLicenseService().setAuthServiceId(AuthSettings.getInstance().getHashedDeviceId());
		}
		return deviceIdValid;
	}

    /**
     * Acceptance stores the current date string under user.accepted.sla; declining stores an empty
     * value, which storeSlaFromProfile later reads as not accepted.
     */
    public void storeSlaAcceptance(boolean acceptedAgb, String person, String password) {
        if (acceptedAgb) {
            setUserProperty(person, password, "user.accepted.sla", ProgramInfo.getCurrentDateString());
        } else {
            setUserProperty(person, password, "user.accepted.sla", "");
        }
    }

	/**
	 * Uses the first user.accepted.sla property. A non-blank value is parsed into the accepted
	 * date, and anything else, including a null property list, clears the acceptance; errors are
	 * only logged.
	 */
	public void storeSlaFromProfile(List<ProfileProperty> properties, String person) {
		String slaString = null;
		try {
			if (properties != null) {
				for (ProfileProperty metaProperty : properties) {
					if (metaProperty.getKey().equals("user.accepted.sla")) {
						slaString = metaProperty.getValue();
						break;
					}
				}
			}
			if (StringUtils.isNotBlank(slaString)) {
				AuthSettings.getInstance().storeSlaAcceptedDate(NumberParser.parseDateSafely(slaString));
			} else {
				AuthSettings.getInstance().clearSlaAccepted();
			}
		} catch (Exception e) {
			ErrorLog.logException(String.format("Could not configure SLA for user: %s", person), e);
		}
	}

    /**
     * Each feature carries a numeric code and the property key that the canUseFeature methods read
     * from courses, issues and groups.
     */
    public enum FeatureAccess {
		FEATURE_ACCESS_EXERCISE_TAKE_PICTURE(0, "toolbarTakePicture"),
		FEATURE_ACCESS_EXERCISE_PICK_PICTURE(1, "toolbarPickPicture"),
		FEATURE_ACCESS_EXERCISE_RESET_EDITOR(2, "toolbarResetEditor"),
		FEATURE_ACCESS_EXERCISE_FULLSCREEN_EDITOR(3, "toolbarFullscreenEditor"),
		FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_POPUP(4, "toolbarExerciseAnswerSolutionPopup"),
		FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE(5, "toolbarExerciseAnswerSolutionToggle"),
		FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE(6, "toolbarExerciseAnswerCorrectionToggle"),
		FEATURE_ACCESS_EXERCISE_PRINT(7, "toolbarPrint"),
		FEATURE_ACCESS_EXERCISE_STATISTICS_POPUP(8, "toolbarExerciseStatisticsPopup"),
		FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_BEFORE_COMPLETED(9, "toolbarPreventAnswerToggleBeforeCompleted"),
		FEATURE_ACCESS_EXERCISE_FILTER_DIALOG(10, "toolbarExerciseFilterDialog"),
		FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_NOT_GRANTED(11, "toolbarPreventAnswerToggleNotGranted"),
		FEATURE_ACCESS_ANNOTATION_EXTENDED_NOTES(12, "extendedNotes"),
		FEATURE_ACCESS_TOC_SHOW_RESOURCES(13, "tocShowResources"),
		FEATURE_ACCESS_TOOLBAR_SHOW_ADD_NOTES(14, "toolbarShowAddNotes"),
		FEATURE_ACCESS_TOOLBAR_SHOW_MARKER_SETTINGS(15, "toolbarShowMarkerSettings"),
		FEATURE_ACCESS_SIMPLE_UI(16, "simpleUI"),
		FEATURE_ACCESS_TOOLBAR_SHOW_FONT_SIZE(17, "toolbarShowFontSize"),
		FEATURE_ACCESS_TOOLBAR_SHOW_BOOKMARK(18, "toolbarShowBookmark");

		private int code;
		private String key;
		/**
		 * Reverse lookup from code to feature, filled once when the enum class initializes.
		 */
		private static final Map<Integer, FeatureAccess> featuresByCode = new HashMap<>();

		FeatureAccess(int code, String key) {
			this.code = code;
			this.key = key;
		}

		public int getCode() {
			return code;
		}

		public String getKey() {
			return key;
		}

		static {
			// EnumSet.allOf works here because all constants are created before this static block
			// runs.
			for (FeatureAccess ile : EnumSet.allOf(FeatureAccess.class)) {
				featuresByCode.put(ile.getCode(), ile);
			}
		}
    }

	/**
	 * isAllowed grants the whole product at once; the two canAccess methods decide per exercise or
	 * topic for the given SKU.
	 */
	public interface AccessPolicy {
		boolean isAllowed();
		boolean canAccessExercise(ILPExercise exercise, String productSKU);
		boolean canAccessTopic(ILPTopic topic, String productSKU);
	}

	/**
	 * Decided by CourseAccess alone, not by policies or licenses: allowed when exercise groups of
	 * the issue can be corrected or accessed with no specific group given.
	 */
	public boolean canAccessIssue(ILPIssueDef issueDef) {
		return CourseAccess.canCorrectExerciseGroup(issueDef, null) || CourseAccess.canAccessExerciseGroup(issueDef, (ILPExercise.ExerciseGroup) null);
	}

}
