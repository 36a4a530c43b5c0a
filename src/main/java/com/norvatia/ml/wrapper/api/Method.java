/*
 * The operations a request can ask for; Main uses QUERY when the request names none.
 */
package com.norvatia.ml.wrapper.api;

public enum Method {
	TRAIN, UPDATE, QUERY, REMOVE
}
