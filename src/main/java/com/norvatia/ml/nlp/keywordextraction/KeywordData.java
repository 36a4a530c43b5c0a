package com.norvatia.ml.nlp.keywordextraction;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What Rake gathers for one index keyword: its frequency, its summed word score, its length and
 * the surface forms it was seen in, the first of which names it.
 */
public class KeywordData {

	private int frequency;
	private double rakeWordScore;
	private int keywordLength;
	private final Set<String> keywords = new LinkedHashSet<>();

	public KeywordData(int frequency, double rakeWordScore) {
		this.frequency = frequency;
		this.rakeWordScore = rakeWordScore;
	}

	public void incrementFrequency() {
		frequency++;
	}

	public void incrementRakeWordScore(double wordScore) {
		rakeWordScore += wordScore;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public String getKeyword() {
		return keywords.iterator().next();
	}

	public Set<String> getKeywords() {
		return keywords;
	}

	public int getFrequency() {
		return frequency;
	}

	public double getRakeWordScore() {
		return rakeWordScore;
	}

	public int getKeywordLength() {
		return keywordLength;
	}

	public void setKeywordLength(int keywordLength) {
		this.keywordLength = keywordLength;
	}
}
