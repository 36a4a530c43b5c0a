package com.norvatia.ml.nlp.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class NLPUtils {

	/**
	 * The POS tags of nouns in the Universal Dependencies tag set of the English models.
	 */
	public static final List<String> NOUNS = List.of("NOUN", "PROPN");

	private static Set<String> stopWords;

	/**
	 * Drops web addresses, e-mail addresses and characters that are neither letters, digits,
	 * punctuation nor white space, then folds the white space.
	 */
	public static String cleanText(String text) {
		return text.replaceAll("(?:https?://|www\\.)\\S+", " ")
				.replaceAll("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+", " ")
				.replaceAll("[^\\p{L}\\p{N}\\p{P}\\s]", " ")
				.replaceAll("\\s+", " ")
				.trim();
	}

	/**
	 * The stop words of the resource folder, one a line, read on the first call.
	 */
	public static synchronized Set<String> getStopWords() throws IOException {
		if (stopWords == null) {
			stopWords = Collections.unmodifiableSet(new HashSet<>(Files.readAllLines(Paths.get(NLPFiles.STOPWORDS_PATH))));
		}
		return stopWords;
	}

	/**
	 * A copy ordered by value, highest first; equal values keep their order.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		Map<K, V> sorted = new LinkedHashMap<>();
		map.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
				.forEachOrdered(entry -> sorted.put(entry.getKey(), entry.getValue()));
		return sorted;
	}

	public static boolean isValidString(String text) {
		return text != null && !text.trim().isEmpty();
	}

	public static Properties loadProperties(String path) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
		return properties;
	}
}
