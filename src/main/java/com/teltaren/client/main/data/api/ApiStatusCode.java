/*
 * Lists the status codes a server reply can carry, each paired with its wire string. It converts a
 * reply's string code to a constant by comparing it against those strings in declaration order.
 * ApiResponse.getStatusCode relies on this conversion, and isUnknownStatus reports a code that
 * matched none of them.
 */
package com.teltaren.client.main.data.api;

public enum ApiStatusCode {
	INTERNET_ERROR("internal_error"),
	UNKNOWN_COMMAND("unknown_command"),
	PROPERTY_REQUIRED("property_required"),
	INVALID_SER("invalid_user"),
	EMAIL_NOT_APPROVED("email_not_approved"),
	LOCKED_OUT("locked_out"),
	ACCESS_DENIED("access_denied"),
	INVALID_TOKEN("invalid_token"),
	APP_VERSION_ERROR("app_version_error"),
	INTERNAL_ERROR("internal_error"),
	UNKNOWN_STATUS("unknown_status");

	/** The code. */
	private String code;

	/**
	 * Gets the code.
	 *
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Sets the code.
	 *
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	ApiStatusCode(String code) {
		this.code = code;
	}

	public boolean isUnknownStatus() {
		return this == UNKNOWN_STATUS;
	}

	// Unrecognised codes map to UNKNOWN_STATUS.
	public static ApiStatusCode toStatusCode(String code) {
		ApiStatusCode status = UNKNOWN_STATUS;
		if (code.equals(INTERNET_ERROR.getCode()))
			status = INTERNET_ERROR;
		else if (code.equals(UNKNOWN_COMMAND.getCode()))
			status = UNKNOWN_COMMAND;
		else if (code.equals(PROPERTY_REQUIRED.getCode()))
			status = PROPERTY_REQUIRED;
		else if (code.equals(INVALID_SER.getCode()))
			status = INVALID_SER;
		else if (code.equals(EMAIL_NOT_APPROVED.getCode()))
			status = EMAIL_NOT_APPROVED;
		else if (code.equals(LOCKED_OUT.getCode()))
			status = LOCKED_OUT;
		else if (code.equals(ACCESS_DENIED.getCode()))
			status = ACCESS_DENIED;
		else if (code.equals(INVALID_TOKEN.getCode()))
			status = INVALID_TOKEN;
		else if (code.equals(APP_VERSION_ERROR.getCode()))
			status = APP_VERSION_ERROR;
		else if (code.equals(INTERNAL_ERROR.getCode()))
			status = INTERNAL_ERROR;
		return status;
	}

}
