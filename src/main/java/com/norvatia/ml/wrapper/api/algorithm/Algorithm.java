/*
 * Maps each request name to a factory for the algorithm's executor and one for its parameters, so
 * Main can dispatch without knowing the classes. Both factories may throw MLException, which is
 * why they are this enum's own interfaces rather than standard functional types. Each call of
 * createExecutor builds a new executor and redoes its loading.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.algo.clustering.wvcsagentprediction.WVCSAPExecutor;
import com.norvatia.ml.algo.clustering.wvcsagentprediction.WVCSAPParameters;
import com.norvatia.ml.algo.clustering.wvcsnlp.WVCSNLPExecutor;
import com.norvatia.ml.algo.clustering.wvcsnlp.WVCSNLPParameters;
import com.norvatia.ml.algo.jlanguagedetection.JLDExecutor;
import com.norvatia.ml.nlp.keywordextraction.KEExecutor;
import com.norvatia.ml.nlp.keywordextraction.KEParameters;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONObject;

/**
 * Every algorithm of the platform, with the request name it goes by, its executor and its
 * parameter class.
 */
public enum Algorithm {
	KEYWORD_EXTRACTION("keywordextraction", KEExecutor::new, KEParameters::new),
	/**
	 * Language detection takes no parameters, so its factory returns null; JLDExecutor never reads
	 * algoParams.
	 */
	LANGUAGE_DETECTION("languagedetection", JLDExecutor::new, algorithmParamsJson -> null),
	WVCS_NLP("wvcsnlp", WVCSNLPExecutor::new, WVCSNLPParameters::new),
	WVCS_AGENT_PREDICTOR("wvcsagentpredictor", WVCSAPExecutor::new, WVCSAPParameters::new);

	/**
	 * The constructors it refers to throw MLException, which java.util.function.Supplier cannot
	 * declare.
	 */
	@FunctionalInterface
	public interface ExecutorFactory {
		Executor create() throws MLException;
	}

	@FunctionalInterface
	public interface ParametersFactory {
		AlgorithmParameters create(JSONObject algorithmParamsJson) throws MLException;
	}

	private final String name;
	private final ExecutorFactory executorFactory;
	private final ParametersFactory parametersFactory;

	Algorithm(String name, ExecutorFactory executorFactory, ParametersFactory parametersFactory) {
		this.name = name;
		this.executorFactory = executorFactory;
		this.parametersFactory = parametersFactory;
	}

	/**
	 * Matches the request name exactly, case included: "wvcsnlp" gives WVCS_NLP, while "WVCSNLP"
	 * or an absent name throws BAD_REQUEST.
	 */
	public static Algorithm getAlgorithm(String name) throws MLException {
		for (Algorithm algorithm : values()) {
			if (algorithm.name.equals(name)) {
				return algorithm;
			}
		}
		throw new MLException(StatusCode.BAD_REQUEST, "Unknown algorithm (" + name + ")", null);
	}

	/**
	 * Nothing is cached, so each call repeats the executor's loading work.
	 */
	public Executor createExecutor() throws MLException {
		return executorFactory.create();
	}

	public AlgorithmParameters createParameters(JSONObject algorithmParamsJson) throws MLException {
		return parametersFactory.create(algorithmParamsJson);
	}
}
