/*
 * A Throwable carrying a dialog error message together with an error code and the URL that failed.
 */
package com.veldefen.api.share.facebook;

/**
 * 
 * Facebook error class
 *
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	private int mErrorCode;
	private String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}
}
