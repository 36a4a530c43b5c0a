/*
 * The two failure kinds: BAD_REQUEST for faulty caller input, INTERNAL_SERVER_ERROR for the
 * service's own failures.
 */
package com.norvatia.ml.wrapper.exception;

public enum StatusCode {
	BAD_REQUEST, INTERNAL_SERVER_ERROR
}
