package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

public abstract class AlgorithmParameters {

	/**
	 * Calls the setter of each JSON key that has one, with the value as text. Keys without a
	 * setter are ignored.
	 */
	public void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson,
			Map<String, BiConsumer<AlgorithmParameters, String>> paramsSetterMap) throws MLException {
		if (algorithmParamsJson == null) {
			return;
		}
		for (String key : algorithmParamsJson.keySet()) {
			BiConsumer<AlgorithmParameters, String> setter = paramsSetterMap.get(key);
			if (setter != null) {
				setter.accept(this, algorithmParamsJson.get(key).toString());
			}
		}
	}

	public abstract JSONObject toJSON();
}
