package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps trip results for offline use: each search (origin, destination) is stored as one file in
 * the app's files folder, replacing an earlier one of the same connection.
 */
public class OfflineTripResultsManager {

	private static final String FOLDER = "offline_trips";
	private static OfflineTripResultsManager instance;

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized OfflineTripResultsManager getInstance() {
		if (instance == null) {
			instance = new OfflineTripResultsManager();
		}
		return instance;
	}

	/**
	 * Stores the trips of the request; returns false when there is nothing to store or writing
	 * fails.
	 */
	public boolean saveConnectionTripResults(Context context, Odv origin, Odv destination, TripRequest request) {
		if (origin == null || destination == null || request == null || request.getTrips() == null
				|| request.getTrips().isEmpty()) {
			return false;
		}
		// The list is copied, so later changes to the request's list leave the stored results
		// alone. The Trip objects themselves are shared. The stamp is the save time.
		OfflineTripResults results = new OfflineTripResults(origin, destination, new ArrayList<Trip>(request.getTrips()),
				System.currentTimeMillis());
		File folder = new File(context.getFilesDir(), FOLDER);
		String key = origin.getFullName() + "|" + destination.getFullName();
		// The same origin and destination names always give the same file name. Saving the
		// connection again overwrites the earlier file.
		File file = new File(folder, Integer.toHexString(key.hashCode()) + ".ser");
		ObjectOutputStream out = null;
		try {
			// The result of mkdirs() is ignored; if the folder is missing, FileOutputStream throws
			// and the catch below handles it.
			folder.mkdirs();
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(results);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partly written file, so no truncated result is left for reading.
			file.delete();
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/**
	 * The trips found for one origin and destination and when they were stored.
	 */
	public static class OfflineTripResults implements Serializable {

		/**
		 * Fixed so that stored files keep matching this class across builds.
		 */
		private static final long serialVersionUID = 1L;

		private final Odv origin;
		private final Odv destination;
		private final ArrayList<Trip> trips;
		private final long storageTime;

		public OfflineTripResults(Odv origin, Odv destination, ArrayList<Trip> trips, long storageTime) {
			this.origin = origin;
			this.destination = destination;
			this.trips = trips;
			this.storageTime = storageTime;
		}

		public Odv getOrigin() {
			return origin;
		}

		public Odv getDestination() {
			return destination;
		}

		public ArrayList<Trip> getTrips() {
			return trips;
		}

		public long getStorageTime() {
			return storageTime;
		}
	}
}
