/*
 * Holds a route's elevation profile figures (length, climb and descent totals, height extremes,
 * incline percentages, start and end heights) together with an optional profile image and axis
 * image. toAttributes and fillFromAttributes turn the numeric and string fields into a string map
 * and back, using the same keys in both directions, so a map produced by one can be read by the
 * other. The URL and the two images are not part of that map. The fields are package-private, so
 * ElevationResponseCreator in the same package reads them directly.
 */
package com.ixvatro.efa.http.elevation;

import android.graphics.Bitmap;

import com.ixvatro.common.ui.SerializableBitmap;
import com.ixvatro.common.util.AppConfig;

import java.io.Serializable;
import java.util.HashMap;

public class ElevationData implements Serializable {

	/**
	 * Java serialization checks this value, so changing it stops previously serialized instances
	 * from being read back.
	 */
	private static final long serialVersionUID = 4847363403097189462L;

	String elevationUrl = null;
	
	/**
	 * Bitmap is not Serializable, so each image is kept in a SerializableBitmap wrapper. The
	 * wrapper stays null until the matching setter first runs.
	 */
	private SerializableBitmap elevationImage = null;
	private SerializableBitmap elevationAxis = null;

	/**
	 * These fields are package-private because ElevationResponseCreator reads them directly rather
	 * than through the getters.
	 */
	int pixelWidth;
	int pixelHeight;
	double length;
	double totalUpwardMeters;
	double totalDownwardMeters;
	double maxHeightMeters;
	double minHeightMeters;
	double maxInclinePercent;
	double maxDeclinePercent;
	double origHeightMeter;
	double destHeightMeter;
	double totalInclineMeter;
	double totalDeclineMeters;
	
	/**
	 * When the configuration flag is set, totalUpwardMeters starts at Double.MAX_VALUE instead of
	 * 0. It keeps that value unless a setter or a non-empty "TotalUpwardMeters" attribute replaces
	 * it, and toAttributes would then write it as "1.7976931348623157E308".
	 */
	public ElevationData(){
		 if (AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation)
			 totalUpwardMeters = Double.MAX_VALUE;
	}
	/**
	 * Each value is turned into text with "" + getter. Doubles use Double.toString, so 12.5
	 * becomes "12.5", and a null string field becomes the literal text "null". The returned map is
	 * a new HashMap, so its iteration order is not fixed.
	 */
	public HashMap<String, String> toAttributes(){
		HashMap<String, String> attributes = new HashMap<String, String>();
		
		attributes.put("pixelWidth", "" + getPixelWidth());
		attributes.put("pixelHeight", "" + getPixelHeight());
		attributes.put("Length", "" + getLength());
		attributes.put("TotalUpwardMeters", "" + getTotalUpwardMeters());
		attributes.put("TotalDownwardMeters", "" + getTotalDownwardMeters());
		attributes.put("MaxHeightMeters", "" + getMaxHeightMeters());
		attributes.put("MinHeightMeters", "" + getMinHeightMeters());
		attributes.put("MaxInclinePercent", "" + getMaxInclinePercent());
		attributes.put("MaxDeclinePercent", "" + getMaxDeclinePercent());
		attributes.put("OrigHeightMeter", "" + getOrigHeightMeter());
		attributes.put("DestHeightMeter", "" + getDestHeightMeter());
		attributes.put("TotalInclineMeter", "" + getTotalInclineMeter());
		attributes.put("TotalDeclineMeters", "" + getTotalDeclineMeters());
		attributes.put("AddYAxisImage", "" + getDdYAxisImage());
		attributes.put("SmallElevationFile", "" + getSmallElevationUrl());
		return attributes;
	}
	
	/**
	 * A null map is ignored, and a key that is missing or maps to an empty string leaves its field
	 * unchanged. pixelWidth and pixelHeight go through Integer.parseInt, so a value such as "12.0"
	 * throws NumberFormatException, as does any non-numeric text in the double fields. Fields
	 * parsed before the failing key have already been set when the exception leaves the method.
	 */
	public void fillFromAttributes(HashMap<String, String> attributes){
		if( attributes != null ){
			if (attributes.containsKey("pixelWidth") && attributes.get("pixelWidth").length() > 0)
				setPixelWidth( Integer.parseInt(attributes.get("pixelWidth")) );
			if (attributes.containsKey("pixelHeight") && attributes.get("pixelHeight").length() > 0)
				setPixelHeight( Integer.parseInt(attributes.get("pixelHeight")) );
			if (attributes.containsKey("Length") && attributes.get("Length").length() > 0)
				setLength( Double.parseDouble(attributes.get("Length")) );
			if (attributes.containsKey("TotalUpwardMeters") && attributes.get("TotalUpwardMeters").length() > 0)
				setTotalUpwardMeters( Double.parseDouble(attributes.get("TotalUpwardMeters")) );
			if (attributes.containsKey("TotalDownwardMeters") && attributes.get("TotalDownwardMeters").length() > 0)
				setTotalDownwardMeters( Double.parseDouble(attributes.get("TotalDownwardMeters")) );
			if (attributes.containsKey("MaxHeightMeters") && attributes.get("MaxHeightMeters").length() > 0)
				setMaxHeightMeters( Double.parseDouble(attributes.get("MaxHeightMeters")) );
			if (attributes.containsKey("MinHeightMeters") && attributes.get("MinHeightMeters").length() > 0)
				setMinHeightMeters( Double.parseDouble(attributes.get("MinHeightMeters")) );
			if (attributes.containsKey("MaxInclinePercent") && attributes.get("MaxInclinePercent").length() > 0)
				setMaxInclinePercent( Double.parseDouble(attributes.get("MaxInclinePercent")) );
			if (attributes.containsKey("MaxDeclinePercent") && attributes.get("MaxDeclinePercent").length() > 0)
				setMaxDeclinePercent( Double.parseDouble(attributes.get("MaxDeclinePercent")) );
			if (attributes.containsKey("OrigHeightMeter") && attributes.get("OrigHeightMeter").length() > 0)
				setOrigHeightMeter( Double.parseDouble(attributes.get("OrigHeightMeter")) );
			if (attributes.containsKey("DestHeightMeter") && attributes.get("DestHeightMeter").length() > 0)
				setDestHeightMeter( Double.parseDouble(attributes.get("DestHeightMeter")) );
			if (attributes.containsKey("TotalInclineMeter") && attributes.get("TotalInclineMeter").length() > 0)
				setTotalInclineMeter( Double.parseDouble(attributes.get("TotalInclineMeter")) );
			if (attributes.containsKey("TotalDeclineMeters") && attributes.get("TotalDeclineMeters").length() > 0)
				setTotalDeclineMeters( Double.parseDouble(attributes.get("TotalDeclineMeters")) );
			if (attributes.containsKey("AddYAxisImage") && attributes.get("AddYAxisImage").length() > 0)
				setDdYAxisImage( attributes.get("AddYAxisImage") );
			if (attributes.containsKey("SmallElevationFile") && attributes.get("SmallElevationFile").length() > 0)
				setSmallElevationUrl( attributes.get("SmallElevationFile") );
		}
	}

	String ddYAxisImage;
	public String getDdYAxisImage() {
		return ddYAxisImage;
	}
	public double getDestHeightMeter() {
		return destHeightMeter;
	}
	public Bitmap getElevationAxis() {
		// Returns null when setElevationAxis has never been called.
		return elevationAxis == null ? null: elevationAxis.getBitmap();
	}
	public Bitmap getElevationImage() {
		return elevationImage == null ? null : elevationImage.getBitmap();
	}
	public String getElevationUrl() {
		return elevationUrl;
	}
	public double getLength() {
		return length;
	}
	public double getMaxDeclinePercent() {
		return maxDeclinePercent;
	}
	public double getMaxHeightMeters() {
		return maxHeightMeters;
	}
	public double getMaxInclinePercent() {
		return maxInclinePercent;
	}
	public double getMinHeightMeters() {
		return minHeightMeters;
	}
	public double getOrigHeightMeter() {
		return origHeightMeter;
	}
	public int getPixelHeight() {
		return pixelHeight;
	}
	public int getPixelWidth() {
		return pixelWidth;
	}
	public String getSmallElevationUrl() {
		return smallElevationUrl;
	}
	public double getTotalDeclineMeters() {
		return totalDeclineMeters;
	}
	public double getTotalDownwardMeters() {
		return totalDownwardMeters;
	}
	public double getTotalInclineMeter() {
		return totalInclineMeter;
	}
	public double getTotalUpwardMeters() {
		return totalUpwardMeters;
	}
	public void setDdYAxisImage(String ddYAxisImage) {
		this.ddYAxisImage = ddYAxisImage;
	}
	public void setDestHeightMeter(double destHeightMeter) {
		this.destHeightMeter = destHeightMeter;
	}
	public void setElevationAxis(Bitmap elevationAxis) {
		// The wrapper is created on the first call and reused on later calls; only the bitmap
		// inside it is replaced.
		if (this.elevationAxis == null)
			this.elevationAxis = new SerializableBitmap();
		this.elevationAxis.setBitmap(elevationAxis);
	}
	public void setElevationImage(Bitmap elevationImage) {
		if (this.elevationImage == null)
			this.elevationImage = new SerializableBitmap();
		this.elevationImage.setBitmap(elevationImage);
	}
	public void setElevationUrl(String elevationUrl) {
		this.elevationUrl = elevationUrl;
	}
	public void setLength(double length) {
		this.length = length;
	}
	public void setMaxDeclinePercent(double maxDeclinePercent) {
		this.maxDeclinePercent = maxDeclinePercent;
	}
	public void setMaxHeightMeters(double maxHeightMeters) {
		this.maxHeightMeters = maxHeightMeters;
	}
	public void setMaxInclinePercent(double maxInclinePercent) {
		this.maxInclinePercent = maxInclinePercent;
	}
	public void setMinHeightMeters(double minHeightMeters) {
		this.minHeightMeters = minHeightMeters;
	}
	public void setOrigHeightMeter(double origHeightMeter) {
		this.origHeightMeter = origHeightMeter;
	}
	public void setPixelHeight(int pixelHeigth) {
		this.pixelHeight = pixelHeigth;
	}
	public void setPixelWidth(int pixelWidth) {
		this.pixelWidth = pixelWidth;
	}
	public void setSmallElevationUrl(String smallElevationFile) {
		this.smallElevationUrl = smallElevationFile;
	}
	public void setTotalDeclineMeters(double totalDeclineMeters) {
		this.totalDeclineMeters = totalDeclineMeters;
	}
	public void setTotalDownwardMeters(double totalDownwardMeters) {
		this.totalDownwardMeters = totalDownwardMeters;
	}
	public void setTotalInclineMeter(double totalInclineMeter) {
		this.totalInclineMeter = totalInclineMeter;
	}
	public void setTotalUpwardMeters(double totalUpwardMeters) {
		this.totalUpwardMeters = totalUpwardMeters;
	}
	/**
	 * Stored under the attribute key "SmallElevationFile" by toAttributes and fillFromAttributes.
	 */
	String smallElevationUrl = null;
}
