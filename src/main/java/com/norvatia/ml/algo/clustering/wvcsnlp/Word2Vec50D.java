package com.norvatia.ml.algo.clustering.wvcsnlp;

import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Static store of 50-dimensional GloVe vectors keyed by word. Once loaded, it is shared by all
 * callers.
 */
public class Word2Vec50D {

	private static final int VECTOR_DIM_50D = 50;

	/**
	 * Default similarity value for strings
	 * These values are returned if any of the strings is not present in Word2Vec model
	 */
	private static final double DEFAULT_SIM = 0.0d;

	//Contains glove word2vec for all 50D
	private static LinkedHashMap<String, double[]> word2vec;


	/**
	 * Initialize the word2vec data structure
	 */
	public static void init() throws MLException {
		// The file is read only on the first call. Later calls reuse the loaded map.
		if(word2vec == null) {
			word2vec = new LinkedHashMap<>();
			loadWord2Vec50D();
		}
	}

	/**
	 * Return cosine similarity between two vectors
	 */
	public static double findVectorSimilarity(double[] vecA, double[] vecB) throws MLException {
		// A word absent from the model gives a null vector. Similarity then falls back to
		// DEFAULT_SIM (0.0) instead of failing.
		if(vecA == null || vecB == null) {
			return DEFAULT_SIM;
		}
		double sim = MathUtils.cosineSimilarity(vecA, vecB);
		return sim;
	}

	/**
	 * This is same as text similarity - the input can be multiple words
	 * The similarity can be computed by converting word2vec into corresponding vector and then cosine vector similarity
	 */
	public static double findWordSimilarity(String word1, String word2) throws MLException {
		// Get word vector of each string
		double[] vecA = Word2Vec50D.getVector(word1);
		double[] vecB = Word2Vec50D.getVector(word2);
		double sim = findVectorSimilarity(vecA, vecB);
		return sim;
	}

	/**
	 * inputWord can be multiple words in which case:
	 * - we will compute the vector for each word
	 * - then compute avg
	 */
	public static double[] getVector(String inputWord) throws MLException {

		// Each token is lowercased and looked up, and tokens without a vector are skipped. For
		// example, "red unknown car" returns the average of the red and car vectors.
		if(inputWord.contains(" ")) {
			String words[] = inputWord.split("\\s+");
			LinkedList<double[]> vectors = new LinkedList<>();
			for(String word: words) {
				word = word.trim().toLowerCase();
				double[] vector = word2vec.get(word);
				if(vector != null) {
					vectors.add(vector);
				}
			}
			
			//If no vector found
			if(vectors.size() == 0) {
				return null;
			}
			
			//If one vector found
			else if(vectors.size() == 1) {
				// Returns the map's own array, so callers must not modify it.
				return vectors.get(0);
			}
			
			//Average of multiple vectors
			else {
				return MathUtils.vectorAvg(vectors);
			}	
		}else {
			// A single word is lowercased but not trimmed before lookup.
			return word2vec.get(inputWord.toLowerCase());
		}
	}

	/**
	 * Read word2vec file into the map
	 */
	public static void loadWord2Vec50D() throws MLException {
		if(word2vec == null) {
			word2vec = new LinkedHashMap<>();
		}
		try(BufferedReader br = new BufferedReader(new FileReader(NLPFiles.GLOVE_WORD2VEC_FILE_PATH_50D, StandardCharsets.UTF_8))){
			String line;
			while((line = br.readLine()) != null) {
				// Each line holds a word, then its components separated by single spaces.
				// Component i is stored at index i-1.
				String[] data = line.split(" ");
				double[] vector = new double[VECTOR_DIM_50D];
				for(int i = 1; i < data.length; i++) {
					vector[i-1] = Double.parseDouble(data[i]);
				}
				word2vec.put(data[0], vector);
			}
		}catch(IOException ioe) {
			// Any read failure, including a missing file, is reported as BAD_REQUEST. The map is
			// dropped, so the next init reads the file again.
			word2vec = null;
			throw new MLException(StatusCode.BAD_REQUEST, "Word2Vec :: missing glove word2vec 50D file", ioe);
		}
	}	
}
