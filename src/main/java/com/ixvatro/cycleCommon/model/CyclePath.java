/*
 * Models a cycle route as a Trip with extra content lists (inns, images, links, notes, regions,
 * sights), a type, load flags and a bitmask of which map tile sets are stored on the device.
 * Routes are built either from a calculated Trip, whose partial trips are copied into
 * PartialCyclePath objects while length, cycling time and cycling distance are summed, or from a
 * GPX file via fromGPX, which reuses that constructor. Tile availability is answered by
 * areTilesDownloadedFor, which decodes the locallyStored bitmask. toByte and fromByte carry only
 * the title and description, in that order. Identity in equals and hashCode is the id alone.
 */
package com.ixvatro.cycleCommon.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The type field holds one of these two values, or -1 when neither was set.
 */
public class CyclePath extends Trip{
	public static final int TYPE_CALCULATED = 1;

	public static final int TYPE_OFFICIAL_CYCLE_PATH = 0;
	//Bit mask. Each downloaded area type adds a number to get unique combination.
	//test with % operator
	public static final int LOCALLY_STORED_NO = 0;
	public static final int LOCALLY_STORED_PARTIAL = 1;
	public static final int LOCALLY_STORED_ENTIRELY = 2;
	public static final int MAP_TILES_DOWNLOADED = 4;
	public static final int SAT_TILES_DOWNLOADED = 8;
	public static final int HYBRID_TILES_DOWNLOADED = 16;
	
	/**
	 * Peels the tile flags off from the highest down: "x % flag < x" means x still holds that flag
	 * or a higher one, and since higher flags were already removed it must be this one. Example:
	 * 14 (4+8+2) gives 14%16=14, so no hybrid; 14%8=6, so satellite; 6%4=2, so map. For "sat" this
	 * returns true. Any layout other than "map", "sat" or "hyb" gives false.
	 */
	public static boolean areTilesDownloadedFor(String mapLayout, int locallyStored2) {
		boolean hybridDownloaded=false;
		if(locallyStored2%HYBRID_TILES_DOWNLOADED < locallyStored2)
			hybridDownloaded =true;
		locallyStored2 = locallyStored2%HYBRID_TILES_DOWNLOADED;
		boolean satDownloaded = false;
		if(locallyStored2%SAT_TILES_DOWNLOADED < locallyStored2)
			satDownloaded =true;
		locallyStored2 = locallyStored2%SAT_TILES_DOWNLOADED;
		boolean mapDownloaded = false;
		if(locallyStored2%MAP_TILES_DOWNLOADED < locallyStored2)
			mapDownloaded =true;
		locallyStored2 = locallyStored2%MAP_TILES_DOWNLOADED;
	
		// mapDownloaded starts out as the "map" answer and is replaced by the flag matching the
		// requested layout.
		if(!mapLayout.equals("map")) {
		if(mapLayout.equals("sat"))
			mapDownloaded = satDownloaded;
		else if(mapLayout.equals("hyb"))
			mapDownloaded = hybridDownloaded;
		else 
			mapDownloaded = false;
		}
		
		return mapDownloaded;
	}
	
	public CyclePath() {
		
	}

	private List<CycleFriendlyInn> cycleFriendlyInns = new ArrayList<CycleFriendlyInn>();

	private boolean cycleTrip = true;

	String description = null;

	List<Description> descriptions = new ArrayList<Description>();

	private boolean fromGPX = false;

	boolean hybridTilesSupport = false;

	Bitmap icon = null;
	long id = -1;
	/**
	 * Reads the title and then the description with readUTF, the same order toByte writes them.
	 * Any failure is logged and yields null.
	 */
	public static CyclePath fromByte(byte[] byteArray) {
	    CyclePath returnCyclePath;
		try {
	        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
	        ObjectInputStream  ois = new ObjectInputStream (bais);
	        String title = ois.readUTF();
	        String description = ois.readUTF();
	        returnCyclePath = new CyclePath(title, description);
	    }
	    catch (Exception e){
	    	MDVLogger.e("CyclePath", e.getLocalizedMessage());
	    	e.printStackTrace();
	    	return null;
	    }
	    return returnCyclePath;
	}
	private List<Image> images = new ArrayList<Image>();
	List<Link> links = new ArrayList<Link>();
	
	long modifiedTimeStamp;
	long cycleDuration;
	double cycleDistance;
	
	private String length = ""; 
	//Bit mask. Each downloaded area type adds a number to get unique combination.
	int locallyStored = LOCALLY_STORED_NO;
	
	List<Note> notes = new ArrayList<Note>();
	long officialID = -1;
	int[] persistentZoomLevels=null;
	private boolean regionsLoaded=false;

	List<Region> regions = new ArrayList<Region>();
	boolean routeLoaded = false;
	private boolean partialTripsLoaded;
	boolean saveLater = false;
	private long sizeOnSDCard;
	boolean satelliteTilesSupport = false;

	List<Sight> sights = new ArrayList<Sight>();
	private String thumbUri;
	String title = "";
	
	private int type = -1;

	/**
	 * Each partial trip of the source is copied into a PartialCyclePath. Legs with mode 107 add to
	 * the cycling time and distance. Any other mode marks the whole path as not a pure cycle trip.
	 */
	public CyclePath(Trip trip, Context context) {
		super();
		double localLength = 0;
		for(PartialTrip pt : trip.getPartialTrips()) {
			PartialCyclePath pcp = new PartialCyclePath(-1);
			pcp.setCoordString(pt.getCoordString());
			pcp.setRoute(pt.getRoute());
			pcp.setDestination(pt.getDestination());
			pcp.setOrigin(pt.getOrigin());
			pcp.setMot(pt.getMot());
			pcp.setLineID(pt.getLineID());
			pcp.setLineName(pt.getLineName());
			pcp.setTowardsText(pt.getTowardsText());
			pcp.setTurnInstructions(pt.getTurnInstructions());
			// The displayed length covers every leg, not only the cycling legs.
			localLength+=pt.getRoute().estimateLength();
			addPartialCyclePath(pcp);
			if(pt.getMot() == 107) {
				//Cycle
				cycleDuration += (pcp.getArrivalStamp() - pcp.getDepartureStamp());
				cycleDistance += pcp.estimateRouteLength();
			}else
				cycleTrip = false;
			
		}
		// Above one kilometre the length is shown in km to one decimal: 12345 m gives
		// round(123.45)=123, so "12.3 km". Otherwise it is whole metres, so exactly 1000 m shows
		// as "1000 m".
		if(localLength / 1000>1)
			this.length = ""+Math.round(localLength/1000*10)/10.0+" km";
		else
			this.length = ""+Math.round(localLength)+" m";
		this.sessionId = trip.getSessionId();
		this.requestId = trip.getRequestId();
		this.resultIndex = trip.getResultIndex();
		this.type = TYPE_CALCULATED;
		this.routeLoaded=true;
		partialTripsLoaded = true;
		this.genericAttributes = trip.getGenericAttributes();
		this.viaIndices = trip.getViaIndices();
		this.setTag(trip.getTag());
		// A suffix is then appended in brackets. If a "Description" attribute exists, it is looked
		// up as the string resource "generic_attribute_<value>". Otherwise a String tag is
		// matched, ignoring case, against the values array, and the entry at the same index is
		// used. No suffix is added when the resource is missing.
		this.title = this.getOrigin().getFullName()+" - "+this.getDestination().getFullName();
		if(context != null && genericAttributes != null && genericAttributes.containsKey("Description")) {
			String  value = genericAttributes.get("Description");
			int resource = context.getResources().getIdentifier("generic_attribute_"+value, "string", context.getPackageName());
			if(resource > 0)
				title +=" ("+context.getResources().getString(resource) +")";
		} else if(context != null && this.getTag() != null &&  this.getTag() instanceof String){
			int tag = context.getResources().getIdentifier("cycle_path_type_values", "array", context.getPackageName());
			int tagName = context.getResources().getIdentifier("cycle_path_type_entries", "array", context.getPackageName());
			if(tag > 0 && tagName > 0) {
				String[] values = context.getResources().getStringArray(tag);
				for(int i = 0;i<values.length;i++) {
					String value = values[i];
					if(value.equalsIgnoreCase((String)this.getTag())) {
						String name = context.getResources().getStringArray(tagName)[i];
						title += " ("+name+")";
						break;
					}
						
				}
			}
		}
	}
	
	

	/**
	 * Only the first trip of the GPX is used, and null is returned when there is none. The tile
	 * bitmask comes from the "mdvlocallystored" metadata extension when present, and defaults to
	 * LOCALLY_STORED_PARTIAL. The id is the file name's hashCode, so the same file always maps to
	 * the same id.
	 */
	public static CyclePath fromGPX(GPX gpx, Context context) {
		List<Trip> trips = gpx.toTrips();
		CyclePath returnCyclePath = null;
		if(trips!=null && trips.size()>0) {
			returnCyclePath = new CyclePath(trips.get(0), context);
			returnCyclePath.setIsFromGPX(true);
			if(gpx.getMetaData().getExtensions()!= null && gpx.getMetaData().getExtensions().containsKey("mdvlocallystored"))
				returnCyclePath.setLocallyStored(Integer.parseInt(gpx.getMetaData().getExtensions().get("mdvlocallystored")));
			else
				returnCyclePath.setLocallyStored(LOCALLY_STORED_PARTIAL);
			returnCyclePath.setId(gpx.getFilename().hashCode());
			returnCyclePath.setPartialTripsLoaded(true);
		}
		return returnCyclePath;
	}

	public CyclePath(String title) {
		super();
		this.title = title;
		this.description="";
	}

	public CyclePath(String title, String description) {
		super();
		this.title = title;
		this.description = description;
	}

	public void addNote(Note note) {
		notes.add(note);
	}

	private void addPartialCyclePath(PartialCyclePath pcp) {
		partialTrips.add(pcp);
		
	}

	public void addRegion(Region region) {
		regions.add(region);
	}

	/**
	 * Only a value exactly equal to LOCALLY_STORED_ENTIRELY takes the first branch. There "map" is
	 * always available, "sat" and "hyb" follow the support flags, and anything else is false.
	 * Every other value, including 2 combined with tile bits, is decoded by the static bitmask
	 * method.
	 */
	public boolean areTilesDownloadedFor(String mapGroupId) {
		
		boolean retVal = true; 
		
		if(getLocallyStored() == LOCALLY_STORED_ENTIRELY) {
			if(mapGroupId.equals("map"))
				retVal = true;
			else
				if(mapGroupId.equals("sat")) {
					if(isSatelliteTilesSupport())
						retVal = true;
					else
						retVal= false;
				}
				else
					if(mapGroupId.equals("hyb")) {
						if(isHybridTilesSupport())
							retVal = true;
						else
							retVal= false;
					}
					else
						retVal= false;
			
		} else {
			retVal= areTilesDownloadedFor(mapGroupId, getLocallyStored());
		}
		return retVal;
	}

	/**
	 * Prefers the "Description" generic attribute and falls back to the tag. The tag is cast to
	 * String, so a tag of another type throws ClassCastException.
	 */
	public String determineRawDescription() {
		if(getGenericAttributes() != null && getGenericAttributes().containsKey("Description"))
			return getGenericAttributes().get("Description");
		else
			if(getTag() != null)
				return (String)getTag();
		return null;
	}

	/**
	 * Only id is compared, so two distinct paths that both still carry the default id -1 count as
	 * equal. This matches hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean retVal = true;
		if (this == obj)
			retVal= true;
		else if (obj == null)
			retVal= false;
		else if (getClass() != obj.getClass())
			retVal= false;
		else {
			CyclePath other = (CyclePath) obj;
			if (id != other.id)
				retVal= false;
		}
		return retVal;
	}

	public double getCycleDistance() {
		return cycleDistance;
	}
	
	public long getCycleDuration() {
		return cycleDuration;
	}

	public List<CycleFriendlyInn> getCycleFriendlyInns() {
		return cycleFriendlyInns;
	}

	/**
	 * Collects each leg's origin and destination in order, skipping points already present
	 * according to Odv.equals. Shared stops between consecutive legs therefore appear once.
	 */
	public List<Odv> getCyclePathPoints() {
		List<Odv> returnPoints = new ArrayList<Odv>();
		for(PartialTrip pt: partialTrips) {
			if(!returnPoints.contains(pt.getOrigin()))
				returnPoints.add(pt.getOrigin());
			if(!returnPoints.contains(pt.getDestination()))
				returnPoints.add(pt.getDestination());
		}
		return returnPoints;
	}

	public String getDescription() {
		return description;
	}
	
	public String getDescriptionHint() {
		StringBuffer stringBuffer = new StringBuffer();
		if(getOrigin()!= null)
			stringBuffer.append(getOrigin().getFullName());
		stringBuffer.append("->");
		if(getDestination()!= null)
			stringBuffer.append(getDestination().getFullName());
		return stringBuffer.toString();
	}

	public List<Description> getDescriptions() {
		return descriptions;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public long getId() {
		return id;
	}

	public List<Image> getImages() {
		return images;
	}
	
	/**
	 * A null second type becomes "", so it then only matches images whose type is the empty
	 * string.
	 */
	public List<Image> getImages(String firstType, String secondType) {
		if(secondType == null)
			secondType = "";
		List<Image> retVal = new ArrayList<Image>();
		for(Image img : images) {
			if(img.getType().equals(firstType) ||img.getType().equals(secondType))
				retVal.add(img);
		}
		return retVal;
	}

	public String getLength() {
		return length;
	}
	
	/**
	 * Reverses the km format made in the constructor: "12.3 km" loses "km", and Float.parseFloat
	 * ignores the remaining surrounding spaces, giving 12.3. Any metre length yields 1. Unparsable
	 * text or no unit yields 0.
	 */
	public float getLengthInKM() {
		float retVal= 0;
		try{
			if(length.endsWith("km")) {
				String value = length.replace("km", "");
				retVal = Float.parseFloat(value);
			}
			else 
				if(length.endsWith("m")) {
					retVal = 1;
				}
		} catch(NumberFormatException e) {
			
		}
		return retVal;
	}

	public List<Link> getLinks() {
		return links;
	}

	public int getLocallyStored() {
		return locallyStored;
	}

	public long getModifiedTimeStamp() {
		return modifiedTimeStamp;
	}

	public List<Note> getNotes() {
		return notes;
	}

	public long getOfficialID() {
		return officialID;
	}
	/**
	 * Resolves lazily and caches in the field: first the app configuration value, then {1,2,6,7}
	 * when that is also null. A value set once is returned on every later call.
	 */
	public int[] getPersistentZoomLevels() {
		List<String> retVal = new ArrayList<String>();
		if(persistentZoomLevels == null) {
			//Search in config
			persistentZoomLevels = AppConfig.getInstance().CyclePath_PersistentZoomLevels;
			if(persistentZoomLevels==null)
				persistentZoomLevels = new int[] {1,2,6,7};
		}
			
		return persistentZoomLevels;
	}

	public List<Region> getRegions() {
		return regions;
	}

	/**
	 * Concatenates the route points of all partial trips in leg order, building a new list on each
	 * call.
	 */
	public List<RoutePoint> getRoute() {
		List<RoutePoint> returnRoutePoints = new ArrayList<RoutePoint>();
		for(PartialTrip  pt: this.partialTrips){
			returnRoutePoints.addAll(pt.getRoute().getPoints());
		}
		return returnRoutePoints;
	}
	public List<Sight> getSights() {
		return sights;
	}
	public long getSizeOnSDCard() {
		return sizeOnSDCard;
	}

	public String getThumbUri() {
		return thumbUri;
	}

	public String getTitle() {
		return title;
	}
	public int getType() {
		return type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	/**
	 * A path flagged as non-cycling by any leg reports false directly. Otherwise the superclass
	 * decides.
	 */
	@Override
	public boolean isCycleTrip() {
		if(this.cycleTrip)
			return super.isCycleTrip();
		else
			return cycleTrip;
	}

	public boolean isEntirelyStoredLocal() {
		return locallyStored == LOCALLY_STORED_ENTIRELY;
	}

	public boolean isFromGPX() {
		return fromGPX;
	}
	public boolean isHybridTilesSupport() {
		return hybridTilesSupport;
	}
	public boolean isOfficialCyclePath() {
		return type==TYPE_OFFICIAL_CYCLE_PATH;
	}
	public boolean isPartiallyStoredLocal() {
		return locallyStored == LOCALLY_STORED_PARTIAL;
	}
	public boolean isPartialTripsLoaded() {
		return partialTripsLoaded;
	}
	public boolean isRegionsLoaded() {
		return regionsLoaded;
	}
	public boolean isRouteLoaded() {
		return routeLoaded;
	}
	public boolean isSatelliteTilesSupport() {
		return satelliteTilesSupport;
	}
	public boolean isSaveLater() {
		return saveLater;
	}
	public void setCycleDistance(double cycleDistance) {
		this.cycleDistance = cycleDistance;
	}

	public void setCycleDuration(long cycleDuration) {
		this.cycleDuration = cycleDuration;
	}

	public void setCycleFriendlyInns(List<CycleFriendlyInn> cycleFriendlyInns) {
		this.cycleFriendlyInns = cycleFriendlyInns;
	}

	public void setCycleTrip(boolean cycleTrip) {
		this.cycleTrip = cycleTrip;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDescriptions(List<Description> descriptions) {
		this.descriptions = descriptions;
	}

	public void setHybridTilesSupport(boolean hybridTilesSupport) {
		this.hybridTilesSupport = hybridTilesSupport;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}

	public void setIsFromGPX(boolean fromGPX) {
		this.fromGPX = fromGPX;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public void setLocallyStored(int locallyStored) {
		this.locallyStored = locallyStored;
	}

	public void setModifiedTimeStamp(long modifiedTimeStamp) {
		this.modifiedTimeStamp = modifiedTimeStamp;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}

	public void setOfficialID(long officialID) {
		this.officialID = officialID;
	}

	public void setPartialTripsLoaded(boolean partialTripsloaded) {
		this.partialTripsLoaded = partialTripsloaded;
	}
	public void setRegions(List<Region> regions) {
		this.regions = regions;
	}

	public void setRegionsLoaded(boolean regionsLoaded) {
		this.regionsLoaded = regionsLoaded;
	}

	public void setRouteLoaded(boolean routeLoaded) {
		this.routeLoaded = routeLoaded;
	}

	public void setSatelliteTilesSupport(boolean satelliteTilesSupport) {
		this.satelliteTilesSupport = satelliteTilesSupport;
	}
	public void setSaveLater(boolean saveLater) {
		this.saveLater = saveLater;
	}
	public void setSights(List<Sight> sights) {
		this.sights = sights;
	}

	public void setSizeOnSDCard(long sizeOnSDCard) {
		this.sizeOnSDCard = sizeOnSDCard;
	}

	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Writes only title and then description, so everything else is lost in a round trip through
	 * fromByte. On IOException the error is logged and null is returned.
	 */
	public byte[] toByte() {
	    ObjectOutputStream  oos;
		byte[] returnArray;
		String title = this.title;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    String description = this.description;
	    try {
	        oos = new ObjectOutputStream(baos);
	        oos.writeUTF(title);
	        oos.writeUTF(description);
	        oos.flush();
	        oos.close();
	        returnArray = baos.toByteArray();
	    }
	    catch (IOException e) {
	    	MDVLogger.e("CyclePath", e.getLocalizedMessage());
	    	e.printStackTrace();
	    	return null;
	    }
	               
	    return returnArray;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CyclePath [icon=");
		builder.append(icon);
		builder.append(", title=");
		builder.append(title);
		builder.append(", description=");
		// Descriptions longer than 20 characters are cut to their first 19.
		if(description != null && description.length()>20)
			builder.append(description.substring(0, 19));
		else
			builder.append(description);
		builder.append("]");
		return builder.toString();
	}
}
