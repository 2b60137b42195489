/*
 * Converts journey-planner objects to and from trees of XmlElement nodes that use short tag names.
 * Each fromXml overload fills an object the caller passes in, while each toXml overload builds and
 * returns a new element. The favorite, via and connection variants reuse the plain Odv and
 * Connection methods and add only their own parts. A Connection is written as origin, destination
 * and then its vias, and is read back by child position in that same order. A via's dwell time and
 * mode travel as the attributes "DwellTime" and "ViaMot" of its Odv, and the class has no reader
 * for Trip, PartialTrip or Route.
 */
package com.ixvatro.efa.profile.serializer;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class EFAXmlSerializer {

	/**
	 * Tag names shared by the readers and writers, so both directions agree on element names; for
	 * example "p" marks each serialized Odv and "attrs" its attribute list.
	 */
	private final String TAG_TRIP = "tp";
	private final String TAG_ATTRIBUTES = "attrs";
	private final String TAG_ATTRIBUTE = "attr";
	private final String TAG_LEGS = "ls";
	private final String TAG_LEG = "l";
	private final String TAG_NAME = "n";
	private static final String TAG_DESCRIPTION = "de";
	private final String TAG_VALUE = "v";
	
	private static final String TAG_TIMESTAMP = "st";
	private static final String TAG_POINT = "p";
	private static final String TAG_USAGE = "u";
	
	/**
	 * Expects the first two children to be the origin and destination points, as toXml(Connection)
	 * writes them; fewer than two children makes get fail. Later children are read as vias only
	 * when named "p", so the "label" child that toXml(FavoriteConnection) appends is skipped here.
	 * Each via's dwell time and mode are parsed into a ViaPoint, but only its point is added to
	 * the connection's via list.
	 */
	public void fromXml(XmlElement xml, Connection connection ) {
		Odv origin = new Odv();
		fromXml( xml.getChildren().get(0), origin);
		Odv destination = new Odv();
		fromXml( xml.getChildren().get(1), destination);
		connection.setOrigin(origin);
		connection.setDestination(destination);
		for( int i = 2; i < xml.getChildren().size(); i++ ) {
			XmlElement child = xml.getChildren().get(i);
			if( child.getName().equals(TAG_POINT) ) {
				ViaPoint via = new ViaPoint();
				fromXml( child, via );
				connection.getVias().add( via.getPoint() );
			}
		}
	}
	
	/**
	 * The label starts as the empty string and is replaced by the content of each "label" child
	 * that has content, so with duplicates the last one wins.
	 */
	public void fromXml(XmlElement xml, FavoriteConnection fav ) {
		fromXml( xml, (Connection)fav );
		fav.setLabel("");
		for( XmlElement elem : xml.getChildren() ) {
			if( elem.getName().equals("label") && elem.getContent() != null )
				fav.setLabel(elem.getContent());
		}
	}
	
	/**
	 * The label is looked for only when the element is a "p" point; fromXml(XmlElement, Odv)
	 * itself ignores "label" children, so the two calls do not overlap.
	 */
	public void fromXml(XmlElement xml, FavoriteOdv odv ) {
		fromXml( xml, (Odv)odv );
		if( xml.getName().equals(TAG_POINT)) {
			for( XmlElement elem : xml.getChildren() ) {
				if( elem.getName().equals("label") && elem.getContent() != null )
					odv.setLabel(elem.getContent());
			}
		}
	}
	
	/**
	 * Reads only an "m" element, as written by toXml(Line); any other element leaves the line
	 * untouched. "ty" must hold a decimal integer or Integer.parseInt throws
	 * NumberFormatException.
	 */
	public void fromXml(XmlElement elem, Line line ) {
		if( elem.getName().equals("m")) {
			for( XmlElement child : elem.getChildren() ) {
				if( child.getName().equals(TAG_NAME) ) {
					line.setName(child.getContent());		
				} else
				if( child.getName().equals("nu") ) {
					line.setNumber(child.getContent());					
				} else
				if( child.getName().equals("ty") ) {
					line.setMotType(Integer.parseInt(child.getContent()));										
				} else
				if( child.getName().equals("des") ) {
					line.setDestination(child.getContent());									
				} else
				if( child.getName().equals(TAG_DESCRIPTION) ) {
					line.setDescription(child.getContent());												
				} else
				if( child.getName().equals("dv") ) {
					// Both "branch" and "li" set the branch, and whichever comes later wins;
					// toXml(Line) writes "branch" first, so the two-character prefix of "li"
					// decides. For example branch "ab" and id "123" are written as li "ab123" and
					// read back as branch "ab" and id "123".
					for( XmlElement child2 : child.getChildren() ) {
						if( child2.getName().equals("branch") ) {
							line.setBranch(child2.getContent());
						} else
						if( child2.getName().equals("li") ) {
							// first two characters hold the branch, the rest is the line id; a
							// shorter id has no branch. "li" with no content throws
							// NullPointerException.
							String lineId = child2.getContent();
							int branchLength = lineId.length() < 2 ? 0 : 2;
							line.setBranch(lineId.substring(0,branchLength));
							line.setId(lineId.substring(branchLength,lineId.length()));
						} else
						if( child2.getName().equals("su") ) {
							line.setExtension(child2.getContent());
						} else
						if( child2.getName().equals("pr") ) {
							line.setProject(child2.getContent());
						} else					
						if( child2.getName().equals("dct") ) {
							line.setDirection(child2.getContent());
						} else					
						if( child2.getName().equals("ne") ) {
							line.setNet(child2.getContent());
						} 
					}					
				}
			}
		}		
	}

	/**
	 * Only a "p" element is read; children with unknown names are ignored and fields without a
	 * child keep their previous values. Name, type, id and map name turn null content into the
	 * empty string, while numeric children (omc, pid and the date and time parts) must hold
	 * integers or parsing throws. The usage tag is kept in the attribute map under "usage".
	 */
	public void fromXml(XmlElement xml, Odv odv ) {
		if( xml.getName().equals(TAG_POINT) ) {
			for( XmlElement elem : xml.getChildren() ) {
				if( elem.getName().equals(TAG_NAME) ) {
					odv.setName( elem.getContent() == null ? "" : elem.getContent());
				} else
				if( elem.getName().equals(TAG_DESCRIPTION) ) {
					odv.setDescription( elem.getContent());					
				} else
				if( elem.getName().equals(TAG_USAGE)) {
					odv.getAttributes().put("usage", elem.getContent());
				} else
				if( elem.getName().equals("ty")) {
					odv.setType( elem.getContent() == null ? "" : elem.getContent());
				} else
				if( elem.getName().equals(TAG_TIMESTAMP)) {
					// Missing date or time parts stay 0 before being passed to
					// DateTimeHelper.getStamp. Values are read as integers in the yyyyMMdd and
					// HHmm forms written by getTimeStamp, so "20121007" and "1816" become 20121007
					// and 1816, and a leading zero such as "0816" gives 816.
					int	date = 0, time = 0, rdate = 0, rtime = 0;
					for( XmlElement sub : elem.getChildren() ) {
						if( sub.getName().equals("da") )
							date = Integer.parseInt(sub.getContent());
						else if( sub.getName().equals("t") )
							time = Integer.parseInt(sub.getContent());
						else
						if( sub.getName().equals("rda") )
							rdate = Integer.parseInt(sub.getContent());
						else if( sub.getName().equals("rt") )
							rtime = Integer.parseInt(sub.getContent());						
					}					
					odv.setPlannedTime(DateTimeHelper.getStamp(date, time));
					odv.setRealTime(DateTimeHelper.getStamp(rdate, rtime));
				} else
				if( elem.getName().equals("r")) {
					for( XmlElement sub : elem.getChildren() ) {
						if( sub.getName().equals("id") )
							odv.setID(sub.getContent() == null ? "" : sub.getContent());
						else if( sub.getName().equals("stateless") )
							odv.setStatelessID(sub.getContent());
						else
						if( sub.getName().equals("omc") )
							odv.setOmc(Integer.parseInt(sub.getContent()));
						else
						if( sub.getName().equals("pc") )
							odv.setPlaceName(sub.getContent());
						else if( sub.getName().equals("pid") )
							odv.setPlaceID(Integer.parseInt(sub.getContent()));
						else
						if( sub.getName().equals("a") )
							odv.setPlatformString(sub.getContent());
						else if( sub.getName().equals("c") ) {
							// Coordinates come as "x,y" as written by toXml(Odv, String), e.g.
							// "4500.0,5200.5"; content without a comma makes parts[1] throw
							// ArrayIndexOutOfBoundsException.
							String parts[] = sub.getContent().split(",");
							odv.setCoords(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
						} else if( sub.getName().equals("mt") )
							odv.setMapName(sub.getContent() == null ? "" : sub.getContent());							
					}
				} else
				if( elem.getName().equals(TAG_ATTRIBUTES)) {
					for( XmlElement attr : elem.getChildren() ) {
						// An attribute is kept only when both its "n" and "v" children are present
						// with content; otherwise it is dropped.
						String key = null;
						String val = null;
						for( XmlElement sub : attr.getChildren() ) {
							if( sub.getName().equals(TAG_NAME) )
								key = sub.getContent();
							else if( sub.getName().equals(TAG_VALUE))
								val = sub.getContent();
						}
						if( key != null && val != null )
							odv.getAttributes().put(key, val);
					}
				}
			}
		}
	}
	
	
	/**
	 * The point is read as a plain Odv, then the "DwellTime" and "ViaMot" entries written by
	 * toXml(ViaPoint, String) are parsed into the via and removed, so they do not stay among the
	 * point's ordinary attributes. Each must hold an integer when present.
	 */
	public void fromXml(XmlElement xml, ViaPoint via ) {
		Odv odv = new Odv();
		fromXml( xml, odv );
		via.setPoint(odv);
		if( odv.getAttributes().containsKey("DwellTime")) {
			int interval = Integer.parseInt((String) odv.getAttributes().get("DwellTime"));
			via.setInterchangeDuration(interval);
			odv.getAttributes().remove("DwellTime");
		}
		if( odv.getAttributes().containsKey("ViaMot")) {
			int mot = Integer.parseInt((String) odv.getAttributes().get("ViaMot"));
			via.setMot(mot);
			odv.getAttributes().remove("ViaMot");
		}
	}
	
	/*
  <attrs>
      <attr><n>LowFloor</n><v>0</v></attr>
      <attr><n>LowFloorBoarding</n><v>0</v></attr>
  </attrs>
*/	
	protected XmlElement getGenericAttributes( Map<String,String> attributes ) {
		// A null map gives an empty "attrs" element; entries follow the map's key iteration order,
		// each as an "attr" with "n" and "v" children, the same layout fromXml(XmlElement, Odv)
		// reads.
		XmlElement attrs = new XmlElement(TAG_ATTRIBUTES);
		if( attributes != null ) {
			Iterator<String> iter = attributes.keySet().iterator();
			while( iter.hasNext()) {
				XmlElement attr = new XmlElement(TAG_ATTRIBUTE );
				String key = iter.next();
				String val = attributes.get(key);
				XmlElement name = new XmlElement(TAG_NAME);
				name.setContent(key);
				attr.addChild(name);
				XmlElement value = new XmlElement(TAG_VALUE);
				value.setContent(val);
				attr.addChild(value);			
				attrs.addChild(attr);
			}
		}
		return attrs;
	}
	
	protected XmlElement getPassedStops( ArrayList<com.ixvatro.efa.basic.Odv> passedStops ) {
		// Each stop is packed into one semicolon-separated string, id;name;date;time;x:y:map; with
		// a trailing semicolon. Coordinates are cast to int, so x 4500.7 and y 5200.2 are written
		// as 4500:5200.
		XmlElement pss = new XmlElement("pss");
		for( com.ixvatro.efa.basic.Odv st : passedStops ) {
			XmlElement s = new XmlElement("s");
			s.setContent(st.getID() + ";" + st.getName() + ";" +
				DateTimeHelper.getDateString(st.getPlannedTime(), "yyyyMMdd") + ";" +
				DateTimeHelper.getTimeString(st.getPlannedTime(), "HHmm") + ";" +
				(int)st.getCoordX() + ":" + (int)st.getCoordY() + ":" + st.getMapName() + ";");
			pss.addChild(s);
		}
		return pss;
	}
	
	/*
					<st><da>20121007</da><t>1816</t><rda>20121007</rda><rt>1816</rt></st>
	 */
	protected XmlElement getTimeStamp( long time, long realtime ) {
		// Planned and real times are written in the same yyyyMMdd and HHmm forms, which
		// fromXml(XmlElement, Odv) parses back through DateTimeHelper.getStamp.
		XmlElement st = new XmlElement("st");
		XmlElement da = new XmlElement("da");
		da.setContent(DateTimeHelper.getDateString(time, "yyyyMMdd"));
		st.addChild(da);	
		XmlElement t = new XmlElement("t");
		t.setContent(DateTimeHelper.getTimeString(time, "HHmm"));
		st.addChild(t);	
		XmlElement rda = new XmlElement("rda");
		rda.setContent(DateTimeHelper.getDateString(realtime, "yyyyMMdd"));
		st.addChild(rda);	
		XmlElement rt = new XmlElement("rt");
		rt.setContent(DateTimeHelper.getTimeString(realtime, "HHmm"));
		st.addChild(rt);	
		return st;
	}

	
	protected XmlElement getTurnInstructions( ArrayList<com.ixvatro.efa.basic.TurnInstruction> turnInstructions ) {
		XmlElement ti = new XmlElement("ti");
		for( com.ixvatro.efa.basic.TurnInstruction turnInst : turnInstructions ) {
			XmlElement i = new XmlElement("i");
			XmlElement di = new XmlElement("di");
			di.setContent(turnInst.getAction());
			i.addChild(di);
			XmlElement ds = new XmlElement("ds");
			// The distance is cast to int, dropping any fraction, while the coordinates below keep
			// their full values.
			ds.setContent(""+(int)turnInst.getDistance());
			i.addChild(ds);
			XmlElement n = new XmlElement(TAG_NAME);
			n.setContent(turnInst.getLocationName());
			i.addChild(n);
			XmlElement coords = new XmlElement("c");
			coords.setContent(turnInst.getX() + "," + turnInst.getY());
			i.addChild(coords);
			XmlElement attrs = getGenericAttributes(turnInst.getAttributes());
			i.addChild(attrs);
			ti.addChild(i);
		}
		return ti;
	}
	
	/**
	 * Vias are named by their position, giving usages "via_0", "via_1" and so on; the reader
	 * ignores those names and relies on child order instead. A null via list writes only origin
	 * and destination.
	 */
	public XmlElement toXml( Connection connection  ) {
		XmlElement conn = new XmlElement("connection");
		XmlElement origin = toXml( connection.getOrigin(), "origin");
		conn.addChild(origin);
		XmlElement destination = toXml( connection.getDestination(), "destination");
		conn.addChild(destination);
		if( connection.getVias() != null ) {
			for( int i = 0; i < connection.getVias().size(); i++ ) {
				ViaPoint via = new ViaPoint(connection.getVias().get(i));
				XmlElement v = toXml( via,"via_" + i);
				conn.addChild(v);
			}
		}
		return conn;
	}
	
	/**
	 * The label is appended after the vias, where fromXml(XmlElement, FavoriteConnection) finds it
	 * by name.
	 */
	public XmlElement toXml( FavoriteConnection fav ) {
		XmlElement elem = toXml((Connection)fav);
		XmlElement label = new XmlElement("label");
		label.setContent(fav.getLabel());
		elem.addChild(label);
		return elem;
	}
	
	/**
	 * As with a connection, the label goes last, and fromXml(XmlElement, FavoriteOdv) looks it up
	 * by name.
	 */
	public XmlElement toXml( FavoriteOdv odv, String usage ) {
		XmlElement elem = toXml((Odv)odv, usage );
		XmlElement label = new XmlElement("label");
		label.setContent(odv.getLabel());
		elem.addChild(label);
		return elem;
	}
		
	public XmlElement toXml( Line line  ) {
		XmlElement elem = new XmlElement("m");
		XmlElement n = new XmlElement(TAG_NAME);
		n.setContent(line.getName());
		elem.addChild(n);
		XmlElement nu = new XmlElement("nu");
		nu.setContent(line.getNumber());
		elem.addChild(nu);
		XmlElement ty = new XmlElement("ty");
		ty.setContent(""+line.getMotType());
		elem.addChild(ty);
		XmlElement des = new XmlElement("des");
		des.setContent(line.getDestination());
		elem.addChild(des);
		XmlElement de = new XmlElement(TAG_DESCRIPTION);
		de.setContent(line.getDescription());
		elem.addChild(de);
		XmlElement dv = new XmlElement("dv");		
		XmlElement branch = new XmlElement("branch");
		branch.setContent(line.getBranch());
		dv.addChild(branch);
		XmlElement li = new XmlElement("li");
		// "li" joins branch and id, and fromXml(XmlElement, Line) splits off the first two
		// characters as the branch, so the round trip holds for a two-character branch.
		li.setContent(line.getBranch() + line.getId());
		dv.addChild(li);
		XmlElement su = new XmlElement("su");
		su.setContent(line.getExtension());
		dv.addChild(su);
		XmlElement pr = new XmlElement("pr");
		pr.setContent(line.getProject());
		dv.addChild(pr);
		XmlElement dct = new XmlElement("dct");
		dct.setContent(line.getDirection());
		dv.addChild(dct);
		XmlElement ne = new XmlElement("ne");
		ne.setContent(line.getNet());
		dv.addChild(ne);
		elem.addChild(dv);
		return elem;
	}
	
	public XmlElement toXml( Odv odv, String usage ) {
		// Writes the children in a fixed order: name, optional usage, description, type,
		// timestamp, the "r" reference block and the attribute list. The name comes from
		// getNameWithoutPlatform, and the platform goes separately into "a".
		XmlElement o = new XmlElement(TAG_POINT);
		
		XmlElement n = new XmlElement(TAG_NAME);
		n.setContent(odv.getNameWithoutPlatform());
		o.addChild(n);
		// A null usage omits the "u" child; when present, the reader stores it as the attribute
		// "usage".
		if( usage != null ) {
			XmlElement u = new XmlElement(TAG_USAGE);
			u.setContent(usage);
			o.addChild(u);
		}		
		XmlElement de = new XmlElement(TAG_DESCRIPTION);
		de.setContent(odv.getDescription());
		o.addChild(de);
		XmlElement ty = new XmlElement("ty");
		ty.setContent(odv.getType());
		o.addChild(ty);
		XmlElement st = getTimeStamp(odv.getPlannedTime(), odv.getRealTime());
		o.addChild(st);
		XmlElement r = new XmlElement("r");
		XmlElement id = new XmlElement("id");
		id.setContent(odv.getID());
		r.addChild(id);
		XmlElement stateless = new XmlElement("stateless");
		stateless.setContent(odv.getStatelessID());
		r.addChild(stateless);
		XmlElement omc = new XmlElement("omc");
		omc.setContent("" + odv.getOmc());
		r.addChild(omc);
		XmlElement pc = new XmlElement("pc");
		pc.setContent(odv.getPlaceName());
		r.addChild(pc);
		XmlElement pid = new XmlElement("pid");
		pid.setContent("" + odv.getPlaceID());
		r.addChild(pid);
		XmlElement platform = new XmlElement("a");
		platform.setContent(odv.getPlatformString());
		r.addChild(platform);
		XmlElement coords = new XmlElement("c");
		coords.setContent(odv.getCoordX() + "," + odv.getCoordY() );
		r.addChild(coords);
		XmlElement mapType = new XmlElement("mt");
		mapType.setContent(odv.getMapName());
		r.addChild(mapType);
		o.addChild(r);
		XmlElement attrs = new XmlElement(TAG_ATTRIBUTES);
		o.addChild(attrs);
		for( String key : odv.getAttributes().keySet() ) {
			// Attribute values are cast to String, so a value of another type throws
			// ClassCastException here.
			String val = (String) odv.getAttributes().get(key);
			XmlElement attr = new XmlElement(TAG_ATTRIBUTE);
			XmlElement k = new XmlElement(TAG_NAME);
			k.setContent(key);
			attr.addChild(k);
			XmlElement v = new XmlElement(TAG_VALUE);
			v.setContent(val);
			attr.addChild(v);
			attrs.addChild(attr);
		}
		return o;
	}
		
	public XmlElement toXml( PartialTrip pt ) {
		XmlElement leg = new XmlElement(TAG_LEG);
		XmlElement ps = new XmlElement("ps");
			// The usages "departure" and "arrival" mark the leg's two end points inside "ps".
			XmlElement origin = toXml( pt.getOrigin(), "departure");
			ps.addChild(origin);
			XmlElement dest = toXml( pt.getDestination(), "arrival");
			ps.addChild(dest);
		leg.addChild(ps);
		XmlElement realtime = new XmlElement("realtime");
		realtime.setContent(pt.isRealtimeMonitored() ? "1" : "0");
		leg.addChild(realtime);
		if( pt.getLine().getMotType() == Integer.MAX_VALUE ) {
			// line has no valid mot type: use the mot of the leg instead
			pt.getLine().setMotType(pt.getMot());
		}
		XmlElement m = toXml(pt.getLine());
		leg.addChild(m);
		XmlElement path = toXml(pt.getRoute());
		leg.addChild(path);		
		
		XmlElement pss = getPassedStops(pt.getPassedStops());
		leg.addChild(pss);
		XmlElement ti = getTurnInstructions(pt.getTurnInstructions());
		leg.addChild(ti);
		
		return leg;
	}
	
	public XmlElement toXml( Route route ) {
		// Each point is cast to int and written as "x,y", with single spaces between points;
		// points (1.9, 2.2) and (3, 4) give "1,2 3,4" with no trailing space.
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < route.getPoints().size(); i++ ) {
			RoutePoint rp = route.getPoint(i);
			sb.append((int)rp.x); sb.append(","); sb.append((int)rp.y);
			if( i < route.getPoints().size()-1)
				sb.append(" ");
		}
		XmlElement pt = new XmlElement("pt");
		pt.setContent(sb.toString());		
		return pt;
	}
	
	/**
	 * Generic attributes and the label are added only when non-null; legs always follow in "ls",
	 * one "l" per partial trip in list order.
	 */
	public XmlElement toXml( Trip trip ) {
		XmlElement t = new XmlElement(TAG_TRIP);
		if( trip.getGenericAttributes() != null ) {
			XmlElement attrs = getGenericAttributes(trip.getGenericAttributes());
			t.addChild(attrs);
		}
		if( trip.getLabel() != null ) {
			XmlElement label = new XmlElement("label");
			label.setContent(trip.getLabel());
			t.addChild(label);	
		}
		XmlElement ls = new XmlElement(TAG_LEGS);
		for( PartialTrip pt : trip.getPartialTrips() ) {
			XmlElement l = toXml( pt );
			ls.addChild(l);
		}
		t.addChild(ls);
		if( trip.getViaIndices() != null && trip.getViaIndices().size() > 0 ) {
			XmlElement seqRoutes = new XmlElement("seqroutes");
			// Via indices split the legs into 1-based ranges, each starting one after the previous
			// via. For via indices 2 and 4 and six partial trips the ranges are "1-2", "3-4" and
			// then the final "5-6".
			int currentPTIndex = 1;
			for( Integer i : trip.getViaIndices() ) {
				String seqRoute = currentPTIndex  + "-" + i;
				XmlElement sr = new XmlElement("sr");
				sr.setContent(seqRoute);
				seqRoutes.addChild(sr);
				currentPTIndex = i + 1;
			}
			// and final connection
			String seqRoute = currentPTIndex + "-" + trip.getPartialTripCount();
			XmlElement sr = new XmlElement("sr");
			sr.setContent(seqRoute);
			seqRoutes.addChild(sr);
			t.addChild(seqRoutes);
		}
		return t;
	}

	/**
	 * Adds the via's interchange duration and mode as "DwellTime" and "ViaMot" entries in the map
	 * returned by the point's getAttributes, then writes the point as an Odv; fromXml(XmlElement,
	 * ViaPoint) reverses this.
	 */
	public XmlElement toXml( ViaPoint via, String usage ) {
		Odv odv = via.getPoint();
		odv.getAttributes().put("DwellTime", "" + via.getInterchangeDuration());
		odv.getAttributes().put("ViaMot", "" + via.getMot());
		return toXml(odv,usage);
	}

}
