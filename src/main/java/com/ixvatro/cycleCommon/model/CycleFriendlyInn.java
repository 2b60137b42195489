package com.ixvatro.cycleCommon.model;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a cycle friendly inn.
 *
 */
public class CycleFriendlyInn {
	/**
	 * A value of -1 marks an id or coordinate that has not been set.
	 */
	long id = -1, officialID = -1;
	String name = null, street = null, place = null, email = null, phone = null;
	double coordX = -1, coordY = -1;
	private List<CycleFriendlyInnLink> links = new ArrayList<CycleFriendlyInnLink>(0);
	private String zip;
	/**
	 * The current index of the inn. That one inn that is listed at number 2
	 * would have the index 2 while it could have the facilityID of example 2500
	 */
	private int index;

	/**
	 * Empty Constructor
	 */
	public CycleFriendlyInn() {
	}

	/**
	 * Constructs a hotel. Every parameter is not null.
	 * The coordinate string holds x and y separated by a space.
	 */
	public CycleFriendlyInn(long id, long officialID, String name, String street, String zip, String city, String email, String phone,
			String coord) {
		this.id = id;
		this.officialID = officialID;
		this.name = name;
		this.street = street;
		this.zip = zip;
		this.place = city;
		this.email = email;
		this.phone = phone;
		// The coordinate string needs two space-separated numbers; a missing part or a non-number
		// throws.
		String[] coords = coord.split(" ");
		this.coordX = Double.valueOf(coords[0]);
		this.coordY = Double.valueOf(coords[1]);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOfficialID() {
		return officialID;
	}

	public void setOfficialID(long officialID) {
		this.officialID = officialID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Null fields are appended as the text "null"; a blank line separates the place from the
	 * contact lines.
	 */
	public String getText() {
		StringBuffer result = new StringBuffer();
		result.append(name).append("\n");
		result.append(street).append("\n");
		result.append(place).append("\n\n");
		result.append(phone).append("\n");
		result.append(email).append("\n");
		return result.toString();
	}

	public double getCoordX() {
		return coordX;
	}

	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}

	public void addLink(CycleFriendlyInnLink link) {
		links.add(link);
	}

	/**
	 * @deprecated try {@link #addLink(CycleFriendlyInnLink)} instead
	 */
	@Deprecated
	public void addLink(String text, String type) {
		links.add(new CycleFriendlyInnLink(text, type));
	}

	/**
	 * @deprecated try {@link #addLink(CycleFriendlyInnLink)} instead
	 */
	@Deprecated
	public void addLink(String text) {
		links.add(new CycleFriendlyInnLink(text));
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPlace() {
		// A null place is stored as an empty string the first time this is read, so the getter can
		// change state.
		this.place = this.place == null ? "" : place;
		return place;
	}

	/**
	 * Uses the same "x y" format that getCoords produces, so the two round-trip.
	 */
	public void setCoords(String coords) {
		this.coordX = Double.valueOf(coords.split(" ")[0]);
		this.coordY = Double.valueOf(coords.split(" ")[1]);
	}

	public String getCoords() {
		return String.valueOf(coordX) + " " + String.valueOf(coordY);
	}

	public List<CycleFriendlyInnLink> getLinks() {
		return links;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	/**
	 * @return the index within the result set. 
	 * Attention: that's not the id of the POI!
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index the index within the result set. 
	 * Attention: that's not the id of the POI!
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Checks if an ODV object contains the tag for being a cycle friendly inn
	 *
	 * @param odv
	 * @return true, if it is a cycle friendly inn
	 */
	public static boolean isCycleFriendlyInn(Odv odv) {
		// The tag may be any of four attribute values; null attributes count as not an inn, but a
		// null odv throws.
		return (odv.getAttributes() != null && (odv.getAttributes().containsValue("BHG")
				|| odv.getAttributes().containsValue("Fahrradfreundliche Gastbetriebe") || odv.getAttributes()
				.containsValue("ADFC Bett&Bike") || odv.getAttributes().containsValue("Bett&Bike")));
	}
}
