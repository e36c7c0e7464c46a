/*
 * Builds License objects from JSON through one helper and checks what LicenseFactory.createLicense
 * derives from them: authorization state, end of validity, strategy and the authorized flag. A
 * LicenseInfo is also written to its storage string and read back. The helper always sets a far
 * expiration date. It adds a start date and a day count only when validFrom is given, which is how
 * the second test gets a validity end earlier than that expiration.
 */
package ch.miretec.ilp.base.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

import ch.miretec.ilp.base.auth.LicenseFactory.AuthorizationState;
import ch.miretec.ilp.base.auth.LicenseFactory.LicensingStrategy;
import ch.miretec.ilp.base.license.License;

public class LicenseFactoryTest {

	/**
	 * registerStatus, verifyStatus and strategy go straight into their JSON keys. validForDays is
	 * dropped when validFrom is null.
	 */
	private static License license(int registerStatus, int verifyStatus, String strategy, String validFrom, int validForDays) throws Exception {
		JSONObject json = new JSONObject();
		json.put("License.Code", "ABCD-EFGH-IJKL-MNOP");
		json.put("License.RegisterStatus", registerStatus);
		json.put("License.VerifyStatus", verifyStatus);
		json.put("License.LicensingStrategy", strategy);
		json.put("License.ExpirationDate", "2999-01-01T00:00:00Z");
		if (validFrom != null) {
			json.put("License.ValidFrom", validFrom);
			json.put("License.ValidForDays", validForDays);
		}
		return new License(json);
	}

	@Test
	public void registeredLicenceIsAuthorizedUntilItsExpirationDate() throws Exception {
		LicenseInfo info = LicenseFactory.createLicense(license(200, 0, "device", null, 0), "SKU1", "service");

		assertEquals(AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED, info.getAuthorizationState());
		// The expected value is the epoch milliseconds of the helper's ExpirationDate string.
		assertEquals(new Date(32472144000000L), info.getValidUntil());
		assertTrue(info.isAuthorized());
		assertTrue(info.isValid());
		assertTrue(info.isActive());
	}

	@Test
	public void daysFromTheStartDateOverrideTheExpirationAndTheVerifyStatusCountsWithoutRegistration() throws Exception {
		LicenseInfo info = LicenseFactory.createLicense(license(0, 414, "device", "2020-01-01T00:00:00Z", 10), "SKU1", "service");

		// ValidFrom plus ten days: 1577836800000 + 10 × 86400000 = 1578700800000 ms, already in
		// the past, hence the expired state asserted next.
		assertEquals(new Date(1578700800000L), info.getValidUntil());
		assertEquals(AuthorizationState.AUTHORIZATION_STATE_LICENSE_EXPIRED, info.getAuthorizationState());
		assertTrue(info.isExpired());
		assertFalse(info.isAuthorized());
		assertFalse(info.needsRefresh());
	}

	@Test
	public void failedVerificationLocksOnlySiteAndUserDomainLicences() throws Exception {
		// Both licences carry the same register status and differ only in the strategy string, so
		// the difference in isAuthorized comes from the strategy.
		LicenseInfo site = LicenseFactory.createLicense(license(10421, 0, "site", null, 0), "SKU1", "service");
		LicenseInfo device = LicenseFactory.createLicense(license(10421, 0, "device", null, 0), "SKU1", "service");

		assertEquals(AuthorizationState.AUTHORIZATION_STATE_LICENSE_VERIFICATION_FAILED, site.getAuthorizationState());
		assertEquals(LicensingStrategy.SITE, site.getLicensingStrategy());
		assertFalse(site.isAuthorized());
		assertTrue(device.isAuthorized());
	}

	@Test
	public void storedLicenceKeepsStateStrategyAndLimitToTheSecond() throws Exception {
		Date limit = new Date(1700000123000L);
		// 1700000123000 has no sub-second part, so a storage format kept to the second must still
		// give an equal Date.
		LicenseInfo info = LicenseInfo.create("ABCD-EFGH-IJKL-MNOP", "user@example.org", limit, LicensingStrategy.FLOATING,
				AuthorizationState.AUTHORIZATION_STATE_LICENSE_DEVICE_FAILURE, "service");

		LicenseInfo read = LicenseInfo.fromStorageString(info.toStorageString());

		assertEquals(limit, read.getValidUntil());
		assertEquals(AuthorizationState.AUTHORIZATION_STATE_LICENSE_DEVICE_FAILURE, read.getAuthorizationState());
		assertEquals(LicensingStrategy.FLOATING, read.getLicensingStrategy());
		assertEquals("user@example.org", read.getPersonalId());
		assertFalse(read.isAuthorized());
	}
}
