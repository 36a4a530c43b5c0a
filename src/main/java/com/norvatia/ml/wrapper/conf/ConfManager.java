package com.norvatia.ml.wrapper.conf;

import com.zoho.conf.Configuration;

public class ConfManager {

	/**
	 * The folder of the shipped data files (stop words, word vectors, language models). Setting
	 * ml.resource.dir; the default works when run from the repository root.
	 */
	public static String getResourceDirPath() {
		return Configuration.getString("ml.resource.dir", "resources");
	}
}
