/*
 * Builds an XML tree from an ElevationData: a root "dl" element holding a "ur" element with the
 * elevation URL, followed by an "attrs" element. The "attrs" element has one "attr" per profile
 * value, each with a name child "n" and a value child "v". It reads the data object's
 * package-private fields directly instead of calling toAttributes.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.xml.serializer.XmlElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ElevationResponseCreator {

	private final String TAG_ATTRIBUTES = "attrs";
	private final String TAG_ATTRIBUTE = "attr";
	private static final String TAG_NAME = "n";
	private static final String TAG_VALUE = "v";
	private ElevationData data = null;

	public ElevationResponseCreator(
			ElevationData ed) {
		data = ed;
	}

	/**
	 * Each map entry becomes an "attr" element with its "n" child added before its "v" child. A
	 * HashMap passed in here gives no fixed order for the "attr" elements.
	 */
	protected XmlElement getGenericAttributes(Map<String, String> attributes) {

		XmlElement attrs = new XmlElement(TAG_ATTRIBUTES);

		Iterator<String> iter = attributes.keySet().iterator();

		while (iter.hasNext()) {
			XmlElement attr = new XmlElement(TAG_ATTRIBUTE);
			String key = iter.next();
			String val = attributes.get(key);

			XmlElement name = new XmlElement(TAG_NAME);
			name.setContent(key);
			attr.addChild(name);

			XmlElement value = new XmlElement(TAG_VALUE);
			value.setContent(val);
			attr.addChild(value);
			attrs.addChild(attr);
		}

		return attrs;
	}

	public XmlElement toXml() {
		XmlElement dl = new XmlElement("dl");
		
		XmlElement ur = new XmlElement("ur");
		// The URL is passed through as stored, so it may be null if setElevationUrl was never
		// called.
		ur.setContent(data.getElevationUrl());
		dl.addChild(ur);
		
		// elevation info
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("pixelWidth", "" + data.pixelWidth);
		map.put("pixelHeigth", "" + data.pixelHeight);
		map.put("Length", "" + data.length);
		map.put("TotalUpwardMeters", "" + data.totalUpwardMeters);
		map.put("TotalDownwardMeters", "" + data.totalDownwardMeters);
		map.put("MaxHeightMeters", "" + data.maxHeightMeters);
		map.put("MinHeightMeters", "" + data.minHeightMeters);
		map.put("MaxInclinePercent", "" + data.maxInclinePercent);
		map.put("MaxDeclinePercent", "" + data.maxDeclinePercent);
		map.put("OrigHeightMeter", "" + data.origHeightMeter);
		map.put("DestHeightMeter", "" + data.destHeightMeter);
		map.put("TotalInclineMeter", "" + data.totalInclineMeter);
		map.put("TotalDeclineMeters", "" + data.totalDeclineMeters);
		// ddYAxisImage is passed as is, so it may be null here, whereas toAttributes would turn
		// null into the text "null".
		map.put("AddYAxisImage", data.ddYAxisImage);
		
		XmlElement attrs = getGenericAttributes(map);

		dl.addChild(attrs);
		
		return dl;
	}

}
