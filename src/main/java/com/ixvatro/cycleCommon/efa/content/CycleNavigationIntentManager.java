/*
 * Reads incoming app-link URIs and passes the results on through GlobalDataManager keys rather
 * than return values. A "trips" host clears the earlier planning keys, then parses origin,
 * destination, time, numbered vias and route options from the query. A path ending in
 * XML_TRIP_REQUEST2 is rebuilt as an http URL to call later, and a "cyclepath" host yields its id
 * parameter. A true result means the URI was recognised; any exception is logged and gives false.
 */
package com.ixvatro.cycleCommon.efa.content;

import android.net.Uri;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.cycleCommon.controllers.routing.ViaStop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.NavigationIntentManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CycleNavigationIntentManager extends NavigationIntentManager {


	public CycleNavigationIntentManager() {
	};

	@Override
	public boolean handleURIParameters(Uri uri) {
		try {

			if(uri == null || uri.getHost() == null) {
				return false;
			}

			if(uri.getHost().equals( "trips")) {
				// %DF is the single-byte escape for ß, so it is replaced with the UTF-8 form
				// before decoding.
				String s = uri.toString().replaceAll("%DF", "%C3%9F");
				String uriStr = URLDecoder.decode(s);
				// Decoding happens before splitting, so an encoded & or = inside a value also
				// splits it.
				String params = uriStr.substring(uriStr.indexOf("?")+1);
				String[] param = params.split("&");
				String key;
				String val;
				Odv origin, destination;
				long dt;
				// Clearing first stops keys missing from this URI from keeping values from an
				// earlier link.
				GlobalDataManager.getInstance().removeGlobalValue( "Origin");
				GlobalDataManager.getInstance().removeGlobalValue( "OriginMot");
				GlobalDataManager.getInstance().removeGlobalValue( "Destination");
				GlobalDataManager.getInstance().removeGlobalValue( "DateTime");
				GlobalDataManager.getInstance().removeGlobalValue( "Trips");
				GlobalDataManager.getInstance().removeGlobalValue( "SelectedTrip");
				GlobalDataManager.getInstance().removeGlobalValue( "Vias");
				List<ViaStop> vias = new ArrayList<ViaStop>();
				for(int i = 0; i < param.length; i++) {
					String[] paramStr = param[i].split("=");
					key = paramStr[0];
					val = paramStr[1]; 

					if(key.equals( "origin")) {
						origin = parseOriginFromURIValue(val);
						GlobalDataManager.getInstance().saveGlobalValue("Origin", origin); 
					}
					if(key.equals( "destination")) {
						destination = parseOdvFromURIValue(val);
						GlobalDataManager.getInstance().saveGlobalValue("Destination", destination); 
					}
					if(key.equals( "time")) {
						dt = DateTimeHelper.parseDate(val);
						GlobalDataManager.getInstance().saveGlobalValue("DateTime", dt); 
					}
					if(key.startsWith( "via")) {
						// URI via numbers start at 1, so "via1" gives index 0.
						int index = Integer.parseInt(key.replace("via", "")) -1;
						ViaStop via = parseViaFromURIValue(val);
						via.index = index;
						vias.add(via);
					}
					if(key.startsWith( "routeoptions")) {
						parseRouteOptionsFromURIValue(val); 
					} 
				}
				if(vias.isEmpty() == false) {
					GlobalDataManager.getInstance().saveGlobalValue("Vias", vias); 
				}
				return true; 
			} else if(uri.getLastPathSegment() != null && uri.getLastPathSegment().equals( "XML_TRIP_REQUEST2")) {
				// The scheme is always http and any fragment is dropped.
				String newUrl = "http://" + uri.getHost() + uri.getPath() + "?" + uri.getQuery();
				GlobalDataManager.getInstance().saveGlobalValue( "SharingURLToCall", newUrl); 
				return true;
			} else if(uri.getHost().equals( "cyclepath")) {
				String s = uri.toString().replaceAll("%DF", "%C3%9F");
				String uriStr = URLDecoder.decode(s);
				String params = uriStr.substring(uriStr.indexOf("?")+1);
				String[] param = params.split("&");
				for (String parameter : param) {
					// The first id= parameter wins.
					if(parameter.startsWith( "id=")) {
						GlobalDataManager.getInstance().saveGlobalValue("SelectedCyclePathId", parameter.substring(3));      
						return true;
					}
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The value has colon-separated columns; a stop carries its mode in the fifth column and other
	 * types in the seventh, stored as the raw string only when the count matches exactly.
	 */
	protected Odv parseOriginFromURIValue(String val) {
		Odv odv = parseOdvFromURIValue(val);
		String[] cols = val.split(":");
		//check for origin MOT
		if(odv.getType().equals( Odv.TYPE_ODV_STOP)) {
			if(cols.length == 5) {
				GlobalDataManager.getInstance().saveGlobalValue("OriginMot", cols[4]); 
			}
		} else {
			if(cols.length == 7) {
				GlobalDataManager.getInstance().saveGlobalValue("OriginMot", cols[6]); 
			}
		}
		return odv;
	}

	/**
	 * Colons separate the options and a semicolon separates key from value, so "speed;fast" stores
	 * "fast" under the key "speed".
	 */
	protected void parseRouteOptionsFromURIValue(String val) {
		String[] cols = val.split(":");
		for (String s : cols) {
			String[] keyValuePair = s.split(";");
			GlobalDataManager.getInstance().saveGlobalValue(keyValuePair[0], keyValuePair[1]);
		}
	} 

	/**
	 * The mode string goes through setMotFromString, so any text other than MOT102_STRING becomes
	 * 107.
	 */
	protected ViaStop parseViaFromURIValue(String val) {
		ViaStop via = new ViaStop();
		Odv odv = parseOdvFromURIValue(val);
		via.stop = odv;
		String[] cols = val.split(":");
		//check for MOT
		if(odv.getType().equals( Odv.TYPE_ODV_STOP)) {
			via.setMotFromString(cols[4]); 
		} else {
			via.setMotFromString(cols[6]);  
		}
		return via;
	}
}
