/*
 * Prepares profiles, configuration, image package, language and database helper the way the app's
 * start does, through the static setUp. stop builds a stop Odv. Each instance is a one-shot HTTP
 * listener whose await blocks until an answer or an abort.
 */
package com.ixvatro.efa.http;

import static org.junit.Assert.assertTrue;

import com.ixvatro.bayernnetz.BfRAppConfig;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** What a calling program does before using the EFA requests, and a listener to wait on one request. */
public class Calls implements IHttpListener {

	/**
	 * ProfileManager is created with the context first, because the last line reaches it through
	 * getInstance() without arguments to set the database helper.
	 */
	public static void setUp() {
		// as BayernnetzFuerRadlerApp / CycleCommonApp.onCreate
		ProfileManager.getInstance(RuntimeEnvironment.getApplication(), false);
		AppConfig.init(new BfRAppConfig());
		ImageHelper.PACKAGE = RuntimeEnvironment.getApplication().getPackageName();
		I18n.setLanguage(RuntimeEnvironment.getApplication().getString(R.string.client_language));
		ProfileManager.getInstance().setDbHelper(new CyclePathDBHelper(RuntimeEnvironment.getApplication(), CyclePathDBHelper.DB_VERSION, "de"));
	}

	public static Odv stop(String id, String name, String place) {
		Odv o = new Odv();
		o.setType(Odv.TYPE_ODV_STOP);
		o.setID(id);
		o.setName(name);
		o.setPlaceName(place);
		return o;
	}

	/**
	 * The first callback, answer or abort, releases the latch; later calls leave it at zero.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	public HttpRequest received, aborted;

	public void onResponseReceived(HttpRequest r) { received = r; done.countDown(); }
	public void onContentUpdate(HttpRequest r) { }
	public void onAborted(HttpRequest r) { aborted = r; done.countDown(); }

	/** Waits for the answer and returns the request that received it. */
	public HttpRequest await() throws InterruptedException {
		assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
		// On abort the message shows the request's return code; the 0 in the message only appears
		// when the latch was released without any request being recorded.
		assertTrue("aborted: " + (aborted != null ? aborted.getReturnCode() : 0), received != null);
		return received;
	}
}
