/*
 * Predicts the language of a text with three fastText models and returns a JSON object that maps
 * language labels to probabilities. predictLanguage first converts full-width punctuation and
 * invisible spaces. It then short-circuits text that is only punctuation, URLs, emails or emojis.
 * Next it consults two override dictionaries keyed by lower-cased text, and only after that falls
 * back to the models. The models and dictionaries are static and are loaded only by init, which
 * must run before any prediction.
 */
package com.norvatia.ml.algo.jlanguagedetection;

import com.github.jfasttext.JFastText;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.conf.ConfManager;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JLanguageDetection {

	private static final Logger LOGGER = Logger.getLogger(JLanguageDetection.class.getName());
	private static final String LANGUAGE_FILTER_REGEX = "";
	/**
	 * Matches one character from the Han, kana or Hangul ranges; predictLanguage counts these
	 * matches to choose the CJK model.
	 */
	private static final Pattern CJK_LANGUAGES_REGEX = Pattern.compile("[\u4e00-\u9fff|\u3040-\u309f|\u30a0-\u30ff|\u1100-\u11ff|\u3130-\u318f|\uac00-\ud7af]");
	
	/**
	 * One or more punctuation, number, symbol or whitespace characters; used with matches(), so
	 * the whole trimmed text must consist of them: "12.5 %!" qualifies but "12 kg" does not.
	 */
	private static final Pattern CLEANING_REGEX = Pattern.compile("[\\p{P}\\p{N}\\p{S}\\s]+");
	private static final Pattern EMOJIS_FILTER_REGEX = Pattern.compile("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE0F}\\x{200D}]+");
	private static final Pattern EMAIL_REGEX = Pattern.compile("[\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)+",Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE);
	private static final Pattern WEB_URL_REGEX = Pattern.compile("(?:(?:https?|ftp)://|www\\.)\\S+",Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE);
	/**
	 * Invisible and non-standard space characters; each is a single UTF-16 unit replaced by one
	 * space, so the text length does not change.
	 */
	private static final Pattern UNICODE_INVISIBLE_CHARS_REGEX = Pattern.compile("[\\u00A0\\u00AD\\u1680\\u180E\\u2000-\\u200F\\u2028-\\u202F\\u205F-\\u2064\\u3000\\uFEFF]");
	/**
	 * Pairs of full-width or CJK punctuation and their ASCII forms. Every target is ASCII and no
	 * source is, so the order of the pairs does not change the result. Both full-stop forms become
	 * a period plus a space.
	 */
	private static final  String[][]   REPLACE_UNICODE_PUNCTUATION =
	        {
	            {"，", ","},
	            {"。", ". "},
	            {"、", ","},
	            {"”", "\""},
	            {"“", "\""},
	            {"∶", ":"},
	            {"：", ":"},
	            {"？", "?"},
	            {"《", "\""},
	            {"》", "\""},
	            {"）", ")"},
	            {"！", "!"},
	            {"（", "("},
	            {"；", ";"},
	            {"」", "\""},
	            {"「", "\""},
	            {"０", "0"},
	            {"１", "1"},
	            {"２", "2"},
	            {"３", "3"},
	            {"４", "4"},
	            {"５", "5"},
	            {"６", "6"},
	            {"７", "7"},
	            {"８", "8"},
	            {"９", "9"},
	            {"．", ". "},
	            {"～", "~"},
	            {"’", "'"},
	            {"…", "..."},
	            {"━", "-"},
	            {"〈", "<"},
	            {"〉", ">"},
	            {"【", "["},
	            {"】", "]"},
	            {"％", "%"},
	        };

	

	private static final String JLANG_OVERRIDES_DICT_FILE_NAME = "jlang_overrides_dict.properties";

	/**
	 * General, CJK and fallback models; each instance is created empty and holds a model only
	 * after init loads a file into it.
	 */
	private static JFastText languageDetector = new JFastText();
	private static JFastText cjklanguageDetector = new JFastText();
	private static JFastText zlanguageDetector = new JFastText();
	/**
	 * Top labels from languageDetector that are accepted as they are; any other top label makes
	 * predictLanguage rerun the text through zlanguageDetector.
	 */
	private static List<String> ft_highconfidence_languagelist = Arrays
			.asList("__label__en", "__label__eo", "__label__ru", "__label__uk");

	/**
	 * Set only by init; predictLanguage reads both JSON objects, so it depends on init having
	 * completed.
	 */
	private static Properties langDetectOverridesDict;
	private static JSONObject jlangOverridesDictJson;
	private static JSONObject jlangOverridesDictJsonCE;

	/**
	 * Loads the three model files and the file-based overrides from the resource directory, plus
	 * the configuration-based overrides; an absent property or setting yields an empty JSON
	 * object, so lookups simply miss.
	 */
	protected static void init() throws MLException {
		languageDetector.loadModel(ConfManager.getResourceDirPath() + File.separator + "lang_detection_model.ftz");
		cjklanguageDetector.loadModel(ConfManager.getResourceDirPath() + File.separator + "cjklang_detection_model.ftz");
		zlanguageDetector.loadModel(ConfManager.getResourceDirPath() + File.separator + "zlang_detection_model.ftz");
		try {
			langDetectOverridesDict = NLPUtils
					.loadProperties(ConfManager.getResourceDirPath() + File.separator + JLANG_OVERRIDES_DICT_FILE_NAME);
			jlangOverridesDictJson = new JSONObject(
					langDetectOverridesDict.getProperty("com.norvatia.dl.jlang.overrides.dict", "{}"));
			jlangOverridesDictJsonCE = new JSONObject(
					Configuration.getString("com.norvatia.dl.jlang.overrides.dict.ce", "{}"));
		} catch (IOException e) {
			// The read failure is logged and rethrown as an internal server error, after the three
			// models have already been loaded.
			LOGGER.log(Level.SEVERE, "Exception occured while reading the {0} file",
					JLANG_OVERRIDES_DICT_FILE_NAME);
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
					"Exception occurred while reading jlang_overrides_dict.properties file", e);
		}
		LOGGER.info("Loaded Fasttext language-detector model file from resources directory");
	}

	public static boolean check_only_punctuation_numbers_symbols(String sentence) {
		return CLEANING_REGEX.matcher(sentence.trim()).matches();
	}

	public static boolean checkSpan(String sentence, Matcher checkSentence) {
		return (checkSentence.end() - checkSentence.start()) == sentence.trim().length();
	}

	public static boolean checkUrlsOnly(String sentence) {
		Matcher checkSentence = WEB_URL_REGEX.matcher(sentence);

		// Only the first match is checked, so two URLs separated by a space fail the span test.
		if (checkSentence.find()) {
			return checkSpan(sentence, checkSentence);
		}

		return false;
	}

	public static boolean checkEmailsOnly(String sentence) {
		Matcher checkSentence = EMAIL_REGEX.matcher(sentence);

		if (checkSentence.find()) {
			return checkSpan(sentence, checkSentence);
		}

		return false;
	}

	public static boolean checkEmojisOnly(String sentence) {
		Matcher checkSentence = EMOJIS_FILTER_REGEX.matcher(sentence);

		if (checkSentence.find()) {
			return checkSpan(sentence, checkSentence);
		}

		return false;
	}

	public static String replaceUnicodePunct(String sentence) {
		 // Compiles each source as a regular expression on every call and rewrites the sentence
		 // pair by pair, so “ok”？ becomes "ok"?.
		 for (String[] replacement : REPLACE_UNICODE_PUNCTUATION) {
	            Pattern pattern = Pattern.compile(replacement[0]);
	            Matcher matcher = pattern.matcher(sentence);
	            sentence = matcher.replaceAll(replacement[1]);
	        }
		 return sentence;
	}
	
	public static boolean isSpecialSentence(String sentence) {
		// Text matching any of these checks never reaches a model; predictLanguage returns a
		// single entry scored 0.0 for it.
		return (check_only_punctuation_numbers_symbols(sentence) || checkUrlsOnly(sentence) || checkEmailsOnly(sentence)
				|| checkEmojisOnly(sentence));
	}

	public static String normalizeCharWithSpace(String sentence) {
		Matcher matcher = UNICODE_INVISIBLE_CHARS_REGEX.matcher(sentence);
		return matcher.replaceAll(" ");
	}

	public static JSONObject predictLanguage(String inputText, int k) throws MLException {
		// Input that NLPUtils.isValidString rejects raises BAD_REQUEST instead of producing an
		// empty result.
		if (NLPUtils.isValidString(inputText)) {
			JSONObject probResult = new JSONObject();
			inputText = replaceUnicodePunct(inputText);
			inputText = normalizeCharWithSpace(inputText);

			if (isSpecialSentence(inputText)) {
				probResult.put("", 0.0);
			}

			else {
				// Override keys are the lower-cased normalised text. The configuration dictionary
				// wins over the file dictionary, and a hit returns one label with probability 1.0
				// without running any model.
				if (jlangOverridesDictJsonCE.has(inputText.toLowerCase())) {
					probResult.put(jlangOverridesDictJsonCE.getString(inputText.toLowerCase()), 1.0);
				} else if (jlangOverridesDictJson.has(inputText.toLowerCase())) {
					probResult.put(jlangOverridesDictJson.getString(inputText.toLowerCase()), 1.0);
				} else {
					// Line breaks are collapsed only on the model path, so override lookups still
					// see any newlines. The model receives the trimmed text with a single trailing
					// newline.
					inputText = inputText.replaceAll("[\\r\\n]+", " ");

					// Use the CJK model when at least half of the characters are CJK
					Matcher cjklanguagematcher = CJK_LANGUAGES_REGEX.matcher(inputText);
					// The CJK count is the length lost when every CJK character is removed, and
					// spaces count toward the total length. For a 10-character text with 5 CJK
					// characters, 5*2 >= 10 selects the CJK model; with 4 it would not.
					int count = inputText.length() - (cjklanguagematcher.replaceAll("").length());
					List<JFastText.ProbLabel> probaPredictions = null;
					if (count * 2 >= inputText.length()) {
						probaPredictions = cjklanguageDetector.predictProba(inputText.trim() + "\n", k);
					} else {
						probaPredictions = languageDetector.predictProba(inputText.trim() + "\n", k);
						// When the general model's top label is outside the accepted list, the
						// fallback model's predictions replace the general ones entirely.
						if (!ft_highconfidence_languagelist.contains(probaPredictions.get(0).label)) {
							probaPredictions = zlanguageDetector.predictProba(inputText.trim() + "\n", k);
						}
					}

					if (probaPredictions != null) {
						// Each probability is exp(logProb) rounded to two decimals: logProb -0.105
						// gives about 0.9003, then 0.9. The label prefix is stripped, so
						// __label__en becomes en, and the two Chinese script labels become zh-tw
						// and zh-cn; a repeated key overwrites the earlier entry.
						probaPredictions.forEach(probs -> {
							if (probs.label.equals("__label__zh-hant")) {
								probResult.put("zh-tw", Math.round(Math.exp(probs.logProb) * 100.0) / 100.0);
							} else if (probs.label.equals("__label__zh-hans")) {
								probResult.put("zh-cn", Math.round(Math.exp(probs.logProb) * 100.0) / 100.0);
							} else if (probs.label.equals("")) {
								probResult.put("", Math.round(Math.exp(probs.logProb) * 100.0) / 100.0);
							} else {
								probResult.put(probs.label.replaceAll("__label__", ""),
										Math.round(Math.exp(probs.logProb) * 100.0) / 100.0);
							}
						});
					} else {
						probResult.put("", 0.0);
					}
				}
			}
			return probResult;

		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "Input text to Langauge prediction is not valid.", null);
		}
	}
}
