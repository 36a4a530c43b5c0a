/*
 * Scores keyword phrases RAKE-style from their lemmas. getRakeData first tallies, for each lemma
 * across all phrases, its occurrence count and the summed lengths of the phrases it appears in.
 * doRake then scores each phrase as the sum of degree over frequency for its lemmas. Phrases that
 * share the same lemma string are merged into one KeywordData.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class Rake {

	private static final int DEFAULT_FREQUENCY = 1;

	/**
	 * Example: a lemma seen in phrases of lengths 2 and 3 has frequency 2 and degree 5, so it adds
	 * 2.5 to each phrase containing it. The lookups rely on getRakeData having registered each
	 * lemma from this same list.
	 */
	public static Map<String, KeywordData> doRake(LinkedList<Keyword> keywords) throws MLException {

		Map<String, RakeData> rakeData = getRakeData(keywords);
		Map<String, KeywordData> keywordData = new LinkedHashMap<>();

		for (Keyword keyword : keywords) {
			double wordScore = 0;
			String indexKeyword = "";

			for (String lemma : keyword.getLemma()) {
				int freq = rakeData.get(lemma).getFreq();
				double degree = rakeData.get(lemma).getDegree();
				wordScore += (degree / freq);

				indexKeyword += " " + lemma;
			}

			indexKeyword = indexKeyword.trim();
			// Drops one trailing punctuation character, so "data." and "data" share a key.
			if (!indexKeyword.isEmpty() && indexKeyword.matches(".*[\\p{Punct}]$")) {
				indexKeyword = indexKeyword.substring(0, indexKeyword.length() - 1);
			}

			KeywordData data;
			// A repeated key adds to the existing frequency and score but keeps the keyword length
			// of its first occurrence; every surface form is still recorded.
			if (keywordData.containsKey(indexKeyword)) {
				data = keywordData.get(indexKeyword);
				data.incrementFrequency();
				data.incrementRakeWordScore(wordScore);

			} else {
				data = new KeywordData(DEFAULT_FREQUENCY, wordScore);
				data.setKeywordLength(keyword.getKeyLength());
			}

			data.addKeyword(keyword.getKeyword());
			keywordData.put(indexKeyword, data);
		}

		return keywordData;
	}

	private static Map<String, RakeData> getRakeData(LinkedList<Keyword> keywords) {
		Map<String, RakeData> rakeData = new LinkedHashMap<>();

		for (Keyword keyword : keywords) {
			for (String lemma : keyword.getLemma()) {

				// A lemma repeated within one phrase counts once per occurrence, in both frequency
				// and degree.
				double degree = keyword.getKeyLength();

				RakeData data;

				if (rakeData.containsKey(lemma)) {
					data = rakeData.get(lemma);
					data.incrementFreq();
					data.incrementDegree(degree);
				} else {
					data = new RakeData(DEFAULT_FREQUENCY, degree);
				}

				rakeData.put(lemma, data);
			}
		}

		return rakeData;
	}

	private static class RakeData {
		private int freq;
		private double degree;

		public RakeData(int freq, double degree) {
			this.freq = freq;
			this.degree = degree;
		}

		public int getFreq() {
			return freq;
		}

		public double getDegree() {
			return degree;
		}

		public void incrementFreq() {
			freq++;
		}

		public void incrementDegree(double degree) {
			this.degree += degree;
		}
	}
}
