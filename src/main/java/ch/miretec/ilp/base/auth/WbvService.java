/*
 * Authentication service created for the WBV_1 type; it inherits all behavior and forwards its
 * constructor arguments to the base class in order.
 */
package ch.miretec.ilp.base.auth;

/**
 * WBV (Identity) Authentication service
 */
public class WbvService extends AuthenticationService {

	public WbvService(String mainAppId, String authenticationServiceId, String token, String logoutToken, String loginToken
			, boolean isServiceEnabled, boolean isHttpsRequired) {

		super(mainAppId, authenticationServiceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);
	}
}
