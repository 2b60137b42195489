package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A Line describes the basic properties of a line. Efa addresses the line based on a global unique ID.*/
public class Line implements Serializable {

  // common indices for accessing the sections of the unique line-id
  public final static int LINEID_SUBNET_INDEX = 0;

  public final static int LINEID_LINEID_INDEX = 1;

  public final static int LINEID_LINE_EXT_INDEX = 2;

  public final static int LINEID_DIRECTION_INDEX = 3;

  public final static int LINEID_PROJECT_INDEX = 4;
  /**
   * Integer.MAX_VALUE, the value of motType until one is set.
   */
  public final static int UNDEFINED_MOT = 0x7FFFFFFF;
  private String branch;
  private String description;

  private String destination;

  /** some additional Information for the currently used line.*/
  private String direction;

  private String extension;

  private String id;

  private LineStopSequence lineStopSequence;

  private String name;

  private String net;

  /** some additional Information for the currently used line.*/
  private int motType = UNDEFINED_MOT;

  /** The Number of the line.*/
  private String number;

  private String project;

  private String tag = "";


  public Line() {
  }

  /** Compares all relevant identifying fields.
   * @return true if the lines are definitly equal.*/
  public boolean equals(Line other) {
    // Each field pair counts as equal when both are null or both are equal; one null and one set
    // is unequal. Overloads equals(Object), so hashing ignores it.
    return other != null &&
        (id == null || other.id == null || id.equals(other.id))
        && (id != null || other.id == null) && (id == null || other.id != null)
        &&
        (name == null || other.name == null || name.equals(other.name))
        && (name != null || other.name == null) && (name == null || other.name != null)
        &&
        (direction == null || other.direction == null || direction.equals(other.direction))
        && (direction != null || other.direction == null) && (direction == null || other.direction != null);
  }

  /** Omits the name, in some cases there are similar names!*/
  public boolean equalsWihtouName(Line other) {
    // Same null rules as equals, but compares branch, net and project instead of the name.
    return other != null &&
        (id == null || other.id == null || id.equals(other.id))
        && (id != null || other.id == null) && (id == null || other.id != null)
        &&
        (branch == null || other.branch == null || branch.equals(other.branch))
        && (branch != null || other.branch == null) && (branch == null || other.branch != null)
        &&
        (net == null || other.net == null || net.equals(other.net))
        && (net != null || other.net == null) && (net == null || other.net != null)
        &&
        (project == null || other.project == null || project.equals(other.project))
        && (project != null || other.project == null) && (project == null || other.project != null)
        &&
        (direction == null || other.direction == null || direction.equals(other.direction))
        && (direction != null || other.direction == null) && (direction == null || other.direction != null);
  }

  public String getBranch() {
    return branch;
  }

  public String getDescription() {
    return description;
  }

  public String getDestination() {
    return destination;
  }

  public String getDirection() {
    return direction;
  }

  /**
   * Builds "net:branchline:ext:dir:proj"; null parts become empty, so a line with only id "5"
   * yields "::5:::" minus the filled branch, i.e. ":5:::".
   */
  public String getEfaLineID() {
    String lineID = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";

    if (getNet() != null) {
      // replaceAll treats the replacement as a regex replacement, so a value containing '$' or '\'
      // is not inserted literally.
      lineID = lineID.replaceAll("<net>", getNet());
    }
    if (getBranch() != null) {
      lineID = lineID.replaceAll("<branch>", getBranch());
    }
    if (getId() != null) {
      lineID = lineID.replaceAll("<line>", getId());
    }
    if (getExtension() != null) {
      lineID = lineID.replaceAll("<lineExt>", getExtension());
    }
    if (getDirection() != null) {
      lineID = lineID.replaceAll("<dir>", getDirection());
    }
    if (getProject() != null) {
      lineID = lineID.replaceAll("<proj>", getProject());
    }

    lineID = lineID.replaceAll("<net>", "").replaceAll("<branch>", "").replaceAll("<line>", "").replaceAll("<lineExt>", "")
        .replaceAll("<dir>", "").replaceAll("<proj>", "");

    return lineID;
  }

  public String getExtension() {
    return extension;
  }

  public String getId() {
    return id;
  }

  public LineStopSequence getLineStopSequence() {
    return lineStopSequence;
  }

  public int getMotType() {
    return motType;
  }

  /** The name of the line.*/
  public String getName() {
    return name;
  }

  public String getNet() {
    return net;
  }

  public String getNumber() {
    return number;
  }

  public String getProject() {
    return project;
  }

  /** a tag to identify a custom group this line belongs to*/
  public String getTag() {
    return tag;
  }

  public void setBranch(String branch) {
    this.branch = branch;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  /**
   * Inverse of getEfaLineID: the second column holds a two-character branch followed by the id,
   * e.g. "ddb:92M01: :H:j17" gives branch "92", id "M01". Inputs with fewer than five columns
   * change nothing; a second column shorter than two characters is the id alone, with an empty
   * branch, as getEfaLineID writes a line without a branch.
   */
  public void setFromEfaID(String efaLineID) {
    // split keeps trailing empty strings, so an id with empty trailing parts still has all five
    // columns; an id without a line number, such as "::::" of a cycling leg, sets nothing.
    String[] cols = efaLineID.split(":", -1);
    if (cols.length >= 5 && cols[Line.LINEID_LINEID_INDEX].length() > 0) {
      String s = cols[Line.LINEID_LINEID_INDEX];
      int branchLength = s.length() < 2 ? 0 : 2;
      setBranch(s.substring(0, branchLength));
      setId(s.substring(branchLength, s.length()));
      setDirection(cols[Line.LINEID_DIRECTION_INDEX]);
      setExtension(cols[Line.LINEID_LINE_EXT_INDEX]);
      setNet(cols[Line.LINEID_SUBNET_INDEX]);
      setProject(cols[Line.LINEID_PROJECT_INDEX]);
    }
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setLineStopSequence(LineStopSequence lineStopSequence) {
    this.lineStopSequence = lineStopSequence;
  }

  public void setMotType(int motType) {
    this.motType = motType;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNet(String net) {
    this.net = net;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public void setProject(String project) {
    this.project = project;
  }

  /** a tag to identify a custom group this line belongs to*/
  public void setTag(String tag) {
    this.tag = tag;
  }
}
