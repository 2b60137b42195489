package com.ixvatro.common.util;

import android.location.Location;
import android.location.LocationManager;

import com.ixvatro.common.util.GlobalDataManager.CurrentOdvListener;
import com.ixvatro.efa.basic.Odv;

public interface IGlobalDataManager {

	public boolean checkGPSAvailable();

	public Location getCurrentLocation();

	public Odv getCurrentOdv();

	public Object getGlobalValue(String key);

	public LocationManager getLocationManager();

	public boolean isCoarseAvailable();

	public boolean isFineAvailable();

	public void removeLocationListener(CurrentOdvListener listener);

	public void saveGlobalValue(String key, Object obj);

	public void startLocationListeners(CurrentOdvListener listener, long forHowLong);

	public void stopLocationListeners();
}
