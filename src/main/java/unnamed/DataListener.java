package unnamed;

/** Receives the end of a FetchTask; tag names the finished server process. */
public interface DataListener {
	/**
	 * tag tells results apart when a listener serves several fetches.
	 */
	void onDataAvailable(String tag);
}
