/*
 * Translates keys through two resource bundles loaded for one locale: a special bundle consulted
 * first and a generic bundle as fallback. setLanguage must succeed before get returns anything but
 * the key itself. Both get and has try the special bundle, then the generic one, and treat any
 * lookup exception as no entry.
 */
package com.ixvatro.common.i18n;

import android.util.Log;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18n {

	public static String usedLanguage = "en"; 
	
	private static ResourceBundle translations;
	private static ResourceBundle specialTranslations;
	
	public final static double METER_TO_FEET = 3.2808399;
	public final static double FEET_PER_MILE = 5280.0;
	
    public static String get( String key ) {  
    	if ( translations == null ) 
    		Log.e("I18n", "No language has been set!");
    	else {
    		String translation = null;
    		try { 
    			translation = specialTranslations.getString( key );
    		}
    		catch ( Exception e ) {} // no special translation
    		
    		if ( translation == null ) { 
    			try { translation = translations.getString( key ); }
    			catch ( Exception e ) { /* no generic translation */ }
    		}    	
    		
    		if ( translation != null ) key = translation; // there was a translation
    	}
    	// Falls back to the unchanged key, so a missing entry shows the key text instead of
    	// failing.
    	return key;
    }
    
    public static boolean has( String key ) {  
    	// Unlike get, this needs no null check: a bundle that was never loaded throws, which is
    	// caught and counted as no entry.
    	Object value = null;
    	try {
    		value = specialTranslations.getObject(key);
    	}
    	catch ( Exception e ) {} // no special translation
    	
    	if ( value == null ) {
    		try { 
    			value = translations.getObject(key);
    		} catch ( Exception e ) {} // no generic translation
    	}
    	
    	return value != null;
    }
    
    public static boolean setLanguage( String language ) {
    	Locale loc = new Locale( language );
    	
    	try { 
    		translations = ResourceBundle.getBundle("res.raw.translations", loc );
    		Log.d("I18n", "Susccessfully loaded generic translations for '" + loc.toString() +"'.");
    	} catch ( Exception e ) { 
    		Log.e("I18n", "Failed to load generic translations for '" + loc.toString() +"'.");
    		return false; 
    	}
    	
    	// If this second load fails, the generic bundle has already been replaced while
    	// usedLanguage keeps its old value.
    	try {
    		specialTranslations = ResourceBundle.getBundle("res.raw.special_translations", loc );
    		Log.d("I18n", "Susccessfully loaded special translations for '" + loc.toString() +"'.");
    	} catch ( Exception e ) { 
    		Log.e("I18n", "Failed to load special translations for '" + loc.toString() +"'.");
    		return false; 
    	}
    	
    	usedLanguage = language;
    	return true;
    }

}
