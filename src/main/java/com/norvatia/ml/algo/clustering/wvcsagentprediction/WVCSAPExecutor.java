package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.IOException;

import org.json.JSONObject;

/**
 * TRAIN queues a training job for WVCSAPJobProcessor and answers at once; QUERY runs queries
 * against the stored model; REMOVE takes the rows of siteList out of it.
 */
public class WVCSAPExecutor extends Executor {

	public WVCSAPExecutor() throws MLException {
		try {
			WVCSAgentPrediction.stopWords = WVCSAgentPrediction.initializeStopWords();
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Stop word file not found", e);
		}
		Word2Vec50D.init();
	}

	/**
	 * A query first fetches the stored model into the model folder.
	 */
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
		WVCSData wvcsData = (WVCSData) data;
		if (wvcsData.getMethod() == Method.QUERY) {
			String modelFolder = MLFiles.getModelModelFolderPath(wvcsData.getModelKey().getModelId());
			FileStorageHandler.getImplementation().fetchModel(wvcsData.getModelKey().getModelId(), wvcsData.getModelKey().getZUID());
			FileUtils.unzipFolder(modelFolder + ".zip", modelFolder);
		}
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
		WVCSData wvcsData = (WVCSData) data;
		WVCSAPParameters params = (WVCSAPParameters) algoParams;
		ModelKey modelKey = wvcsData.getModelKey();
		JSONObject response;
		if (wvcsData.getMethod() == Method.QUERY) {
			try {
				return WVCSAgentPrediction.runModel(wvcsData, params, modelKey.getModelId());
			} catch (IOException e) {
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getMessage(), e);
			}
		} else if (wvcsData.getMethod() == Method.REMOVE) {
			response = WVCSAgentPrediction.removeItems(modelKey, params.getSiteList());
		} else {
			WVCSAPJobProcessor.submitJob(new JSONObject().put("modelId", modelKey.getModelId())
					.put("zuid", modelKey.getZUID())
					.put("columnNameSpecified", wvcsData.getColumnNameSpecified())
					.put("delimeter", wvcsData.getDelimiter())
					.put("algorithmParameters", params.toJSON())
					.put("callbackURL", params.getCallbackURL()).toString());
			response = new JSONObject().put("modelId", modelKey.getModelId()).put("status", "queued");
		}
		QueryResult queryResult = new QueryResult();
		queryResult.setResultString(response.toString());
		return queryResult;
	}
}
