/*
 * Sends language detection requests through TestRequests and checks each answer. An answer is an
 * object mapping language code to score, or {"":0} when no language can be given.
 */
package com.norvatia.ml.algo.jlanguagedetection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.TestRequests;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JLanguageDetectionTest {

	private static JSONArray detect(String... texts) throws MLException {
		return new JSONArray(TestRequests.run("{'algorithm': 'languagedetection', 'input': " + new JSONArray(texts) + "}"));
	}

	private static String top(JSONObject prediction) {
		// Takes the code with the highest score; get() throws if the object is empty.
		return prediction.keySet().stream().max((a, b) -> Double.compare(prediction.getDouble(a), prediction.getDouble(b))).get();
	}

	@Test
	void detectsLanguagesOfEachModel() throws MLException {
		// One sentence each in English, French, Russian and Chinese, answered in input order.
		JSONArray predictions = detect("My email inbox is full of spam messages.", "Le magasin est fermé le dimanche matin.",
				"Я не могу открыть свою почту сегодня.", "我的电脑今天不能上网。");
		String[] expected = { "en", "fr", "ru", "zh-cn" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], top(predictions.getJSONObject(i)), predictions.get(i).toString());
		}
	}

	@Test
	void specialSentencesAndOverrides() throws MLException {
		JSONArray predictions = detect("!!! 123", "https://www.example.com/help", "john.doe@example.com", "MERCI");
		for (int i = 0; i < 3; i++) {
			// Text of only punctuation and digits, a URL and an email address each give the empty
			// code with score 0.
			assertEquals("{\"\":0}", predictions.get(i).toString());
		}
		// The single word MERCI is answered as French with score 1.
		assertEquals("{\"fr\":1}", predictions.get(3).toString());
	}

	@Test
	void fullWidthPunctuationAndLineBreaksAreNormalised() throws MLException {
		// Left as they are, these would not be punctuation only, and the line break would end
		// fastText's input early.
		assertEquals("{\"\":0}", detect("！？（１２３）").get(0).toString());
		assertEquals("en", top(detect("The printer\nis broken again and needs\r\na new toner cartridge.").getJSONObject(0)));
	}

	@Test
	void emptyTextIsBadRequest() {
		// Whitespace alone is refused as BAD_REQUEST, unlike punctuation-only text, which gets an
		// answer.
		assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> detect(" ")).getStatusCode());
	}

	@Test
	void keywordCleanTextKeepsEnglishSentencesOnly() throws MLException {
		String keywords = TestRequests.run("{'algorithm': 'keywordextraction', 'modelType': 'ONLY_VALID_KEYWORDS', 'algorithmParameters': {'cleanText': true},"
				+ " 'input': ['The printer needs a new toner cartridge. La imprimante du bureau ne fonctionne plus depuis ce matin.']}");
		// cleanText drops the French sentence, so keywords come only from the English one.
		assertEquals("[\"printer\",\"toner cartridge\"]", keywords);
	}
}
