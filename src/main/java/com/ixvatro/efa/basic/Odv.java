/*
 * Odv is a serializable place value (a stop, POI, street, address, locality, locator or bare
 * coordinate) holding names, place, platform, coordinates, IDs, times, tags and related lists. The
 * type string picks how getParameterString turns it into URL query parameters, and which rules
 * equalsForEFA uses to match two instances. getFullName and its variants fill placeholder patterns
 * from the public static fields, so changing those fields changes the output of every instance.
 * equals delegates to equalsIgnoreName, and hashCode mixes the same identity fields apart from the
 * stateless ID. The icon is transient, so it comes back null after deserialization.
 */
package com.ixvatro.efa.basic;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class Odv implements Serializable  {
	
	/**
	 * Type values stored in the type field; getParameterString and equalsForEFA compare against
	 * them with equals. Most are not final (TYPE_ODV_LOCATION is), so reassigning one changes
	 * those comparisons for all instances.
	 */
	public static String TYPE_ODV_COORD="coord";
	public static String TYPE_ODV_STOP="stop";
	public static String TYPE_ODV_ANY_STOP="any_stop";
	public static String TYPE_ODV_POI="poi";
	public static String TYPE_ODV_POI_AREA="poi_area";
	public static String TYPE_ODV_POI_POINT="poi_point";
	public static String TYPE_ODV_ANY_POI="any_poi";
	public static String TYPE_ODV_STREET="street";
	public static String TYPE_ODV_ADDRESS="address";
	public static String TYPE_ODV_POSTCODE="postcode";
	public static String TYPE_ODV_CROSSING="crossing";
	public static String TYPE_ODV_BUILDINGNAME="buildingname";
	public static String TYPE_ODV_SINGLEHOUSE="singlehouse";
	public static String TYPE_ODV_CONTACT="contact";
	public static String TYPE_ODV_ANY="any";
	public static String TYPE_ODV_LOCATOR="locator";
	public static final String TYPE_ODV_LOCATION = "loc";
	public static String TYPE_ODV_CURRENT_POSITION="current_position";
	
	public static boolean IGNORE_STATELESS_ID = false; // When set, getParameterString ignores the stateless ID
	
	public static String TYPE_HEADER = "header";
	
	/**
	 * Markers kept in the tags list through addTag and queried with hasTag.
	 */
	public static final String TAG_ORIGIN = "TAG_ORIGIN";
	public static final String TAG_DESTINATION = "TAG_DESTINATION";
	public static final String TAG_VIA = "TAG_VIA";
	public static final String TAG_PARKING = "TAG_PARKING";
	public static final String TAG_INTERCHANGE_POINT = "TAG_INTERCHANGE_POINT";
	public static final String TAG_CONTEXT_MENU_PIVOT = "TAG_CONTEXT_MENU_PIVOT";
	public static final String TAG_DONT_SAVE_IN_PROFILE = "DONT_SAVE_IN_PROFILE";
	
	
	public static String ENCODING = "ISO_8859_1";
	/**
	 * Default for mapName on new instances; the coordinate branches of getParameterString write
	 * the map name into the request as it is.
	 */
	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";
	
	/**
	 * getFullName swaps each angle-bracket token for a value and blanks a separator token when the
	 * part beside it is empty.
	 */
	public static String FULL_NAME_PATTERN = "<name><separator><place><platformseparator><platform>";
	public static String FULL_NAME_PATTERN_WITHOUT_PLATFORM = "<name><separator><place>";
	public static String FULL_NAME_SEPARATOR = ", ";
	public static String FULL_NAME_PLATFORM_SEPARATOR = " ";
	
	private String additionalName = null;
	private final HashMap<String,String> attributes = new HashMap<String,String>();
	private final ArrayList<Integer> availableMots = new ArrayList<Integer>();
	/**
	 * -1 marks unset coordinates; hasValidCoordinates and distanceTo rely on this sentinel.
	 */
	protected double coordX = -1;
	protected double coordY = -1;
	private String description = null;
	private transient Bitmap icon = null;
	/**
	 * Starts as an empty string rather than null, so the getID().equals calls in the equality
	 * methods work on a fresh instance.
	 */
	private String id = "";
	private final ArrayList<TurnInstruction> indoorInstruction= new ArrayList<TurnInstruction>();
	private  boolean isVisible = true;
	private int majorMot = -1;
	private String mapName = DEFAULT_MAP_TYPE;
	private int matchQuality = 0;
	private String name = null;
	private int omc = -1;
	private int placeID = -1;
	private String placeName = null;
	private long plannedTime = -1;
	private String platformString = null;
	private int poolIndex = -1;
	private long realTime = -1;
	/**
	 * Not final, because setServingLines replaces the whole list.
	 */
	private ArrayList<Line> servingLines = new ArrayList<Line>();
	private String statelessID = null;
	
	private final ArrayList<String> tags = new ArrayList<String>();
	private final ArrayList<String> tariffZones = new ArrayList<String>();
	/**
	 * A new instance is a coordinate until a setAs method or setType changes it, so
	 * getParameterString falls through to its coordinate branch.
	 */
	private String type = TYPE_ODV_COORD;
	
	public Odv() {
	}
	
	public Odv(String mapName) {
		this.mapName = mapName;
	}
	
	/**
	 * Only the coordinates are set; type stays coord and mapName stays DEFAULT_MAP_TYPE.
	 */
	public Odv(double coordX, double coordY) {
		setCoords(coordX, coordY);
	}
	
	
	public void addTag(String tag) {
		tags.add(tag);
	}
	
	
	public void addTariffZone(String tariffZone) {
		tariffZones.add(tariffZone);
	}
	
	public void addAvailableMot(int mot) {
		availableMots.add(mot);
	}
	
	public void addServingLine(Line l){
		servingLines.add(l);
	}
	
	
	/**
	 * Builds a new instance field by field. Attributes, indoor instructions and tags go into the
	 * copy's own collections, while the icon and list elements are shared references.
	 */
	public Odv copy() {
		final Odv copy = new Odv();
		copy.additionalName = additionalName;
		copy.attributes.putAll( getAttributes() );
		copy.coordX = coordX;
		copy.coordY = coordY;
		copy.description = description;
		copy.icon = icon;
		copy.id = id;
		copy.indoorInstruction.addAll(indoorInstruction);
		copy.isVisible = isVisible;
		copy.majorMot = majorMot;
		copy.mapName = mapName;
		copy.matchQuality = matchQuality;
		copy.name = name;
		copy.omc = omc;
		copy.placeID = placeID;
		copy.placeName = placeName;
		copy.poolIndex = poolIndex;
		copy.plannedTime = plannedTime;
		copy.platformString = platformString;
		copy.realTime = realTime;
		copy.statelessID = statelessID;
		copy.tags.addAll( tags );
		copy.type = type;
		return copy;
	}

	
	/**
	 * Overwrites this instance in place. Each collection is cleared before it is refilled, so
	 * entries from the earlier state do not survive.
	 */
	public void copyPropertiesOf(Odv odv) {
		this.additionalName = odv.additionalName;
		this.attributes.clear();
		this.attributes.putAll( odv.getAttributes() );
		this.coordX = odv.coordX;
		this.coordY = odv.coordY;
		this.description = odv.description;
		this.icon = odv.icon;
		this.id = odv.id;
		this.indoorInstruction.clear();
		this.indoorInstruction.addAll(odv.indoorInstruction);
		this.isVisible = odv.isVisible;
		this.majorMot = odv.majorMot;
		this.mapName = odv.mapName;
		this.matchQuality = odv.matchQuality;
		this.name = odv.name;
		this.omc = odv.omc;
		this.placeID = odv.placeID;
		this.placeName = odv.placeName;
		this.poolIndex = odv.poolIndex;
		this.plannedTime = odv.plannedTime;
		this.realTime = odv.realTime;
		this.statelessID = odv.statelessID;
		this.tags.clear();
		this.tags.addAll( odv.tags );
		this.type = odv.type;
		
	}
	
	/**
	 * Whether description is interactive. 
	 * Use this method to check whether description is always shown (not only in bubbles) and clickable. 
	 */
	public boolean descriptionIsInteractive(){
		return false;
	}
	
	
	/**
	 * Plain Euclidean distance in coordinate units, truncated to int, with no check for unset
	 * coordinates or map name.
	 */
	public int distanceTo(float x, float y) {
		return (int) Math.sqrt(
				(getCoordX()-x) * (getCoordX()-x) +
				(getCoordY()-y) * (getCoordY()-y));
	}

	
	/**
	 * Returns -1 when the map names differ or either side has unset or zero coordinates, because
	 * distances across map systems or from a sentinel would mean nothing.
	 */
	public int distanceTo(Odv location) {
		if( getMapName().equals(location.getMapName()) &&
				hasValidCoordinates() &&
				location.hasValidCoordinates() ) {
			return (int)Math.sqrt(
					(getCoordX()-location.getCoordX()) * (getCoordX()-location.getCoordX()) +
					(getCoordY()-location.getCoordY()) * (getCoordY()-location.getCoordY()) );
		} else
			return -1;
	}
	
	
	/**
	 * Splits the distance into thousands and remainder, e.g. 2350 gives {2, 350}. A -1 from
	 * distanceTo gives {0, -1}.
	 */
	public int[] distanceToKmAM(Odv odv) {
		int distance = distanceTo(odv);
		int[] result = { distance/1000, distance%1000 };
		return result;
	}
	
	
	/**
	 * @return Whether the two ODV objects have same type and equal ID, or the same stateless ID, or (for coordinate and single house types) the same coordinates.
	 */
	public boolean equalsForEFA(Odv otherOdv) {
		// Three alternatives. (1) The same type, then matching IDs for stop, any_stop, poi and
		// any_poi; matching ID, placeID and omc for address and street; and no match for any other
		// type. (2) Two non-null, equal stateless IDs, whatever the types. (3) This object is
		// coord or singlehouse and both coordinates are exactly equal; the other's type is not
		// checked.
		return	(
					getType().equals(otherOdv.getType()) &&
					( !getType().equals(TYPE_ODV_STOP) && !getType().equals(TYPE_ODV_ANY_STOP) && !getType().equals(TYPE_ODV_POI) && !getType().equals(TYPE_ODV_ANY_POI) ?
					(
							( getType().equals(TYPE_ODV_ADDRESS) || getType().equals(TYPE_ODV_STREET) ) && getID().equals(otherOdv.getID()) && getPlaceID()==otherOdv.getPlaceID() && getOmc()==otherOdv.getOmc()
					)
					:
					getID().equals(otherOdv.getID())  )
				)
						||
						( getStatelessID()!=null && otherOdv.getStatelessID()!=null && getStatelessID().equals(otherOdv.getStatelessID()))
						||
					(  (getType().equals(TYPE_ODV_COORD) || getType().equals("singlehouse"))  &&
						getCoordX()==otherOdv.getCoordX() && getCoordY()==otherOdv.getCoordY() ) 
					;
	}
	
	@Override
	public boolean equals(Object o){
		if(o instanceof Odv){
			return equalsIgnoreName((Odv)o);
		}else{
			return false;
		}
	}
	
	/**
	 * @return Whether objects are not null, have equal type, id, coordinates, omc, placeID, poolIndex, mapName, placeName and stateless id.
	 */
	public boolean equalsIgnoreName(Odv odv) {
		// Map and place names count as equal when both are null. A null stateless ID on this
		// object matches any stateless ID on the other, but a non-null one must equal the other's.
		return	odv!=null &&getType().equals(odv.getType()) && getID().equals(odv.getID()) && getCoordX()==odv.getCoordX() && getCoordY()==odv.getCoordY() &&
				getOmc()==odv.getOmc() && getPlaceID()==odv.getPlaceID() && getPoolIndex()==odv.getPoolIndex()
				&& !( getMapName()==null&&odv.getMapName()!=null || getMapName()!=null&&odv.getMapName()==null || getMapName()!=null&&!getMapName().equals(odv.getMapName()) )
				&& !( getPlaceName()==null&&odv.getPlaceName()!=null || getPlaceName()!=null&&odv.getPlaceName()==null || getPlaceName()!=null&&!getPlaceName().equals( odv.getPlaceName() ) )
				&& (  getStatelessID()==null || getStatelessID().equals(odv.getStatelessID()) );
	}


	public String getAdditionalName() {
		return additionalName;
	}

	/**
	 * @return Attributes map which can be used for user purposes
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public ArrayList<Integer> getAvailableMots() {
		return availableMots;
	}
	
	public double getCoordX() {
		return coordX;
	}
	
	public double getCoordY() {
		return coordY;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns name (BusStop/Street name) including platform and place name.
	 * Pattern for full name is definable in static field FULL_NAME_PATTERN
	 */
	public String getFullName() {
		// Example: name "Main St", place "Springfield", platform "2" gives "Main St, Springfield
		// 2". With name "Springfield Hbf" and place "Springfield", the place word already appears
		// in the name, so the place and its separator are dropped.
		String separator = Odv.FULL_NAME_SEPARATOR;
		String platformSeparator = Odv.FULL_NAME_PLATFORM_SEPARATOR;
		String pattern = Odv.FULL_NAME_PATTERN;
		if( Odv.FULL_NAME_PATTERN.contains("<name>") ) {
			if(getNameWithoutPlatform()!=null && getNameWithoutPlatform().length()>0){
				pattern = pattern.replace("<name>", getNameWithoutPlatform() );
			}else{
				pattern = pattern.replace("<name>", "" );
				separator="";
			}
		}
		if( Odv.FULL_NAME_PATTERN.contains("<place>") ) {
			// getName() includes the platform.
			if( !getType().equals(TYPE_ODV_POSTCODE) && getPlaceName()!=null && getPlaceName().length()>0 && !getPlaceName().equals( getName() )){
				boolean placeNameIsShown = true;
				// Splits on single spaces only; the place is hidden only when it equals one whole
				// word, not a substring.
				String nameSplit[] = getName()!=null ? getName().split(" ") : new String[0];
				for(String s : nameSplit){
					if(s.equals(getPlaceName()))
						placeNameIsShown = false;
				}
				if(placeNameIsShown){
					pattern = pattern.replace("<place>", getPlaceName() );
				}else{
					pattern = pattern.replace("<place>", "" );
					separator="";
				}
			}else{
				pattern = pattern.replace("<place>", "" );
				separator="";
			}
		}		
		if( Odv.FULL_NAME_PATTERN.contains("<platform>") ) {
			if( getPlatformString()!=null && getPlatformString().length()>0 ){
				pattern = pattern.replace("<platform>", getPlatformString() );
			}else{
				pattern = pattern.replace("<platform>", "" );
				// Blanking the platform separator keeps a trailing space out of the result when
				// there is no platform.
				platformSeparator="";
			}
		}
		return pattern.replace("<separator>", separator).replace("<platformseparator>", platformSeparator);
	}
	
	/**
	 * Returns name (BusStop/Street name) w/o platform with place name. 
	 * Pattern for full name without platform is definable in static field FULL_NAME_PATTERN_WITHOUT_PLATFORM
	 */
	public String getFullNameWithoutPlatform(){
		String separator = Odv.FULL_NAME_SEPARATOR;
		String pattern = Odv.FULL_NAME_PATTERN_WITHOUT_PLATFORM;
		// Follows the same steps as getFullName, but compares the place with the name without its
		// platform.
		if( Odv.FULL_NAME_PATTERN.contains("<name>") ) {
			if(getNameWithoutPlatform()!=null && getNameWithoutPlatform().length()>0){
				pattern = pattern.replace("<name>", getNameWithoutPlatform() );
			}else{
				pattern = pattern.replace("<name>", "" );
				separator="";
			}
		}
		if( Odv.FULL_NAME_PATTERN.contains("<place>") ) {
			if( !getType().equals(TYPE_ODV_POSTCODE) && getPlaceName()!=null && getPlaceName().length()>0 && !getPlaceName().equals( getNameWithoutPlatform() ) ){
				boolean placeNameIsShown = true;
				String nameSplit[] = getNameWithoutPlatform()!=null ? getNameWithoutPlatform().split(" ") : new String[0];
				for(String s : nameSplit){
					if(s.equals(getPlaceName()))
						placeNameIsShown = false;
				}
				if(placeNameIsShown){
					pattern = pattern.replace("<place>", getPlaceName() );
				}else{
					pattern = pattern.replace("<place>", "" );
					separator="";
				}
			}else{
				pattern = pattern.replace("<place>", "" );
				separator="";
			}
		}
		return pattern.replace("<separator>", separator);
	}

	
	/**
	 * Returns name (BusStop/Street name) and place name, formatted by the given pattern and separator.
	 */
	public String getFullNameWithPattern(String pattern, String separator){
		// Unlike getFullName, this has no word-by-word check, so a place inside a longer name is
		// still shown. Only the local separator parameter is blanked when a part is empty.
		String pat = pattern;
		if( pattern.contains("<name>") ) {
			if(getNameWithoutPlatform()!=null && getNameWithoutPlatform().length()>0){
				pat = pat.replace("<name>", getNameWithoutPlatform() );
			}else{
				pat = pat.replace("<name>", "" );
				separator="";
			}
		}
		if( pattern.contains("<place>") ) {
			if( !getType().equals(TYPE_ODV_POSTCODE) && getPlaceName()!=null && getPlaceName().length()>0 && !getPlaceName().equals( getName() ) ){
				pat = pat.replace("<place>", getPlaceName() );
			}else{
				pat = pat.replace("<place>", "" );
				separator="";
			}
		}		
		return pat.replace("<separator>", separator);
	}

	
	public Bitmap getIcon() {
		return icon;
	}

	public String getID() {
		return id;
	}

	public ArrayList<TurnInstruction> getIndoorInstruction() {
		return indoorInstruction;
	}
	
	public int getMajorMot() {
		return majorMot;
	}

	public String getMapName() {
		return mapName;
	}

	public int getMatchQuality() {
		return matchQuality;
	}

	public String getName() {
		// Joins name and platform with a space, e.g. "Central" and "3" give "Central 3".
		if(platformString!=null)
			return  name + " " + platformString;
		else
			return name;
	}
	
	public String getNameWithoutPlatform() {
		return name;
	}
	
	public int getOmc() {
		return omc;
	}

	public String getParameterString(String prefix, String encoding) {
		// With no type there is no branch to choose, so an empty string is returned and the error
		// is logged.
		if( type==null ) {
			Log.e("Odv", "Could not generate parameter string, because the type is not set!");
			return "";
		}
		StringBuffer sb = new StringBuffer();
		
		// A stateless ID overrides every type branch and is sent with type any, unless
		// IGNORE_STATELESS_ID is set.
		if(!Odv.IGNORE_STATELESS_ID && statelessID!=null && statelessID.length()>0){
			// If the given encoding name is rejected, the one-argument URLEncoder.encode falls
			// back to the platform default encoding.
			try {
				sb.append( "name_" + prefix + "=" + URLEncoder.encode( statelessID, encoding) );
			} catch (Exception uee) {
				sb.append( "name_" + prefix + "=" + URLEncoder.encode( statelessID) );
			}
			sb.append("&");
			sb.append( "type_" + prefix + "=any");
		}else if( type.equals(TYPE_ODV_ANY) ) {
			try {
				sb.append( "name_" + prefix + "=" + URLEncoder.encode( name, encoding) ); // to support language-specific letters in ODV names
			} catch (Exception uee) {
				sb.append( "name_" + prefix + "=" + URLEncoder.encode( name ) );
			}
			sb.append("&");
			sb.append( "type_" + prefix + "=any");
		}else if( type.equals(TYPE_ODV_CONTACT) ) { 
			if(placeName != null){
				try {
					sb.append( "name_" + prefix + "=" + URLEncoder.encode( placeName, encoding) ); // to support language-specific letters in ODV names
				} catch (Exception uee) {
					sb.append( "name_" + prefix + "=" + URLEncoder.encode( placeName ) );
				}
				sb.append("&");
			}
			sb.append( "type_" + prefix + "=any");
		}else if( type.equals(TYPE_ODV_LOCATOR) ) {
			// Example: id "L1", poolIndex 4, prefix "origin" gives
			// "name_origin=L1&type_origin=locator&poolIndex_origin=4". The ID is not URL-encoded.
			sb.append( "name_" + prefix + "=" + getID());
			sb.append("&");
			sb.append("type_" + prefix + "=locator");
			sb.append("&");
			sb.append("poolIndex_" + prefix + "=" + poolIndex );
		}else if( type.equals(TYPE_ODV_LOCATION) ) {
			sb.append( "place_" + prefix + "=placeID%3A"+getOmc()+"%3A"+getPlaceID() ); // omc=2, placeID=3 yields "placeID:2:3", URL-encoded
			sb.append("&");
			sb.append("type_" + prefix + "=place");
		}else if( type.equals(TYPE_ODV_STREET) ) {
			sb.append( "name_" + prefix + "=streetID%3A"+getID()+"%3A%3A"+getOmc() ); // ID=16, omc=2 yields "streetID:16::2", URL-encoded
			sb.append("&");
			sb.append("type_" + prefix + "=address");
		}else if( type.equals(TYPE_ODV_STOP) || type.equals(TYPE_ODV_ANY_STOP) ) {
			// Example: id "1000", prefix "dm" gives "name_dm=1000&type_dm=stop".
			sb.append( "name_" + prefix + "=" + getID() );
			sb.append("&");
			sb.append("type_" + prefix + "=stop");
		}else if( (type.equals(TYPE_ODV_POI) || type.equals(TYPE_ODV_ANY_POI)  )&& omc!=-1 ) {
			sb.append("name_" + prefix + "=" + getID());
			sb.append("&");
			sb.append("type_" + prefix + "=poiID");
			sb.append("&");
			sb.append("placeInfo_" + prefix + "=" + omc + "%3A" + placeID );
		}else if( type.equals(TYPE_ODV_CROSSING  )|| type.equals(TYPE_ODV_POSTCODE) ){
			sb.append( "name_" + prefix + "=" + getCoordX() + "%3A" + getCoordY() + "%3A" + mapName + "%3A" ); // ":" is sent URL-encoded as "%3A"
			try {
				sb.append( URLEncoder.encode( name, encoding) ); // to support language-specific letters in ODV names
			} catch (Exception uee) {
				sb.append(URLEncoder.encode( name) );
			}
			sb.append("&");
			sb.append("type_" + prefix + "=coord");
		}else if( type.equals(TYPE_ODV_ADDRESS)  || type.equals(TYPE_ODV_BUILDINGNAME) || type.equals(TYPE_ODV_SINGLEHOUSE)){
			sb.append( "name_" + prefix + "=" + getCoordX() + "%3A" + getCoordY() + "%3A" + mapName + "%3A" ); // ":" is sent URL-encoded as "%3A"
			try {
				// The STRNAME_ prefix tags the name part of the address; setName removes it again
				// when a name is read back.
				sb.append( URLEncoder.encode( "STRNAME_"+name, encoding) ); // to support language-specific letters in ODV names
			} catch (Exception uee) {
				sb.append(URLEncoder.encode( "STRNAME_"+name) );
			}
			sb.append("&");
			sb.append("type_" + prefix + "=coord");
		}else{ // in case of TYPE_ODV_COORD or if not specified above
			
			// Example: x 9.1, y 48.7, default map, prefix "origin" gives
			// "name_origin=9.1%3A48.7%3AWGS84[DD.ddddd]%3A&type_origin=coord".
			sb.append( "name_" + prefix + "=" + getCoordX() + "%3A" + getCoordY() + "%3A" + mapName + "%3A" ); // ":" is sent URL-encoded as "%3A"
			sb.append("&");
			sb.append("type_" + prefix + "=coord");

		}
		
		return sb.toString();
	}
	
	public int getPlaceID() {
		return placeID;
	}
	

	public String getPlaceName() {
		return placeName;
	}
	
	public long getPlannedTime() {
		return plannedTime;
	}
	
	public String getPlatformString() {
		return platformString;
	}
	
	public int getPoolIndex() {
		return poolIndex;
	}

	public long getRealTime() {
		return realTime;
	}

	public ArrayList<Line> getServingLines() {
		return servingLines;
	}

	public String getStatelessID() {
		return statelessID;
	}

	
	public ArrayList<String> getTags() {
		return tags;
	}


	public ArrayList<String> getTariffZones() {
		return tariffZones;
	}
	
	
	public String getType() {
		return type;
	}
	
	
	@Override
	public int hashCode() {
		// Folds each double's 64 bits into an int by XOR of its halves, then mixes the identity
		// fields with multiplier 31. Names and the stateless ID are left out.
		final int PRIME = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(coordX);
		result = PRIME * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(coordY);
		result = PRIME * result + (int) (temp ^ (temp >>> 32));
		result = PRIME * result + ((id == null) ? 0 : id.hashCode());
		result = PRIME * result + ((mapName == null) ? 0 : mapName.hashCode());
		result = PRIME * result + omc;
		result = PRIME * result + placeID; 
		result = PRIME * result + ((placeName == null) ? 0 : placeName.hashCode());
		result = PRIME * result + poolIndex;
		result = PRIME * result + ((type != null) ? type.hashCode() : 0);
		return result;
	}
	
	
	public boolean hasTag(String tag) {
		// Exact string match through contains; duplicates added by addTag are kept.
		return tags.contains(tag);
	}
	
	
	public boolean hasValidCoordinates(){
		// Besides the -1 sentinel, a zero on either axis also counts as invalid.
		return	getCoordX()!=-1 && getCoordY()!=-1 &&
				getCoordX()!=0 && getCoordY()!=0;
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	
	public void setAdditionalName(String additionalName) {
		this.additionalName = additionalName;
	}
	
	/**
	 * Sets ODV as city location
	 */
	public void setAsLocation(String name, int omc, int placeID) {
		// Sets only type, name, omc and placeID; every other field, including id, keeps its
		// earlier value. The other setAs methods below work the same way.
		type = Odv.TYPE_ODV_LOCATION;
		this.name = name;
		this.omc = omc;
		this.placeID = placeID;
	}

	public void setAsLocator(String name, String id,
			int poolIndex) {
		type = Odv.TYPE_ODV_LOCATOR;
		this.name = name;
		this.id = id;
		this.poolIndex = poolIndex;
	}

	public void setAsPoi(String name, String id, int omc, int placeID) {
		type = Odv.TYPE_ODV_POI;
		this.name = name;
		this.id = id;
		
		this.omc = omc;
		this.placeID = placeID;
	}

	public void setAsStop(String name, String id) {
		type = Odv.TYPE_ODV_STOP;
		this.name = name;
		this.id = id;
	}

	
	public void setCoords(double coordX, double coordY) {
		this.coordX = coordX;
		this.coordY = coordY;
	}
	
	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}
	
	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}

	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	

	public void setID(String id) {
		this.id = id;
	}
	
	
	
	public void setMajorMot(int majorMot) {
		this.majorMot = majorMot;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}
	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}
	public void setName(String name) {
		if(name==null)
			this.name = null;
		else{
			// replaceAll takes a regex, but "STRNAME_" has no special characters, so every literal
			// occurrence is removed, e.g. "STRNAME_Main St" becomes "Main St".
			this.name = name.replaceAll("STRNAME_", "");
		}
	}
	
	public void setOmc(int omc) {
		this.omc = omc;
	}
	
	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}
	
	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}
	
	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}
	
	public void setPlatformString(String platform) {
		this.platformString = platform;
	}
	
	public void setPoolIndex(int poolIndex) {
		this.poolIndex = poolIndex;
	}
	
	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}
	
	public void setStatelessID(String statelessID) {
		this.statelessID = statelessID;
	}

	
	public void setServingLines(ArrayList<Line> servingLines) {
		// The list is shallow-cloned, so later adds or removes on the caller's list do not reach
		// this object, but the Line objects are shared.
		this.servingLines = (ArrayList<Line>)servingLines.clone();
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	
	@Override
	public String toString() {
		// Example output: "'Main St' (stop:1000) at 9.1,48.7"; a null name prints as 'null'.
		StringBuffer sb = new StringBuffer();
		sb.append("'"+name+"'");
		sb.append(" (" +type+ ":" + id+")");
		sb.append(" at " + coordX+","+coordY);
		return sb.toString();
	}
	
}
