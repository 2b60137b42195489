/*
 * Turns trips into URI parameter strings and reads incoming URIs into the global values Origin,
 * Destination and DateTime in GlobalDataManager. Export joins colon-separated place fields into
 * "origin=…&destination=…&time=…" and URL-encodes the whole string. Import decodes the URI, splits
 * it on "&" and "=", and clears earlier globals before saving new ones. Any parse error is caught
 * and gives false, possibly after the globals were already cleared.
 */
package com.ixvatro.efa.content;

import android.net.Uri;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class NavigationIntentManager
{
	///////////////////////////////////
	// Export
	///////////////////////////////////
	protected String getURIForOdv(Odv odv)
	{
		// A stop gives "type:id:name:place"; any other type gives "type:x:y:map:name:place". A
		// null name or place leaves its field empty, which parseOdvFromURIValue reads back as an
		// empty string.
		String uriValue = "";
		
		if (odv.getType().equals(Odv.TYPE_ODV_STOP))
		{
			uriValue += Odv.TYPE_ODV_STOP + ":" + odv.getID() + ":";
			if (odv.getName() != null) uriValue += odv.getName();	
			uriValue += ":";
			if (odv.getPlaceName() != null) uriValue += odv.getPlaceName();	
		}
		else
		{
			uriValue += Odv.TYPE_ODV_COORD + ":" + odv.getCoordX() + ":" + odv.getCoordY() + ":" + odv.getMapName() + ":";
			if (odv.getName() != null) uriValue += odv.getName();	
			uriValue += ":";
			if (odv.getPlaceName() != null) uriValue += odv.getPlaceName();	
		}
		
		return uriValue;
	}
	
	public String getURIForTrip(Trip trip)
	{
		String uriValue = "";
		
		// Origin
		//
		Odv odv = trip.getOrigin();
		uriValue += "origin=";
		uriValue += getURIForOdv(odv);
		uriValue += "&";	

		// Destination
		//
		odv = trip.getDestination();
		uriValue += "destination=";
		uriValue += getURIForOdv(odv);
		uriValue += "&";	
		
		// Time
		//
		uriValue += "time=";
		// The time is formatted as yyyyMMdd-HHmm from the realtime departure stamp.
		uriValue += DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), "yyyyMMdd-HHmm");	

		try
		{
			// The separators "&" and "=" are encoded as well, so the result is a single encoded
			// value.
			uriValue = URLEncoder.encode(uriValue, "utf8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return uriValue;
	}
	
	
	///////////////////////////////////
	// Import
	///////////////////////////////////
	public boolean handleGoogleNavigationParameters(Uri uri)
	{ 
		try
		{
			// google.navigation:ll=<latitude>,<longitude>&title=<name>

			if (uri != null && uri.getScheme().equals("google.navigation"))
			{
				String uriStr = URLDecoder.decode(uri.toString());
				// Everything after the first colon is the parameter list, for example
				// "ll=48.1,11.5&title=Park".
				String uriValue = uriStr.substring(uriStr.indexOf(":")+1);
				String[] param = uriValue.split("&");
				
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				GlobalDataManager.getInstance().removeGlobalValue("Destination");
				GlobalDataManager.getInstance().removeGlobalValue("DateTime");
		
				// Iterate over all paramters
				//
				Odv dest = new Odv();
				for (int i = 0; i < param.length; i++)
				{
					// Get parameter key and value
					//
					String[] paramStr = param[i].split("=");
					String key = paramStr[0];
					// A parameter without "=" throws here; the catch returns false after the three
					// globals were already removed.
					String val = paramStr[1];
				
					if (key.equals("ll"))
					{
						// Parse
						//
						String[] cols = val.split(",");
						double y = Double.parseDouble(cols[1]);
						double x = Double.parseDouble(cols[0]);
						// Converts WGS84 decimal degrees into the map system named by a new Odv's
						// default map name.
						CoordinateTransformer trans = new CoordinateTransformer("WGS84[DD.ddddd]", dest.getMapName());
						// The first ll number (latitude) is x and the second is y; the Coordinate
						// receives them as (y, x).
						Coordinate inputCoord = new Coordinate(y, x);
						Coordinate outCoord = trans.transformCoordinate(inputCoord);
						dest.setCoords(outCoord.getX(), outCoord.getY());
					}

					if (key.equals("title"))
					{
						dest.setName(val);
					}
				}

				// Only Destination is saved, so Origin and DateTime stay removed.
				GlobalDataManager.getInstance().saveGlobalValue("Destination", dest);
				
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
	}

	public boolean handleURIParameters(Uri uri)
	{
		try
		{
			// mdv://trips?origin=Home&destination=Work&time=20120920-2100.
			// mdv://departures?origin=Home&time=20120920-2100.

			if (uri != null && uri.getHost() != null && (uri.getHost().equals("trips") || uri.getHost().equals("departures")))
			{
				// Make german chars valid
				//
				String uriStr = uri.toString();
				// %DF is the Latin-1 escape for ß; %C3%9F is its UTF-8 form, which the decode
				// below expects.
				uriStr = uriStr.replaceAll("%DF", "%C3%9F");
		
				uriStr = URLDecoder.decode(uriStr);

				// Without a "?" indexOf gives -1, so the whole string is split as parameters.
				String uriValue = uriStr.substring(uriStr.indexOf("?")+1);
				String[] param = uriValue.split("&");
				
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				GlobalDataManager.getInstance().removeGlobalValue("Destination");
				GlobalDataManager.getInstance().removeGlobalValue("DateTime");
				// Trips and SelectedTrip are cleared too, so no earlier results linger for the new
				// origin and destination.
				GlobalDataManager.getInstance().removeGlobalValue("Trips");
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		
				// Iterate over all paramters
				//
				for (int i = 0; i < param.length; i++)
				{
					// Get parameter key and value
					//
					String[] paramStr = param[i].split("=");
					String key = paramStr[0];
					// A value that itself contains "=" is cut at that sign, since only the second
					// split part is used.
					String val = paramStr[1];
				
					if (key.equals("origin"))
					{
						Odv origin = parseOdvFromURIValue(val);
						GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
					}

					if (key.equals("destination"))
					{
						Odv destination = parseOdvFromURIValue(val);
						GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);
					}

					if (key.equals("time"))
					{
						long dt = DateTimeHelper.parseDate(val);
						GlobalDataManager.getInstance().saveGlobalValue("DateTime", dt);
					}
				}
			
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
	}

	protected Odv parseOdvFromURIValue(String val)
	{
		Odv odv = new Odv();
		// The limit -1 keeps trailing empty fields, so "stop:1:Main:" still gives four fields with
		// an empty place.
		String cols[] = val.split(":", -1);

		if (cols[0].equals(Odv.TYPE_ODV_STOP))
		{
			// Passes field 2 (name) and then field 1 (id), matching the order getURIForOdv writes
			// them.
			odv.setAsStop(cols[2], cols[1]);
			odv.setPlaceName(cols[3]);
		}
		else
		{
			// Any type other than a stop is read as a coordinate; fewer than six fields throws,
			// and the callers catch it and return false.
			odv.setType(Odv.TYPE_ODV_COORD);
			odv.setCoordX(Double.parseDouble(cols[1]));
			odv.setCoordY(Double.parseDouble(cols[2]));
			odv.setMapName(cols[3]);
			odv.setName(cols[4]);
			odv.setPlaceName(cols[5]);
		}

		return odv;
	}
}
