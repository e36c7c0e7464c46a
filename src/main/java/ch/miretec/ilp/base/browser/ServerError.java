/*
 * Error with a domain, a numeric code and a string map of extra details.
 */
package ch.miretec.ilp.base.browser;

import java.util.Map;

public class ServerError {

	private String domain;
	private int code;
	private Map<String, String> userInfo;
	
	public ServerError(String domain, int code, Map<String, String> userInfo) {
		this.domain = domain;
		this.code = code;
		this.userInfo = userInfo;
	}
	
	public int getCode() {
		return code;
	}
	
	public Map<String, String> getUserInfo() {
		return userInfo;
	}
	
	@Override
	public String toString() {
		return "Error: <" + code + "> <" + domain + "> :" + getLocalizedDescription();
	}
	
	/**
	 * Reads the key localizedDescription; a null map gives an empty string and a missing key gives
	 * null, so toString may end with null.
	 */
	public String getLocalizedDescription() {
		return userInfo != null ? userInfo.get("localizedDescription") : "";
	}
}
