package com.ixvatro.cycleCommon.model;

import com.ixvatro.cycleCommon.R;

/**
 * Represents a named link of a cycle friendly inn.
 *
 */
public class CycleFriendlyInnLink {

	/**
	 * getTypeOfUrl returns these same codes as string literals, so both have to be changed
	 * together.
	 */
	public static final String TYPE_HOME = "h";
	public static final String TYPE_BED_BIKE = "bb";
	public static final String TYPE_GASTGEBER_BAYERN = "bhg";
	/**
	 * The Model id, the id of the inn who owns this link
	 */
	private long modelId;
	private String name;
	private String url;
	private String type;

	/**
	 *
	 * @param text is also the url
	 * @param type the link type
	 * @deprecated try {@link #CycleFriendlyInnLink(String, String, String)} instead.
	 */
	@Deprecated
	public CycleFriendlyInnLink(String text, String type) {
		super();
		// The text goes into url, and name stays null.
		this.url = text;
		this.type = type;
	}

	/**
	 * @param text is also the url; the type is derived from it ({@link #getTypeOfUrl(String)})
	 * @deprecated try {@link #CycleFriendlyInnLink(String, String, String)} instead.
	 */
	@Deprecated
	public CycleFriendlyInnLink(String text) {
		super();
		this.url = text;
		this.type = getTypeOfUrl(text);
	}

	public CycleFriendlyInnLink(String name, String url, String type) {
		super();
		this.name = name;
		this.url = url;
		this.type = type;
	}

	public String getUrl() {
		return url;
	}
	/**
	 * "bettundbike" is checked before "gastgeber-bayern"; a URL with neither is given the home
	 * type. A null url throws.
	 */
	private String getTypeOfUrl(String url) {
		return url.contains("bettundbike") ? "bb" : url.contains("gastgeber-bayern") ? "bhg" : "h";
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	/**
	 * Retrieves the resource id of a drawable icon from an odv attribute name
	 * 
	 * @return the resource id of a drawable icon 
	 * 
	 * @param poiCategory the odv attribute name e.g "ADFC Bett&Bike", "BHG" 
	 */
	public static int drawableResIdOfType(String poiCategory) {
		// A null category or one that is not recognised falls back to the address icon. These
		// names are odv attribute values, not the link type codes above.
		if (poiCategory == null) {
			return R.drawable.inn_address;
		} else if ("ADFC Bett&Bike".equals(poiCategory)) {
			return R.drawable.inn_bb;
		} else if ("BHG".equals(poiCategory)) {
			return R.drawable.inn_bhg;
		} else {
			return 	R.drawable.inn_address;
		}
	} 
}
