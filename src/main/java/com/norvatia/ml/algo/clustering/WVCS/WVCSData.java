package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.SimpleQueryData;

import java.util.List;

/**
 * The data of a word-vector cosine similarity request: the model it is for, the rows given in the
 * request or the file that holds them, and what to do with them.
 */
public class WVCSData extends SimpleQueryData {

	private final ModelKey modelKey;
	private final String filePath;
	private final boolean columnNameSpecified;
	private final String delimiter;
	private final Method method;

	public WVCSData(String filePath, boolean columnNameSpecified, String delimiter) {
		this(null, null, filePath, columnNameSpecified, delimiter, null);
	}

	public WVCSData(ModelKey modelKey, List<String> inputList, String filePath, boolean columnNameSpecified,
			String delimiter, Method method) {
		super(inputList);
		this.modelKey = modelKey;
		this.filePath = filePath;
		this.columnNameSpecified = columnNameSpecified;
		this.delimiter = delimiter;
		this.method = method;
	}

	public ModelKey getModelKey() {
		return modelKey;
	}

	public String getFilePath() {
		return filePath;
	}

	public boolean getColumnNameSpecified() {
		return columnNameSpecified;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public List<String> getInputList() {
		return getList();
	}

	public Method getMethod() {
		return method;
	}
}
