package com.ixvatro.efa.social.disruptions.data;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Line;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A disruption reported by a community user: its content (the disruption type, e.g. "CANCELED")
 * and the references to the stop, line and free text it concerns.
 */
public class Report implements Serializable {

	/**
	 * The id alone decides equals and hashCode, so reports with the same id are equal whatever
	 * their content.
	 */
	private final int id;
	private final String content;
	private final List<Reference> references;

	public Report(int id, String content, List<Reference> references) {
		this.id = id;
		this.content = content;
		this.references = references;
	}

	public String getContent() {
		return content;
	}

	/**
	 * @return the translated disruption type, e.g. "heavily delayed"
	 */
	public String getViewDescription() {
		// A null content gives the key "CommunityDisruptions.null".
		return I18n.get("CommunityDisruptions." + content);
	}

	/**
	 * @return the lines of the "Line" references (name, mot and direction)
	 */
	public List<Line> getReferencedLines() {
		List<Line> lines = new ArrayList<Line>();
		for (Reference ref : references) {
			JSONObject data = parse(ref, "Line");
			if (data != null) {
				Line line = new Line();
				line.setName(data.optString("Name", null));
				// A missing MOT becomes Line.UNDEFINED_MOT; missing Name or Towards stay null.
				line.setMotType(data.optInt("MOT", Line.UNDEFINED_MOT));
				line.setDirection(data.optString("Towards", null));
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * @return the free text of the "Note" reference, null if there is none
	 */
	public String getReferencedNote() {
		// The first "Note" reference that parses wins. One whose data fails to parse is skipped.
		for (Reference ref : references) {
			JSONObject data = parse(ref, "Note");
			if (data != null)
				return data.optString("Note", null);
		}
		return null;
	}

	private static JSONObject parse(Reference ref, String type) {
		if (!type.equals(ref.getType()) || ref.getData() == null)
			return null;
		try {
			// Escaped quotes are undone first: {\"Note\":\"x\"} becomes {"Note":"x"}. Malformed
			// data gives null, so the reference is skipped.
			return new JSONObject(ref.getData().replace("\\\"", "\""));
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Report && ((Report) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
