/*
 * The result type that holds a JSON array, used by keyword extraction and language detection.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

public class QueryResult extends QueryResponse {

	public void setResponse(JSONArray response) {
		result = response;
	}
}
