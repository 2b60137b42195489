package unnamed;

/** Told by TarifDownloader to go on once the needed tariff data is loaded. */
public interface ActivityTask {
	/**
	 * Resumes the task and is called only after the needed tariff data has loaded.
	 */
	void continueTask();
}
