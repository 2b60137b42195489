package com.ixvatro.cycleCommon.util.update;

import com.ixvatro.cycleCommon.model.Changeset;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Merges the ids of several changesets into disjoint sets, where only stored cycle paths may stay
 * critical.
 */
public class ChangesetProcessor {

  private Set<String> nonCritical;
  private Set<String> critical;
  private Set<String> removed;

  private List<Changeset> changesets;

  private List<Long> storedCyclePaths;

  public ChangesetProcessor(List<Changeset> changesets, List<Long> storedCyclePathIds) {
    nonCritical = new HashSet<>();
    critical = new HashSet<>();
    removed = new HashSet<>();
    this.changesets = Collections.emptyList();
    this.storedCyclePaths = Collections.emptyList();

    this.changesets = changesets;
    this.storedCyclePaths = storedCyclePathIds;
  }

  /**
   * Sets are never cleared, so calling process() twice merges the changesets again into the
   * existing sets.
   */
  public void process() {
    for (Changeset changeset : changesets) {
      nonCritical.addAll(changeset.getNonCritical());
      critical.addAll(changeset.getCritical());
      removed.addAll(changeset.getRemoved());
    }

    // cycle paths, that are critical should not be hidden in the non-critical list...
    nonCritical.removeAll(critical);

    // warn the user only when updating stored cycle paths -> critical cycle paths that are not stored become non-critical
    for (Iterator<String> iter = critical.iterator(); iter.hasNext();) {
      String officialId = iter.next();
      // Throws NumberFormatException for an id that is not a decimal long.
      long officialIDAsLong = Long.parseLong(officialId);
      // Boxed to Long for contains; the list holds Long, so the comparison matches by value.
      if (!(storedCyclePaths.contains(officialIDAsLong))) {
        iter.remove();
        nonCritical.add(officialId);
      }
    }
  }

  public Set<String> getNonCritical() {
    return nonCritical;
  }

  public Set<String> getCritical() {
    return critical;
  }

  public Set<String> getRemoved() {
    return removed;
  }

  /**
   * number of updated or added cycle paths
   * @return number of updated or added cycle paths
   */
  public long numberOfUpdatedCyclePaths() {
    // The sets are disjoint after process(), so this sum counts no id twice; a removed id may
    // still appear in a set.
    return nonCritical.size() + critical.size();
  }

  public Set<String> getUpdatedCyclePathIds() {
    final Set<String> retVal = new HashSet<>();
    retVal.addAll(nonCritical);
    retVal.addAll(critical);
    return retVal;
  }
}
