/*
 * Parses GIS vector XML with SAX into Street and Area objects. Each pi element opens one new
 * Street and one new Area as candidates. A following ty element drops whichever candidate does not
 * match the type, and de, id, c and n/v elements set the name, ID, route and attributes on every
 * surviving candidate. When pi ends, the survivors are appended to the caller's list and pushed to
 * both listeners. After abort(), every callback does nothing.
 */
package com.ixvatro.efa.gis.http;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Xml Parser for GIS Vector requests.
 *
 */
public class GISVectorResponseHandler extends DefaultHandler {

    private final LiveUpdateListener listener;
    /**
     * Caller-supplied result list, cleared in startDocument and appended once per surviving
     * candidate at each pi end.
     */
    private final ArrayList<GISObject> possibleMatches;
    private Area currentArea;
    private String currentAttribute;
    /**
     * Local name of the latest started element, reset to an empty string at each end tag, so the
     * name checks in endElement fire only for a leaf's own end tag and not for its parent's.
     */
    private Object currentElement;
    private Street currentStreet;
    /**
     * Text of the current element, reset to empty in startElement.
     */
    private String innerText;
    /**
     * Cleared only by abort(); once false, no callback does anything and nothing sets it back.
     */
    private boolean active = true;
    /**
     * Optional second listener that receives each finished Street or Area itself rather than the
     * handler.
     */
    private LiveUpdateListener liveListener = null;
    private String mapName = null;

    public GISVectorResponseHandler(ArrayList<GISObject> possibleMatches, LiveUpdateListener listener) {
        super();

        this.possibleMatches = possibleMatches;
        this.listener = listener;
    }

    /**
     * Only flips the flag, so the parser keeps reading while every later callback becomes a no-op.
     */
    public void abort() {
        this.active = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (this.active) {
            super.characters(ch, start, length);
            // Appends rather than assigns because SAX may split one text node over several calls.
            this.innerText += new String(ch, start, length);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException {
        if (this.active) {
            Log.d("Xml Parsing", "Finished Xml parsing for GIS"); //$NON-NLS-1$ //$NON-NLS-2$

            super.endDocument();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (this.active) {
            super.endElement(uri, localName, qName);

            // currentElement holds the local name of the most recently started element and is
            // cleared when an element ends; throws NullPointerException if no element was started.
            if (this.currentElement.equals("mapName")) { //$NON-NLS-1$
                this.mapName = this.innerText;
            }

            // Before the first pi starts, both candidates are null, so the child tags below are
            // ignored.
            if (this.currentStreet != null || this.currentArea != null) {
                if (this.currentElement.equals("de")) { //$NON-NLS-1$
                    if (this.innerText != null) {
                        // Each literal $XINT$ in the name becomes (x), for example A$XINT$B turns
                        // into A(x)B.
                        this.innerText = this.innerText.replaceAll("\\$XINT\\$", "(x)"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    if (this.currentStreet != null) {
                        this.currentStreet.setName(this.innerText);
                    }
                    if (this.currentArea != null) {
                        this.currentArea.setName(this.innerText);
                    }
                } else if (this.currentElement.equals("ty")) { //$NON-NLS-1$
                    // A ty of STREETNAME keeps only the Street, GIS_AREA or POI_AREA keeps only
                    // the Area, and any other value keeps both, so both are later emitted.
                    if (this.innerText.equals("STREETNAME")) { //$NON-NLS-1$
                        // Text belongs to Street, Entity is no Area!
                        this.currentArea = null;
                    }

                    if (this.innerText.equals("GIS_AREA") || this.innerText.equals("POI_AREA")) { //$NON-NLS-1$ //$NON-NLS-2$
                        // Text belongs to Area, Entity is no Street!
                        this.currentStreet = null;
                    }
                } else if (this.currentElement.equals("id")) { //$NON-NLS-1$
                    if (this.currentStreet != null) {
                        this.currentStreet.setID(this.innerText);
                    }
                    if (this.currentArea != null) {
                        this.currentArea.setID(this.innerText);
                    }
                } else if (this.currentElement.equals("c")) { //$NON-NLS-1$
                    if (this.currentStreet != null) {
                        // The c text is parsed into a fresh Route, replacing any earlier route on
                        // this candidate.
                        this.currentStreet.setRoute(new Route());
                        Route.parseRoute(this.currentStreet.getRoute(), this.innerText, 0);
                    }

                    if (this.currentArea != null) {
                        this.currentArea.setRoute(new Route());
                        Route.parseRoute(this.currentArea.getRoute(), this.innerText, 0);
                    }
                } else if (this.currentElement.equals("n")) { //$NON-NLS-1$
                    // The name is kept until a v element stores its text under it; a v without a
                    // new n reuses the last name.
                    this.currentAttribute = this.innerText;
                } else if (this.currentElement.equals("v")) { //$NON-NLS-1$
                    if (this.currentStreet != null) {
                        this.currentStreet.getAttributes().put(this.currentAttribute, this.innerText);
                    }
                    if (this.currentArea != null) {
                        this.currentArea.getAttributes().put(this.currentAttribute, this.innerText);
                    }
                }

                // Checks localName, not currentElement, because an inner end tag has already reset
                // currentElement to empty by the time pi closes.
                if (localName.equals("pi")) { //$NON-NLS-1$
                    if (this.currentStreet != null) {
                        this.possibleMatches.add(this.currentStreet);
                    }
                    if (this.currentArea != null) {
                        this.possibleMatches.add(this.currentArea);
                    }

                    // The first listener gets the handler itself as content, with a null sender,
                    // once per pi.
                    if (this.listener != null) {
                        this.listener.onContentUpdate(null, this);
                    }

                    // The live listener gets each surviving candidate separately, so a pi whose ty
                    // matched neither type yields two calls.
                    if (this.getLiveListener() != null) {
                        if (this.currentStreet != null) {
                            this.liveListener.onContentUpdate(null, this.currentStreet);
                        }

                        if (this.currentArea != null) {
                            this.liveListener.onContentUpdate(null, this.currentArea);
                        }
                    }
                }
            }
            this.currentElement = ""; //$NON-NLS-1$
        }
    }

    /**
     * @return the liveListener
     */
    protected LiveUpdateListener getLiveListener() {
        return this.liveListener;
    }

    /**
     * @return the active flag.
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * @param liveListener the liveListener to set
     */
    protected void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException {
        if (this.active) {
            super.startDocument();
            // Clearing here makes the list hold only the objects of the document being parsed,
            // even when the handler is reused.
            this.possibleMatches.clear();
            Log.d("Xml Parsing", "Starting Xml parsing for GIS"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
     * java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (this.active) {
            super.startElement(uri, localName, name, attributes);

            this.innerText = ""; //$NON-NLS-1$
            this.currentElement = localName;
            // Both candidates are created because the type is known only once the ty child ends.
            if (this.currentElement.equals("pi")) { //$NON-NLS-1$
                this.currentStreet = new Street();
                this.currentArea = new Area();
            }
        }
    }
}
