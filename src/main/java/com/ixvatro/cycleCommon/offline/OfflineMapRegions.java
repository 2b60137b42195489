package com.ixvatro.cycleCommon.offline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloadable offline map regions of one definition file version, keyed by region id.
 */
public class OfflineMapRegions {

	public enum DownloadState {
		NOT_LOADED, PARTIALLY_LOADED, LOADED
	}

	private final Map<Integer, Region> regions = new HashMap<Integer, Region>();

	/**
	 * -1 until a definition file version is set.
	 */
	private int version = -1;

	/**
	 * The key is stored as given and is not checked against region.getId(). An entry with the same
	 * key is replaced.
	 */
	public void addRegion(int id, Region region) {
		regions.put(id, region);
	}

	/**
	 * Returns the live map, so changes made through it change this object.
	 */
	public Map<Integer, Region> getRegions() {
		return regions;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * One region: its name, description, display size, size value and the ids of the counties
	 * whose tiles make it up.
	 */
	public class Region {

		/**
		 * Region is a non-static inner class, so a Region can only be created through an
		 * OfflineMapRegions instance.
		 */
		private int id;
		private String name;
		private String description;
		private String size;
		private int sizeValue;
		/**
		 * Null until setCounties is called.
		 */
		private List<Integer> counties;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}

		public int getSizeValue() {
			return sizeValue;
		}

		public void setSizeValue(int sizeValue) {
			this.sizeValue = sizeValue;
		}

		public List<Integer> getCounties() {
			return counties;
		}

		public void setCounties(List<Integer> counties) {
			this.counties = counties;
		}
	}
}
