/*
 * Detects the language of each input text and returns a JSON array with one entry per text, in
 * input order. Each entry lists up to the top three languages. Loading happens once, in the
 * constructor. There is no stored model, so the pre-step is empty.
 */
package com.norvatia.ml.algo.jlanguagedetection;

import com.norvatia.ml.nlp.keywordextraction.QueryResult;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.SimpleQueryData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONArray;

/**
 * Detects the language of each input text: its most likely languages with their probabilities.
 */
public class JLDExecutor extends Executor {

	/**
	 * Passed on to predictLanguage as the number of languages to return for each text.
	 */
	private static final int TOP_LANGUAGES = 3;

	public JLDExecutor() throws MLException {
		JLanguageDetection.init();
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
		JSONArray response = new JSONArray();
		// Only the list part of the data is used; the model key and method are ignored.
		for (String text : ((SimpleQueryData) data).getList()) {
			response.put(JLanguageDetection.predictLanguage(text, TOP_LANGUAGES));
		}
		QueryResult queryResult = new QueryResult();
		queryResult.setResponse(response);
		return queryResult;
	}

	/**
	 * Left empty on purpose: language detection has no per-model files to fetch.
	 */
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
	}
}
