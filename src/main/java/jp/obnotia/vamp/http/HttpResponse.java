/*
 * Holds the status code, status message and body text of one HTTP exchange, filled in through its
 * setters. The content and headers passed in are discarded, and getBody returns null until setBody
 * is called.
 */
package jp.obnotia.vamp.http;

import java.util.Map;

public class HttpResponse {
	private int responseCode;
	private String responseMessage;
	private String body;
	
	public String getBody() {
		return body;
	}
	
	public void setResponseCode(int code) {
		responseCode = code;
	}

	// The content object is not retained.
	public void setContent(Object content) {
	}

	public void setBody(String body) {
		this.body = body;
	}

	// Response headers are not retained.
	@SuppressWarnings("rawtypes")
	public void setHeaders(Map headers) {
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String msg) {
		responseMessage = msg;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
