/*
 * Runs agent prediction and picks the branch by the request's method. QUERY returns runModel's own
 * response from the model the base class unpacked. REMOVE edits the stored model. TRAIN and UPDATE
 * queue a job and reply at once, before any training runs. The last two branches wrap their JSON
 * in a QueryResult, so toString prints it as text.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.WVCS.WVCSExecutor;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.IOException;

import org.json.JSONObject;

/**
 * TRAIN queues a training job for WVCSAPJobProcessor and answers at once; QUERY runs queries
 * against the stored model; REMOVE takes the rows of siteList out of it.
 */
public class WVCSAPExecutor extends WVCSExecutor {

	/**
	 * Loading here fills static fields that VectorExtractionTask reads, so an executor must be
	 * built before any training task runs.
	 */
	public WVCSAPExecutor() throws MLException {
		try {
			WVCSAgentPrediction.stopWords = WVCSAgentPrediction.initializeStopWords();
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Stop word file not found", e);
		}
		Word2Vec50D.init();
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
		WVCSData wvcsData = (WVCSData) data;
		WVCSAPParameters params = (WVCSAPParameters) algoParams;
		ModelKey modelKey = wvcsData.getModelKey();
		JSONObject response;
		if (wvcsData.getMethod() == Method.QUERY) {
			try {
				// This branch returns directly and does not pass through the QueryResult wrapping
				// below.
				return WVCSAgentPrediction.runModel(wvcsData, params, modelKey.getModelId());
			} catch (IOException e) {
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getMessage(), e);
			}
		} else if (wvcsData.getMethod() == Method.REMOVE) {
			response = WVCSAgentPrediction.removeItems(modelKey, params.getSiteList());
		} else {
			// The job carries everything the processor needs to train later, with the key and
			// parameters flattened to JSON. The delimiter goes under the key "delimeter", as
			// spelled here.
			WVCSAPJobProcessor.submitJob(new JSONObject().put("modelId", modelKey.getModelId())
					.put("zuid", modelKey.getZUID())
					.put("columnNameSpecified", wvcsData.getColumnNameSpecified())
					.put("delimeter", wvcsData.getDelimiter())
					.put("algorithmParameters", params.toJSON())
					.put("callbackURL", params.getCallbackURL()).toString());
			// The reply only confirms the queueing, e.g. {"modelId":"m1","status":"queued"}; the
			// result arrives later through the callback URL.
			response = new JSONObject().put("modelId", modelKey.getModelId()).put("status", "queued");
		}
		QueryResult queryResult = new QueryResult();
		queryResult.setResultString(response.toString());
		return queryResult;
	}
}
