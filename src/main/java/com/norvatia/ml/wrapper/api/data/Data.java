package com.norvatia.ml.wrapper.api.data;

/**
 * The base of every request's data.
 */
public abstract class Data {
}
