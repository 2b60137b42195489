/*
 * Turns one Trip into a compact XmlElement tree with short tag names. toXml() writes a "tp" root
 * holding optional generic attributes, an optional label and an "ls" element with one "l" per
 * partial trip. Each leg holds its departure and arrival points with timestamps, a realtime flag,
 * a mode element with line data, the route coordinates, the passed stops and the turn
 * instructions. Dates are written as yyyyMMdd and times as HHmm, both through DateTimeHelper. The
 * only state is the trip passed to the constructor.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * A class to create a compact XML trip element from a Trip object.
 * No dependency to activities, views, etc.
 */
public class TripResponseCreator
{
    private static final String TAG_DESCRIPTION = "de";
    private static final String TAG_POINT = "p";
    private static final String TAG_TIMESTAMP = "st";
    private static final String TAG_USAGE = "u";
    /**
     * These tag names are per-instance constants, while the four above are static; both are used
     * the same way.
     */
    private final String TAG_TRIP = "tp";
    private final String TAG_ATTRIBUTES = "attrs";
    private final String TAG_ATTRIBUTE = "attr";
    private final String TAG_LEGS = "ls";
    private final String TAG_LEG = "l";
    private final String TAG_NAME = "n";
    private final String TAG_VALUE = "v";
    private Trip trip = null;

    /**
     * @param trip - the trip object required
     */
    public TripResponseCreator(Trip trip)
    {
        this.trip = trip;
    }

    /**
     * Creates an xml attribute element holding a name/value child pair for each given attribute.
     *
     * @return an empty attribute element if attributes is null
     */
    protected XmlElement getGenericAttributes(Map<String, String> attributes)
    {
        XmlElement generic = new XmlElement(TAG_ATTRIBUTES);

        if (attributes != null)
        {
            // The child order follows the map's own iteration order.
            for (Iterator<String> iter = attributes.keySet().iterator(); iter.hasNext(); )
            {
                XmlElement attribute = new XmlElement(TAG_ATTRIBUTE);

                XmlElement tag;
                String key = iter.next();
                String value = attributes.get(key);

                tag = new XmlElement(TAG_NAME);
                tag.setContent(key);
                attribute.addChild(tag);

                tag = new XmlElement(TAG_VALUE);
                tag.setContent(value);
                attribute.addChild(tag);
                generic.addChild(attribute);
            }
        }
        return generic;
    }

    /**
     * Used as content description of a custom XML mode element.
     */
    protected XmlElement getMode(PartialTrip pt)
    {
        XmlElement mode = new XmlElement("m");

        XmlElement tag;

        tag = new XmlElement(TAG_NAME);
        // The long line name is written twice, under "n" and under "de".
        tag.setContent(pt.getLongLineName());
        mode.addChild(tag);

        tag = new XmlElement("nu");
        tag.setContent(pt.getLineName());
        mode.addChild(tag);

        tag = new XmlElement("ty");
        tag.setContent("" + pt.getMot());
        mode.addChild(tag);

        tag = new XmlElement("des");
        tag.setContent(pt.getTowardsText());
        mode.addChild(tag);

        tag = new XmlElement(TAG_DESCRIPTION);
        tag.setContent(pt.getLongLineName());
        mode.addChild(tag);

        mode.addChild(toXml(pt.getLine()));

        return mode;
    }

    /**
     * Creates one element per passed stop, each holding a compact value string:
     * ID;name;date;time;x:y:mapName;
     */
    protected XmlElement getPassedStops(ArrayList<Odv> passedStops)
    {
        XmlElement tag = new XmlElement("pss");

        for (Odv st : passedStops)
        {
            XmlElement pass = new XmlElement("s");

            // Coordinates are cut to whole numbers, so 12.7 becomes 12, and the string always ends
            // with ";".
            pass.setContent(st.getID() + // ID
                    ";" + st.getName() + // Stop name
                    ";" + DateTimeHelper.getDateString(st.getPlannedTime(), "yyyyMMdd") + // Date
                    ";" + DateTimeHelper.getTimeString(st.getPlannedTime(), "HHmm") + // Time
                    ";" + (int) st.getCoordX() + // X coord
                    ":" + (int) st.getCoordY() + // Y coord
                    ":" + st.getMapName() + // Map name of the coordinates
                    ";"
            );

            tag.addChild(pass);
        }

        return tag;
    }


    /**
     * A time-stamp response part containing planned and real time of departure or arrival.
     */
    protected XmlElement getTimeStamp(long plannedTime, long realTime)
    {
        XmlElement tag = new XmlElement(TAG_TIMESTAMP);

        XmlElement date = new XmlElement("da");
        date.setContent(DateTimeHelper.getDateString(plannedTime, "yyyyMMdd"));
        tag.addChild(date);

        XmlElement time = new XmlElement("t");
        time.setContent(DateTimeHelper.getTimeString(plannedTime, "HHmm"));
        tag.addChild(time);

        XmlElement realDate = new XmlElement("rda");
        realDate.setContent(DateTimeHelper.getDateString(realTime, "yyyyMMdd"));
        tag.addChild(realDate);

        XmlElement realTimeTag = new XmlElement("rt");
        realTimeTag.setContent(DateTimeHelper.getTimeString(realTime, "HHmm"));
        tag.addChild(realTimeTag);

        return tag;
    }

    /**
     * @param turnInstructions - the turn instructions of a partial trip
     * @return an XML response part describing the corresponding turn instructions
     */
    protected XmlElement getTurnInstructions(ArrayList<TurnInstruction> turnInstructions)
    {
        XmlElement tag = new XmlElement("ti");
        // A null list throws here; an empty list gives an empty "ti" element.
        for (TurnInstruction turnInst : turnInstructions)
        {
            XmlElement instruction = new XmlElement("i");

            XmlElement di = new XmlElement("di");
            di.setContent(turnInst.getAction());
            instruction.addChild(di);

            XmlElement ds = new XmlElement("ds");
            // The distance is cut to a whole number, while the coordinates below are written
            // unrounded, unlike in the route and the passed stops.
            ds.setContent("" + (int) turnInst.getDistance());
            instruction.addChild(ds);

            XmlElement n = new XmlElement(TAG_NAME);
            n.setContent(turnInst.getLocationName());
            instruction.addChild(n);

            XmlElement c = new XmlElement("c");
            c.setContent(turnInst.getX() + "," + turnInst.getY());
            instruction.addChild(c);

            XmlElement attributes = getGenericAttributes(turnInst.getAttributes());
            instruction.addChild(attributes);

            tag.addChild(instruction);
        }
        return tag;
    }

    public XmlElement toXml()
    {
        XmlElement tag = new XmlElement(TAG_TRIP);

        // The attributes element and the label are written only when present; legs are always
        // written, even when empty.
        if (trip.getGenericAttributes() != null)
            tag.addChild(getGenericAttributes(trip.getGenericAttributes()));

        if (trip.getLabel() != null)
        {
            XmlElement e = new XmlElement("label");
            e.setContent(trip.getLabel());
            tag.addChild(e);
        }

        XmlElement legs = new XmlElement(TAG_LEGS);
        for (PartialTrip pt : trip.getPartialTrips())
            legs.addChild(toXml(pt));
        tag.addChild(legs);
        return tag;
    }

    protected XmlElement toXml(Line line)
    {
        XmlElement tag = new XmlElement("dv");

        XmlElement e = new XmlElement("branch");
        e.setContent(line.getBranch());
        tag.addChild(e);

        e = new XmlElement("li");
        e.setContent(line.getId());
        tag.addChild(e);

        e = new XmlElement("su");
        e.setContent(line.getExtension());
        tag.addChild(e);

        e = new XmlElement("pr");
        e.setContent(line.getProject());
        tag.addChild(e);

        e = new XmlElement("dct");
        e.setContent(line.getDirection());
        tag.addChild(e);

        e = new XmlElement("ne");
        e.setContent(line.getNet());
        tag.addChild(e);

        return tag;
    }

    protected XmlElement toXml(Odv odv, String usage)
    {
        XmlElement tag = new XmlElement(TAG_POINT);

        // The point's name is always written, and the description and timestamp are always present
        // under this point.
        XmlElement e = new XmlElement(TAG_NAME);
        e.setContent(odv.getName());
        tag.addChild(e);

        XmlElement u = new XmlElement(TAG_USAGE);
        u.setContent(usage);
        tag.addChild(u);

        XmlElement de = new XmlElement(TAG_DESCRIPTION);
        de.setContent(odv.getDescription());
        tag.addChild(de);

        XmlElement st = getTimeStamp(odv.getPlannedTime(), odv.getRealTime());
        tag.addChild(st);

        /**
         * The ODV reference object
         */
        XmlElement r = new XmlElement("r");

        e = new XmlElement("id");
        e.setContent(odv.getID());
        r.addChild(e);

        e = new XmlElement("pc");
        e.setContent(odv.getPlaceName());
        r.addChild(e);

        e = new XmlElement("c");
        // Unlike the route and the passed stops, point coordinates keep their fractional part.
        e.setContent(odv.getCoordX() + "," + odv.getCoordY());
        r.addChild(e);

        tag.addChild(r);

        return tag;
    }

    protected XmlElement toXml(PartialTrip pt)
    {
        XmlElement tag = new XmlElement(TAG_LEG);

        XmlElement e, ps = new XmlElement("ps");
        // The leg's origin is tagged "departure" and its destination "arrival".
        ps.addChild(toXml(pt.getOrigin(), "departure"));
        ps.addChild(toXml(pt.getDestination(), "arrival"));
        tag.addChild(ps);

        e = new XmlElement("realtime");
        e.setContent(pt.isRealtimeMonitored() ? "1" : "0");
        tag.addChild(e);

        tag.addChild(getMode(pt));
        tag.addChild(toXml(pt.getRoute()));

        tag.addChild(getPassedStops(pt.getPassedStops()));

        tag.addChild(getTurnInstructions(pt.getTurnInstructions()));

        return tag;
    }

    /**
     * Writes the route geometry as a set of coordinate points in the following format:
     * X,Y + SPACE + X,Y + SPACE + ... and so forth
     *
     * @param route that line geometry
     * @return the corresponding xml route point tag
     */
    protected XmlElement toXml(Route route)
    {
        StringBuilder coords = new StringBuilder();
        // For points (1.9, 2.2) and (3, 4) this yields "1,2 3,4": values are cut to whole numbers
        // and there is no trailing space; a route with no points gives empty content.
        for (int i = 0; i < route.getPoints().size(); i++)
        {
            RoutePoint rp = route.getPoint(i);
            coords.append((int) rp.x);
            coords.append(",");
            coords.append((int) rp.y);
            if (i < route.getPoints().size() - 1)
                coords.append(" ");
        }

        XmlElement tag = new XmlElement("pt");
        tag.setContent(coords.toString());
        return tag;
    }
}
