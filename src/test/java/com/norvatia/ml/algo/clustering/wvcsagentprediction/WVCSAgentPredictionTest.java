package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.TestRequests;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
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

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Puts the example tickets in storage as the data zip of the model. */
	private static void storeData(String modelId) throws IOException {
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

			assertEquals("failure", train("no-data", port).getString("status"));
		} finally {
			receiver.stop(0);
		}
		JSONArray answers = new JSONArray(request("agents", "QUERY", "'input': ["
				+ "{'id': 'q1', 'subject': 'Printer jam', 'description': 'Paper is stuck in the printer tray', 'category': 'printer'},"
				+ "{'id': 'q2', 'subject': 'Spam', 'description': 'My mailbox is full of spam emails', 'category': 'email'},"
				+ "{'id': 'q3', 'subject': 'VPN down', 'description': 'The vpn connection to the network fails', 'category': 'network'}]"));
		String[] expected = { "alice", "bob", "carol" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], answers.getJSONObject(i).getJSONArray("q" + (i + 1)).getString(0));
		}
		assertEquals(42, new JSONObject(request("agents", "REMOVE", "'algorithmParameters': {'siteList': ['1-alice', '2-alice']}")).getInt("recordCount"));
	}

	@Test
	void failedCallbackIsRetriedOnceTheReceiverAnswers() throws Exception {
		storeData("retry");
		int port = freePort();
		assertEquals("queued", new JSONObject(request("retry", "TRAIN", "'callbackURL': 'http://127.0.0.1:" + port + "/done'")).getString("status"));
		long deadline = System.currentTimeMillis() + 60000;
		while (Redis.getCluster().zcard(WVCSAPJobProcessor.CALL_FAILED_SET) == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(1, Redis.getCluster().zcard(WVCSAPJobProcessor.CALL_FAILED_SET));

		HttpServer receiver = startReceiver(port);
		try {
			Redis.getCluster().del("callback.last.retry{wvcs}");
			new WVCSAPCallBackRetry().run();
			JSONObject result = new JSONObject(CALLBACKS.poll(10, TimeUnit.SECONDS)[1]);
			assertEquals("success", result.getString("status"));
			assertEquals("retry", result.getString("modelId"));
			assertEquals(0, Redis.getCluster().zcard(WVCSAPJobProcessor.CALL_FAILED_SET));
		} finally {
			receiver.stop(0);
		}
	}

	@Test
	void predictScoresTheHeldOutTenth() {
		HashMap<String, int[]> model = new HashMap<>();
		for (int i = 10; i < 30; i++) {
			model.put(i + "-" + (i % 2 == 0 ? "a,b" : "c"), i % 2 == 0 ? new int[] { 0, 10000, 0 } : new int[] { 0, 0, 10000 });
		}
		HashMap<String, int[]> held = new HashMap<>();
		assertEquals(100.0, WVCSAgentPrediction.predict(model, held, 3, true, ","));
		assertEquals(2, held.size());
		assertEquals(18, model.size());

		HashMap<String, int[]> small = new HashMap<>();
		for (int i = 1; i <= 9; i++) {
			small.put(i + "-a", new int[] { 0, 10000, 0 });
		}
		assertEquals(-1.0, WVCSAgentPrediction.predict(small, new HashMap<>(), 3, false, ","));
	}

	@Test
	void findKthLargestAndBadParameters() {
		assertEquals(5, WVCSAgentPrediction.findKthLargest(new int[] { 5, 1, 9, 3 }, 2));
		assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> new WVCSAPParameters(new JSONObject("{'nearestNeighbours': 0}"))).getStatusCode());
	}
}
