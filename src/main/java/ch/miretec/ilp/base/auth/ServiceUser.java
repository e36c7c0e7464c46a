/*
 * Pairs an authentication service with a user name; both are set once in the constructor and
 * exposed only through getters.
 */
package ch.miretec.ilp.base.auth;

public class ServiceUser {

	private AuthenticationService service;
	private String userName;
	
	
	public ServiceUser(AuthenticationService service, String userName) {
		this.service = service;
		this.userName = userName;
	}

	public AuthenticationService getService() {
		return this.service;
	}

	public String getUserName() {
		return this.userName;
	}
}
