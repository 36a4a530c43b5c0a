/*
 * Checks keyword extraction through full requests and, at the end, the RAKE scoring directly. The
 * modelType of a request sets the answer's shape: an object with keywords and categories, plain
 * keyword arrays, or ranked objects with a keyword field plus a frequency in the _WITH_FREQ type.
 * One test blanks the static wiki title cache by reflection and hides the titles file, so it
 * depends on restoring the file.
 */
package com.norvatia.ml.nlp.keywordextraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.TestRequests;
import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class KeywordExtractionTest {

	private static JSONArray extract(String modelType, String params, String... texts) throws MLException {
		// params is pasted inside the braces as it is, so callers pass JSON fragments or an empty
		// string.
		return new JSONArray(TestRequests.run("{'algorithm': 'keywordextraction', 'modelType': '" + modelType
				+ "', 'algorithmParameters': {" + params + "}, 'input': " + new JSONArray(texts) + "}"));
	}

	@Test
	void rankedKeywordsWithCategories() throws MLException {
		JSONObject result = extract("NONE", "", "The office printer shows a paper jam. The toner cartridge of the printer is empty.").getJSONObject(0);
		String keywords = result.getJSONArray("keywords").toString();
		assertTrue(keywords.contains("\"paper jam\"") && keywords.contains("\"toner cartridge\""), keywords);
		assertEquals("printer", result.getJSONArray("categories").getString(0));
	}

	@Test
	void badModelTypeAndTopNAreBadRequests() {
		// An unknown modelType and a topN that is not a number are both BAD_REQUEST.
		for (String[] request : new String[][] { { "FOO", "" }, { "RANKED_KEYWORDS", "'topN': 'ten'" } }) {
			MLException e = assertThrows(MLException.class, () -> extract(request[0], request[1], "The printer is broken."));
			assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
		}
	}

	@Test
	void higherWikiScoreRanksFirstAtEqualRakeScore() throws MLException {
		// keyboard (wiki score 250) comes first in the text, router (300) outranks it.
		JSONArray keywords = extract("RANKED_KEYWORDS", "", "The keyboard and the router.").getJSONObject(0).getJSONArray("keywords");
		assertEquals("router", keywords.getJSONObject(0).getString("keyword"));
		assertEquals("keyboard", keywords.getJSONObject(1).getString("keyword"));
	}

	@Test
	void wikiTitlesAreReadAgainAfterAFailedRead() throws Exception {
		Field cache = KeywordExtraction.class.getDeclaredField("wikiTitlesScore");
		cache.setAccessible(true);
		// Clearing the static cache forces the next request to read the titles file again.
		cache.set(null, null);
		Path titles = Paths.get(NLPFiles.WIKI_TITLE_PATH);
		Path aside = Paths.get(NLPFiles.WIKI_TITLE_PATH + ".aside");
		Files.move(titles, aside);
		try {
			assertThrows(MLException.class, () -> extract("RANKED_KEYWORDS", "", "The keyboard and the router."));
		} finally {
			// The file goes back even if the assertion fails, so later tests can still read it.
			Files.move(aside, titles);
		}
		// Passes only if the failed read left no broken cache behind.
		higherWikiScoreRanksFirstAtEqualRakeScore();
	}

	@Test
	void eachTextGetsItsAnswerAndHtmlGivesItsText() throws MLException {
		// HTML tags are stripped before extraction, and each input text gets its own array, in
		// input order.
		JSONArray answers = extract("ONLY_VALID_KEYWORDS", "", "<html><body><p>The <b>router</b> drops the wifi connection.</p></body></html>", "The laptop battery is empty.");
		assertEquals("[\"router\",\"wifi connection\"]", answers.getJSONArray(0).toString());
		assertEquals("[\"laptop battery\"]", answers.getJSONArray(1).toString());
	}

	@Test
	void maxKeywordLengthAndFrequencyModel() throws MLException {
		// With a maximum length of one word, paper jam is left out.
		assertEquals("[\"printer\"]", extract("ONLY_VALID_KEYWORDS", "'maxKeywordLength': 1", "The printer has a paper jam.").toString());
		JSONObject first = extract("RANKED_KEYWORDS_WITH_FREQ", "", "The scanner is new. The printer is old. Our printer is slow.").getJSONObject(0);
		assertEquals("printer", first.getString("keyword"));
		// printer occurs twice, more than scanner, and ranks first.
		assertEquals(2, first.getInt("frequency"));
	}

	@Test
	void rakeScoresLemmaDegreeOverFrequency() throws MLException {
		// printer: freq 2, degree 2 + 1 = 3, score 1.5; driver: freq 1, degree 2, score 2.
		Map<String, KeywordData> data = Rake.doRake(Keyword.getKeywords("The printer driver crashed. The printer stopped.", false));
		assertEquals(1.5, data.get("printer").getRakeWordScore());
		// A phrase's RAKE score is the sum of its words' scores: 1.5 + 2 = 3.5.
		assertEquals(3.5, data.get("printer driver").getRakeWordScore());
		// driver occurs only inside the phrase, so it gets no entry of its own.
		assertFalse(data.containsKey("driver"));
	}
}
