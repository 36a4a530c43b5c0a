/*
 * Saves an object to a file and loads it back with Kryo, using one Kryo per thread. Writing
 * creates the target's parent folders, and I/O failures become INTERNAL_SERVER_ERROR MLExceptions.
 */
package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes objects to files and reads them back with Kryo.
 */
public class KryoWrapper {

	/**
	 * Kryo instances are not thread-safe, so each thread gets its own.
	 */
	private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		return kryo;
	});

	public static void objectToFile(String path, Object object) throws MLException {
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		try (Output output = new Output(new FileOutputStream(path))) {
			KRYO.get().writeObject(output, object);
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not write " + path, e);
		}
	}

	public static <T> T fileToObject(String path, Class<T> type) throws MLException {
		try (Input input = new Input(new FileInputStream(path))) {
			// writeObject records no top-level class, so type must match the class that was
			// written.
			return KRYO.get().readObject(input, type);
		} catch (IOException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not read " + path, e);
		}
	}
}
