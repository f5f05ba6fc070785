/*
 * Outcomes a login attempt can report: success or a specific failure.
 */
package com.veldefen.ui;

public enum LoginStatus {
	SUCCESSFULL,
	
	DENIED_TO_USE_APPLICATION,
	
	INCORRECT_CREDENTIALS,
	
	FAILED_TO_START_SERVICE,

	MISSING_CREDENTIALS,

	INVALID_LICENSE,

	MISSING_CONFIGURATION_FILE
}
