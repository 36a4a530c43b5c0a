/*
 * Extracts keywords from a document and returns them as JSON in one of five shapes chosen by
 * KEModels. getKeywords can first keep only the sentences detected as English. It then asks
 * Keyword for candidate phrases and either returns them as plain strings or passes them through
 * Rake.doRake and filterKeywords. The frequency model sorts the filtered entries by count. The
 * other ranked models go through rankKeywords, which orders candidates by a title-score table
 * loaded once into the shared static wikiTitlesScore, before formatting the top entries.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.algo.jlanguagedetection.JLanguageDetection;
import com.norvatia.ml.nlp.textprocessor.SentenceDetector;
import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.nlp.word2vec.Word2VecTagPredictor;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordExtraction {

	/**
	 * Rank multiplier for the first candidate in title-score order; each later accepted candidate
	 * gets RANK_DIFF less, down to the MIN_KEY_RANK floor.
	 */
	private static final double MAX_KEY_RANK = 1.0;
	private static final double MIN_KEY_RANK = 0.1;
	private static final double RANK_DIFF = 0.05;

	/**
	 * Maps a normalized title to its score; getWikiScore fills it on first use and every later
	 * call shares it.
	 */
	private static LinkedHashMap<String, Integer> wikiTitlesScore;

	public static enum KEModels {
		ONLY_VALID_KEYWORDS, RANKED_KEYWORDS, RANKED_KEYWORDS_WITH_CATEGORY, RANKED_KEYWORDS_WITH_INDEX,
		RANKED_KEYWORDS_WITH_FREQ
	};

	/**
	 * Returns an empty array when Keyword yields null. ONLY_VALID_KEYWORDS ignores topN. A topN of
	 * zero or less never matches the ++count check in the formatters, so every entry is returned.
	 */
	public static JSONArray getKeywords(String document, int maxKeyLength, int topN, boolean cleanText,
			boolean removeStopwords, KEModels modelType) throws MLException {

		if (cleanText) {
			// Keep only the sentences detected as English
			String[] sentences = SentenceDetector.doSentenceSplitting(document);
			document = "";
			for (String sentence : sentences) {
				JSONObject sentenceLangPred = JLanguageDetection.predictLanguage(sentence, 10);

				// Starting this low lets the first reported language win. A sentence with no
				// predictions keeps the empty key and is dropped. On ties the earlier key stays.
				double highestValue = Integer.MIN_VALUE;
				String highestValueKey = "";
				for (String key : sentenceLangPred.keySet()) {
					double value = sentenceLangPred.getDouble(key);
					if (value > highestValue) {
						highestValue = value;
						highestValueKey = key;
					}
				}

				if (highestValueKey.equals("en")) {
					document += sentence + " ";
				}
			}
		}

		LinkedList<Keyword> keywords = Keyword.getKeywords(document, removeStopwords);
		if (keywords == null) {
			return new JSONArray();
		}

		JSONArray response;

		if (modelType.equals(KEModels.ONLY_VALID_KEYWORDS)) {
			response = new JSONArray();
			keywords.stream().filter(keyword -> keyword.getKeyLength() <= maxKeyLength)
					.forEach(keyword -> response.put(keyword.getKeyword()));

		} else {
			// filterKeywords removes entries from the map Rake returned, so the unfiltered map no
			// longer exists after this call.
			Map<String, KeywordData> keywordsWithRakeInfo = Rake.doRake(keywords);
			Map<String, KeywordData> filteredKeywords = filterKeywords(keywordsWithRakeInfo, maxKeyLength);

			if (modelType.equals(KEModels.RANKED_KEYWORDS_WITH_FREQ)) {
				response = sortKeywordsByFreq(filteredKeywords, topN);

			} else {
				Map<String, Double> rankedKeywords = rankKeywords(filteredKeywords);

				JSONObject result;
				switch (modelType) {
				case RANKED_KEYWORDS_WITH_INDEX:
					result = getIndexKeywords(rankedKeywords.keySet(), filteredKeywords, topN);
					break;

				case RANKED_KEYWORDS_WITH_CATEGORY:
					result = getTopNKeywords(rankedKeywords.keySet(), filteredKeywords, topN, true);
					break;

				default:
					result = getTopNKeywords(rankedKeywords.keySet(), filteredKeywords, topN, false);
					break;
				}

				// Ranked models wrap their single result object in a one-element array.
				response = new JSONArray();
				response.put(result);
			}
		}

		return response;
	}

	/**
	 * Returns one nested array per input string, in input order; an MLException from any element
	 * stops the whole batch.
	 */
	public static JSONArray getKeywords(List<String> queryValueList, int maxKeyLength, int topN, boolean cleanText,
			boolean removeStopwords, KEModels model) throws MLException {

		JSONArray response = new JSONArray();
		for (int index = 0; index < queryValueList.size(); index++) {
			String queryValue = queryValueList.get(index);
			response.put(getKeywords(queryValue, maxKeyLength, topN, cleanText, removeStopwords, model));
		}

		return response;
	}

	/**
	 * Walks keys in ranked order and emits up to topN entries. It skips keywords whose lower-case
	 * form starts with a digit or is a stop word, and skipped ones do not count toward topN. The
	 * score field holds the merged frequency, not the ranked value.
	 */
	private static JSONObject getTopNKeywords(Set<String> keySet, Map<String, KeywordData> filteredKeywords, int topN,
			boolean findCommonTags) throws MLException {

		JSONArray topNKeywords = new JSONArray();
		Set<String> keywordsForCategory = new LinkedHashSet<>();

		int count = 0;
		for (String indexWord : keySet) {
			KeywordData data = filteredKeywords.get(indexWord);

			String keyword = data.getKeyword();
			if (!isValidKeyword(keyword.toLowerCase())) {
				continue;
			}

			JSONObject result = new JSONObject();
			result.put("keyword", keyword);
			result.put("score", data.getFrequency());
			topNKeywords.put(result);

			if (findCommonTags) {
				keywordsForCategory.add(keyword);
			}

			if (++count == topN) {
				break;
			}
		}

		JSONObject response = new JSONObject();
		response.put("keywords", topNKeywords);

		if (findCommonTags) {
			// The categories come from only the keywords that were kept, so skipped ones never
			// influence them.
			response.put("categories", Word2VecTagPredictor.getCategoryForKeywords(keywordsForCategory));
		}

		return response;
	}

	/**
	 * Maps each index key to its surface forms and frequency; keys with no recorded forms are
	 * skipped and do not count toward topN.
	 */
	private static JSONObject getIndexKeywords(Set<String> keySet, Map<String, KeywordData> filteredKeywords, int topN) {

		JSONObject keywordResult = new JSONObject();

		int count = 0;
		for (String indexWord : keySet) {
			KeywordData data = filteredKeywords.get(indexWord);

			Set<String> keywords = data.getKeywords();

			if (keywords.size() <= 0) {
				continue;
			}

			JSONObject result = new JSONObject();
			result.put("keywords", keywords);
			result.put("frequency", data.getFrequency());

			keywordResult.put(indexWord, result);

			if (++count == topN) {
				break;
			}
		}

		return keywordResult;
	}

	/**
	 * Orders entries by frequency through NLPUtils.sortByValue and lists the surface forms for
	 * each key; the title-score ranking is not used here.
	 */
	private static JSONArray sortKeywordsByFreq(Map<String, KeywordData> filteredKeywords, int topN) {
		Map<String, Integer> keywordsWithFreq = new LinkedHashMap<>();

		for (String indexWord : filteredKeywords.keySet()) {
			KeywordData data = filteredKeywords.get(indexWord);
			keywordsWithFreq.put(indexWord, data.getFrequency());
		}

		keywordsWithFreq = NLPUtils.sortByValue(keywordsWithFreq);

		JSONArray freqResult = new JSONArray();

		int count = 0;
		for (String indexWord : keywordsWithFreq.keySet()) {
			KeywordData data = filteredKeywords.get(indexWord);

			Set<String> wordForms = data.getKeywords();

			if (wordForms.size() <= 0) {
				continue;
			}

			JSONObject result = new JSONObject();
			result.put("keyword", data.getKeyword());
			result.put("wordForms", wordForms);
			result.put("frequency", data.getFrequency());

			freqResult.put(result);

			if (++count == topN) {
				break;
			}
		}

		return freqResult;
	}

	private static Map<String, Double> rankKeywords(Map<String, KeywordData> keywordData) throws MLException {
		Map<String, Integer> wikiScore = new LinkedHashMap<>();

		for (String indexWord : keywordData.keySet()) {
			KeywordData data = keywordData.get(indexWord);
			wikiScore.put(indexWord, getWikiScore(data.getKeyword()));
		}

		wikiScore = NLPUtils.sortByValue(wikiScore);
		Map<String, Double> rankedKeywords = new LinkedHashMap<>();
		double rank = MAX_KEY_RANK;

		for (String indexWord : wikiScore.keySet()) {
			KeywordData data = keywordData.get(indexWord);

			String processedKeyword = processKeyword(data.getKeyword());

			if (!NLPUtils.isValidString(processedKeyword)) {
				continue;
			}

			// Candidates are visited in the order sortByValue gives their title scores, and each
			// accepted one gets a smaller multiplier. For example, rake scores 4.0 and 3.0 with
			// frequencies 2 and 1 give 4.0*2*1.0 = 8.0 and 3.0*1*0.95 = 2.85. Keywords left
			// invalid by processKeyword are skipped before this and use no rank step.
			double score = (data.getRakeWordScore() * data.getFrequency()) * rank;

			if (rankedKeywords.containsKey(indexWord)) {
				score += rankedKeywords.get(indexWord);
			}

			score = MathUtils.parseDouble(score);
			rankedKeywords.put(indexWord, score);
			// Once rank equals MIN_KEY_RANK it stays there for all remaining candidates.
			rank = rank == MIN_KEY_RANK ? MIN_KEY_RANK : rank - RANK_DIFF;
			rank = MathUtils.parseDouble(rank);
		}

		rankedKeywords = NLPUtils.sortByValue(rankedKeywords);
		return rankedKeywords;
	}

	private static Map<String, KeywordData> filterKeywords(Map<String, KeywordData> keywordsWithRakeInfo,
			int maxKeyLength) {

		// Iterates over a copy of the keys because entries are removed from the map itself inside
		// the loop, which would break iteration over its own key set.
		Set<String> indexKeywords = new LinkedHashSet<>(keywordsWithRakeInfo.keySet());

		// The minimum is one occurrence per hundred candidates, by integer division. With 250
		// candidates an entry needs frequency 2. With fewer than 100 the minimum is 0, so only the
		// length limit applies.
		int minOccurance = indexKeywords.size() / 100;

		for (String indexKeyword : indexKeywords) {
			KeywordData keywordData = keywordsWithRakeInfo.get(indexKeyword);

			if (keywordData.getKeywordLength() <= maxKeyLength && keywordData.getFrequency() >= minOccurance) {
				continue;
			}

			keywordsWithRakeInfo.remove(indexKeyword);
		}

		return keywordsWithRakeInfo;
	}

	/**
	 * Any exception, including one raised while loading stop words, marks the keyword invalid
	 * instead of propagating.
	 */
	protected static boolean isValidKeyword(String keyword) {
		try {
			if (keyword.matches("^\\d+.*") || NLPUtils.getStopWords().contains(keyword)) {
				return false;
			}

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Removes characters outside the regex's allowed set and trims; rankKeywords drops keywords
	 * that leave no valid string.
	 */
	private static String processKeyword(String keyword) {
		return keyword.replaceAll("[^a-zA-Z0-9 -'._]", "").trim();
	}

	/**
	 * Loads lines of the form title,score on first use, then looks up the normalized title,
	 * defaulting to 1 when absent.
	 */
	private static int getWikiScore(String title) throws MLException {
		if (wikiTitlesScore == null) {
			wikiTitlesScore = new LinkedHashMap<>();

			try (BufferedReader wikiFileReader = new BufferedReader(new FileReader(NLPFiles.WIKI_TITLE_PATH))) {
				String data;
				while ((data = wikiFileReader.readLine()) != null) {
					String[] titleAndScore = data.split(",");
					wikiTitlesScore.put(titleAndScore[0], Integer.parseInt(titleAndScore[1]));
				}

			} catch (IOException e) {
				// Dropped, so the next call reads the file again.
				wikiTitlesScore = null;
				throw new MLException(StatusCode.BAD_REQUEST, "Wiki title file not found.", null);
			}
		}

		// For example, "New York 2020" becomes "new york" after lower-casing, turning non-letter
		// runs into spaces and trimming, then "new_york".
		title = title.toLowerCase().replaceAll("[^a-zA-Z]+", " ").trim();
		title = title.replaceAll("\\s+", "_");

		return wikiTitlesScore.getOrDefault(title, 1);
	}
}
