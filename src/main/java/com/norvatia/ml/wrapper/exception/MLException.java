package com.norvatia.ml.wrapper.exception;

/**
 * The checked error of every algorithm; the status code tells the caller whose fault it was.
 */
public class MLException extends Exception {

	private final StatusCode statusCode;

	public MLException(StatusCode statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
