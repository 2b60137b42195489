package com.ixvatro.common.util;

import java.util.Collection;

/**
 * Receives the outcome of loading a collection of data.
 */
public abstract class GenericCollectionLoaderListener {

	public abstract void onCollectionLoadingFailed(Exception e, String error, int errorCode);

	public abstract void onCollectionLoadingFinished(Collection<?> result);
}
