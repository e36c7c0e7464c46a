/*
 * Carries a user's username, password and secure code for integration server calls, plus an
 * origin. The constructor does not set the origin, so it stays null until setOrigin is called;
 * retrieveETests and transmitETest both send it.
 */
package ch.miretec.ilp.integration.server;

public class LoginCredentials {

	 private String username;
	 private String password;
	 private String secureCode;
	 private String origin;
	
	public LoginCredentials(String username, String password, String secureCode) {
		super();
		this.setUsername(username);
		this.setPassword(password);
		this.setSecureCode(secureCode);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSecureCode() {
		return secureCode;
	}

	public void setSecureCode(String secureCode) {
		this.secureCode = secureCode;
	}

	@Override
	public String toString() {
		// Leaves out the password and the origin.
		return "ILPETestCredentials [username=" + username + ", secureCode=" + secureCode + "]";
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
}
