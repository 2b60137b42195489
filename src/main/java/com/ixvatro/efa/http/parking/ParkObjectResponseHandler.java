/*
 * Fills an Odv parking object from a parking-object XML reply, as a SAX handler. startElement
 * pushes each element's local name onto xPath and clears innerText, and characters collects the
 * text. endElement chooses which field to set from the pair of current and parent tag, then pops
 * the path. Generic attributes come in as name/value pairs under "attr", and realtime values are
 * stored under fixed PARKING_RT_* keys. When "po" closes, the listener and the live listener are
 * notified, and after abort every callback does nothing.
 */
package com.ixvatro.efa.http.parking;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParkObjectResponseHandler extends DefaultHandler {
    public ParkObjectResponseHandler(Odv paObj, LiveUpdateListener l) {
        parkingObject = paObj;
        listener = l;
    }

    public void abort() {
        // Nothing sets active back to true, so an aborted handler stays inert for the rest of the
        // parse.
        active = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (this.active) {
            super.characters(ch, start, length);
            // The parser may deliver one element's text in several chunks, so chunks are appended
            // rather than assigned.
            innerText += new String(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        if (this.active) {
            Log.d("Xml Parsing", "Finished Xml parsing for COORD");
            super.endDocument();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (this.active) {
            super.endElement(uri, localName, qName);

            // The top of the path stack is the element now closing; the entry below it is its
            // parent, or null at the document root.
            String currentTag = xPath.get(xPath.size() - 1);
            String parentTag;
            if (xPath.size() > 1)
                parentTag = xPath.get(xPath.size() - 2);
            else
                parentTag = null;

            if (parkingObject != null) {
                // "n" under "po" sets the name; "id", "stateless" and "c" under "r" set the ID,
                // stateless ID and coordinates.
                if (currentTag.equals("n") && parentTag.equals("po"))
                    parkingObject.setName(innerText);
                else if (currentTag.equals("id") && parentTag.equals("r"))
                    parkingObject.setID(innerText);
                else if (currentTag.equals("stateless") && parentTag.equals("r"))
                    parkingObject.setStatelessID(innerText);
                else if (currentTag.equals("c") && parentTag.equals("r")) {
                    // Coordinate text "10.5,20.25" gives x = 10.5 and y = 20.25.
                    String[] parts = innerText.split(",");
                    double x = Double.parseDouble(parts[0]);
                    double y = Double.parseDouble(parts[1]);
                    parkingObject.setCoords(x, y);
                    parkingObject.setMapName(mapName);
                } else if (currentTag.equals("n") && parentTag.equals("attr"))
                    currentAttribute = innerText;
                else if (currentTag.equals("v") && parentTag.equals("attr")) {
                    // An "n" under "attr" names the attribute and the following "v" supplies its
                    // value. Repeated POI_HIERARCHY_KEY values are joined with "-.-", so "A" then
                    // "B" gives "A-.-B", while other keys keep only their last value.
                    if (currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY") && parkingObject.getAttributes() != null && parkingObject.getAttributes().containsKey(currentAttribute)) {
                        String hierarchy = (String) parkingObject.getAttributes().get(currentAttribute);
                        hierarchy += "-.-" + innerText;
                        parkingObject.getAttributes().put(currentAttribute, hierarchy);

                    } else
                        parkingObject.getAttributes().put(currentAttribute, innerText);
                } else if (currentTag.equals("free") && parentTag.equals("realtime"))
                    parkingObject.getAttributes().put("PARKING_RT_FREE", innerText);
                else if (currentTag.equals("occ") && parentTag.equals("realtime"))
                    parkingObject.getAttributes().put("PARKING_RT_OCC", innerText);
                else if (currentTag.equals("oct") && parentTag.equals("realtime"))
                    parkingObject.getAttributes().put("PARKING_RT_OCC_TREND", innerText);

                // parsing end
                if (currentTag.equals("po")) {
                    // Closing "po" marks the object as complete: the listener receives this
                    // handler as new content, and the live listener receives the parking object.
                    if (listener != null)
                        listener.onContentUpdate(null, this);
                    if (getLiveListener() != null)
                        liveListener.onContentUpdate(null, parkingObject);
                }
                // The path is popped after handling, so the next closing tag finds its correct
                // parent.
                xPath.remove(xPath.size() - 1);
            }
        }
    }

    protected LiveUpdateListener getLiveListener() {
        return liveListener;
    }

    public boolean isActive() {
        return active;
    }

    protected void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    @Override
    public void startDocument() throws SAXException {
        if (this.active) {
            super.startDocument();
            Log.d("Xml Parsing", "Starting Xml parsing for COORD");
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (this.active) {
            super.startElement(uri, localName, name, attributes);
            // Clearing at each opening tag means that, at a closing tag, innerText holds only text
            // read since the latest opening tag.
            innerText = "";
            xPath.add(localName);
            currentElement = localName;
        }
    }

    private Object currentElement;

    private String currentAttribute;
    private Odv parkingObject;

    private final LiveUpdateListener listener;

    private String innerText;
    private boolean active = true;

    private LiveUpdateListener liveListener = null;

    private String mapName = null;
    /**
     * Stack of local names of the elements that are open, with the innermost element last.
     */
    private final List<String> xPath = new LinkedList<String>();

}
