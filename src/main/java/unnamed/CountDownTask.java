package unnamed;

import java.util.TimerTask;

/** Timer task that tells its listener once the time is up. */
public class CountDownTask extends TimerTask {
	private CountDownListener listener = null;

	public void setListener(CountDownListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// The listener may be set after scheduling, and without one the run does nothing.
		if (listener != null)
			listener.onFinished();
	}
}
