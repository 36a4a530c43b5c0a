/*
 * Moves a model's archives between the storage folder and the local MLFiles paths through one
 * shared, stateless instance. Every transfer goes through copy, which creates the target's
 * folders, overwrites any earlier file and turns an IOException into an INTERNAL_SERVER_ERROR
 * MLException. persistModel reads the local archive path that fetchModel writes, so the model must
 * already be zipped to that path before it is persisted.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Model storage in a local folder (setting ml.storage.dir): model.zip and data.zip of a model
 * live under zuid/modelId/. Fetching copies them into the MLFiles folders, persisting copies the
 * model back.
 */
public class FileStorageHandler {

	private static final FileStorageHandler INSTANCE = new FileStorageHandler();

	public static FileStorageHandler getImplementation() {
		return INSTANCE;
	}

	public void fetchModel(String modelId, String zuid) throws MLException {
		// The local archive sits beside the model folder, at the folder's path plus .zip.
		copy(storagePath(modelId, zuid, "model.zip"), Paths.get(MLFiles.getModelModelFolderPath(modelId) + ".zip"));
	}

	public void fetchData(String modelId, String zuid) throws MLException {
		copy(storagePath(modelId, zuid, "data.zip"), Paths.get(MLFiles.getModelDataFilePath(modelId)));
	}

	public void persistModel(String modelId, String zuid) throws MLException {
		copy(Paths.get(MLFiles.getModelModelFolderPath(modelId) + ".zip"), storagePath(modelId, zuid, "model.zip"));
	}

	/**
	 * With the default dir, zuid z1 and model m1 give storage/z1/m1/model.zip, relative to the
	 * working directory.
	 */
	private static Path storagePath(String modelId, String zuid, String fileName) {
		return Paths.get(Configuration.getString("ml.storage.dir", "storage"), zuid, modelId, fileName);
	}

	private static void copy(Path from, Path to) throws MLException {
		try {
			Files.createDirectories(to.toAbsolutePath().getParent());
			// REPLACE_EXISTING makes a later fetch or persist overwrite the earlier copy instead
			// of failing.
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not copy " + from + " to " + to, e);
		}
	}
}
