package com.norvatia.ml.wrapper.util;

import java.util.List;

public class MathUtils {

	public static double cosineSimilarity(double[] vecA, double[] vecB) {
		double dot = 0, normA = 0, normB = 0;
		for (int i = 0; i < vecA.length; i++) {
			dot += vecA[i] * vecB[i];
			normA += vecA[i] * vecA[i];
			normB += vecB[i] * vecB[i];
		}
		return dot / (Math.sqrt(normA) * Math.sqrt(normB));
	}

	/**
	 * Component-wise average of vectors of one length.
	 */
	public static double[] vectorAvg(List<double[]> vectors) {
		double[] avg = new double[vectors.get(0).length];
		for (double[] vector : vectors) {
			for (int i = 0; i < avg.length; i++) {
				avg[i] += vector[i] / vectors.size();
			}
		}
		return avg;
	}

	/**
	 * Rounds to two decimals, so that repeated steps of 0.05 land exactly on their values.
	 */
	public static double parseDouble(double value) {
		return Math.round(value * 100.0) / 100.0;
	}
}
