/*
 * Request data made only of a list of input texts, which may be null.
 */
package com.norvatia.ml.wrapper.api.data;

import java.util.List;

public class SimpleQueryData extends Data {

	private final List<String> list;

	public SimpleQueryData(List<String> list) {
		this.list = list;
	}

	public List<String> getList() {
		return list;
	}
}
