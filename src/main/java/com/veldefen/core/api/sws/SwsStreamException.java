package com.veldefen.core.api.sws;

import java.io.IOException;

/**
 * Thrown when the streaming server rejects a login or the protocol; the connect loop retries on it
 * like on any other IOException.
 */
public class SwsStreamException extends IOException {

	public SwsStreamException(String message) {
		super(message);
	}
}
