/*
 * The result type of the agent prediction executor, holding its JSON reply as text.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

public class QueryResult extends QueryResponse {

	public void setResultString(String resultString) {
		result = resultString;
	}
}
