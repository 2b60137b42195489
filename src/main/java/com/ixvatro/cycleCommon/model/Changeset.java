/*
 * Collects a version string and three lists of ids, sorted into non-critical, critical and removed
 * entries. Each list is filled one id at a time through its add method.
 */
package com.ixvatro.cycleCommon.model;

import java.util.ArrayList;
import java.util.List;

public class Changeset {
	String version;
	/**
	 * The lists start empty and are never replaced, so their getters never return null. Duplicate
	 * ids are kept.
	 */
	List<String> nonCritical = new ArrayList<String>();
	List<String> critical = new ArrayList<String>();
	List<String> removed = new ArrayList<String>();

	public void addRemoved(String id) {
		removed.add(id);
	}

	/**
	 * Returns the live list, so changes made by the caller alter this changeset.
	 */
	public List<String> getRemoved() {
		return removed;
	}

	public void addNonCritical(String id) {
		nonCritical.add(id);
	}

	public void addCritical(String id) {
		critical.add(id);
	}

	public List<String> getNonCritical() {
		return nonCritical;
	}

	public List<String> getCritical() {
		return critical;
	}

	/**
	 * Null until setVersion is called.
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "Changeset [version=" + version + ", nonCritical="
				+ nonCritical + ", critical=" + critical + ", removed="
				+ removed + "]";
	}
}
