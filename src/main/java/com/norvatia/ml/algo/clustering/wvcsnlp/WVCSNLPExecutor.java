/*
 * Runs the WVCSNLP algorithm. QUERY goes to runModel, and every other method, REMOVE included,
 * goes to createModel, whose JSON is wrapped as text. An IOException from either becomes an
 * INTERNAL_SERVER_ERROR.
 */
package com.norvatia.ml.algo.clustering.wvcsnlp;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.WVCS.WVCSExecutor;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.IOException;

/**
 * TRAIN and UPDATE build the WVCSNLP model of the request's key; QUERY runs queries against the
 * stored model.
 */
public class WVCSNLPExecutor extends WVCSExecutor {

	/**
	 * Both stop word sets and the word vectors go into static fields, so the executor must be
	 * built before WVCSNLP is used.
	 */
	public WVCSNLPExecutor() throws MLException {
		try {
			WVCSNLP.stopWords = WVCSNLP.initializeStopWords();
			WVCSNLP.reopen_approval_stopwords = WVCSNLP.initialize_reopen_approval_StopWords();
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Stop word files not found", e);
		}
		Word2Vec50D.init();
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
		WVCSData wvcsData = (WVCSData) data;
		WVCSNLPParameters params = (WVCSNLPParameters) algoParams;
		try {
			if (wvcsData.getMethod() == Method.QUERY) {
				return WVCSNLP.runModel(wvcsData, params, wvcsData.getModelKey().getModelId());
			}
			// Building happens inside the request, so the caller waits for createModel to finish.
			QueryResult queryResult = new QueryResult();
			queryResult.setResultString(WVCSNLP.createModel(wvcsData.getModelKey(), wvcsData, params).toString());
			return queryResult;
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}
}
