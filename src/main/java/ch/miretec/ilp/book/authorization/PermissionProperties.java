/*
 * Keeps permission settings as a JSON object mapping each key to an entry with a value string and
 * a scope. Entries come from a JSON string or a synced user profile, and every write passes the
 * scope rule in setPermission. Getters read entries back as strings or longs with fallbacks, and
 * the canView checks try SKU, course and mandant keys in turn through
 * CourseAccess.evaluateFeatureValue.
 */
package ch.miretec.ilp.book.authorization;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.license.License;
import ch.miretec.ilp.base.license.LicenseProperty;
import ch.miretec.ilp.base.license.ProductProperty;
import ch.miretec.ilp.base.license.ProfileProperty;
import ch.miretec.ilp.base.license.Sync;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;

public class PermissionProperties {

	/**
	 * Ranks where a permission came from; setPermission keeps a stored value against any incoming
	 * value of lower rank.
	 */
	enum PermissionScope {
		PERMISSION_SCOPE_DEFAULT(0),
		PERMISSION_SCOPE_USER(1),
		PERMISSION_SCOPE_PRODUCT(2),
		PERMISSION_SCOPE_LICENSE(3);
		private static final Map<Integer, PermissionScope> byValue=new HashMap<Integer, PermissionScope>();

		private int value;

		static {
			for (PermissionScope t : EnumSet.allOf(PermissionScope.class)) {
				byValue.put(t.getValue(), t);
			}
		}

		private PermissionScope(int i) {
			setValue(i);
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value=value;
		}

		/**
		 * Returns null for any number outside 0 to 3.
		 */
		public static PermissionScope fromValue(int i) {
			return byValue.get(i);
		}
	}

	private static Logger logger=Logger.getLogger(PermissionProperties.class);

	private JSONObject properties;

	public PermissionProperties(MandantManager mManager) {
		properties=new JSONObject();
	}

	public PermissionProperties(String jsonString) {
		properties=new JSONObject();
		load(jsonString);
	}

	public PermissionProperties load(String jsonString) {
		parseJson(jsonString);
		return this;
	}

	public String toJson() {
		return properties.toString();
	}

	/**
	 * The parsed object replaces the current properties first, then each key is written back
	 * through setPermission; invalid JSON leaves the previous properties in place and is only
	 * logged, as is any later failure, which ends the loop.
	 */
	public void parseJson(String jsonString) {
		try {
			properties=new JSONObject(jsonString);
			Iterator<?> i=properties.keys();
			while (i.hasNext()) {
				String key=(String) i.next();
				setPermission(key, properties.optJSONObject(key));
			}
		} catch (Exception e) {
			logger.error("Could not configure permissionProperties from json", e);
		}
	}

	/**
	 * True whenever the maxGroups key exists, even with a non-numeric value, which getMaxGroupSize
	 * reads as 0.
	 */
	public boolean hasGroupCreateLimit() {
		return getMaxGroupSize()!=-1;
	}

	/**
	 * Returns the number of maximum number of groups that may be created by a
	 * user
	 *
	 * @return -1 on error
	 */
	public long getMaxGroupSize() {
		// -1 means the key is absent; a present entry whose value is not a signed integer reads as
		// 0.
		try {
			if ((getPermissionValue("permission.sharing.group.create.maxGroups"))==null)
				return -1;
			return getPermissionLong("permission.sharing.group.create.maxGroups");
		} catch (Exception e) {
			logger.error("Could not get maxGroupSize from json properties. Returning default");
			return -1;
		}
	}

	public long getCloudQuotaBytes() {
		// 5368709120 bytes is 5 GiB (5 × 1024³); a stored 0, a missing key and a non-integer value
		// all fall back to it, while a stored -1 is returned as is.
		long defaultQuotaBytes=5368709120L;
		try {
			long quotaBytes=getPermissionLong("permission.cloud.quotaBytes");
			return quotaBytes!=0?quotaBytes:defaultQuotaBytes;
		} catch (Exception e) {
			logger.error("Could not get quotaCloudBytes from json properties. Returning default");
			return 5368709120L;
		}
	}

	/**
	 * False only when the stored quota is exactly -1.
	 */
	public boolean hasCloudQuota() {
		return getCloudQuotaBytes()!=-1;
	}

	public boolean exceedsLicenseLimit() {
		// True once the current user's group count reaches the license maximum, e.g. 5 groups
		// against a maximum of 5.
		return BookRepository.getInstance().countCurrentUserGroups()>=CourseSettings.getInstance().getLicense().getMaxGroupSize();
	}

	/**
	 * Prüft ob gewisse Features zugelassen sind können.
	 * Der PermissionKey setzt sich folgendermassen zusammen: Für ein Mandanten:
	 * ${PERMISSION_KEY}.mandant.${MANDANT_ID} Für ein Kurs:
	 * ${PERMISSION_KEY}.courseId.${COURSE_ID} Für ein Produkt:
	 * ${PERMISSION_KEY}.sku.${SKU}
	 */

	public boolean canViewSolution(ILPIssueDef issue, ILPExercise.ExerciseGroup group) {
		// Keys go from most specific to broadest: issue SKU, course SKU, course id, mandant; the
		// first that evaluates true for the group wins, e.g. an issue with SKU A1 first checks
		// permission.toggle.exercise.answer.solution.sku.A1. Any exception yields false.
		try {
			ILPCourseDef c=issue.getCourse();
			if (CourseAccess.evaluateFeatureValue(getPermissionValue("permission.toggle.exercise.answer.solution.sku."+issue.getSku()), group))
				return true;
			if (CourseAccess.evaluateFeatureValue(getPermissionValue("permission.toggle.exercise.answer.solution.sku."+c.getSku()), group))
				return true;
			if (CourseAccess.evaluateFeatureValue(getPermissionValue("permission.toggle.exercise.answer.solution.courseId."+c.getCourseId()), group))
				return true;
			if (CourseAccess.evaluateFeatureValue(getPermissionValue("permission.toggle.exercise.answer.solution.mandant."+c.getMandantId()), group))
				return true;
		} catch (Exception e) {
			logger.error("Could not check for solution property on issue: "+issue+", exerciseGroup: "+group, e);
		}
		return false;
	}

	/**
	 * Same lookup order as canViewSolution, using the correction keys.
	 */
	public boolean canViewCorrection(ILPIssueDef issue, ILPExercise.ExerciseGroup group) {
		try {
			ILPCourseDef c=issue.getCourse();
			if (CourseAccess.evaluateFeatureValue(getPermissionValue("permission.toggle.exercise.answer.correction.sku."+issue.getSku()), group))
				return true;
			if (CourseAccess.evaluateFeatureValue(getPermissionValue("permission.toggle.exercise.answer.correction.sku."+c.getSku()), group))
				return true;
			if (CourseAccess.evaluateFeatureValue(getPermissionValue("permission.toggle.exercise.answer.correction.courseId."+c.getCourseId()), group))
				return true;
			if (CourseAccess.evaluateFeatureValue(getPermissionValue("permission.toggle.exercise.answer.correction.mandant."+c.getMandantId()), group))
				return true;
		} catch (Exception e) {
			logger.error("Could not check for correction property on issue: "+issue+", exerciseGroup: "+group, e);
		}
		return false;
	}

	/**
	 * An incoming value is dropped only when the stored entry has a non-empty value and a strictly
	 * higher scope; an equal scope overwrites. Example: stored LICENSE (3) true, incoming USER (1)
	 * false gives 1 < 3, so true stays. The stored scope is read by enum name, and an empty name
	 * counts as DEFAULT.
	 */
	public void setPermission(String key, String value, PermissionScope scope) throws JSONException {
		JSONObject entry=properties.optJSONObject(key);
		if (entry!=null) {
			PermissionScope defaultScope=PermissionScope.PERMISSION_SCOPE_DEFAULT;
			String tmp=entry.optString("scope");
			PermissionScope defaultScopeInt=tmp.length()>0?PermissionScope.valueOf(tmp):defaultScope;
			String defaultValue=entry.optString("value");
			// a stored value with a higher scope is not overwritten
			if (scope.getValue()<defaultScopeInt.getValue()&&defaultValue.length()!=0) {
				return;
			}
		}
		entry=new JSONObject();
		entry.put("value", (Object) value);
		entry.put("scope", scope);
		properties.put(key, entry);
	}

	/**
	 * The scope comes from the entry's numeric scope field; a missing field gives 0, the DEFAULT
	 * scope.
	 */
	public void setPermission(String key, JSONObject p) throws JSONException {
		setPermission(key, p.optString("value"), PermissionScope.fromValue(p.optInt("scope")));
	}

	/**
	 * User properties are written first, then for each license its product and then its license
	 * properties, so later writes of equal or higher scope replace earlier ones; the first
	 * exception ends the whole pass and is only logged.
	 */
	public void applyUserProfile(Sync sync) {
		try {
			List<ProfileProperty> userProperties=sync.getProfile().getProperties();
			List<License> licenses=sync.getProfile().getLicenses();
			for (ProfileProperty p : userProperties) {
				if (!isUserPermission(p))
					continue;
				setPermission(p.getKey(), p.getValue(), PermissionScope.PERMISSION_SCOPE_USER);
			}
			for (ProfileProperty p : userProperties) {
				if (!isUserPermission(p))
					continue;
				setPermission(p.getKey(), p.getValue(), PermissionScope.PERMISSION_SCOPE_USER);
			}
			for (License l : licenses) {
				List<ProductProperty> productProperties=l.getProductProperties();
				for (ProductProperty p : productProperties) {
					if (!isProductPermission(p))
						continue;
					setPermission(p.getKey(), p.getValue(), PermissionScope.PERMISSION_SCOPE_PRODUCT);
				}
				List<LicenseProperty> licenseProperties=l.getProperties();
				for (LicenseProperty p : licenseProperties) {
					if (!isLicensePermission(p))
						continue;
					setPermission(p.getKey(), p.getValue(), PermissionScope.PERMISSION_SCOPE_LICENSE);
				}
			}
		} catch (Exception e) {
			logger.error("Could not apply permission properties from user profile", e);
		}
	}

	/**
	 * Only keys starting with permission. are taken from profiles, products and licenses; null
	 * properties are skipped.
	 */
	public boolean isUserPermission(ProfileProperty p) {
		return p==null?false:p.getKey().startsWith("permission.");
	}

	public boolean isProductPermission(ProductProperty p) {
		return p==null?false:p.getKey().startsWith("permission.");
	}

	public boolean isLicensePermission(LicenseProperty p) {
		return p==null?false:p.getKey().startsWith("permission.");
	}

	/**
	 * Null when the key is missing or its value is not an object; an entry without a value gives
	 * an empty string.
	 */
	public String getPermissionValue(String key) throws JSONException {
		JSONObject entry=properties.optJSONObject(key);
		return (entry!=null?entry.optString("value"):null);
	}

	/**
	 * Missing keys and non-integer text both give 0, so callers cannot tell them apart from a
	 * stored 0.
	 */
	public long getPermissionLong(String key) throws JSONException {
		String string=getPermissionValue(key);
		if (TextUtils.isSignedInteger(string)) {
			return Long.parseLong(string);
		} else {
			return 0;
		}
	}
}
