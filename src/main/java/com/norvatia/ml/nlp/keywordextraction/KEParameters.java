/*
 * Holds the keyword extraction options, with defaults topN 10, maxKeywordLength 3 and both flags
 * false. PARAMS_SETTER_MAP maps each accepted parameter name to a setter that takes the raw string
 * value. The JSON constructor passes that map to the inherited setCustomAlgorithmParamValues. The
 * setters parse and validate, and turn bad input into BAD_REQUEST.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KEParameters extends AlgorithmParameters {
	
	private static final String TOPN = "topN";
	private static final String MAX_KEY_LENGTH = "maxKeywordLength";
	private static final String CLEAN_TEXT="cleanText";
	private static final String REMOVE_STOPWORDS = "removeStopwords";
	
	private int topN = 10;
	private int maxKeywordLength = 3;
	private boolean cleanText = false;
	private boolean removeStopwords = false;
	
	/**
	 * The lambdas can call the private setters because they are defined inside this class; the map
	 * is wrapped as unmodifiable, so the name set returned by getParametersName cannot be altered.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
	static {
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(4);
		tempReferenceMap.put(TOPN, (algoParamObj, paramValue) -> ((KEParameters)algoParamObj).setTopN(paramValue));
		tempReferenceMap.put(CLEAN_TEXT, (algoParamObj, paramValue) -> ((KEParameters)algoParamObj).setCleanText(paramValue));
		tempReferenceMap.put(MAX_KEY_LENGTH, (algoParamObj, paramValue) -> ((KEParameters)algoParamObj).setMaxKeyLength(paramValue));
		tempReferenceMap.put(REMOVE_STOPWORDS, (algoParamObj, paramValue) -> ((KEParameters)algoParamObj).setRemoveStopwords(paramValue));
		PARAMS_SETTER_MAP  = Collections.unmodifiableMap(tempReferenceMap);
	}
	
	public KEParameters(JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}
	
	/**
	 * Leaves every option at its default.
	 */
	public KEParameters() {
	}

	public int getTopN() {
		return topN;
	}
	
	/**
	 * Any parse failure, including null or a value like "5.0", becomes BAD_REQUEST; zero and
	 * negative numbers are accepted as parsed.
	 */
	private void setTopN(String topN) throws MLException {
		try {
			this.topN = Integer.parseInt(topN);
		} catch (Exception e) {
			throw new MLException(StatusCode.BAD_REQUEST, "topN param should be an integer", null);
		}
	}
	
	public int getMaxKeyLength() {
		return maxKeywordLength;
	}
	
	private void setMaxKeyLength(String maxKeywordLength) throws MLException {
		try {
			this.maxKeywordLength = Integer.parseInt(maxKeywordLength);
		} catch (Exception e) {
			throw new MLException(StatusCode.BAD_REQUEST, "maxKeywordLength param should be an integer", null);
		}
	}
	
	public boolean getCleanText() {
		return cleanText;
	}
	
	public void setCleanText(String cleanText) throws MLException {
		try {
			// Only true or false in any letter case pass: "yes" or "1" is rejected. A null value
			// fails on the method call and is also reported as BAD_REQUEST.
			if (!cleanText.equalsIgnoreCase("true") && !cleanText.equalsIgnoreCase("false")) {
				throw new IllegalArgumentException(cleanText);
			}
			this.cleanText = Boolean.parseBoolean(cleanText);
		} catch (Exception e) {
			throw new MLException(StatusCode.BAD_REQUEST, "cleanText param should be boolean", null);
		}
	}
	
	public boolean getRemoveStopwords() {
		return removeStopwords;
	}
	
	public void setRemoveStopwords(String removeStopwords) throws MLException {
		try {
			// Same strict true/false check as setCleanText.
			if (!removeStopwords.equalsIgnoreCase("true") && !removeStopwords.equalsIgnoreCase("false")) {
				throw new IllegalArgumentException(removeStopwords);
			}
			this.removeStopwords = Boolean.parseBoolean(removeStopwords);
		} catch (Exception e) {
			throw new MLException(StatusCode.BAD_REQUEST, "removeStopwords param should be a boolean", null);
		}
	}

	@Override
	public JSONObject toJSON() {
		return null;
	}
	
	public static Set<String> getParametersName() {
		// Returns the keys of the unmodifiable setter map, that is, the four accepted parameter
		// names.
		return PARAMS_SETTER_MAP.keySet();
	}

}
