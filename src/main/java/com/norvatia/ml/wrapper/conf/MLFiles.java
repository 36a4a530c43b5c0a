package com.norvatia.ml.wrapper.conf;

import com.zoho.conf.Configuration;

import java.io.File;

/**
 * Local working paths of the models. Each model has a folder under the models folder (setting
 * ml.models.dir) holding model/ and model.zip, and data/ and data.zip for training data.
 */
public class MLFiles {

	public static String getResourceDirPath() {
		return ConfManager.getResourceDirPath();
	}

	public static String getModelFolderPath(String modelId) {
		return Configuration.getString("ml.models.dir", "models") + File.separator + modelId;
	}

	public static String getModelModelFolderPath(String modelId) {
		return getModelFolderPath(modelId) + File.separator + "model";
	}

	public static String getModelDataFolderPath(String modelId) {
		return getModelFolderPath(modelId) + File.separator + "data";
	}

	public static String getModelDataFilePath(String modelId) {
		return getModelDataFolderPath(modelId) + ".zip";
	}

	public static String getTempTrainFolderPath() {
		return getModelFolderPath("temp_train");
	}
}
