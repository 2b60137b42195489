/*
 * Reads values from the app's manifest meta-data through the PackageManager, fetching the Bundle
 * afresh on every read.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MetaDataReader {
	private Context context = null;
	
	public MetaDataReader(Context context)
	{
		super();
		this.context = context;
	}
	
	private Bundle loadMetaData()
	{
		// Starting from an empty Bundle means a failed lookup or missing meta-data yields Bundle
		// defaults: false from readBoolean and null from readString.
		Bundle meta = new Bundle();
		try {
		    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    if (ai.metaData != null) {
		        meta = ai.metaData;
		    }
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e(MetaDataReader.class.getName(), "Application with the given package name cannot be found on the system");
		    e.printStackTrace();
		} 
		
		return meta;
	}
	
	public boolean readBoolean(String name)
	{
		return loadMetaData().getBoolean(name);
		
	}
	
	public String readString(String name)
	{
		return loadMetaData().getString(name);
		
	}
}
