/*
 * A Throwable for an error reported with a message and optionally a type and numeric code. The
 * one-argument constructor leaves the code at 0 and the type null.
 */
package com.veldefen.api.share.facebook;

/**
 * 
 * Facebook error class
 *
 */
public class FacebookError extends Throwable {
	private static final long serialVersionUID = 1L;
	
	private int mErrorCode = 0;
    private String mErrorType;

    public FacebookError(String message) {
        super(message);
    }
    
    public FacebookError(String message, String type, int code) {
        super(message);
        mErrorType = type;
        mErrorCode = code;
    }

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorType() {
		return mErrorType;
	}
}
