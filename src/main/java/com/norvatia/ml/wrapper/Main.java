/*
 * Works as two commands. A request file builds every executor up front, which loads the data of
 * every algorithm, then runs the one request. The exit code is 0 on success, 1 on an MLException
 * (whose status and message are printed to standard output), and 2 on bad usage. serve starts
 * background work and returns.
 */
package com.norvatia.ml.wrapper;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.wvcsagentprediction.WVCSAPCallBackRetry;
import com.norvatia.ml.algo.clustering.wvcsagentprediction.WVCSAPJobProcessor;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start. `java -jar <jar> request.json` creates the executor of every algorithm, runs the one
 * request through the executor of the algorithm it names and prints the response.
 * `java -jar <jar> serve` runs the agent prediction job processor and its callback retry.
 */
public class Main {

	public static void main(String[] args) throws IOException {
		// Exactly one argument is accepted: either the word serve or the path of a request file.
		if (args.length != 1) {
			System.err.println("usage: java -jar <jar> (request.json | serve)");
			System.exit(2);
		}
		try {
			if (args[0].equals("serve")) {
				serve();
			} else {
				JSONObject request = new JSONObject(Files.readString(Paths.get(args[0])));
				// Every executor is built even though only one is used, so every algorithm's files
				// must be present.
				System.out.println(run(request, createExecutors()));
				System.exit(0);
			}
		} catch (MLException e) {
			// Only MLException is caught here; other exceptions, such as bad JSON or an unknown
			// method name, end the program with a stack trace.
			System.out.println(e.getStatusCode() + ": " + e.getMessage());
			System.exit(1);
		}
	}

	public static Map<Algorithm, Executor> createExecutors() throws MLException {
		Map<Algorithm, Executor> executors = new EnumMap<>(Algorithm.class);
		for (Algorithm algorithm : Algorithm.values()) {
			executors.put(algorithm, algorithm.createExecutor());
		}
		return executors;
	}

	/**
	 * Runs one request through the executor of the algorithm it names.
	 */
	public static QueryResponse run(JSONObject request, Map<Algorithm, Executor> executors) throws MLException {
		Algorithm algorithm = Algorithm.getAlgorithm(request.getString("algorithm"));
		// A request without algorithmParameters gets an empty object, so the parameter factories
		// always receive a JSON object.
		JSONObject algorithmParamsJson = request.optJSONObject("algorithmParameters", new JSONObject());
		if (request.has("callbackURL")) {
			// The callback URL sits at the top level of the request but is copied into the
			// parameters, where WVCSAPExecutor reads it through getCallbackURL.
			algorithmParamsJson.put("callbackURL", request.getString("callbackURL"));
		}
		List<String> input = null;
		JSONArray inputArray = request.optJSONArray("input");
		if (inputArray != null) {
			input = new ArrayList<>();
			for (Object item : inputArray) {
				// Each item is turned into text, so an object item such as {"subject":"x"} becomes
				// its JSON text; without an input array the list stays null.
				input.add(item.toString());
			}
		}
		ModelKey modelKey = new ModelKey(algorithm, request.optString("zuid", null), request.optString("modelId", null));
		// Every algorithm gets a WVCSData. The defaults are delimiter "," and method QUERY, and
		// the method is upper-cased, so "train" selects TRAIN; a name outside the four throws
		// IllegalArgumentException.
		WVCSData data = new WVCSData(modelKey, input, request.optString("filePath", null),
				request.optBoolean("columnNameSpecified"), request.optString("delimeter", ","),
				Method.valueOf(request.optString("method", "QUERY").toUpperCase()));
		// The model type defaults to "NONE" when the request has none.
		return executors.get(algorithm).execute(data, algorithm.createParameters(algorithmParamsJson),
				request.optString("modelType", "NONE"));
	}

	private static void serve() throws MLException {
		// Building the executor loads the stop words and word vectors into shared static fields
		// before the job processor starts using them.
		Algorithm.WVCS_AGENT_PREDICTOR.createExecutor();
		WVCSAPJobProcessor.init();
		// The period is in milliseconds, 60000 by default. The first retry runs one period after
		// start, and the next ones follow one period apart.
		long period = Long.parseLong(Configuration.getString("ml.callback.retry.period", "60000"));
		// The Timer runs on its own non-daemon thread, so the process keeps running after main
		// returns.
		new Timer().schedule(new WVCSAPCallBackRetry(), period, period);
	}
}
