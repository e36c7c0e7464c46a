/*
 * Authentication service created for the PERFORMX_1 type; it inherits all behavior and forwards
 * its constructor arguments to the base class in order.
 */
package ch.miretec.ilp.base.auth;

/**
 * PerformX authentication service
 * 
 */
public class PerformxService extends AuthenticationService {

	public PerformxService(String mainAppId, String authenticationServiceId, String token, String logoutToken, String loginToken
							, boolean isServiceEnabled, boolean isHttpsRequired) {

		super(mainAppId, authenticationServiceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);			
	}	
}
