/*
 * Holds one download job for a cycle path: its state code (one of the STATE_ constants), progress
 * against a total, and an error count with the last error code. Equality and hashing use the job
 * id and the cycle path id together, so two objects with the same ids match whatever their
 * progress. The copy constructor duplicates all seven fields, letting a snapshot be taken while
 * the original keeps changing.
 */
package com.ixvatro.cycleCommon.model;

public class DownloadState {

	public static final int STATE_PAUSE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_ENQUEUED = 2;
	public static final int STATE_CANCELLED = 3;
	public static final int STATE_ERROR = 4;
	
	public DownloadState() {
		
	}
	/**
	 * progress, total and the error fields stay 0 with this constructor.
	 */
	public DownloadState(long id, long cyclePathId, int state) {
		super();
		this.id = id;
		this.cyclePathId = cyclePathId;
		this.state = state;
	}
	
	public DownloadState(DownloadState ds) {
		this.id = ds.getId();
		this.cyclePathId =ds.getCyclePathId();
		this.state = ds.getState();
		this.progress = ds.getProgress();
		this.total = ds.getTotal();
		this.errorCounter = ds.getErrorCounter();
		this.lastErrorCode = ds.getLastErrorCode();
	}

	long cyclePathId;
	
	int state;
	
	long id = -1;
	
	
	int errorCounter;
	
	int lastErrorCode;
	
	long progress;
	long total;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getCyclePathId() {
		return cyclePathId;
	}
	public void setCyclePathId(long cyclePathId) {
		this.cyclePathId = cyclePathId;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public long getProgress() {
		return progress;
	}
	public void setProgress(long progress) {
		this.progress = progress;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (cyclePathId ^ (cyclePathId >>> 32));
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}
	/**
	 * Equal only when both cyclePathId and id match, consistent with hashCode, which mixes the
	 * same two fields.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean retVal = true;
		if (this == obj)
			retVal = true;
		else if (obj == null)
			retVal = false;
		else if (getClass() != obj.getClass())
			retVal =  false;
		else {
			DownloadState other = (DownloadState) obj;
			if (cyclePathId != other.cyclePathId)
				retVal =  false;
			else if (id != other.id)
				retVal =  false;
		}
		return retVal;
	}
	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DownloadState [id=");
		builder.append(id);
		builder.append(", cyclePathId=");
		builder.append(cyclePathId);
		builder.append(", state=");
		builder.append(state);
		builder.append(", progress=");
		builder.append(progress);
		builder.append(", total=");
		builder.append(total);
		builder.append(", errorCounter=");
		builder.append(errorCounter);
		builder.append(", lastErrorCode=");
		builder.append(lastErrorCode);
		builder.append("]");
		return builder.toString();
	}
	public int getErrorCounter() {
		return errorCounter;
	}


	public void setErrorCounter(int errorCounter) {
		this.errorCounter = errorCounter;
	}


	public int getLastErrorCode() {
		return lastErrorCode;
	}


	public void setLastErrorCode(int lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	/**
	 * Uses float division so the percentage isn't truncated to 0 before scaling: 250 of 1000 gives
	 * 25. With total 0, a progress of 0 gives NaN, which casts to 0, and a positive progress gives
	 * infinity, which casts to Integer.MAX_VALUE.
	 */
	public int progressPercent() {
		return (int) ((progress / (float) total)*100);
	}
}
