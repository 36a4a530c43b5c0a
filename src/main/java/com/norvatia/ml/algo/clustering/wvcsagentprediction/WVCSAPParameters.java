/*
 * Holds the tunable settings of this algorithm with their defaults, and fills them from a
 * request's algorithmParameters JSON. The JSON constructor hands PARAMS_SETTER_MAP to the
 * inherited setCustomAlgorithmParamValues. Each map entry takes a parameter name and a string
 * value, parses the value and calls the matching setter. Of those setters, only nearestNeighbours
 * and trainColumns check their input. toJSON writes most settings back in the same string forms
 * the setters read.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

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

/**
 * This class is responsible for providing setter, getters and validation for parameters available in the weighted vector cosine similarity agent prediction algorithm.
 */

public class WVCSAPParameters extends AlgorithmParameters {

	public static final String NEAREST_NEIGHBOURS = "nearestNeighbours";
	public static final String TRAIN_COLUMNS = "trainColumns";
	public static final String FETCH_DATA = "fetchData";
	public static final String DELETE_SITE = "deleteSite";
	public static final String DATA_OPERATION = "dataOperation";
	public static final String SITE_LIST = "siteList";
	public static final String MULTI_LABEL_DATA = "multiLabelData";
	
	/**
	 * Defaults that stay in place when the request omits a parameter.
	 */
	private int nearestNeighbours = 20;
	private String trainColumns = "ID,SUBJECT,DESCRIPTION,TECHNICIAN,CATEGORY";
	private List<String> siteList = Collections.emptyList();
	private String callbackURL;
	private boolean multiLabelData = false;
	private int topN = 5;

	public WVCSAPParameters() {
	}

	public WVCSAPParameters(JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);	
	}

	public int getNearestNeighbours() {
		return nearestNeighbours;
	}

	public void setNearestNeighbours(int nearestNeighbours) throws MLException {
		// The value is kept only if Utils.NON_ZERO_INTEGER accepts it; otherwise a BAD_REQUEST is
		// thrown and the old value stays.
		if (Utils.NON_ZERO_INTEGER.test(nearestNeighbours)) {
			this.nearestNeighbours = nearestNeighbours;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "nearestNeighbours value should be greater than 0", null);
		}
	}
	
	public String getTrainColumns() {
		return trainColumns;
	}

	public void setTrainColumns(String trainColumns) throws MLException {
		// A value that Utils.hasValue rejects fails with BAD_REQUEST, and the old value stays.
		if (Utils.hasValue(trainColumns)) {
			this.trainColumns = trainColumns;
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "trainColumns value should be greater than 1 column", null);
		}
	}
	
	public List<String> getSiteList() {
		return siteList;
	}
	
	public void setSiteList(List<String> siteList) {
		// Stores the given list itself; the default is an immutable empty list.
		this.siteList = siteList;
	}

	public static Set<String> getParametersName(){
		// The map is unmodifiable, so the returned names cannot be changed through this set.
		return WVCSAPParameters.PARAMS_SETTER_MAP.keySet();
	}

	public String getCallbackURL() {
		return callbackURL;
	}

	public void setCallbackURL(String callbackURL) {
		this.callbackURL = callbackURL;
	}

	public boolean isMultiLabelData() {
		return multiLabelData;
	}

	public void setMultiLabelData(boolean multiLabelData) {
		this.multiLabelData = multiLabelData;		
	}

	public int getTopN() {
		return topN;
	}

	public void setTopN(int topN) {
		this.topN = topN;		
	}

	/**
	 * 
	 * This map facilitates setting values for algorithm parameters from request JSON.
	 */
	public final static Map<String,BiConsumer<AlgorithmParameters,String>> PARAMS_SETTER_MAP;

	static {
		// Sized for its six entries.
		Map<String,BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(6);
		// Integer.parseInt throws NumberFormatException for text such as "abc" before the setter's
		// own check runs.
		tempReferenceMap.put(NEAREST_NEIGHBOURS, (algoParams, value) ->{
			((WVCSAPParameters)algoParams).setNearestNeighbours(Integer.parseInt(value));
		});
		tempReferenceMap.put(TRAIN_COLUMNS, (algoParams, value) ->{
			((WVCSAPParameters)algoParams).setTrainColumns(value);
		});
		// This key and "topN" have no constants and are spelled out inline.
		tempReferenceMap.put("callbackURL", (algoParams, value) ->{
			((WVCSAPParameters)algoParams).setCallbackURL(value);
		});
		// The value is JSON array text; for example ["  a ", "b"] becomes the list a, b after
		// trimming, and a non-string element fails the cast with ClassCastException.
		tempReferenceMap.put(SITE_LIST, (algoParams,paramValue) ->{
			JSONArray jsonArray = new JSONArray(paramValue);
			List<String> list =new ArrayList<>();
			jsonArray.forEach(element -> {
				String item = (String)element;
				list.add(item.trim());
			});
			
			((WVCSAPParameters)algoParams).setSiteList(list);
		
		});
		tempReferenceMap.put(MULTI_LABEL_DATA, (algoParams, value) ->{
			((WVCSAPParameters)algoParams).setMultiLabelData(Boolean.parseBoolean(value));
		});
		tempReferenceMap.put("topN", (algoParams, value) ->{
			((WVCSAPParameters)algoParams).setTopN(Integer.parseInt(value));
		});
		// Read-only after class initialisation, so every caller sees the same six setters.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}


	public JSONObject toJSON() {
		JSONObject algoParams = new JSONObject();
		// nearestNeighbours is written as a string and siteList as JSON array text, matching what
		// the setters parse; callbackURL is not written.
		algoParams.put(NEAREST_NEIGHBOURS, String.valueOf(nearestNeighbours));
		algoParams.put(TRAIN_COLUMNS, trainColumns);
		algoParams.put(SITE_LIST,new JSONArray(siteList).toString());
		algoParams.put(MULTI_LABEL_DATA,multiLabelData);
		algoParams.put("topN",topN);
		
		return algoParams;
	}

	public String toString() {
		return toJSON().toString();
	}
}
