/*
 * Extracts keywords from text. getKeywords strips HTML when countHtmlElements finds tags, then
 * splits the text into sentences and cleans each one. It collects noun phrases built from the
 * TextProcessor tokens, POS tags and lemmas. A Keyword instance records one contiguous span of
 * those arrays, with its joined text and a capitalisation flag; the other static methods return
 * single noun tokens or lemmas as plain strings.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.nlp.textprocessor.SentenceDetector;
import com.norvatia.ml.nlp.textprocessor.TextProcessor;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Keyword {
	private final int keyLength;
	private final boolean isCapitalized;

	private final String[] tokens;
	private final String[] posTags;
	private final String[] lemma;
	private String keyword = "";
	
	/**
	 * Copies positions start to end inclusive, so start 2 and end 4 give keyLength 3. The joined
	 * text loses one trailing ASCII punctuation character: "data." becomes "data" but "data.."
	 * keeps one period. The first token must be non-empty for the capitalisation check.
	 */
	private Keyword(String[] tokens, String[] posTags, String[] lemmas, int start, int end) {
		keyLength = end - start + 1;
		this.tokens = new String[keyLength];
		this.posTags = new String[keyLength];
		this.lemma = new String[keyLength];

		int index = 0;
		for (int i = start; i <= end; i++) {
			this.tokens[index] = tokens[i];
			this.posTags[index] = posTags[i];
			this.lemma[index] = lemmas[i];
			keyword += (" " + this.tokens[index]);
			index++;
		}
		keyword = keyword.trim();
		if(!keyword.isEmpty()){
			if(keyword.matches(".*[\\p{Punct}]$")){
				keyword = keyword.substring(0, keyword.length()-1);
			}
		}
		// A phrase counts as capitalised when its first token starts upper-case or is tagged
		// PROPN.
		isCapitalized = Character.isUpperCase(this.tokens[0].charAt(0)) || this.posTags[0].equals("PROPN");
	}

	public static LinkedList<Keyword> getKeywords(String doc, boolean removeStopwords) throws MLException {
		// Plain text gives 0 here and is used as it is, while "<b>hi</b>" gives 1, so only jsoup's
		// extracted text is processed.
		int htmlCount = countHtmlElements(doc);
		if (htmlCount >= 1) {
			Document jsoupDocument = Jsoup.parse(doc);
			doc = jsoupDocument.text();
		}
		String[] sentences = SentenceDetector.doSentenceSplitting(doc);
		LinkedList<Keyword> docKeywords = new LinkedList<>();
		for (String sentence : sentences) {
			sentence = NLPUtils.cleanText(sentence);
			// Sentences that clean down to whitespace are skipped without running the tagger.
			if (sentence.trim().length() == 0) {
				continue;
			}
			LinkedList<Keyword> keywords = extractNounPhrases(sentence, removeStopwords);
			docKeywords.addAll(keywords);
		}
		return docKeywords;
	}
	
	/**
	 * Same pipeline as getKeywords, but yields every single noun token as a string, with no length
	 * or stopword filter.
	 */
	public static LinkedList<String> getAllKeywords(String doc) throws MLException {
		int htmlCount = countHtmlElements(doc);
		if(htmlCount>=1){
			Document jsoupDocument = Jsoup.parse(doc);
			doc=jsoupDocument.text();
		}
		String[] sentences = SentenceDetector.doSentenceSplitting(doc);
		LinkedList<String> docKeywords = new LinkedList<>();
		for (String sentence : sentences) {
			sentence = NLPUtils.cleanText(sentence);
			if (sentence.trim().length() == 0) {
				continue;
			}
			LinkedList<String> keywords = extractAllNounPhrases(sentence);
			docKeywords.addAll(keywords);
		}
		return docKeywords;
	}

	private static LinkedList<Keyword> extractNounPhrases(String text, boolean removeStopwords) throws MLException {
		TextProcessor textData = TextProcessor.setText(text).doLemmatization().process();
		String[] tokens = textData.getTokens();
		String[] posTags = textData.getPOSTags();
		String[] lemmas = textData.getLemmas();

		LinkedList<Keyword> keywords = new LinkedList<>();
		// Greedy scan in which each qualifying noun starts a run that absorbs the qualifying nouns
		// after it. i is left on the run's last token, so phrases never overlap: nouns at 0, 1 and
		// 3 with a verb at 2 give spans 0-1 and 3-3.
		for (int i = 0; i < tokens.length; i++) {
			if (NLPUtils.NOUNS.contains(posTags[i])&& tokens[i].length() >= 2) {
				// With removeStopwords set, a token that fails KeywordExtraction.isValidKeyword
				// cannot start a phrase and ends any run before it.
				if(removeStopwords) {
					if(!(removeStopwords && KeywordExtraction.isValidKeyword(tokens[i]))) {
						continue;
					}
				}
				int start = i, end = i;
				while (true) {
					if (i + 1 >= tokens.length) {
						break;
					}
					if (NLPUtils.NOUNS.contains(posTags[i + 1])&& tokens[i+1].length() >= 2) {
						if(removeStopwords) {
							if(!(removeStopwords && KeywordExtraction.isValidKeyword(tokens[i+1]))) {
								break;
							}
						}
						i++;
						end = i;
					} else {
						break;
					}
				}
				Keyword keyword = new Keyword(tokens, posTags, lemmas, start, end);
				keywords.add(keyword);
			}
		}
		return keywords;
	}
	
	public static LinkedList<String> extractAllNounPhrases(String text) throws MLException {
		TextProcessor textData = TextProcessor.setText(text).doLemmatization().process();
		String[] tokens = textData.getTokens();
		String[] posTags = textData.getPOSTags();

		LinkedList<String> keywords = new LinkedList<>();
		for (int i = 0; i < tokens.length; i++) {
			if (NLPUtils.NOUNS.contains(posTags[i])) {
				keywords.add(tokens[i]);
			}
		}
		return keywords;
	}

	/**
	 * Returns one lemma per noun token of two or more characters, without joining adjacent nouns
	 * into phrases.
	 */
	public static List<String> extractKeywords(String text) throws MLException {
		TextProcessor textData = TextProcessor.setText(text).doLemmatization().process();
		String[] tokens = textData.getTokens();
		String[] posTags = textData.getPOSTags();
		String[] lemmas = textData.getLemmas();

		List<String> keywords = new ArrayList<String>();
		for (int i = 0; i < tokens.length; i++) {
			if (NLPUtils.NOUNS.contains(posTags[i])&& tokens[i].length() >= 2) {
				keywords.add(lemmas[i]);
			}
		}
		return keywords;
	}

	public final static Pattern EMAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	/*
	 * Counts the elements of the parsed content, less the four that jsoup always creates
	 * and any whose node name matches EMAIL_ADDRESS.
	 */
	
	public static int countHtmlElements(String content) {
		Document doc = Jsoup.parse(content);
		Elements elements = doc.select("*");
		int count = elements.size();

		for (Element el : elements) {
		    if (el.nodeName().matches(EMAIL_ADDRESS.toString())) {
		        count--;
		    }
		}

		return count - 4;
	}
	
	/**
	 * The getters return the internal arrays themselves, so a caller's changes to them alter this
	 * keyword.
	 */
	public String[] getTokens() {
		return tokens;
	}

	public String getKeyword() {
		return keyword;
	}

	public String[] getLemma() {
		return lemma;
	}

	public String[] getPosTags() {
		return posTags;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public boolean isCapitalized() {
		return isCapitalized;
	}
}
