/*
 * Holds the envelope fields of a server reply, bound by Gson to the annotated JSON keys. getData
 * is the entry point: an OK status, in any letter case, returns the raw JSON's Data value; any
 * other status throws an ApiException whose code is mapped through ApiStatusCode.
 */
package com.teltaren.client.main.data.api;

import com.google.gson.annotations.SerializedName;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
	@SerializedName("Status")
	private final String status;
	@SerializedName("StatusCode")
	private final String statusCode;
	@SerializedName("Message")
	private final String message;
	@SerializedName("Command")
	private final String command;
	@SerializedName("RequestId")
	private final String requestId;
	@SerializedName("HttpStatusCode")
	private final Object httpStatusCode;

	public ApiResponse(String status, String statusCode, String message, String command,
			String requestId, Object httpStatusCode) {
		this.status = status;
		this.statusCode = statusCode;
		this.message = message;
		this.command = command;
		this.requestId = requestId;
		this.httpStatusCode = httpStatusCode;
	}

	public String getStatus() {
		return status;
	}

	public ApiStatusCode getStatusCode() {
		return ApiStatusCode.toStatusCode(statusCode);
	}

	public String getMessage() {
		return message;
	}

	public String getCommand() {
		return command;
	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * A null status throws NullPointerException; the json text is parsed here instead of the
	 * stored fields, so it must hold a Data key or JSONException follows.
	 */
	public Object getData(String json) throws ApiException, JSONException {
		if (status.equalsIgnoreCase("OK"))
			return readData(json);
		else
			return exception();
	}

	private Object readData(String json) throws JSONException {
		return new JSONObject(json).get("Data");
	}

	public Object getHttpStatusCode() {
		return httpStatusCode;
	}

	/**
	 * Declared to return Object only so getData can return its call; it always throws.
	 */
	private Object exception() throws ApiException {
		throw new ApiException(status, getStatusCode(), currentMessage(), httpStatusCode);
	}

	/**
	 * Statuses other than OK and ERROR get the app's localized unknown_status string in place of
	 * the server message.
	 */
	private String currentMessage() {
		return isUnknownStatus() ? OApplication.getAppContext().getString(R.string.unknown_status)
				: message;
	}

	public boolean isUnknownStatus() {
		return isNotStatus("OK") && isNotStatus("ERROR");
	}

	public boolean isNotStatus(String status) {
		return !this.status.equalsIgnoreCase(status);
	}

}
