/*
 * Authentication service created for the MAGENTO_2 type; it inherits all behavior and forwards its
 * constructor arguments to the base class in order.
 */
package ch.miretec.ilp.base.auth;

/**
 * Magento authentication service
 * 
 */
public class MagentoService extends AuthenticationService {

	public MagentoService(String mainAppId, String authenticationServiceId, String token, String logoutToken, String loginToken
							, boolean isServiceEnabled, boolean isHttpsRequired) {

		super(mainAppId, authenticationServiceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);
	}	
}
