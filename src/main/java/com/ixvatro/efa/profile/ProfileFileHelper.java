/*
 * Stores a profile's recent lines, recent Odv entries and favorite Odv entries as one XML file per
 * entry, in subfolders of a folder named after the profile on app-specific external storage.
 * prepare must run first, since it sets every directory field, and those fields are null until
 * then. Each entry file is named by the millisecond time it was written, so sorting names orders
 * entries by age: readers list newest first and removeExcessive deletes from the oldest end.
 * Insert methods find an equal entry by reading and deserializing each file, delete it and write a
 * fresh file, which moves that entry to the newest position.
 */
package com.ixvatro.efa.profile;

import android.content.Context;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ProfileFileHelper
{
	private final Context context;
	private final String name;
	private final EFAXmlSerializer efaXmlSerializer;
	private File baseDir;
	private File lineHistoryDir;
	private File odvFavoritesDir;
	private File odvHistoryDir;
	private File tripFavoritesDir;
	private File tripHistoryDir;
	
	public ProfileFileHelper(Context context, String name)
	{
		this.context = context;
		this.name = name;
		efaXmlSerializer = new EFAXmlSerializer();
	}
	
	/**
	 * Returns false when the path is not a directory; otherwise it deletes each entry, and because
	 * &= does not short-circuit, a failed deletion does not stop the others but makes the result
	 * false.
	 */
	protected boolean clearDirectory(File baseDir)
	{
		boolean result = true;
		if(!baseDir.isDirectory())
			result = false;
		else
		{
			// try to delete every file, the result is false if any deletion failed
			for(File f: baseDir.listFiles())
			{
				result &= f.delete();
			}
		}
		
		return result;
	}
	
	public void clearFavoriteOdvs()
	{
		clearDirectory(odvFavoritesDir);
	}
	
	public void clearFavoriteTrips()
	{
		clearDirectory(tripFavoritesDir);
	}
	
	public void clearLastLines()
	{
		clearDirectory(lineHistoryDir);
	}
	
	public void clearLastOdvs()
	{
		clearDirectory(odvHistoryDir);
	}
	
	public void clearLastTrips()
	{
		clearDirectory(tripHistoryDir);
	}
	
	public boolean containsFavoriteOdv(Odv odv)
	{		
		// Uses the Odv overload, so a stored favorite counts when it is equalsForEFA with the
		// given value, the same test removeFavoriteOdv(Odv) uses.
		return containsInDir(odv, odvFavoritesDir) != null;
	}

	/**
	 * Linear scan: each file is read and deserialized until one matches, so the cost grows with
	 * the number of stored entries. Unreadable files are skipped, and null means no match.
	 */
	protected File containsInDir(FavoriteOdv odv, File baseDir)
	{
		if(baseDir.listFiles() != null)
		{
			for(File f: baseDir.listFiles())
			{
				XmlElement elem = readXmlElement(f);
				
				if(elem != null)
				{
					FavoriteOdv o = new FavoriteOdv();
					efaXmlSerializer.fromXml(elem, o);
					
					if(o.equalsForEFA(odv))
						return f;
				}			
			}
		}
		
		return null;
	}

	protected File containsInDir(Line line, File baseDir)
	{
		if(baseDir.listFiles() != null)
		{
			for(File f: baseDir.listFiles())
			{
				XmlElement elem = readXmlElement(f);
				
				if(elem != null)
				{
					Line l = new Line();
					efaXmlSerializer.fromXml(elem, l);
					
					// Lines are matched with equals, unlike the Odv overloads, which use
					// equalsForEFA.
					if(line.equals(l))
						return f;
				}			
			}
		}
		
		return null;
	}
	
	protected File containsInDir(Odv odv, File baseDir)
	{
		if(baseDir.listFiles() != null)
		{
			for(File f: baseDir.listFiles())
			{
				XmlElement elem = readXmlElement(f);
				
				if(elem != null)
				{
					Odv o = new Odv();
					efaXmlSerializer.fromXml(elem, o);
					
					if(o.equalsForEFA(odv))
						return f;
				}			
			}
		}
		
		return null;
	}	
	
	public ArrayList<FavoriteOdv> getFavoriteOdvs()
	{
		ArrayList<FavoriteOdv> favs = new ArrayList<FavoriteOdv>();
		ArrayList<XmlElement> elements = getXmlElementsInDir(odvFavoritesDir);
		
		for(XmlElement elem: elements)
		{
			FavoriteOdv fav = new FavoriteOdv();
			efaXmlSerializer.fromXml(elem, fav);
			
			// update pin state... fav is in favorites... and new elements are always pinned...
			fav.setPinned(true);
			
			favs.add(fav);
		}
		
		return favs;
	}
	
	protected ArrayList<String> getFilenamesSorted(File baseDir)
	{
		String[] filenames = baseDir.list();
		ArrayList<String> sorted = new ArrayList<String>();
		
		// do only proceed when we got filenames
		if(filenames != null)
		{		
			for(String str: filenames)
				sorted.add(str);
			// Names are millisecond times plus .xml, so while their digit counts match, string
			// order equals time order, for example 1000.xml before 1001.xml.
			Collections.sort(sorted);			
		}
		
		return sorted;
	}	
	
	public ArrayList<Line> getLastLines()
	{
		ArrayList<Line> lines = new ArrayList<Line>();
		ArrayList<XmlElement> elements = getXmlElementsInDir(lineHistoryDir);

		for(XmlElement elem: elements)
		{
			Line line = new Line();
			efaXmlSerializer.fromXml(elem, line);
			
			lines.add(line);
		}
		
		return lines;
	}
	
	public ArrayList<Odv> getLastOdvs()
	{
		ArrayList<Odv> odvs = new ArrayList<Odv>();
		ArrayList<XmlElement> elements = getXmlElementsInDir(odvHistoryDir);
		
		for(XmlElement elem: elements)
		{
			Odv odv = new Odv();	
			efaXmlSerializer.fromXml(elem, odv);
			
			odvs.add(odv);
		}
		
		return odvs;
	}

	protected ArrayList<XmlElement> getXmlElementsInDir(File baseDir)
	{
		ArrayList<String> filenames = getFilenamesSorted(baseDir);
		ArrayList<XmlElement> elements = new ArrayList<XmlElement>();	
		
		// Walks the sorted names backwards so the result starts with the newest file; files that
		// cannot be read are left out.
		for(int i = filenames.size() - 1; i >= 0; i--)
		{
			File f = new File(baseDir, filenames.get(i));
			XmlElement elem = readXmlElement(f);
			
			if(elem != null)
				elements.add(elem);
		}
		
		return elements;
	}

	public void insertOrUpdateFavoriteOdv(FavoriteOdv odv)  
	{
		File file = containsInDir(odv, odvFavoritesDir);
		
		// delete the entry when we got it
		if(file != null)
			file.delete();
		
		// now write new
		long time = System.currentTimeMillis();
		File newFile = new File(odvFavoritesDir, time + ".xml");
		// Favorites written in the same millisecond, as replaceFavoriteOdvs can do in its loop,
		// would share a name, so the time is raised until the name is free; for example, if
		// 1000.xml exists, 1001.xml is used.
		while(newFile.exists())
			newFile = new File(odvFavoritesDir, ++time + ".xml");
		// Favorites are serialized under the element name favorite, while history Odv entries use
		// history.
		XmlElement elem = efaXmlSerializer.toXml(odv, "favorite");	
		
		writeToFile(elem, newFile);
	}
	
	public void insertOrUpdateLastLine(Line line)
	{
		File file = containsInDir(line, lineHistoryDir);
		
		// delete the entry when we got it
		if(file != null)
			file.delete();
		
		// now write new
		String filename = System.currentTimeMillis() + ".xml";
		File newFile = new File(lineHistoryDir, filename);
		XmlElement elem = efaXmlSerializer.toXml(line);		
		
		writeToFile(elem, newFile);
	}
	
	public void insertOrUpdateLastOdv(Odv odv)  
	{
		File file = containsInDir(odv, odvHistoryDir);
		
		// delete the entry when we got it
		if(file != null)
			file.delete();
		
		// now write new
		String filename = System.currentTimeMillis() + ".xml";
		File newFile = new File(odvHistoryDir, filename);
		XmlElement elem = efaXmlSerializer.toXml(odv, "history");		
		
		writeToFile(elem, newFile);
	}

	public void prepare()
	{
		// Every folder is created when missing, so later reads and writes can assume the paths
		// exist.
		baseDir = new File(context.getExternalFilesDir(null), name);
		
		if(!baseDir.exists())
			baseDir.mkdirs();
		
		odvHistoryDir = new File(baseDir, "odv_history");
		
		if(!odvHistoryDir.exists())
			odvHistoryDir.mkdirs();
		
		lineHistoryDir =  new File(baseDir, "line_history");
		
		if(!lineHistoryDir.exists())
			lineHistoryDir.mkdirs();
		
		tripHistoryDir = new File(baseDir, "trip_history");
		
		if(!tripHistoryDir.exists())
			tripHistoryDir.mkdirs();
		
		odvFavoritesDir = new File(baseDir, "odv_favorites");
		
		if(!odvFavoritesDir.exists())
			odvFavoritesDir.mkdirs();
		
		tripFavoritesDir = new File(baseDir, "trip_favorites");
		
		if(!tripFavoritesDir.exists())
			tripFavoritesDir.mkdirs();
	}
	
	protected XmlElement readXmlElement(File f)
	{
		XmlElement elem = null;
		FileInputStream in = null;
		
		try
		{
			in = new FileInputStream(f);
			elem = XmlElement.fromXmlString(in);
		}
		catch (FileNotFoundException e)
		{
			// A missing file yields null, which every caller in this class treats as an entry to
			// skip.
			e.printStackTrace();						
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return elem;
	}
	
	protected void removeExcessive(File baseDir, int howManyToKeep)
	{
		ArrayList<String> sorted = getFilenamesSorted(baseDir);
				
		// Oldest names come first, so the first size minus howManyToKeep files are deleted; for
		// example, 5 files with 3 to keep removes the two smallest names. When fewer files exist
		// than are kept, the count is negative and the loop does not run.
		int numberToRemove = sorted.size() - howManyToKeep;
		
		for(int i = 0; i < numberToRemove; i++)
		{
			File f = new File(baseDir, sorted.get(i));
			
			if(f.exists())
				f.delete();
		}		
	}
	
	public void removeExcessiveLastLines(int howManyToKeep)
	{
		removeExcessive(lineHistoryDir, howManyToKeep);
	}
	
	public void removeExcessiveLastOdvs(int howManyToKeep)
	{
		removeExcessive(odvHistoryDir, howManyToKeep);
	}
	
	public void removeExcessiveLastTrips(int howManyToKeep)
	{
		removeExcessive(tripHistoryDir, howManyToKeep);
	}
	
	public void removeFavoriteOdv(FavoriteOdv fav)
	{
		File file = containsInDir(fav, odvFavoritesDir);
		
		// delete the entry when we got it
		if(file != null && file.exists())
			file.delete();
	}	
	
	public void removeFavoriteOdv(Odv odv)
	{
		File file = containsInDir(odv, odvFavoritesDir);
		
		// delete the entry when we got it
		if(file != null && file.exists())
			file.delete();
	}	
	
	public void removeLastLine(Line line)
	{
		File file = containsInDir(line, lineHistoryDir);
		
		// delete the entry when we got it
		if(file != null && file.exists())
			file.delete();
	}
	
	public void removeLastOdv(Odv odv)
	{
		File file = containsInDir(odv, odvHistoryDir);
		
		// delete the entry when we got it
		if(file != null && file.exists())
			file.delete();
	}	
	
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> favs)
	{
		// Clearing first drops favorites that are not in the list; each insert still scans the
		// folder for an equal entry before writing, and later entries in the list get newer names.
		clearFavoriteOdvs();
		
		for(FavoriteOdv fav: favs)
			insertOrUpdateFavoriteOdv(fav);
	}
	
	/**
	 * Returns false when opening or writing throws IOException, and the finally block still closes
	 * the writer; the insert methods in this class ignore the result.
	 */
	public boolean writeToFile(XmlElement elem, File f)
	{
		FileWriter writer =  null;
		
		try
		{
			writer = new FileWriter(f);
			writer.write(elem.toString());
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			if(writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
}
