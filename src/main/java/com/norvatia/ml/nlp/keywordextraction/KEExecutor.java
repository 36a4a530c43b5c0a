/*
 * Runs keyword extraction for a query. The constructor loads the NLP and word-vector resources.
 * executeAlgorithm then resolves the model type and passes the query text with the KEParameters
 * settings to KeywordExtraction.getKeywords. It wraps the returned JSON array in a QueryResult.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.algo.clustering.wvcsnlp.Word2Vec50D;
import com.norvatia.ml.nlp.textprocessor.NLPModelLoader;
import com.norvatia.ml.nlp.word2vec.Word2VecTagPredictor;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.SimpleQueryData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class KEExecutor extends Executor{
	
	private static final Logger LOGGER = Logger.getLogger(KEExecutor.class.toString());
	
	/**
	 * Loads the tokenizer, POS tagger and lemmatizer through the NLPModelLoader singleton and
	 * initialises Word2Vec50D and Word2VecTagPredictor, all before any query is executed.
	 */
	public KEExecutor() throws MLException {
		LOGGER.log(Level.INFO, "Loading Tokenizer, POSTagger and lemmetizer Models");
		NLPModelLoader.getInstance().getTokenizerModel();
		NLPModelLoader.getInstance().getPosTaggerModel();
		NLPModelLoader.getInstance().getLemmatizerModel();
		LOGGER.log(Level.INFO, "Tokenizer, POSTagger and lemmetizer Models Loaded");
		LOGGER.log(Level.INFO, "Loading WordToVec model...");
		Word2Vec50D.init();
		LOGGER.log(Level.INFO, "Loaded WordToVec model...!!");
		LOGGER.log(Level.INFO, "Loading Word2Vec common Tags...");
		Word2VecTagPredictor.init();
		LOGGER.log(Level.INFO, "Loaded Word2Vec common Tags...!!");
	}

	
	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
		// The casts assume the caller passes SimpleQueryData and KEParameters; other types throw
		// ClassCastException.
		List<String> queryValueList = ((SimpleQueryData)data).getList();
		KEParameters keParams = (KEParameters)algoParams;
		KeywordExtraction.KEModels model;
		// Only the exact string NONE selects the default model. Any other value is trimmed and
		// upper-cased before the enum lookup, so " ranked_keywords_with_category " also resolves,
		// and an unknown name becomes BAD_REQUEST.
		if(modelType.equals("NONE")) {
			model = KeywordExtraction.KEModels.RANKED_KEYWORDS_WITH_CATEGORY;
		} else {
			try {
				model = KeywordExtraction.KEModels.valueOf(modelType.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new MLException(StatusCode.BAD_REQUEST, "Invalid modelType ("+modelType+") for keyword extraction", e);
			}
		}
		QueryResult queryResult = new QueryResult();
		
		// A single text uses the String overload; any other list size, including an empty list,
		// goes to the List overload.
		if(queryValueList.size()==1){
			String queryValue = queryValueList.get(0);
			JSONArray response = KeywordExtraction.getKeywords(queryValue,keParams.getMaxKeyLength(),keParams.getTopN(), keParams.getCleanText(), keParams.getRemoveStopwords(), model);
			queryResult.setResponse(response);
		} else {
			JSONArray response = KeywordExtraction.getKeywords(queryValueList,keParams.getMaxKeyLength(),keParams.getTopN(), keParams.getCleanText(), keParams.getRemoveStopwords(), model);
			queryResult.setResponse(response);
		}
		return queryResult;
	}
	
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {
	}
}
