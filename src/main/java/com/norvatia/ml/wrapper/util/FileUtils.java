/*
 * Helpers for model folders on disk: packing a folder tree into a zip and back, testing a path,
 * deleting a tree and reading a file's lines. Zip and unzip failures surface as
 * INTERNAL_SERVER_ERROR MLExceptions, while deletion swallows its errors.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	/**
	 * Fixed names of entries inside a model folder; getName gives the lowercase name to join onto
	 * a folder path.
	 */
	public enum Filename {
		MODEL_DIR("model"), MAPMODEL("mapmodel"), VOCABMAP("vocabmap");

		private final String name;

		Filename(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Zips the files under folderPath, named relative to it, into zipPath.
	 */
	public static void zipFolder(String folderPath, String zipPath) throws MLException {
		Path folder = Paths.get(folderPath);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipPath)));
				Stream<Path> files = Files.walk(folder)) {
			// Only regular files get entries, so empty folders are not kept. The stream is cast to
			// Iterable so that the loop body may throw IOException, which a forEach lambda could
			// not.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names always use '/', whatever the platform separator, as zip entries
				// require.
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not zip " + folderPath, e);
		}
	}

	/**
	 * Extracts zipPath into folderPath, creating it.
	 */
	public static void unzipFolder(String zipPath, String folderPath) throws MLException {
		Path folder = Paths.get(folderPath);
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipPath)))) {
			Files.createDirectories(folder);
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				Path target = folder.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Parents are also created for each file, since an archive need not list a
					// folder entry before its files.
					Files.createDirectories(target.getParent());
					try (OutputStream out = Files.newOutputStream(target)) {
						zip.transferTo(out);
					}
				}
			}
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not unzip " + zipPath, e);
		}
	}

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}

	public static void deleteDirectory(String path) {
		try (Stream<Path> files = Files.walk(Paths.get(path))) {
			// Reverse order puts each child before its parent, so every folder is already empty
			// when it is deleted. For a missing path, walk throws and nothing happens.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// Nothing to delete
		}
	}

	/**
	 * One entry a line.
	 */
	public static List<String> convertFileToList(String path) throws IOException {
		return Files.readAllLines(Paths.get(path));
	}
}
