package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Keeps a process-wide cache of bitmaps keyed by image name; entries stay until clearImage is
 * called for that name.
 */
public class ImageHelper {
	private static HashMap<String,Bitmap> images = new HashMap<String,Bitmap>();
	public static String PACKAGE = "com.ixvatro.companion";
	
	/**
	 * removes an image if it's already loaded
	 */
	public static void clearImage(String imgName){
		if (images.containsKey(imgName))
			images.remove(imgName);
	}
	
	/**
	 * sets red/green/blue to average
	 */
	public static void desaturateBitmap(Bitmap b){
		int[] all=new int[b.getWidth()*b.getHeight()];
		b.getPixels(all, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// Averages the three channels with integer division and keeps alpha, e.g. red 200, green
		// 100, blue 30 gives 110 in each channel.
		for(int i=0;i<all.length;i++){
			int a=all[i]&0xff000000;
			int red=(all[i]&0x00ff0000)>>16;
			int green=(all[i]&0x0000ff00)>>8;
			int blue=all[i]&0x000000ff;
			// The sum is at most 765, so the average stays within 0..255 and cannot spill into the
			// next channel.
			int m=((red+green+blue)/3);
			all[i]=a+(m<<16)+(m<<8)+m;
		}
		// The bitmap must be mutable, because the result is written back into the same bitmap.
		b.setPixels(all, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
	}
	
	/**
	 * Looks in the cache first, then in the drawables of PACKAGE; returns null when neither has
	 * the image. A failed lookup is not cached, so it is repeated on each call.
	 */
	public static Bitmap getBitmap(Context c, String imgName){
		Bitmap img = null;
		if (images.containsKey(imgName))
			img = images.get(imgName);
		else 
		try{ //try to get from drawables
			if (c.getResources() != null){
				int drawResID = c.getResources().getIdentifier(PACKAGE+":drawable/" + imgName, null, null);
				if (drawResID!=0) {
					// The cast fails for drawables that are not bitmaps; the catch below logs this
					// as a missing image.
					BitmapDrawable b = (BitmapDrawable)c.getResources().getDrawable(drawResID);
					if (b!=null){
						images.put(imgName,b.getBitmap());
						img = b.getBitmap();
					}
				}
			}
		} catch (Exception e){ //in case fetching the name of the resource fails...
			Log.w("ImageHelper","Could not find image '"+imgName+"'.");
		}
		return img;
	}
	
	/**
	 * get the icon to use for the specified trip part 
	 */
	public static Bitmap getLineIcon(Context c, PartialTrip pt){
		String lineName = null;
		if (pt.getLineName()!=null && !pt.isCycleTrip()){
			lineName = pt.getLineName().length()<TripView.MAX_MOT_DESCRIPTION_LENGTH ? 
					pt.getLineName() :
					pt.getLineName().substring(0,TripView.MAX_MOT_DESCRIPTION_LENGTH);
		}
		// Passes the full line name, not the shortened lineName computed above, so cycle trips are
		// also looked up by line name.
		return getLineIcon(c, pt.getLineName(), pt.getLine().getNet(), pt.getMot());
	}

	/**
	 * Tries the most specific icon first: line_<line>_<mot>, then mot<mot>_<network>, then the
	 * plain mot<mot> icon. Names are lowercased so they match resource names.
	 */
	public static Bitmap getLineIcon(Context c, String lineName, String networkName, int mot){
		Bitmap b = null;
		String imgName;
		if (lineName!=null){
			//search first icon specified for this network in the format line_<lineName>_<mot> (e.g. "line_s2_0")
			imgName = ("line_"+lineName.toLowerCase()+"_"+mot).replace(' ', '_');
			b = getBitmap(c,imgName);
			if (b!=null) //only return if an icon is found, otherwise look for further icon
				return b;
		}
		if (networkName!=null){
			//search for icon specified for this network in format mot<mot>_<net> (e.g. "mot0_1000ghosts")
			imgName = "mot"+mot+"_"+networkName.toLowerCase();
			b = getBitmap(c,imgName);
			if (b!=null) //only return if an icon is found, otherwise look for further icon
				return b;
		}
		//try to find plain mot icon, if no other is found
		b = getMotIcon(c,mot);
		return b;
	}

	/**
	 * loads the plain icon representing a means of transport (MOT) with the specified id (format "mot<id>")
	 * @param motID ID of the MOT
	 */
	protected static Bitmap getMotIcon(Context c, int motID){
		String imgName = "mot"+motID;
		return getBitmap(c, imgName);
	}
	
	
    /**
     * Reads the whole file into memory, then decodes it; returns null if the file cannot be read
     * or decoded.
     */
    public static Bitmap loadBitmap(File f)
    {
    	Bitmap b=null;
    	FileInputStream in=null;
    	try {
    		in = new FileInputStream(f);
    		BufferedInputStream buffIn =new BufferedInputStream(in,1024*8-2);
            ByteArrayBuffer baf=new ByteArrayBuffer(50);
            int current=0;
            while ((current = buffIn.read()) != -1) {
            	baf.append((byte)current);
            }
            byte[] imageData = baf.toByteArray();
            // decodeByteArray returns null for data that is not a decodable image, and that null
            // is returned as is.
            b=BitmapFactory.decodeByteArray(imageData,0,imageData.length);
                		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
        return b;
    }
    
    /**
     * Downloads and decodes in one blocking call, so it must not run on the UI thread. Any network
     * or decode failure gives null. The connection is not closed here.
     */
    public static Bitmap loadBitmap(String url)
    {
    	Bitmap b=null;
    	try {
    		URL address = new URL(url);
    		HttpURLConnection c = (HttpURLConnection)address.openConnection();
    		c.setDoInput(true);
    		c.connect();
            InputStream ins = c.getInputStream();
            
            BufferedInputStream buffIn =new BufferedInputStream(ins,1024*8-2);
            ByteArrayBuffer baf=new ByteArrayBuffer(50);
            int current=0;
            while ((current = buffIn.read()) != -1) {
            	baf.append((byte)current);
            }
            byte[] imageData = baf.toByteArray();
            b=BitmapFactory.decodeByteArray(imageData,0,imageData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
    }
    
    /**
     * Returns true only when compression succeeded; a null bitmap or an unopenable file gives
     * false.
     */
    public static boolean saveBitmap(File f, Bitmap b){
    	if (b!=null){
    		FileOutputStream out = null;
    		boolean ret=false;

    		try {
    			out = new FileOutputStream(f);
    			// PNG is lossless, so the quality value 100 has no effect on the output.
    			ret = b.compress(Bitmap.CompressFormat.PNG, 100, out);

    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} finally {
    			if (out != null)
    				try {
    					out.close();
    				} catch (IOException e) {
    				}
    		}

    		if(ret) return true; else return false;
    	}
    	return false;
    }
    
    /**
     * set the resource-bitmap (designated by name imageName) to be loaded for a certain bitmap identified by imgName
     */
    public static void setSpecificBitmap(Context c, String imgName, String imageName)    {
    	try{
			if (c.getResources() != null){
				int drawResID = c.getResources().getIdentifier(PACKAGE+":drawable/" + imageName, null, null);
				if (drawResID==0)
					MDVLogger.v("ImageHelper", "Could not set specific Bitmap because it couldn't be found!");
				else {
					BitmapDrawable b = (BitmapDrawable)c.getResources().getDrawable(drawResID);
					if (b!=null)
						images.put(imgName,b.getBitmap());
				}
			}
    	} catch (Exception e){ //in case fetching the name of the resource fails...
    		Log.w("ImageHelper","Could not find image '"+imgName+"'.");
    	}
    }
}
