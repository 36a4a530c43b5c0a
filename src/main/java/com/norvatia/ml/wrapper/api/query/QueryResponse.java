package com.norvatia.ml.wrapper.api.query;

/**
 * The base of every result; toString gives the result as JSON text.
 */
public abstract class QueryResponse {

	protected Object result;

	@Override
	public String toString() {
		return String.valueOf(result);
	}
}
