/*
 * Carries a login outcome, a success flag and an optional message, to a LoginCallback, whose
 * onSuccess or onFailure receives it.
 */
package ch.miretec.ilp.base.auth;

/**
 * Result of login process
 */
public class LoginResult {

	/**
	 * Callback interface
	 */
	public interface LoginCallback {
		void onSuccess(LoginResult result);
		void onFailure(LoginResult result);
	}
	
	private boolean success;
	private String message;
	
	public LoginResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}
}
