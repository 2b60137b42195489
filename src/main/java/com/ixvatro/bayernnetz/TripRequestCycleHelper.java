/*
 * Collects trip request parameters for bicycle and car routing in one string map. Setters store
 * user choices as strings. Each getter resolves a value first from GlobalDataManager, then from
 * the map, then from the current EFA profile preferences with a default. setPartialTripMode clears
 * the mode keys and refills them for 107 (cycling) or 106 (car), writing resolved getter values
 * back into the map; callers read the result through getParametersAsString or getParameters.
 */
package com.ixvatro.bayernnetz;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for BfR additional cycle parameters
 */
@Deprecated
public class TripRequestCycleHelper {
	
	/**
	 * Keys are request parameter names; as a HashMap it keeps no fixed order when joined into a
	 * string.
	 */
	HashMap<String,String> parameters = new HashMap<String, String>();
	
	/**
	 * Both start at 107, the value setPartialTripMode treats as cycling, and are written out as
	 * mot_origin and mot_destination.
	 */
	int motOrigin = 107;
	int motDestination = 107;
	
	public TripRequestCycleHelper() {
	}
	
	public void setAvoidClimbs(boolean avoidClimbs) {
		if (avoidClimbs) 
			parameters.put("useElevationData", "true");
		else
			parameters.put("useElevationData", "false");
	}
	
	/**
	 * A global value wins even over one set on this helper. Only map or preference values are
	 * mapped from "1" to "true": preferences holding "1" yield "true", nothing set anywhere yields
	 * "false", but a global "1" comes back unchanged.
	 */
	public String getAvoidClimbs() {
		String avoidClimbs;
		
		if (GlobalDataManager.getInstance().hasGlobalValue("useElevationData"))
			avoidClimbs = (String) GlobalDataManager.getInstance().getGlobalValue("useElevationData");
		 else {
			 avoidClimbs = parameters.get("useElevationData");
			 if (avoidClimbs==null)
				 avoidClimbs = ProfileManager.getInstance().getCurrentEfaPrefs().getString("useElevationData", "false");
			 
			 if (avoidClimbs.equals("1"))
				 avoidClimbs = "true";
		 }
		
		return avoidClimbs;
	}
	
	public void setRouteOnBayernnetz(boolean routeOnBayernnetz) {
		if (routeOnBayernnetz)
			parameters.put("preferBfRMacro", "true");
		else
			parameters.put("preferBfRMacro", "false");
	}
	
	public String getRouteOnBayernnetz() {
		String routeOnBayernnetz;
		
		if (GlobalDataManager.getInstance().hasGlobalValue("preferBfRMacro"))
			routeOnBayernnetz = (String) GlobalDataManager.getInstance().getGlobalValue("preferBfRMacro");
		 else {
			 routeOnBayernnetz = parameters.get("preferBfRMacro");

			 if (routeOnBayernnetz==null)
				 routeOnBayernnetz = ProfileManager.getInstance().getCurrentEfaPrefs().getString("preferBfRMacro", "false");
		 }
		
		return routeOnBayernnetz;
	}
	
	public void setCyclingSpeed(String cyclingSpeed) {
		parameters.put("cycleSpeed", cyclingSpeed);
	}

	/**
	 * Same lookup order as the other getters; falls back to "16" when no global, map or preference
	 * value exists.
	 */
	public String getCyclingSpeed() {
		String cyclingSpeed;
		
		if (GlobalDataManager.getInstance().hasGlobalValue("cycleSpeed"))
			cyclingSpeed = (String) GlobalDataManager.getInstance().getGlobalValue("cycleSpeed");
		 else {
			 cyclingSpeed = parameters.get("cycleSpeed");
			 if (cyclingSpeed==null)
				 cyclingSpeed = ProfileManager.getInstance().getCurrentEfaPrefs().getString("cycleSpeed", "16");
		 }
		
		return cyclingSpeed;
	}
	
	
	
	
	public void setPartialTripMode(int value) {
		// Cleanup
		parameters.remove("computeMonomodalTripBicycle");
		parameters.remove("bikeTakeAlong");
		parameters.remove("trITDepMod");
		parameters.remove("trITDepMOTvalue102");
		parameters.remove("mot_origin");
		parameters.remove("mot_destination");
		parameters.remove("cyclingActive");
		parameters.remove("trITMOTvalue100");
		
		// preferBfRMacro is saved here because removeCarParameters deletes it, but not when the
		// previous mode was car: after setPartialTripMode(106) the map holds
		// computeMonomodalTripCar, so the forced "true" is dropped instead of carried over.
		String routeOnBayernnetz = parameters.containsKey("computeMonomodalTripCar") ? null : parameters.get("preferBfRMacro");
		removeCarParameters();
		
		// Any value other than 107 or 106 leaves the map with the mode keys removed and nothing
		// added.
		if (value==107) {
			parameters.put("ptOptionsActive", "1");
			parameters.put("itOptionsActive", "1");
			
			if (motOrigin==107) {
				// Cycling
				parameters.put("cycleType", value+"");
			}
			
			parameters.put("calcOneDirection", "1");
			parameters.put("bikeTakeAlong", "1");
			parameters.put("trITMOTvalue100", "0");
			
			parameters.put("deviceMacro", "ap2");
			parameters.put("mot_origin", motOrigin+"");
			parameters.put("mot_destination", motDestination+"");
			
			// Resolved values are written back, so a speed from global data or preferences is
			// fixed into the map at this call.
			parameters.put("cycleSpeed", getCyclingSpeed());
			
			if (routeOnBayernnetz != null)
				parameters.put("preferBfRMacro", routeOnBayernnetz);
			parameters.put("preferBfRMacro", getRouteOnBayernnetz());
			
			parameters.put("useElevationData", getAvoidClimbs());
			
		}
		else if(value==106) {
			// Car
			parameters.put("locationServerActive", "1");
			parameters.put("parkingLocationInformation", "1");
			parameters.put("useProxFootSearch", "1");
			parameters.put("ptOptionsActive", "1");
			parameters.put("itOptionsActive", "1");
			parameters.put("mitProfileDataCar", "1");
			parameters.put("itIncidentDataCar", "1");
			parameters.put("mitOnlineDataCar", "1");
			parameters.put("outputOptionsActive", "1");
			parameters.put("calcNumberOfTrips", "0");
			parameters.put("computeMonomodalTripCar", "on");
			parameters.put("costFactorCar", "0");
			parameters.put("traveltimeFactorCar", "100");
			parameters.put("distanceFactorCar", "0");
			parameters.put("carOptions", "on");
			parameters.put("speedFactorCar", "100");
			parameters.put("routeType", "LEASTTIME");
			parameters.put("preferBfRMacro", "true");
		
			parameters.put("doNotSearchForStops_origin", "1");
			parameters.put("doNotSearchForStops_destination", "1");
		}
	}

	
	
	/**
	 * Removes preferBfRMacro along with the car keys, which is why setPartialTripMode saves it
	 * first.
	 */
	private void removeCarParameters() {
		// Car
		parameters.remove("locationServerActive");
		parameters.remove("parkingLocationInformation");
		parameters.remove("useProxFootSearch");
		parameters.remove("ptOptionsActive");
		parameters.remove("itOptionsActive");
		parameters.remove("mitProfileDataCar");
		parameters.remove("itIncidentDataCar");
		parameters.remove("mitOnlineDataCar");
		parameters.remove("outputOptionsActive");
		parameters.remove("calcNumberOfTrips");
		parameters.remove("computeMonomodalTripCar");
		parameters.remove("costFactorCar");
		parameters.remove("traveltimeFactorCar");
		parameters.remove("distanceFactorCar");
		parameters.remove("carOptions");
		parameters.remove("speedFactorCar");
		parameters.remove("routeType");
		parameters.remove("preferBfRMacro");
	}
	
	// No request in helper!
	public void requestTrips() {
	}
	
	public void clear() {
		parameters.clear();
	}
	
	
	/**
	 * Every pair is followed by "&": a map holding only cycleSpeed=16 gives "cycleSpeed=16&", and
	 * an empty map gives an empty string.
	 */
	public String getParametersAsString() {
		StringBuffer sb = new StringBuffer();
		for(Map.Entry<String,String> entry:parameters.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		
		return sb.toString();
	}
	
	/**
	 * HashMap.clone puts the entries into a new map, so callers can add or remove keys without
	 * changing this helper.
	 */
	public HashMap<String, String> getParameters() {
		return (HashMap<String, String>) parameters.clone();
	}
	
	/**
	 * Overwrites existing keys with the given values; a later setPartialTripMode may remove or
	 * replace some of them.
	 */
	public void addGlobalOptions(Map<String, String> options) {
		parameters.putAll(options);
	}
	
}
