package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.nlp.util.NLPUtils;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Makes the vector of one training row exactly as runModel makes a query's: the nouns of its
 * subject, description and category less the stop words, averaged over Word2Vec50D, scaled to unit
 * length times 10000. Null when the row has no known noun.
 */
public class VectorExtractionTask implements Callable<int[]> {

	private final String row;

	public VectorExtractionTask(String row) {
		this.row = row;
	}

	@Override
	public int[] call() throws Exception {
		JSONObject jobj = new JSONObject(row);
		String totalText = jobj.getString("subject") + " " + jobj.getString("description") + " " + jobj.getString("category");
		totalText = NLPUtils.cleanText(totalText).replaceAll("\\p{Punct}", " ");
		String readyText = WVCSAgentPrediction.removeStopwords(Keyword.extractAllNounPhrases(totalText), WVCSAgentPrediction.stopWords);
		if (readyText.isEmpty()) {
			return null;
		}
		double[] kwVec = Word2Vec50D.getVector(readyText);
		if (kwVec == null) {
			return null;
		}
		double norm = 0;
		for (double value : kwVec) {
			norm += value * value;
		}
		norm = Math.sqrt(norm);
		int[] vector = new int[kwVec.length];
		for (int i = 0; i < vector.length; i++) {
			vector[i] = (int) ((kwVec[i] / norm) * 10000);
		}
		return vector;
	}
}
