package unnamed;

/** Called when a background or timer task has run out. */
public interface CountDownListener {
	/**
	 * CountDownTask calls this on the Timer's own thread, not the UI thread.
	 */
	void onFinished();
}
