/*
 * Tests the wvcsnlp algorithm through requests for its default, Standard and multi use cases, then
 * calls predict, findKthLargest and the parameter class directly. Each request first deletes the
 * model's local folder, so every UPDATE or QUERY depends on what the previous request stored for
 * the same model id, and the steps within a test rely on the order written.
 */
package com.norvatia.ml.algo.clustering.wvcsnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.TestRequests;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WVCSNLPTest {

	/**
	 * Runs a request for the test model, after dropping its local folder as a new process would
	 * have none.
	 */
	private static String request(String modelId, String method, String fields) throws MLException {
		FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
		// Models live under zuid test; the single-quoted JSON string is accepted by org.json.
		return TestRequests.run("{'algorithm': 'wvcsnlp', 'zuid': 'test', 'modelId': '" + modelId + "', 'method': '" + method + "', " + fields + "}");
	}

	@Test
	void defaultUseCaseTrainsUpdatesAndQueries() throws Exception {
		JSONObject trained = new JSONObject(request("default-test", "TRAIN", "'filePath': 'examples/wvcsnlp-default.txt', 'columnNameSpecified': true, 'algorithmParameters': {'nearestNeighbours': 3}"));
		assertEquals(24, trained.getInt("recordCount"));
		assertEquals(100.0, trained.getDouble("Accuracy"));

		Path update = Files.createTempFile("update", ".txt");
		// Rows are label;text. Of these four rows the count grows by two, from 24 to 26.
		Files.write(update, List.of("5;no known word here", "1;Slow and wrong, a bad complaint", "0;Excellent and perfect, I am happy", "1;"));
		assertEquals(26, new JSONObject(request("default-test", "UPDATE", "'filePath': '" + update + "'")).getInt("recordCount"));
		// UPDATE needs a stored model, so an id that was never trained fails.
		assertThrows(MLException.class, () -> request("no-such-model", "UPDATE", "'filePath': '" + update + "'"));

		JSONArray answers = new JSONArray(request("default-test", "QUERY", "'algorithmParameters': {'nearestNeighbours': 3},"
				+ " 'input': ['The error is back and the problem is not fixed', 'Thanks, it works fine and I am happy', 'Pizza and cheese for dinner']"));
		assertEquals("1", answers.getJSONObject(0).getString("Result"));
		assertEquals("0", answers.getJSONObject(1).getString("Result"));
		// The unrelated third text comes back UNKNOWN rather than as a label.
		assertEquals("UNKNOWN", answers.getJSONObject(2).getString("Result"));
	}

	@Test
	void tiedVotersWidenOnlyTheirOwnQuery() throws Exception {
		Path rows = Files.createTempFile("tie", ".txt");
		Files.write(rows, List.of("1;printer toner error", "1;printer toner error", "0;email spam", "1;email error", "0;football match goal"));
		request("tie-test", "TRAIN", "'filePath': '" + rows + "', 'algorithmParameters': {'nearestNeighbours': 1}");
		// The first query ties two voters; the second has one nearest neighbour, labelled 0.
		JSONArray answers = new JSONArray(request("tie-test", "QUERY", "'algorithmParameters': {'nearestNeighbours': 1}, 'input': ['printer toner', 'spam']"));
		// Only the second answer is checked. The first query's tie must not widen the neighbour
		// search of the second, which stays a single voter at confidence 100.
		assertEquals("0", answers.getJSONObject(1).getString("Result"));
		assertEquals("100", answers.getJSONObject(1).getString("Confidence"));
	}

	@Test
	void standardUseCaseGivesNearestIdsOfTheQueryType() throws MLException {
		String rows = new JSONArray(List.of(
				new JSONObject("{'id': 1, 'text': 'The printer shows a paper jam', 'type': 'incident'}").toString(),
				new JSONObject("{'id': 2, 'text': 'Need toner and paper for the printer', 'type': 'request'}").toString(),
				new JSONObject("{'id': 3, 'text': 'Mailbox full of spam messages', 'type': 'incident'}").toString())).toString();
		// Standard input rows are JSON strings with id, text and type, and all three are counted.
		assertEquals(3, new JSONObject(request("standard-test", "TRAIN", "'algorithmParameters': {'usecaseName': 'Standard'}, 'input': " + rows)).getInt("recordCount"));

		String query = "'input': [{'id': 'q', 'text': 'printer paper', 'type': 'incident'}], 'algorithmParameters': {'usecaseName': 'Standard', 'nearestNeighbours': 2, 'topk': 2";
		// Without filter, the two nearest ids are returned whatever their type.
		assertEquals(Set.of("1", "2"), new JSONArray(request("standard-test", "QUERY", query + "}")).getJSONObject(0).getJSONObject("Result").keySet());
		// With filter, only rows of the query's type stay: id 2 is a request, so only 1 remains.
		assertEquals(Set.of("1"), new JSONArray(request("standard-test", "QUERY", query + ", 'filter': true}")).getJSONObject(0).getJSONObject("Result").keySet());
	}

	@Test
	void multiLabelUseCaseGivesTopValuesPerLabel() throws Exception {
		// A training that fails on its second row leaves no labels behind for the next one.
		Path broken = Files.createTempFile("broken", ".txt");
		Files.write(broken, List.of("{'id': 1, 'subject': 'vpn', 'description': 'router down', 'queue': 'net'}", "{'id': 2, 'description': 'no subject', 'queue': 'net'}"));
		// The second row has no subject, so training fails with the raw JSONException rather than
		// an MLException.
		assertThrows(JSONException.class, () -> request("multi-test", "TRAIN", "'filePath': '" + broken + "', 'algorithmParameters': {'usecaseName': 'multi'}"));

		JSONObject trained = new JSONObject(request("multi-test", "TRAIN", "'filePath': 'examples/wvcsnlp-multi.txt', 'algorithmParameters': {'usecaseName': 'multi', 'nearestNeighbours': 3}"));
		assertEquals(22, trained.getInt("recordCount"));
		// In this use case accuracy is reported per label, as label_Accuracy.
		assertEquals(100.0, trained.getDouble("priority_Accuracy"));

		String query = "'input': [{'id': 'q', 'subject': 'vpn', 'description': 'The wifi connection to the router drops'}], 'algorithmParameters': {'usecaseName': 'multi', 'nearestNeighbours': 3";
		// requiredLabelList picks which labels to answer, each under label_Result.
		JSONObject answer = new JSONArray(request("multi-test", "QUERY", query + ", 'requiredLabelList': ['team', 'priority']}")).getJSONObject(0);
		assertEquals("[\"infrastructure\"]", answer.getJSONArray("team_Result").toString());
		assertEquals("[\"high\"]", answer.getJSONArray("priority_Result").toString());
		// The same multi query without requiredLabelList is a BAD_REQUEST.
		assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> request("multi-test", "QUERY", query + "}")).getStatusCode());
	}

	@Test
	void predictHoldsOutEveryTenthEntry() {
		HashMap<String, int[]> model = new HashMap<>();
		for (int i = 1; i <= 20; i++) {
			// Odd ids get label 1 and one vector, even ids get label 0 and another, so every
			// held-out row has a same-label match.
			model.put(i + "-" + (i % 2), i % 2 == 1 ? new int[] { 0, 10000, 0 } : new int[] { 0, 0, 10000 });
		}
		HashMap<String, int[]> held = new HashMap<>();
		assertEquals(100.0, WVCSNLP.predict(model, held, 3));
		// Two of the 20 rows, a tenth, are held out and removed from the model.
		assertEquals(2, held.size());
		assertEquals(18, model.size());

		HashMap<String, int[]> small = new HashMap<>();
		for (int i = 1; i <= 9; i++) {
			small.put(i + "-1", new int[] { 0, 10000, 0 });
		}
		// Nine rows give -1.0 instead of a score.
		assertEquals(-1.0, WVCSNLP.predict(small, new HashMap<>(), 3));

		// Rows 25 to 39 share one vector and alternate labels: one of the three held out is right.
		HashMap<String, int[]> mixed = new HashMap<>();
		for (int i = 10; i < 40; i++) {
			// Rows 10 to 24 are label 1. From 25 on the label alternates, 1 on even ids and 0 on
			// odd ones.
			mixed.put(i + "-" + (i < 25 || i % 2 == 0 ? "1" : "0"), i < 25 ? new int[] { 0, 10000, 0 } : new int[] { 0, 0, 10000 });
		}
		Locale locale = Locale.getDefault();
		// A decimal-comma locale must not affect the rounded 33.33, one right in three.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(33.33, WVCSNLP.predict(mixed, new HashMap<>(), 3));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void findKthLargest() {
		assertEquals(5, WVCSNLP.findKthLargest(new int[] { 5, 1, 9, 3 }, 2));
		// k counts from 1, the largest, up to the array length, the smallest.
		assertEquals(9, WVCSNLP.findKthLargest(new int[] { 5, 1, 9, 3 }, 1));
		assertEquals(1, WVCSNLP.findKthLargest(new int[] { 5, 1, 9, 3 }, 4));
	}

	@Test
	void badParameterValuesAreBadRequests() {
		for (String params : new String[] { "{'nearestNeighbours': 0}", "{'distanceThreshold': 0}", "{'usecaseName': ' '}", "{'topk': -1}", "{'requiredLabelList': []}" }) {
			// params is passed as the message so that it names the failing case.
			assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> new WVCSNLPParameters(new JSONObject(params))).getStatusCode(), params);
		}
	}

	@Test
	void parametersSetOnlyTheGivenKeys() throws MLException {
		// Unknown keys are ignored and list entries are trimmed, so ' team ' becomes team.
		WVCSNLPParameters params = new WVCSNLPParameters(new JSONObject("{'nearestNeighbours': 4, 'requiredLabelList': [' team '], 'unknown': 1}"));
		assertEquals(4, params.getNearestNeighbours());
		assertEquals(List.of("team"), params.getRequiredLabels());
		// Keys that are not given keep their defaults; the threshold defaults to 0.7.
		assertEquals(0.7, params.getDistanceThreshold());
		// A toJSON round trip keeps topk.
		assertEquals(3, new WVCSNLPParameters(new WVCSNLPParameters(new JSONObject("{'topk': 3}")).toJSON()).getTopK());
	}
}
