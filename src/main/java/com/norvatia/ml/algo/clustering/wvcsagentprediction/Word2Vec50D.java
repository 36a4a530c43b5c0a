package com.norvatia.ml.algo.clustering.wvcsagentprediction;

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
 * Holds 50-dimensional GloVe vectors in a static map, plus lookup and cosine-similarity helpers.
 */
public class Word2Vec50D {
	
	private final static int VECTOR_DIM_50D = 50;
	private final static double DEFAULT_SIM = 0D;

	private static LinkedHashMap<String, double[]> word2vec;
	
	public static void init() throws MLException {
		
		// Loads only on the first call; later calls keep the loaded map.
		if(word2vec == null) {
			word2vec = new LinkedHashMap<>();
			loadWord2Vec50D();	
		}
		
	}
	
	/**
	 * Finds similarity of two vectors
	 * 
	 * @param vecA first vector
	 * @param vecB second vector
	 * @return cosine similarity, or 0 if either vector is null
	 * @throws MLException
	 */
	public static double findVectorSimilarity(final double[] vecA,final double[] vecB) throws MLException {	
		
		if(vecA == null || vecB == null) {
			return DEFAULT_SIM;
		}
		return MathUtils.cosineSimilarity(vecA, vecB);
	}

	/**
	 * Finds similarity of two words (word2vec)
	 * @param word1 first word
	 * @param word2 second word
	 * @return cosine similarity of the word vectors
	 * @throws MLException
	 */
	public static double findWordSimilarity(final String word1,
			final String word2) throws MLException {		
			double[] vecA = getVector(word1);
			double[] vecB = getVector(word2);		
			return findVectorSimilarity(vecA, vecB);	
	}
	
	/**
	 * Returns the vector of a queried word
	 * 
	 * @param inputWord word or space separated phrase
	 * @return the vector, or null if no word is known
	 * @throws MLException
	 */
	public static double[] getVector(String inputWord) throws MLException {		
	
		if(inputWord.contains(" ")) {
			// Phrase 
			String[] words = inputWord.split("\\s+");
			LinkedList<double[]> vectors = new LinkedList<>();
			for(String word: words) {
				word = word.trim().toLowerCase();
				final double[] vector = word2vec.get(word);
				if(vector != null) {
					vectors.add(vector);
				}
			}
			
			if(vectors.size() == 0) {
				// All the words are unknown to glove 
				return null;
			}else if(vectors.size() == 1) {
				// Only one word has vector, no need for calculating avg
				return vectors.get(0);
			}
			
			return MathUtils.vectorAvg(vectors);
			
		}else{
			// Single word
			return word2vec.get(inputWord.toLowerCase());
		}
		
	}
	
	/**
	 * Loads 50D Word2Vec into object
	 * @throws MLException 
	 */
	public static void loadWord2Vec50D() throws MLException {
		
		if(word2vec == null) {
			word2vec = new LinkedHashMap<>();			
		}
		
		// The map is not cleared, so loading again re-reads the file and overwrites existing
		// entries.
		try(BufferedReader reader = new BufferedReader(new FileReader(NLPFiles.GLOVE_WORD2VEC_FILE_PATH_50D, StandardCharsets.UTF_8));){
			
			String line;
			while ((line=reader.readLine())!=null) {
				// Each line is a word followed by its values, separated by single spaces. More
				// than 50 values throws ArrayIndexOutOfBoundsException; fewer leave the rest 0.
				String[] data = line.split(" ");
				double[] vector = new double[VECTOR_DIM_50D];
				
				for(int i = 1 ; i < data.length ; i++) {
					vector[i-1] = Double.parseDouble(data[i]);
				}
				
				// A repeated word replaces the earlier vector.
				word2vec.put(data[0], vector);
			}
			
		}catch(IOException ioe) {
			// Dropped, so the next init reads the file again.
			word2vec = null;
			throw new MLException(StatusCode.BAD_REQUEST, "Word2Vec :: missing glove word2vec 50D file", ioe);
		} 		
	}
	
}
