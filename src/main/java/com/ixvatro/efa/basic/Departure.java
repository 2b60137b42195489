/*
 * Holds one departure of a line at a stop: the stop point with its planned and realtime times, the
 * line, mode, direction text, platform, following stops, notes and reports. Both times live on the
 * departurePoint Odv, so the time getters and setters read and write that object instead of fields
 * of their own. The second constructor builds a departure from offline data, looking up the stop,
 * place and line through DataManager. getMostImportantReport picks one report out of those
 * attached.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A departure is a realtime departure of a line at a specific stop.*/
public class Departure implements Serializable {

  /** The Odv (stop) of this departure.*/
  private final Odv departurePoint = new Odv();

  /**
   * Optional origin text; equals treats a null here as matching whatever the other departure
   * holds.
   */
  private String fromText = null;

  /** isArrival is the match of the departure to an existing arrival.*/
  private boolean isArrival = false;

  /** If true, the departure is not stopping at this stops (f.e. in case of a express train.*/
  private boolean isOutfall = false;

  private boolean isRealtimeMonitored = false;

  private Line line = new Line();

  /** The mot type. */
  private int mot = -1;

  private ArrayList<Long> nextRealtimeDepartures = null;

  /**
   * Stays -1 until a request stamp is set.
   */
  private long nextRealtimeDeparturesRequestStamp = -1;

  private final ArrayList<Odv> nextStops = new ArrayList<>();

  private final ArrayList<Note> notes = new ArrayList<>();

  private Departure parentDeparture = null;

  private String platform = null;

  private final ArrayList<Report> reports = new ArrayList<>();

  /* Text of the destination of this departure.*/
  private String towardsText = null;

  public Departure() {
  }

  /**
   * A stop or line that DataManager does not find leaves the stop name, id and coordinates, or the
   * line fields and mot, at their defaults, while the times and direction text are always set.
   * Planned and realtime time both get the single departureTime, so the realtime time equals the
   * planned one.
   */
  public Departure(FirstDepartures.Departure kernelDeparture) {
    Stop stop = DataManager.getInstance().getStop(kernelDeparture.originStopID);
    if (stop != null) {
      departurePoint.setAsStop(stop.name, "" + stop.id);
      Place place = DataManager.getInstance().getPlace(stop.placeId);
      if (place != null) {
        departurePoint.setPlaceName(place.name);
      }
    }
    departurePoint.setRealTime(kernelDeparture.departureTime);
    departurePoint.setPlannedTime(kernelDeparture.departureTime);
    if (stop != null) {
      departurePoint.setCoordX(stop.realX);
      departurePoint.setCoordY(stop.realY);
    }

    setTowardsText(kernelDeparture.directionTowardsText);

    com.ixvatro.offline.data.Line line = DataManager.getInstance().getLine(kernelDeparture.lineID);
    if (line != null) {
      setLineID("" + (int) line.id);
      setLineName(line.name);
      int mot = line.getMot();
      // an optional localized mapping overrides the offline mot type
      if (I18n.has("Offline_Mot_" + mot)) {
        // The localized value must be an integer string; for example a key "Offline_Mot_3" mapped
        // to "5" gives mot 5.
        mot = Integer.parseInt(I18n.get("Offline_Mot_" + mot));
      }
      setMot(mot);
    }

  }

  /**
   * This overloads equals rather than overriding Object.equals, so collections calling
   * equals(Object) do not use it. It matches on planned time, Line.equals, fromText and the stop
   * id, and the stop id of this departure must be non-null.
   */
  public boolean equals(Departure otherDeparture) {
    return (getPlannedDepartureTime() == otherDeparture.getPlannedDepartureTime())
        && (getLine().equals(otherDeparture.getLine())) && ((fromText == null || fromText.equals(otherDeparture.fromText))
        && (getDeparturePoint().getID().equals(otherDeparture.getDeparturePoint().getID())));
  }

  public Odv getDeparturePoint() {
    return departurePoint;
  }

  public String getFromText() {
    return fromText;
  }

  public Line getLine() {
    return line;
  }

  public String getLineID() {
    return line.getEfaLineID();
  }

  public String getLineName() {
    return line.getName();
  }

  /**
   * Reports that reference a note are preferred, and all reports are used only when none of them
   * do. The first candidate is the default. A later "CANCELED" always replaces it, and a later
   * "HEAVILY_DELAYED" replaces it unless the current one is "CANCELED". For example, INFO,
   * HEAVILY_DELAYED, CANCELED gives CANCELED, and CANCELED, HEAVILY_DELAYED also gives CANCELED.
   * With no reports the result is null.
   */
  public Report getMostImportantReport() {
    Report retVal = null;

    final List<Report> repList = new ArrayList<>();
    for (final Report report : getReports()) {
      if (report.getReferencedNote() != null) {
        repList.add(report);
      }
    }

    if (repList.isEmpty()) {
      for (final Report report : getReports()) {
        repList.add(report);
      }
    }

    for (final Report report : repList) {
      if (retVal == null) {
        retVal = report;
      } else {
        if (report.getContent().equals("CANCELED")) {
          retVal = report;
        } else {
          if (report.getContent().equals("HEAVILY_DELAYED")) {
            if (!(retVal.getContent().equals("CANCELED"))) {
              retVal = report;
            }
          }
        }
      }
    }

    return retVal;
  }

  public int getMot() {
    return mot;
  }

  public ArrayList<Long> getNextRealtimeDepartures() {
    return nextRealtimeDepartures;
  }

  public long getNextRealtimeDeparturesRequestStamp() {
    return nextRealtimeDeparturesRequestStamp;
  }

  public ArrayList<Odv> getNextStops() {
    return nextStops;
  }

  public ArrayList<Note> getNotes() {
    return notes;
  }

  public Departure getParentDeparture() {
    return parentDeparture;
  }

  public long getPlannedDepartureTime() {
    return (departurePoint.getPlannedTime());
  }

  public String getPlatform() {
    return platform;
  }

  public long getRealtimeDepartureTime() {
    return (departurePoint.getRealTime());
  }

  public ArrayList<Report> getReports() {
    return reports;
  }

  public String getTowardsText() {
    return towardsText;
  }

  public boolean isArrival() {
    return isArrival;
  }

  public boolean isOutfall() {
    return isOutfall;
  }

  public boolean isRealtimeMonitored() {
    return isRealtimeMonitored;
  }

  public void setArrival(boolean isArrival) {
    this.isArrival = isArrival;
  }

  public void setFromText(String fromText) {
    this.fromText = fromText;
  }

  public void setLine(Line line) {
    this.line = line;
  }

  public void setLineID(String lineID) {
    // Parses the id into the current Line object, which setLine may share with other holders, so
    // they see the change too.
    line.setFromEfaID(lineID);
  }

  public void setLineName(String lineName) {
    this.line.setName(lineName);
  }

  public void setMot(int mot) {
    this.mot = mot;
  }

  public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures) {
    this.nextRealtimeDepartures = nextRealtimeDepartures;
  }

  public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp) {
    this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
  }

  public void setOutfall(boolean isOutfall) {
    this.isOutfall = isOutfall;
  }

  public void setParentDeparture(Departure parentDeparture) {
    this.parentDeparture = parentDeparture;
  }

  /**
   * Writes into departurePoint, which equals and getPlannedDepartureTime read.
   */
  public void setPlannedDepartureTime(long departureTime) {
    departurePoint.setPlannedTime(departureTime);
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  public void setRealtimeDepartureTime(long rtDepartureTime) {
    departurePoint.setRealTime(rtDepartureTime);
  }

  public void setRealtimeMonitored(boolean isRealtimeMonitored) {
    this.isRealtimeMonitored = isRealtimeMonitored;
  }

  public void setTowardsText(String towardsText) {
    this.towardsText = towardsText;
  }
}
