/*
 * Status code and multi-valued headers of one HTTP response, with getCode as an alias for
 * getStatusCode.
 */
package ch.miretec.ilp.base.browser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse extends EmptyMarker {

	private int statusCode;
	private Map<String, List<String>> headers;
	
	public HttpResponse () {
		// Starts empty so getHeaders is non-null until setHeaders replaces the map; the status
		// stays 0 until set.
		headers = new HashMap<String, List<String>>();
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public int getCode() {
		return this.getStatusCode();
	}	
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public Map<String, List<String>> getHeaders() {
		return this.headers;
	}
	
	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}
}
