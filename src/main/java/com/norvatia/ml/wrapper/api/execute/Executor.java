package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Runs one request through an algorithm. Each algorithm's executor loads what it needs once, in
 * its constructor.
 */
public abstract class Executor {

	public QueryResponse execute(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
		preExecutorProcess(data, algoParams, modelType);
		return executeAlgorithm(data, algoParams, modelType);
	}

	protected abstract void preExecutorProcess(Data data, AlgorithmParameters algoParams, String modelType) throws MLException;

	protected abstract QueryResponse executeAlgorithm(Data data, AlgorithmParameters algoParams, String modelType) throws MLException;
}
