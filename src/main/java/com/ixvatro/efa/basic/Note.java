package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/** A note represents an additional comment to a departure or trip.
 * It contains the content of the note (text), and some (optional) links and location information.
 */
public class Note implements Serializable {

  public class Link implements Serializable {
    private String label;
    private String url;

    public String getLabel() {
      return label;
    }

    public String getUrl() {
      return url;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public void setUrl(String url) {
      this.url = url;
    }
  }

  /**
   * Public and non-final, so any code can change the default threshold.
   */
  public static String MINIMUM_ALERT_PRIORITY = "veryLow";

  /** Returns the most important note in this list. */
  public static Note getMostImportantNote(ArrayList<Note> notes) {
    Note retVal = null;
    if (notes == null) {
      retVal = null;
    } else {
      for (Note note : notes) {
        if (retVal == null) {
          retVal = note;
        } else if (getPriorityLevel(retVal.getPriority()) < getPriorityLevel(note.getPriority())) {
          retVal = note;
        }
      }
    }
    return retVal;
  }

  /** Simply adds all notes with a priority that matches the minimum level to a new list.*/
  public static ArrayList<Note> getNotes(ArrayList<Note> notes, String minimumPriority) {
    ArrayList<Note> retVal = new ArrayList<Note>();
    if (notes != null) {
      for (Note note : notes) {
        if (hasMinimumPriority(note, minimumPriority)) {
          retVal.add(note);
        }
      }
    }
    return retVal;

  }

  /** Maps a priority to a corresponding level.*/
  public static int getPriorityLevel(String priority) {
    int level = -1;

    if (priority == null) {
      level = -1;
    } else if (priority.equals("veryLow")) {
      level = 1;
    } else if (priority.equals("low")) {
      level = 2;
    } else if (priority.equals("normal")) {
      level = 3;
    } else if (priority.equals("high")) {
      level = 4;
    } else if (priority.equals("veryHigh")) {
      level = 5;
    }

    return level;
  }

  /** Tests if the minimmum level is reached or exceeded.*/
  public static boolean hasMinimumPriority(Note note, String minimumPriority) {
    int minimumLevel = getPriorityLevel(minimumPriority);

    String prio = "normal";
    if (note.getPriority() != null && note.getPriority().length() > 0) {
      prio = note.getPriority();
    }

    int level = getPriorityLevel(prio);

    return level >= minimumLevel;
  }

  /** Tests if this list has notes in the given mimumum priority.*/
  public static boolean hasNotes(ArrayList<Note> notes, String minimumPriority) {
    boolean retVal = false;
    if (notes != null) {
      for (Note note : notes) {
        if (hasMinimumPriority(note, minimumPriority)) {
          retVal = true;
          break;
        }
      }
    }
    return retVal;
  }

  private String appearance = null;

  private final ArrayList<Line> concernedLines = new ArrayList<>();
  private final ArrayList<Odv> concernedStops = new ArrayList<>();

  private String header = "";

  private final ArrayList<Note.Link> links = new ArrayList<>();

  /** In case the note has a geographical reference (like a stationcode) this field stores it. */
  private Odv location = null;

  private String mapSymbolType = null;

  private String priority = "normal";

  private String provider = null;

  private String referenceLink = "";

  private String subType = "";
  private String text = "";
  private String type = "";

  private long validFrom = -1;

  private long validUntil = -1;

  private long creationTime = -1;

  public Note() {
  }

  public void addConcernedLine(Line line) {
    concernedLines.add(line);
  }

  /** A concerned stop can be used if you want to display the Odv attached to this note.*/
  public void addConcernedStop(Odv stop) {
    concernedStops.add(stop);
  }

  /**
   * equals is overridden without hashCode, so equal notes may land in different hash buckets.
   * Header, reference link and text must not be null, or this throws NullPointerException.
   */
  @Override
  public boolean equals(Object o) {

    boolean retVal = false;

    if (o instanceof Note) {
      final Note other = (Note) o;

      if ((getAppearance() != null && other.getAppearance() != null && getAppearance().equals(other.getAppearance())) ||
          (getAppearance() == null && other.getAppearance() == null)) {
        if ((getPriority() != null && other.getPriority() != null && getPriority().equals(other.getPriority())) ||
            (getPriority() == null && other.getPriority() == null)) {
          if ((getProvider() != null && other.getProvider() != null && getProvider().equals(other.getProvider())) ||
              (getProvider() == null && other.getProvider() == null)) {
            if (getHeader().equals(other.getHeader())) {
              if ((getReferenceLink().equals(other.getReferenceLink()))) {
                if (getText().equals(other.getText())) {
                  retVal = true;
                }
              }
            }
          }
        }
      }

    }

    return retVal;
  }

  public String getAppearance() {
    return appearance;
  }

  public ArrayList<Line> getConcernedLines() {
    return concernedLines;
  }

  public ArrayList<Odv> getConcernedStops() {
    return concernedStops;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public String getHeader() {
    return header;
  }

  public ArrayList<Note.Link> getLinks() {
    return links;
  }

  /** Some notes can be associated with a location (f.e. a station). */
  public Odv getLocation() {
    return location;
  }

  public String getMapSymbolType() {
    return mapSymbolType;
  }

  public String getPriority() {
    return priority;
  }

  public String getProvider() {
    return provider;
  }

  public String getReferenceLink() {
    return referenceLink;
  }

  public String getSubType() {
    return subType;
  }

  public String getText() {
    return text;
  }

  public String getType() {
    return type;
  }

  /** Note may be valid from a certain point of time.*/
  public long getValidFrom() {
    return validFrom;
  }

  /** Note may be valid until a certain point of time.*/
  public long getValidUntil() {
    return validUntil;
  }

  /** Checks if the line is concerned */
  public boolean isLineConcerned(String lineName, String towards) {
    boolean retVal = false;

    for (final Line tmpLine : getConcernedLines()) {
      if (lineName != null && lineName.equals(tmpLine.getName()) && towards != null && towards.equals(tmpLine.getDirection())) {
        retVal = true;
        break;
      }
    }

    return retVal;
  }

  public void setAppearance(String appearance) {
    this.appearance = appearance;
  }

  public void setCreationTime(long creationTime) {
    this.creationTime = creationTime;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public void setLocation(Odv location) {
    this.location = location;
  }

  /**
   * Copies into the owned list; passing this note's own getLinks() clears it before the copy,
   * leaving it empty.
   */
  public void setLinks(ArrayList<Note.Link> links) {
    this.links.clear();
    this.links.addAll(links);
  }

  public void setMapSymbolType(String mapSymbolType) {
    this.mapSymbolType = mapSymbolType;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public void setReferenceLink(String referenceLink) {
    this.referenceLink = referenceLink;
  }

  public void setSubType(String subType) {
    this.subType = subType;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setValidFrom(long validFrom) {
    this.validFrom = validFrom;
  }

  public void setValidUntil(long validUntil) {
    this.validUntil = validUntil;
  }
}
