/*
 * Holds one lazily loaded copy of each OpenNLP model the text tools need: sentences, tokens, POS
 * tags and lemmas. Each getter loads its model on first use and returns the same object
 * afterwards. A model file missing from the classpath, or one that cannot be read, becomes an
 * INTERNAL_SERVER_ERROR.
 */
package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.lemmatizer.LemmatizerModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerModel;

/**
 * Loads the OpenNLP English models from the classpath once, on first use. The models are safe to
 * share between threads; the tools made from them are not.
 */
public class NLPModelLoader {

	/**
	 * Created when the class loads, so every caller of getInstance shares the same four cached
	 * models.
	 */
	private static final NLPModelLoader INSTANCE = new NLPModelLoader();

	private SentenceModel sentenceModel;
	private TokenizerModel tokenizerModel;
	private POSModel posTaggerModel;
	private LemmatizerModel lemmatizerModel;

	/**
	 * The model constructors throw IOException, so they cannot be passed as a
	 * java.util.function.Function; this interface lets load take them as constructor references.
	 */
	private interface ModelReader<T> {
		T read(InputStream in) throws IOException;
	}

	public static NLPModelLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * The lock makes the null check and the load run as one step, so two threads cannot both load
	 * the same model. The other getters use the same lock.
	 */
	public synchronized SentenceModel getSentenceModel() throws MLException {
		if (sentenceModel == null) {
			sentenceModel = load("opennlp-en-ud-ewt-sentence-1.3-2.5.4.bin", SentenceModel::new);
		}
		return sentenceModel;
	}

	public synchronized TokenizerModel getTokenizerModel() throws MLException {
		if (tokenizerModel == null) {
			tokenizerModel = load("opennlp-en-ud-ewt-tokens-1.3-2.5.4.bin", TokenizerModel::new);
		}
		return tokenizerModel;
	}

	public synchronized POSModel getPosTaggerModel() throws MLException {
		if (posTaggerModel == null) {
			posTaggerModel = load("opennlp-en-ud-ewt-pos-1.3-2.5.4.bin", POSModel::new);
		}
		return posTaggerModel;
	}

	public synchronized LemmatizerModel getLemmatizerModel() throws MLException {
		if (lemmatizerModel == null) {
			lemmatizerModel = load("opennlp-en-ud-ewt-lemmas-1.3-2.5.4.bin", LemmatizerModel::new);
		}
		return lemmatizerModel;
	}

	private static <T> T load(String name, ModelReader<T> reader) throws MLException {
		// The leading slash makes the name absolute, from the classpath root, not relative to this
		// class's package.
		try (InputStream in = NLPModelLoader.class.getResourceAsStream("/" + name)) {
			if (in == null) {
				// A missing resource comes back as null, not an exception; turning it into an
				// IOException sends it through the same catch and wrapping as a failed read.
				throw new IOException(name + " is not on the classpath");
			}
			return reader.read(in);
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not load the OpenNLP model " + name, e);
		}
	}
}
