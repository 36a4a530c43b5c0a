/*
 * Splits text into sentences, building a new detector on the shared sentence model for each call.
 */
package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;

import opennlp.tools.sentdetect.SentenceDetectorME;

public class SentenceDetector {

	public static String[] doSentenceSplitting(String text) throws MLException {
		return new SentenceDetectorME(NLPModelLoader.getInstance().getSentenceModel()).sentDetect(text);
	}
}
