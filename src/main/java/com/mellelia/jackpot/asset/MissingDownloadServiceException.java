/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.mellelia.jackpot.asset;

public class MissingDownloadServiceException extends RuntimeException {
	public MissingDownloadServiceException(String message) {
		super(message);
	}
}
