/*
 * Serves colours and bitmaps from a StyleInfo cached in a static field. On first use it is loaded
 * from TicketDatabase for the kvp id saved under ACTIVE_KVP in the app's shared preferences. When
 * no id is stored, the cache holds a default StyleInfo. All callers share this cache, which only
 * reload replaces afterwards.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

public class ThemeColors {
	/**
	 * Process-wide and shared by getBitmap and getColor. Once it is set, a later change to
	 * ACTIVE_KVP takes effect only after reload.
	 */
	private static StyleInfo cachedTheme = null;
	
	public static Bitmap getBitmap(Context context, String name)
	{
		if (cachedTheme == null)
		{
			cachedTheme = new StyleInfo();
			
			SharedPreferences prefs = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
			int kvp = prefs.getInt("ACTIVE_KVP", -1);
			if (kvp != -1)
				cachedTheme = TicketDatabase.getInstance(context).getStyling(kvp);
		}
		
		return cachedTheme.getBitmap(name);
	}
	
	public static void reload(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
		int kvp = prefs.getInt("ACTIVE_KVP", -1);
		// With no active kvp stored, the current cache is left in place rather than reset to a
		// default StyleInfo.
		if (kvp != -1)
			cachedTheme = TicketDatabase.getInstance(context).getStyling(kvp);
	}
	
	public static boolean applyBackground(Context context, View view)
	{	
		if (view == null)
			return false;
		
		// -1 from getColor means no colour is set, and the view gets light grey instead. Opaque
		// white is also -1 as an int, so a white theme colour takes this fallback too.
		if (getColor(context, "bgColor") != -1)
			view.setBackgroundColor(getColor(context, "bgColor"));
		else
		{
			view.setBackgroundColor(Color.LTGRAY);
		}
		
		return true;
	}
	
	public static int getButtonColor(Context context)
	{
		return getColor(context, "buttonColor");
	}
	
	private static int getColor(Context context, String name)
	{
		if (cachedTheme == null)
		{
			cachedTheme = new StyleInfo();
			
			SharedPreferences prefs = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
			int kvp = prefs.getInt("ACTIVE_KVP", -1);
			if (kvp != -1)
				cachedTheme = TicketDatabase.getInstance(context).getStyling(kvp);
		}
		
		return cachedTheme.getColor(name);
	}
	
	public static boolean applyButtonBackground(Context context, View view)
	{	
		if (view == null)
			return false;
		
		// Same -1 check as applyBackground, with Color.GRAY as the fallback for buttons.
		if (getColor(context, "buttonColor") != -1)
			view.setBackgroundColor(getColor(context, "buttonColor"));
		else
		{
			view.setBackgroundColor(Color.GRAY);
		}
		
		return true;
	}
	
	public static int getDefaultButtonColor(Context context)
	{
		return getButtonColor(context);
	}
}
