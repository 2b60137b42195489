package com.ixvatro.efa.ui.views.disruption;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * The state of one line: its notes (disruptions), community reports and whether the user marked
 * it as favourite.
 */
public class LineStatus {

	private final Line line;
	private final boolean favorite;
	private final ArrayList<Note> notes;
	private final ArrayList<Report> reports;

	/**
	 * The lists are stored as passed, not copied, so later changes by the caller show through the
	 * getters.
	 */
	public LineStatus(Line line, boolean favorite, ArrayList<Note> notes, ArrayList<Report> reports) {
		this.line = line;
		this.favorite = favorite;
		this.notes = notes;
		this.reports = reports;
	}

	public Line getLine() {
		return line;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}
}
