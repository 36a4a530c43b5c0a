/*
 * A one-use builder: setText stores the text, doLemmatization turns on the optional lemma step,
 * and process runs the OpenNLP tools in order. Tokens come first, tags are made from the tokens,
 * and lemmas from both.
 */
package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;

import opennlp.tools.lemmatizer.LemmatizerME;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.tokenize.TokenizerME;

/**
 * Tokenizes and POS-tags one text, and lemmatizes it when asked:
 * TextProcessor.setText(text).doLemmatization().process().
 */
public class TextProcessor {

	private final String text;
	private boolean lemmatize;
	private String[] tokens;
	private String[] posTags;
	private String[] lemmas;

	private TextProcessor(String text) {
		this.text = text;
	}

	public static TextProcessor setText(String text) {
		return new TextProcessor(text);
	}

	public TextProcessor doLemmatization() {
		lemmatize = true;
		return this;
	}

	/**
	 * Each call builds new tool objects over the shared models. Before process, every getter
	 * returns null, and getLemmas stays null unless doLemmatization was called first.
	 */
	public TextProcessor process() throws MLException {
		NLPModelLoader loader = NLPModelLoader.getInstance();
		tokens = new TokenizerME(loader.getTokenizerModel()).tokenize(text);
		posTags = new POSTaggerME(loader.getPosTaggerModel()).tag(tokens);
		if (lemmatize) {
			// Lemmatization needs the tokens and their tags lined up index by index, so it must
			// run after tagging.
			lemmas = new LemmatizerME(loader.getLemmatizerModel()).lemmatize(tokens, posTags);
		}
		return this;
	}

	public String[] getTokens() {
		return tokens;
	}

	public String[] getPOSTags() {
		return posTags;
	}

	public String[] getLemmas() {
		return lemmas;
	}
}
