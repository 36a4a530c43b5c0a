/*
 * Gives the WVCS executors a shared first step: before a QUERY, the stored model named by the
 * request's key is fetched and unpacked into the local model folder, where the subclass's
 * executeAlgorithm then reads it. TRAIN, UPDATE and REMOVE skip this step.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;

/**
 * The executor of a model-based algorithm: a query first fetches the stored model into the model
 * folder.
 */
public abstract class WVCSExecutor extends Executor {

	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
		// The cast fails with ClassCastException unless the data is a WVCSData; Main builds one
		// for every request.
		WVCSData wvcsData = (WVCSData) data;
		if (wvcsData.getMethod() == Method.QUERY) {
			// For a model id such as m1 and the default models folder, this gives models/m1/model.
			String modelFolder = MLFiles.getModelModelFolderPath(wvcsData.getModelKey().getModelId());
			FileStorageHandler.getImplementation().fetchModel(wvcsData.getModelKey().getModelId(), wvcsData.getModelKey().getZUID());
			// The zip sits beside the folder under the same name plus ".zip". It is read only
			// after the fetch, so the fetch must come first.
			FileUtils.unzipFolder(modelFolder + ".zip", modelFolder);
		}
	}
}
