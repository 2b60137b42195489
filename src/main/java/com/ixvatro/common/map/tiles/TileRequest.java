package com.ixvatro.common.map.tiles;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;

/**
 * Download of one map tile, queued in the RequestManager. It is active from creation until it
 * finishes or is aborted; run() performs the transfer on the calling thread and then frees its
 * slot in the RequestManager.
 */
public class TileRequest extends HttpRequest implements Runnable {

	private final String key;

	public TileRequest(String url, String key, IHttpListener listener) {
		super(url, listener);
		this.key = key;
		// The request counts as active from creation on, before it is queued.
		setActive(true);
	}

	public String getKey() {
		return key;
	}

	@Override
	public void run() {
		try {
			execute(null);
		} finally {
			// The slot is freed even when execute throws.
			RequestManager.getInstance().onRunnableFinished(this);
		}
	}
}
