package com.ixvatro.efa.basic;

/**
 * Position of one vehicle of a line (VeLoc service): between its current and next stop, with
 * its delay in minutes.
 */
public class Veloc {

	private String id;
	private Odv currentStop;
	private Odv nextStop;
	/**
	 * atStop and realtimeAvailable stay false until they are set.
	 */
	private boolean atStop = false;
	private boolean realtimeAvailable = false;
	/**
	 * Delay in minutes; 0 until setDelay() is called.
	 */
	private int delay;

	public void setId(String id) {
		this.id = id;
	}

	public void setCurrentStop(Odv currentStop) {
		this.currentStop = currentStop;
	}

	public Odv getCurrentStop() {
		return currentStop;
	}

	public Odv getNextStop() {
		return nextStop;
	}

	public void setNextStop(Odv nextStop) {
		this.nextStop = nextStop;
	}

	public void setAtStop(boolean atStop) {
		this.atStop = atStop;
	}

	public boolean isRealtimeAvailable() {
		return realtimeAvailable;
	}

	public void setRealtimeAvailable(boolean realtimeAvailable) {
		this.realtimeAvailable = realtimeAvailable;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}
}
