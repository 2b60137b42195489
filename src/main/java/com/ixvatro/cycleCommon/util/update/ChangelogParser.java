/*
 * Reads a JSON changelog from a stream into Changeset objects and a required app version, and
 * reports progress and the outcome to an optional listener. The root object must hold "av" and
 * "cs". Each "cs" entry gives a version "v" and optional "nc", "c" and "d" arrays of ids. Failures
 * are logged and kept in lastError rather than thrown, so callers check getLastError() after
 * parseChangelog. getDataVersion sorts the shared changesets list in place, and
 * getMostRecentChangesets filters it using the same version order.
 */
package com.ixvatro.cycleCommon.util.update;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.model.Changeset;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

public class ChangelogParser {

  IGenericProgressListener listener;

  String requiredAppVersion;

  List<Changeset> changesets;
  /**
   * Set only when a parse fails; a later successful parse leaves an earlier error in place.
   */
  Exception lastError;

  public ChangelogParser() {
    changesets = new ArrayList<Changeset>();
    lastError = null;
  }

  /**
   * Appends to changesets instead of replacing them, so two calls accumulate the entries of both
   * streams.
   */
  public void parseChangelog(InputStream in) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      JsonNode rootNode = mapper.readValue(in, JsonNode.class);

      boolean validChangelog = false;
      if (rootNode.has("av") && rootNode.has("cs")) {
        validChangelog = true;
      }

      if (!validChangelog) {
        throw new IOException("Invalid changelog!");
      }

      // Jackson's getTextValue gives null when "av" is not a text node, so a numeric "av" leaves
      // the required version null.
      requiredAppVersion = rootNode.get("av").getTextValue();

      ArrayNode changes = (ArrayNode) rootNode.get("cs");
      for (int i = 0; i < changes.size(); i++) {
        JsonNode change = changes.get(i);
        Changeset changeset = new Changeset();
        changeset.setVersion(change.get("v").getTextValue());
        if (change.has("nc")) {
          ArrayNode nonCriticals = (ArrayNode) change.get("nc");
          for (int j = 0; j < nonCriticals.size(); j++) {
            JsonNode id = nonCriticals.get(j);
            changeset.addNonCritical(id.getTextValue());
          }
        }
        if (change.has("c")) {
          ArrayNode criticals = (ArrayNode) change.get("c");
          for (int j = 0; j < criticals.size(); j++) {
            JsonNode id = criticals.get(j);
            changeset.addCritical(id.getTextValue());
          }
        }
        if (change.has("d")) {
          ArrayNode removed = (ArrayNode) change.get("d");
          for (int j = 0; j < removed.size(); j++) {
            JsonNode id = removed.get(j);
            changeset.addRemoved(id.getTextValue());
          }
        }

        changesets.add(changeset);
        if (listener != null) {
          // The index is zero-based, so for three entries the last call is onProgress(2, 3), not
          // onProgress(3, 3).
          listener.onProgress(i, changes.size());
        }
      }

      if (listener != null) {
        listener.onFinished(true, null);
      }

    } catch (Exception e) {
      // Malformed JSON, a missing "v" or a non-array "cs" all end here, and changesets keeps the
      // entries added before the failure.
      MDVLogger.e("ChangelogParser", e.getLocalizedMessage(), e);
      lastError = e;

      if (listener != null) {
        listener.onFinished(false, null);
      }
    }
  }

  /**
   * Sorts the list in place, so getChangesets() returns it in this order afterwards; on an empty
   * list get(-1) throws IndexOutOfBoundsException.
   */
  public String getDataVersion() {
    Collections.sort(changesets, new Comparator<Changeset>() {
      @Override
      public int compare(Changeset lhs, Changeset rhs) {
        // Numeric order for all-digit versions, otherwise case-insensitive string order.
        return compareVersions(lhs.getVersion(), rhs.getVersion());
      }
    });
    return changesets.get(changesets.size() - 1).getVersion();
  }

  /**
   * When both versions are all digits they are compared as BigInteger values, so "10" sorts after
   * "9" and long values cannot overflow; if either one has a non-digit, case-insensitive text
   * order applies, where "10" sorts before "9a".
   */
  private static int compareVersions(String lhs, String rhs) {
    if (lhs.matches("\\d+") && rhs.matches("\\d+")) {
      return new BigInteger(lhs).compareTo(new BigInteger(rhs));
    }
    return lhs.compareToIgnoreCase(rhs);
  }

  /**
   * A null version returns all changesets; otherwise only those whose version sorts after it by
   * the same order as getDataVersion().
   */
  public List<Changeset> getMostRecentChangesets(String version) {
    List<Changeset> retVal = new ArrayList<>();
    if (version == null) {
      retVal.addAll(changesets);
    } else {
      for (Changeset changeset : changesets) {
        if (compareVersions(changeset.getVersion(), version) > 0) {
          retVal.add(changeset);
        }
      }
    }
    return retVal;
  }

  public void setListener(IGenericProgressListener listener) {
    this.listener = listener;
  }

  public List<Changeset> getChangesets() {
    return changesets;
  }

  public String getRequiredAppVersion() {
    return requiredAppVersion;
  }

  public Exception getLastError() {
    return lastError;
  }
}
