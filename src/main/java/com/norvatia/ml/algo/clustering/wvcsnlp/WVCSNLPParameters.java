/*
 * Holds nine settings for a clustering algorithm. The no-argument constructor gives each one a
 * default, and each setter rejects bad values with an MLException carrying BAD_REQUEST. The JSON
 * constructor starts from those defaults and passes the input to the inherited
 * setCustomAlgorithmParamValues together with PARAMS_SETTER_MAP. That map links each parameter
 * name to a lambda that parses the string value and calls the matching setter. toJSON goes the
 * other way, writing values as strings under the same names so that map can parse them again.
 */
package com.norvatia.ml.algo.clustering.wvcsnlp;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCSNLPParameters extends AlgorithmParameters {

	/**
	 * These names are the keys in both PARAMS_SETTER_MAP and toJSON, so renaming one changes the
	 * accepted JSON input and the written output together.
	 */
	public static final String NEAREST_NEIGHBOURS = "nearestNeighbours";
	public static final String TRAIN_COLUMNS = "trainColumns";
	public static final String USECASE_NAME = "usecaseName";
	public static final String REQUIRED_LABEL_LIST = "requiredLabelList";
	public static final String DISTANCE_THRESHOLD = "distanceThreshold";
	public static final String VOCAB_MAP = "vocabMap";
	public static final String CLEANTEXT_LENGTH = "cleantextLength";
	public static final String FILTER = "filter";
	public static final String TOP_K = "topk";

	private int nearestNeighbours;
	private String trainColumns;
	private String usecaseName;
	/**
	 * Stays null until a list is set, unlike the other fields, which all get a default in the
	 * constructor.
	 */
	private List<String> requiredLabelList;
	private double distanceThreshold;
	private boolean vocabMap;
	private boolean filter;
	private int cleantextLength;
	private int topK;

	/**
	 * By default this is initialized with default values specified internally
	 */
	public WVCSNLPParameters() {
		nearestNeighbours = 15;
		trainColumns = "LABEL,DESCRIPTION";
		usecaseName = "default";
		requiredLabelList = null;
		distanceThreshold = 0.7;
		vocabMap = true;
		filter =false;
		cleantextLength = 5;
		topK = 1;
	}

	public WVCSNLPParameters(JSONObject algorithmParamsJson) throws MLException {
		// Defaults are assigned before the JSON values are applied, so a setter called through the
		// map overwrites a default and not the other way round.
		this();
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	public int getNearestNeighbours() {
		return nearestNeighbours;
	}

	public void setNearestNeighbours(int nearestNeighbours) throws MLException {
		// The check is delegated to Utils.NON_ZERO_INTEGER; on failure the field keeps its
		// previous value and the exception is thrown.
		if (Utils.NON_ZERO_INTEGER.test(nearestNeighbours)) {
			this.nearestNeighbours = nearestNeighbours;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "nearestNeighbours value should be greater than 0",
					null);
		}
	}

	public String getTrainColumns() {
		return trainColumns;
	}

	public void setTrainColumns(String trainColumns) throws MLException {
		if (true == Utils.hasValue(trainColumns)) {
			this.trainColumns = trainColumns;
		} else{
			throw new MLException(StatusCode.BAD_REQUEST, "trainColumns value should be greater than 1 column",
					null);
			}
	}

	public String getUsecaseName() {
		return usecaseName;
	}

	public void setUsecaseName(String usecaseName) throws MLException {
		if (true == Utils.hasValue(usecaseName)) {
			this.usecaseName = usecaseName;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "usecaseName value should not be null",
					null);
		}
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller's changes to it show up in these
	 * parameters.
	 */
	public List<String> getRequiredLabels() {
		return requiredLabelList;
	}

	public void setRequiredLabels(List<String> requiredLabelList) throws MLException {
		if (true == Utils.hasValue(requiredLabelList)) {
			// Keeps the caller's list by reference; later changes made through that reference are
			// seen here.
			this.requiredLabelList = requiredLabelList;
		} 
		else {
			throw new MLException(StatusCode.BAD_REQUEST, "requiredLabelList should not be null",
					null);
		}
	}

	public double getDistanceThreshold() {
		return distanceThreshold;
	}

	public void setDistanceThreshold(double distance_threshold) throws MLException {
		if (true == Utils.NON_ZERO_DOUBLE.test(distance_threshold)) {
			this.distanceThreshold = distance_threshold;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "distance_threshold value should not be 0",
					null);
		}
	}

	public boolean getVocabMap() {
		return vocabMap;
	}

	public void setVocabMap(boolean vocabMap) throws MLException {
		if (true == Utils.hasValue(String.valueOf(vocabMap))) {
			this.vocabMap= vocabMap;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "vocabMap value should not be null",
					null);
		}
	}

	public boolean getFilter() {
		return filter;
	}

	public void setFilter(boolean filter) throws MLException {
		if (true == Utils.hasValue(String.valueOf(filter))) {
			this.filter = filter;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "filter value should not be null",
					null);
		}
	}

	public int getCleantextLength() {
		return cleantextLength;
	}

	public void setCleantextLength(int cleantextLength) throws MLException {
		if (true == Utils.NON_ZERO_INTEGER.test(cleantextLength)) {
			this.cleantextLength = cleantextLength;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "cleantextLength value should be greater than 0", null);
		}
	}
	
	public int getTopK() {
		return topK;
	}

	public void setTopK(int topK) throws MLException {
		if (true == Utils.NON_ZERO_INTEGER.test(topK)) {
			this.topK = topK;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "topK value should be greater than 0", null);
		}
	}

	// Maps each parameter name to the setter that parses and applies its value
	public static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;	

	static {
		final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(7);

		// Integer.parseInt runs before the setter, so a non-numeric value such as "ten" fails with
		// a NumberFormatException instead of the setter's MLException.
		tempReferenceMap.put(NEAREST_NEIGHBOURS,
				(algoParams, value) -> ((WVCSNLPParameters) algoParams).setNearestNeighbours(Integer.parseInt(value)));

		tempReferenceMap.put(TRAIN_COLUMNS,
				(algoParams, value) -> ((WVCSNLPParameters) algoParams).setTrainColumns(value));

		tempReferenceMap.put(USECASE_NAME,
				(algoParams, value) -> ((WVCSNLPParameters) algoParams).setUsecaseName(value));

		tempReferenceMap.put(DISTANCE_THRESHOLD,
				(algoParams, value) -> ((WVCSNLPParameters) algoParams).setDistanceThreshold(Double.parseDouble(value)));
		
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other text, for
		// example "yes" or "1", becomes false.
		tempReferenceMap.put(VOCAB_MAP,
				(algoParams, value) -> ((WVCSNLPParameters) algoParams).setVocabMap(Boolean.parseBoolean(value)));
		
		tempReferenceMap.put(FILTER,
				(algoParams, value) -> ((WVCSNLPParameters) algoParams).setFilter(Boolean.parseBoolean(value)));
		
		tempReferenceMap.put(CLEANTEXT_LENGTH,
				(algoParams, value) -> ((WVCSNLPParameters) algoParams).setCleantextLength(Integer.parseInt(value)));

		tempReferenceMap.put(TOP_K,
				(algoParams, value) -> ((WVCSNLPParameters) algoParams).setTopK(Integer.parseInt(value)));
		
		// The value must be JSON array text; for example ["  billing ", "refund"] gives the list
		// [billing, refund], with each item trimmed. Each element is cast to String, so a number
		// inside the array throws ClassCastException.
		tempReferenceMap.put(REQUIRED_LABEL_LIST,
				(algoParams, paramValue) -> {
					final JSONArray jsonArray= new JSONArray(paramValue);
					List<String> temp= new ArrayList<String>();
					jsonArray.forEach(i ->{
						String item = (String)i;
						temp.add(item.trim());
					});
					((WVCSNLPParameters) algoParams).setRequiredLabels(temp);
				});

		// Wrapped read-only after filling, so the shared static map cannot gain or lose entries at
		// runtime.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	/**
	 * The key set is a read-only view of PARAMS_SETTER_MAP, listing every name the JSON
	 * constructor can apply.
	 */
	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	public JSONObject toJSON() {
		final JSONObject algoParams = new JSONObject();
		// Numbers and booleans are written as strings, e.g. topK 1 becomes "1" and
		// distanceThreshold 0.7 becomes "0.7", matching the string values the setter lambdas
		// parse.
		algoParams.put(NEAREST_NEIGHBOURS, String.valueOf(nearestNeighbours));
		algoParams.put(TRAIN_COLUMNS, trainColumns);
		algoParams.put(USECASE_NAME, usecaseName);
		algoParams.put(DISTANCE_THRESHOLD, String.valueOf(distanceThreshold));
		algoParams.put(VOCAB_MAP, String.valueOf(vocabMap));
		algoParams.put(CLEANTEXT_LENGTH, String.valueOf(cleantextLength));
		algoParams.put(TOP_K, String.valueOf(topK));
		// Left out while unset, as its setter takes only a JSON array.
		algoParams.put(REQUIRED_LABEL_LIST, requiredLabelList == null ? null : new JSONArray(requiredLabelList).toString());
		algoParams.put(FILTER, String.valueOf(filter)); 
		return algoParams;
	}
	
	@Override
	public String toString() {
		// Serializes through toJSON, so the text has the same keys and string values, and
		// requiredLabelList appears only once it is set.
		return toJSON().toString();
	}
}
