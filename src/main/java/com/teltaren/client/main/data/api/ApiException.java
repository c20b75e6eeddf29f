/*
 * A checked exception that carries a failed API reply's status, mapped status code, message and
 * HTTP status code; ApiResponse throws it for any status other than OK, and the Gson annotations
 * bind each field to a JSON key.
 */
package com.teltaren.client.main.data.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiException extends Exception {
	@SerializedName("Status")
	@Expose
	private final String status;
	@SerializedName("StatusCode")
	@Expose
	private final ApiStatusCode statusCode;
	@SerializedName("Message")
	@Expose
	private final String message;
	@SerializedName("HttpStatusCode")
	@Expose
	private final Object httpStatusCode;

	public ApiException(String status, ApiStatusCode statusCode, String message,
			Object httpStatusCode) {
		super(message);
		this.status = status;
		this.statusCode = statusCode;
		this.message = message;
		this.httpStatusCode = httpStatusCode;
	}

	public ApiStatusCode getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

}
