/*
 * Holds one HttpResponse, starting with an empty one so that failure paths can set its status.
 */
package ch.miretec.ilp.base.browser;

public class ResponseHolder {

	private HttpResponse response = new HttpResponse();

	public HttpResponse getResponse() {
		return this.response;
	}

	/** @see #response */
	public void setResponse(HttpResponse response) {
		this.response = response;
	}

}
