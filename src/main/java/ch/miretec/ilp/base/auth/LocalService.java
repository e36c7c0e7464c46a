/*
 * Authentication service for the LOCAL type, also chosen for unknown types; it adds nothing to the
 * base class and forwards its arguments unchanged.
 */
package ch.miretec.ilp.base.auth;

/**
 * Local Authentication service
 * 
 */
public class LocalService extends AuthenticationService {

	public LocalService(String mainAppId, String authenticationServiceId, String token, String logoutToken, String loginToken
							, boolean isServiceEnabled, boolean isHttpsRequired) {
		super(mainAppId, authenticationServiceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);
	}	
}
