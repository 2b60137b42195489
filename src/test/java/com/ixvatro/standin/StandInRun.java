package com.ixvatro.standin;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class that talks to the stand-in server: one server for the class, reached through the proxy settings. */
public abstract class StandInRun {

	/**
	 * Static, so one server serves all the tests of a class.
	 */
	protected static StandInServer server;

	// Before the application is created, which already fetches from the servers.
	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.startAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
