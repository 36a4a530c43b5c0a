package com.norvatia.ml.algo.clustering.wvcsnlp;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.wrapper.api.Method;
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

/**
 * TRAIN and UPDATE build the WVCSNLP model of the request's key; QUERY runs queries against the
 * stored model.
 */
public class WVCSNLPExecutor extends Executor {

	public WVCSNLPExecutor() throws MLException {
		try {
			WVCSNLP.stopWords = WVCSNLP.initializeStopWords();
			WVCSNLP.reopen_approval_stopwords = WVCSNLP.initialize_reopen_approval_StopWords();
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Stop word files not found", e);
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
		WVCSNLPParameters params = (WVCSNLPParameters) algoParams;
		try {
			if (wvcsData.getMethod() == Method.QUERY) {
				return WVCSNLP.runModel(wvcsData, params, wvcsData.getModelKey().getModelId());
			}
			QueryResult queryResult = new QueryResult();
			queryResult.setResultString(WVCSNLP.createModel(wvcsData.getModelKey(), wvcsData, params).toString());
			return queryResult;
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}
}
