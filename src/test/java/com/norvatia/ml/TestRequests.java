package com.norvatia.ml;

import com.norvatia.ml.wrapper.Main;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runs requests the way the start does: every executor created once, each request through Main.run.
 */
public class TestRequests {

	private static Map<Algorithm, Executor> executors;

	public static synchronized String run(String request) throws MLException {
		if (executors == null) {
			executors = Main.createExecutors();
		}
		return Main.run(new JSONObject(request), executors).toString();
	}
}
