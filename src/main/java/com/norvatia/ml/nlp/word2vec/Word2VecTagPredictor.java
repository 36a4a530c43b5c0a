package com.norvatia.ml.nlp.word2vec;

import com.norvatia.ml.algo.clustering.wvcsnlp.Word2Vec50D;
import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks, from the shipped list of common tags, the tags whose word vectors lie nearest to the
 * average vector of a set of keywords.
 */
public class Word2VecTagPredictor {

	private static final int MAX_CATEGORIES = 3;

	private static Map<String, double[]> tagVectors;

	/**
	 * Reads the common tags, one a line, and looks up their vectors; needs Word2Vec50D loaded.
	 */
	public static void init() throws MLException {
		Map<String, double[]> vectors = new LinkedHashMap<>();
		try {
			for (String tag : Files.readAllLines(Paths.get(NLPFiles.COMMON_TAGS_PATH))) {
				double[] vector = NLPUtils.isValidString(tag) ? Word2Vec50D.getVector(tag.trim()) : null;
				if (vector != null) {
					vectors.put(tag.trim(), vector);
				}
			}
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Common tags file not found", e);
		}
		tagVectors = vectors;
	}

	/**
	 * The nearest tags, most similar first; empty when no keyword has a vector.
	 */
	public static List<String> getCategoryForKeywords(Set<String> keywords) throws MLException {
		List<double[]> keywordVectors = new LinkedList<>();
		for (String keyword : keywords) {
			double[] vector = Word2Vec50D.getVector(keyword);
			if (vector != null) {
				keywordVectors.add(vector);
			}
		}
		if (keywordVectors.isEmpty()) {
			return new ArrayList<>();
		}
		double[] average = MathUtils.vectorAvg(keywordVectors);
		Map<String, Double> similarities = new LinkedHashMap<>();
		tagVectors.forEach((tag, vector) -> similarities.put(tag, MathUtils.cosineSimilarity(average, vector)));

		List<String> categories = new ArrayList<>();
		for (Map.Entry<String, Double> entry : NLPUtils.sortByValue(similarities).entrySet()) {
			if (entry.getValue() <= 0 || categories.size() == MAX_CATEGORIES) {
				break;
			}
			categories.add(entry.getKey());
		}
		return categories;
	}
}
