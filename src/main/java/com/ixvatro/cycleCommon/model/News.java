/*
 * Parses a news message from JSON with keys "ts" (expiry timestamp in seconds), "d" (separator),
 * "t" (text) and "c" (colour array). The message stays valid while ts lies in the future, and
 * renders as HTML lines each wrapped in its colour.
 */
package com.ixvatro.cycleCommon.model;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

public class News {
	
	private long timestamp;
	private String json;
	private String[] lines;
	private String[] colors;
	
	/**
	 * The text is split with d used as a regular expression, so "Road closed;Detour" with ";"
	 * gives two lines. Any parse error is only printed, leaving lines and colors null and the
	 * timestamp 0, so isValid then returns false.
	 */
	public News(String json) {
		ObjectMapper mapper = new ObjectMapper();
		 try {
			JsonNode jsonNews = mapper.readValue(json, JsonNode.class);
			long timestamp = jsonNews.get("ts").getLongValue();
			String delimeter = jsonNews.get("d").getTextValue();
			String[] texts = jsonNews.get("t").getTextValue().split(delimeter);
			ArrayNode jsonColors = (ArrayNode)jsonNews.get("c");
			String[] colors = new String[jsonColors.size()];
			for(int i=0;i<jsonColors.size();i++) {
				colors[i] = jsonColors.get(i).getTextValue();
			}
			
			this.setColors(colors);
			this.setLines(texts);
			this.setTimestamp(timestamp);
			this.setJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String[] getLines() {
		return lines;
	}

	public void setLines(String[] lines) {
		this.lines = lines;
	}

	public String[] getColors() {
		return colors;
	}

	public void setColors(String[] colors) {
		this.colors = colors;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * ts is compared in seconds, so the current milliseconds are divided by 1000 first.
	 */
	public boolean isValid() {
		long currentTime = System.currentTimeMillis()/1000;
		return timestamp > currentTime ;
	}
	
	public void setJson(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}

	/**
	 * Pairs lines[i] with colors[i], so there must be at least as many colours as lines. Lines are
	 * joined with "<br />", with none after the last.
	 */
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		for(int i =0; i< lines.length;i++) {
			String text = lines[i];
			String color = colors[i];
			sb.append("<font color='").append(color).append("'>");
			sb.append(text);
			sb.append("</font>");
			if(i < lines.length-1)
				sb.append("<br />");
		}
		return sb.toString();
	}
}
