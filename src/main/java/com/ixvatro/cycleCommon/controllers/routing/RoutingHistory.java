/*
 * Keeps the cycle planner's last input (origin, destination, up to nine via stops and the origin's
 * mode code) as XML files in an app-specific external folder, and keeps up to ten computed trips
 * alongside them. The constructor creates the folder and reloads the earlier input, so the getters
 * return the previous session's values straight away. setOrigin, setDestination, addStop and
 * removeViaStop rewrite every input file through saveUserInput, while clear, clearVias, insertVia
 * and the other setters change only memory until the next save. The origin's mode code is stored
 * inside the origin file as an "InterchangeMot" attribute, which is added on save and removed on
 * load.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.ProfileFileHelper;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class RoutingHistory {

	/**
	 * A null origin or destination means it is unset; saveUserInput then deletes its file and
	 * writes nothing in its place.
	 */
	Odv origin = null;
	Odv destination = null;

	/**
	 * List position becomes the via file number, so the order on disk matches the order here.
	 */
	List<ViaStop> vias = new ArrayList<ViaStop>();
	/**
	 * Kept in memory only; nothing here writes it to disk or reads it back.
	 */
	private long timestamp = -1;
	// 107 = cycle
	private int originMot = 107;
	
	private final File lastUserInputDir;
	/**
	 * Built with the same folder name as lastUserInputDir, because writes go through this helper
	 * while reads and deletes use lastUserInputDir directly.
	 */
	private final ProfileFileHelper profileFileHelper;
	
	boolean isArrival = false;
	
	public RoutingHistory(Context ctx) {
		lastUserInputDir = new File(ctx.getExternalFilesDir(null), "cycle_planner_last_user_input");
		if(lastUserInputDir.exists() == false) {
			lastUserInputDir.mkdirs();
		}
		profileFileHelper = new ProfileFileHelper(ctx, "cycle_planner_last_user_input");
		// Loading here means a fresh instance picks up whatever the last save wrote.
		loadUserInput();
	}

	public void addStop(Odv stop, int mot, long interchangeDuration) {
		ViaStop ms = new ViaStop();
		// A null stop becomes an empty Odv, so a via file can still be written and the stop keeps
		// its position.
		if(stop == null) {
			Odv odv = new Odv();
			ms.stop = odv;
		} else {
			ms.stop = stop;
		}
		ms.mot = mot;
		ms.interchangeDuration = interchangeDuration;
		vias.add(ms);
		saveUserInput();
	}

	/**
	 * Only memory is reset; the files stay until the next saveUserInput, so a new instance would
	 * load them again.
	 */
	public void clear() {
		origin = null;
		destination = null;
		vias.clear();
	}	
	
	public void clearVias() {
		vias.clear();
	}

	public void deletePreviousTripResult() {
		int i = 0;
		for(i = 0; i < 10; i++) {
			File trip = new File(lastUserInputDir, "trip"+i+".xml"); 
			if(trip.exists()) {
				trip.delete();
			}
		}
	}

	public Odv getDestination() {
		return destination;
	}

	public Odv getOrigin() {
		return origin;
	}

	public int getOriginMot() {
		return originMot;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public List<ViaStop> getVias() {
		// Callers get a copy of the list, so adding to it or removing from it leaves vias
		// unchanged, but the ViaStop objects are shared.
		return new ArrayList<ViaStop>(vias);
	}

	public void insertVia(int index, ViaStop via) {
		// -1 is ignored, and an index at or past the end appends, for example size 2 with index 5
		// adds at position 2; nothing is saved.
		if(index == -1) {
			return;
		}
		if(via.stop == null) {
			via.stop = new Odv();
		}
		if(index >= vias.size()) {
			vias.add(via);
		} else {
			vias.add(index, via);
		}
	}

	public boolean isArrival() {
		return isArrival;
	}

	public List<Trip> loadLastTripResults() {
		List<Trip> trips = new ArrayList<Trip>();
		TripResponseHandler trh;

		// All ten slots are checked and missing ones skipped, so gaps in the numbering still load
		// the rest.
		for(int i = 0; i < 10; i++) {
			try {
				File tripFile = new File(lastUserInputDir, "trip"+i+".xml");
				if(tripFile.exists() == false) {
					continue;
				} 
				String xml = TextHelper.readFully(new FileInputStream(tripFile));

				// the handler appends the parsed trips to the given list
				trh = new TripResponseHandler((ArrayList<Trip>) trips);
				HttpRequest.parseXmlResponse(xml.getBytes(), trh);
			} catch (Exception e) {
				// A file that fails to read or parse is logged and skipped, and the remaining
				// slots still load.
				e.printStackTrace();
			} 
		}

		return trips;
	}

	protected void loadUserInput() {
		EFAXmlSerializer ser = new EFAXmlSerializer();
		File origin, dest, via;
		XmlElement originElem, destElem, viaElem;
		Odv originOdv,destOdv, pointOdv;
		ViaPoint vp;
		ViaStop stop;
		try {
			// The field is set to a new empty Odv before reading, so after a failed read it is an
			// empty Odv, not null.
			originOdv = new Odv();
			this.origin = originOdv;
			origin = new  File(lastUserInputDir, "origin.xml");

			originElem = XmlElement.fromXmlString(new FileInputStream(origin));
			ser.fromXml(originElem, originOdv);

			if(originOdv.getAttributes().containsKey("InterchangeMot")) {
				// A non-numeric value throws into the catch after the other fields are parsed, and
				// the attribute then stays on the origin.
				int mot = Integer.parseInt((String) originOdv.getAttributes().get("InterchangeMot"));
				setOriginMot(mot);
				originOdv.getAttributes().remove("InterchangeMot");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 
		// Each section has its own try, so a missing origin file does not stop the destination and
		// vias from loading.
		try {
			destOdv = new Odv();
			this.destination = destOdv;
			dest = new File(lastUserInputDir, "destination.xml");

			destElem = XmlElement.fromXmlString(new FileInputStream(dest));
			ser.fromXml(destElem, destOdv);

		} catch (Exception e) {
			e.printStackTrace();
		} 
		this.vias.clear();
		for(int i = 0; i < 9; i++) {
			try {
				vp = new ViaPoint();
				via = new File(lastUserInputDir, "via"+i+".xml");
				if(via.exists() == false) {
					// Reading stops at the first missing number, so via0, via1 and via3 load only
					// two stops.
					break;
				} 
				viaElem = XmlElement.fromXmlString(new FileInputStream(via));
				ser.fromXml(viaElem, vp);
				pointOdv = vp.getPoint();
				if(pointOdv == null) {
					pointOdv = new Odv();
				}
				stop = new ViaStop();
				stop.stop = pointOdv;
				stop.mot = vp.getMot();
				stop.interchangeDuration = vp.getInterchangeDuration();
				this.vias.add(stop);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	public void removeViaStop(int index) {
		// An out-of-range index changes nothing, but the files are still rewritten.
		if(index > -1 && index < vias.size()) {
			vias.remove(index);
		}
		saveUserInput();
	}

	public void saveLastTripResults(List<Trip> calculatedTrips) {
		EFAXmlSerializer ser = new EFAXmlSerializer();

		// The old slots are cleared first, so fewer trips than last time leave no stale files
		// behind.
		deletePreviousTripResult();
		for(int i = 0; i < calculatedTrips.size(); i++) {
			Trip t = calculatedTrips.get(i);
			File trip = new File(lastUserInputDir, "trip"+i+".xml");
			XmlElement tripElem = ser.toXml(t);
			profileFileHelper.writeToFile(tripElem, trip);
		}
	}

	protected void saveUserInput() {
		EFAXmlSerializer ser = new EFAXmlSerializer();

		// Each file is deleted before it is written, so an unset origin or destination leaves no
		// old file.
		File origin = new  File(lastUserInputDir, "origin.xml");
		if(origin.exists() == true) {
			origin.delete();
		}  
		if(this.origin != null) {
			// This is put on the in-memory origin's attributes; loadUserInput strips it off again.
			this.origin.getAttributes().put("InterchangeMot", ""+getOriginMot());

			XmlElement originElem = ser.toXml(this.origin, "origin");
			profileFileHelper.writeToFile(originElem, origin);
		}

		File dest = new File(lastUserInputDir, "destination.xml");
		if(dest.exists() == true) {
			dest.delete();
		}  
		if(destination != null) {
			XmlElement destElem = ser.toXml(destination, "destination");
			profileFileHelper.writeToFile(destElem, dest);
		}

		int i;
		// All nine slots are cleared before writing, so removing one of three vias leaves only
		// via0 and via1.
		for(i = 0; i < 9; i++) {
			File via = new File(lastUserInputDir, "via"+i+".xml");
			if(via.exists() == true) {
				via.delete();
			}
		}

		for(i = 0; i < vias.size(); i++) {
			ViaStop viaStop = vias.get(i);
			File via = new File(lastUserInputDir, "via"+i+".xml");
			Odv point = viaStop.stop;
			if(point == null) {
				point = new Odv();
			}
			// The duration is narrowed from long to int for ViaPoint.
			ViaPoint vp = new ViaPoint(point, viaStop.mot, (int) viaStop.interchangeDuration);
			XmlElement viaElem = ser.toXml(vp, "via"+i);
			profileFileHelper.writeToFile(viaElem, via);
		}
	}

	public void setArrival(boolean isArrival) {
		this.isArrival = isArrival;
	}

	public void setDestination(Odv destination) { 
		if(destination != null) {
			this.destination = destination.copy();
		} else {
			this.destination = null;
		}
		saveUserInput();
	}

	public void setOrigin(Odv origin) {  
		if(origin != null) {
			this.origin = origin.copy();
		} else {
			this.origin = null;
		}
		saveUserInput();
	}

	public void setOriginMot(int originMot) {
		this.originMot = originMot;
	}

	public void setOriginMotFromString(String motString) {
		// MOT102_STRING matches case-insensitively and gives 102; any other string, or null, gives
		// 107. Not saved.
		if(motString != null && motString.equalsIgnoreCase(ViaStop.MOT102_STRING)) {
			originMot = 102; 
		} else {
			originMot = 107;
		}
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
