/*
 * Tests the agent predictor end to end and in pieces. TRAIN requests are only queued:
 * WVCSAPJobProcessor, started once before all tests, takes jobs from Redis and posts each result
 * to a local HttpServer, whose handler threads pass them to the test thread through CALLBACKS.
 * storeData places training data in the storage layout that FileStorageHandler reads, while QUERY
 * and REMOVE answer synchronously. CALLBACKS is shared, so a callback left over by one test would
 * be taken by the next poll.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.TestRequests;
import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the Redis cluster that .ci/start-redis starts.
 */
class WVCSAgentPredictionTest {

	/**
	 * Used both in request bodies and in the storage path, so the two must agree for a job to find
	 * its data.
	 */
	private static final String ZUID = "agent-test";

	/** Each callback as its query string and body. */
	private static final BlockingQueue<String[]> CALLBACKS = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startJobProcessor() throws Exception {
		Files.createDirectories(Paths.get(System.getProperty("user.home")));
		// The executors load the stop words and word vectors that the job processor uses.
		TestRequests.run("{'algorithm': 'languagedetection', 'input': ['ok']}");
		WVCSAPJobProcessor.init();
	}

	/**
	 * Every path is accepted; each call is recorded, then answered with status 200 and no body,
	 * which is what the -1 length means.
	 */
	private static HttpServer startReceiver(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			CALLBACKS.add(new String[] { exchange.getRequestURI().getQuery(), new String(exchange.getRequestBody().readAllBytes()) });
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Port 0 lets the system pick a free port. The socket closes again, so the port is only likely
	 * to stay free until the receiver binds it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Puts the example tickets in storage as the data zip of the model. */
	private static void storeData(String modelId) throws IOException {
		// Mirrors FileStorageHandler's layout: storage dir, zuid, model id, data.zip.
		Path zip = Paths.get(System.getProperty("ml.storage.dir"), ZUID, modelId, "data.zip");
		Files.createDirectories(zip.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("tickets.json"));
			Files.copy(Paths.get("examples/agent/tickets.json"), out);
		}
	}

	private static String request(String modelId, String method, String fields) throws MLException {
		return TestRequests.run("{'algorithm': 'wvcsagentpredictor', 'zuid': '" + ZUID + "', 'modelId': '" + modelId + "', 'method': '" + method + "', " + fields + "}");
	}

	/**
	 * Waits up to 60 seconds for the next callback and fails if none comes. It checks that the
	 * query carries the signature, then returns the JSON body.
	 */
	private static JSONObject train(String modelId, int port) throws Exception {
		assertEquals("queued", new JSONObject(request(modelId, "TRAIN", "'callbackURL': 'http://127.0.0.1:" + port + "/done'")).getString("status"));
		String[] callback = CALLBACKS.poll(60, TimeUnit.SECONDS);
		assertNotNull(callback, "no callback");
		assertTrue(callback[0].startsWith("iscsignature="), callback[0]);
		return new JSONObject(callback[1]);
	}

	@Test
	void trainsThroughTheQueueThenQueriesAndRemoves() throws Exception {
		storeData("agents");
		int port = freePort();
		HttpServer receiver = startReceiver(port);
		try {
			JSONObject result = train("agents", port);
			assertEquals("success", result.getString("status"));
			assertEquals(44, result.getInt("recordCount"));
			assertEquals(100.0, result.getDouble("Accuracy"));

			// No data.zip was stored for no-data, so its job fails but still reports through the
			// callback.
			assertEquals("failure", train("no-data", port).getString("status"));
		} finally {
			receiver.stop(0);
		}
		// The receiver is already stopped, because QUERY answers in its response and not by
		// callback.
		JSONArray answers = new JSONArray(request("agents", "QUERY", "'input': ["
				+ "{'id': 'q1', 'subject': 'Printer jam', 'description': 'Paper is stuck in the printer tray', 'category': 'printer'},"
				+ "{'id': 'q2', 'subject': 'Spam', 'description': 'My mailbox is full of spam emails', 'category': 'email'},"
				+ "{'id': 'q3', 'subject': 'VPN down', 'description': 'The vpn connection to the network fails', 'category': 'network'}]"));
		String[] expected = { "alice", "bob", "carol" };
		for (int i = 0; i < expected.length; i++) {
			// Answers follow input order; each is an object keyed by query id, whose array starts
			// with the top technician.
			assertEquals(expected[i], answers.getJSONObject(i).getJSONArray("q" + (i + 1)).getString(0));
		}
		// Removing the two listed ids, written as id-technician, leaves 44 - 2 = 42 records.
		assertEquals(42, new JSONObject(request("agents", "REMOVE", "'algorithmParameters': {'siteList': ['1-alice', '2-alice']}")).getInt("recordCount"));
	}

	@Test
	void jobsWithoutJsonOrCallbackUrlDoNotBlockTheNextJob() throws Exception {
		// A job that is not JSON and a queued job with no callbackURL sit ahead of the real one.
		// The test passes only if the processor moves past both and delivers after-broken's
		// callback.
		Redis.getCluster().lpush(WVCSAPJobProcessor.WAIT_QUEUE, "not a json job");
		assertEquals("queued", new JSONObject(request("no-callback", "TRAIN", "'delimeter': ','")).getString("status"));
		storeData("after-broken");
		int port = freePort();
		HttpServer receiver = startReceiver(port);
		try {
			assertEquals("success", train("after-broken", port).getString("status"));
		} finally {
			receiver.stop(0);
		}
	}

	@Test
	void hyphenatedIdsKeepTheirTechnician() throws Exception {
		HashMap<String, int[]> model = new HashMap<>();
		for (String row : Files.readAllLines(Paths.get("examples/agent/tickets.json"))) {
			JSONObject ticket = new JSONObject(row);
			// Keys of the form t-id-technician carry an extra hyphen; the query below must still
			// resolve the technician, bob.
			model.put("t-" + ticket.getString("id") + "-" + ticket.getString("technician"), new VectorExtractionTask(row).call());
		}
		// The map is written straight to the local model file, so neither training nor a storage
		// fetch is involved.
		KryoWrapper.objectToFile(MLFiles.getModelModelFolderPath("hyphen") + File.separator + FileUtils.Filename.MAPMODEL.getName(), model);
		WVCSData query = new WVCSData(null, new ArrayList<>(List.of("{'id': 'q-1', 'subject': 'Spam', 'description': 'My mailbox is full of spam emails', 'category': 'email'}")), null, false, ",", Method.QUERY);
		JSONArray answer = new JSONArray(WVCSAgentPrediction.runModel(query, new WVCSAPParameters(new JSONObject("{'topN': 1}")), "hyphen").toString());
		assertEquals("[\"bob\"]", answer.getJSONObject(0).getJSONArray("q-1").toString());
		assertEquals(100.0, WVCSAgentPrediction.predict(model, new HashMap<>(), 5, false, ","));
	}

	@Test
	void failedCallbackIsRetriedOnceTheReceiverAnswers() throws Exception {
		storeData("retry");
		int port = freePort();
		// The second job has no data, so its callback is a failure; both callbacks fail at first.
		for (String modelId : new String[] { "retry", "retry-no-data" }) {
			// Nothing listens on the port yet, so both callbacks fail and should land in
			// CALL_FAILED_SET.
			assertEquals("queued", new JSONObject(request(modelId, "TRAIN", "'callbackURL': 'http://127.0.0.1:" + port + "/done'")).getString("status"));
		}
		// Polls every 200 ms, for up to a minute, until both failures are recorded.
		long deadline = System.currentTimeMillis() + 60000;
		while (Redis.getCluster().zcard(WVCSAPJobProcessor.CALL_FAILED_SET) < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(2, Redis.getCluster().zcard(WVCSAPJobProcessor.CALL_FAILED_SET));

		HttpServer receiver = startReceiver(port);
		try {
			// The {wvcs} part is a Redis Cluster hash tag, which keeps the key in the same slot as
			// other keys sharing that tag.
			Redis.getCluster().del("callback.last.retry{wvcs}");
			new WVCSAPCallBackRetry().run();
			Set<String> statuses = new HashSet<>();
			for (int i = 0; i < 2; i++) {
				JSONObject result = new JSONObject(CALLBACKS.poll(10, TimeUnit.SECONDS)[1]);
				statuses.add(result.optString("modelId") + ":" + result.getString("status"));
			}
			// The failure callback carries no modelId, so optString gives an empty string and the
			// entry reads :failure.
			assertEquals(Set.of("retry:success", ":failure"), statuses);
			assertEquals(0, Redis.getCluster().zcard(WVCSAPJobProcessor.CALL_FAILED_SET));
		} finally {
			receiver.stop(0);
		}
	}

	@Test
	void predictScoresTheHeldOutTenth() {
		HashMap<String, int[]> model = new HashMap<>();
		for (int i = 10; i < 30; i++) {
			// Twenty rows, ids 10 to 29: even ids are labelled a,b with one vector and odd ids c
			// with another, so each held-out row has an exact same-label neighbour.
			model.put(i + "-" + (i % 2 == 0 ? "a,b" : "c"), i % 2 == 0 ? new int[] { 0, 10000, 0 } : new int[] { 0, 0, 10000 });
		}
		HashMap<String, int[]> held = new HashMap<>();
		assertEquals(100.0, WVCSAgentPrediction.predict(model, held, 3, true, ","));
		// A tenth of the 20 rows, 2, moves from model into held, leaving 18.
		assertEquals(2, held.size());
		assertEquals(18, model.size());

		HashMap<String, int[]> small = new HashMap<>();
		for (int i = 1; i <= 9; i++) {
			small.put(i + "-a", new int[] { 0, 10000, 0 });
		}
		// With nine rows the result is -1.0 rather than a percentage.
		assertEquals(-1.0, WVCSAgentPrediction.predict(small, new HashMap<>(), 3, false, ","));

		// Held out: one "a" row, right, and two rows of labels seen nowhere else, wrong.
		HashMap<String, int[]> mixed = new HashMap<>();
		for (int i = 10; i < 40; i++) {
			// Rows 10 to 24 are labelled a with one vector, and rows 25 to 39 get the one-off
			// labels b25 to b39 with another.
			mixed.put(i + "-" + (i < 25 ? "a" : "b" + i), i < 25 ? new int[] { 0, 10000, 0 } : new int[] { 0, 0, 10000 });
		}
		Locale locale = Locale.getDefault();
		// A locale with a decimal comma must not change the rounded result: one right out of three
		// held out is 33.33.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(33.33, WVCSAgentPrediction.predict(mixed, new HashMap<>(), 3, false, ","));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void findKthLargestAndBadParameters() {
		assertEquals(5, WVCSAgentPrediction.findKthLargest(new int[] { 5, 1, 9, 3 }, 2));
		// Zero nearest neighbours is refused as BAD_REQUEST when the parameters are built.
		assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> new WVCSAPParameters(new JSONObject("{'nearestNeighbours': 0}"))).getStatusCode());
	}
}
