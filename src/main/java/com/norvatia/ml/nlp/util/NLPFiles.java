/*
 * Builds the paths of the shipped data files from the resource folder setting.
 */
package com.norvatia.ml.nlp.util;

import com.norvatia.ml.wrapper.conf.ConfManager;

import java.io.File;

/**
 * Paths of the data files under the resource folder.
 */
public class NLPFiles {

	/**
	 * Read once, when the class loads; a later change to ml.resource.dir does not move these
	 * paths. With the default, the stop word path is resources/stopwords/stopwords.txt.
	 */
	private static final String RESOURCE_DIR = ConfManager.getResourceDirPath() + File.separator;

	public static final String STOPWORDS_PATH = RESOURCE_DIR + "stopwords" + File.separator + "stopwords.txt";
	public static final String WIKI_TITLE_PATH = RESOURCE_DIR + "wiki" + File.separator + "wiki_titles.txt";
	public static final String GLOVE_WORD2VEC_FILE_PATH_50D = RESOURCE_DIR + "word2vec" + File.separator + "glove.50d.txt";
	public static final String COMMON_TAGS_PATH = RESOURCE_DIR + "word2vec" + File.separator + "common_tags.txt";
}
