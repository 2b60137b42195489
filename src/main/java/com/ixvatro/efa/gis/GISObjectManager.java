package com.ixvatro.efa.gis;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.json.GISVectorJSONRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to handle the caching and loading of GIS areas and lines (also contained in street objects!).
 *
 */
public class GISObjectManager implements LiveUpdateListener, IHttpListener {

    private static final int MAX_ZOOMLEVEL = 99;
    private static final int MIN_ZOOMLEVEL = 0;

    /**
     * Local cache of gis areas sorted by keys
     */
    private final HashMap<String, ArrayList<Area>> areaCache = new HashMap<>();

    /**
     * Keys that are currently available or were available before.
     */
    private final List<String> cacheHistory = new LinkedList<>();
    /**
     * Requests to be send.
     */
    private final ArrayList<GISVectorJSONRequest> requests = new ArrayList<>();

    /**
     * List of streets as well as gis lines sorted by keys.
     */
    private final HashMap<String, ArrayList<Street>> streetCache = new HashMap<>();
    /**
     * The storage for the gis areas & lines cache.
     */
    private ICache gisStorage;
    /**
     * An api listening for new areas and lines being available in the cache.
     */
    private GISObjectUpdateListener listener;
    /**
     * The current zoomlevel.
     */
    private int zoomlevel;

    /**
     * @param center
     * @param zoomlevel
     * @return A key to use as access key for caches based on a specific center for a given zoomlevel.
     */
    public static String getDataKey(Odv center, int zoomlevel) {

        // Integer division truncates toward zero, so coordinates snap down to the nearest multiple
        // of the step; negative values snap toward zero instead, e.g. -1500 becomes -1000, not
        // -2000.
        int x = (int) center.getCoordX();
        x = x / GISObjectManager.getDiscreetStepForZoomlevle(zoomlevel);
        x = x * GISObjectManager.getDiscreetStepForZoomlevle(zoomlevel);

        int y = (int) center.getCoordY();
        y = y / GISObjectManager.getDiscreetStepForZoomlevle(zoomlevel);
        y = y * GISObjectManager.getDiscreetStepForZoomlevle(zoomlevel);

        // The key is ordered zoomlevel, y, x, e.g. center (2500.7, 3999) at zoomlevel 12 gives
        // "12_3000_2000"; getFilePathForKey depends on this underscore layout.
        return "" + zoomlevel + "_" + y + "_" + x; //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected static int getDiscreetStepForZoomlevle(int zoomlevel) {

        // Every zoomlevel uses the same 1000-unit grid cell, so keys and request frames are 1000
        // units wide whatever the zoomlevel.
        return 1000;
    }

    public GISObjectManager(String mapName) {
        gisStorage = new GISDataCache(mapName);
        if (gisStorage != null) {
            // The registered instance replaces the local one, so all later file access goes
            // through the cache returned by the storage manager.
            gisStorage = ExternalStorageManager.getInstance().registerCache(gisStorage);
            ExternalStorageManager.getInstance().initCache(gisStorage);
        }
    }

    /**
     * Add the given area to the cache for the given key.
     *
     * @param key
     * @param area
     *
     * @return false if the area is already contained in cache
     */
    protected boolean addArea(String key, Area area) {
        // The outer lock keeps lookup and insertion of a new list atomic, so two threads cannot
        // each create a list for the same key.
        synchronized (areaCache) {
            ArrayList<Area> areaList = areaCache.get(key);

            if (areaList == null) {
                areaList = new ArrayList<>();
                areaCache.put(key, areaList);
            }


            synchronized (areaList) {
                // Two objects count as duplicates when both ID and name are equal, so one object
                // read again from disk or network is stored only once per key.
                if (!containsArea(key, area)) {
                    areaList.add(area);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Add the given street to the cache for the given key.
     *
     * @param key
     * @param street
     *
     * @return false if the street is already contained in cache
     */
    protected synchronized boolean addStreet(String key, Street street) {
        synchronized (streetCache) {
            ArrayList<Street> streetList = streetCache.get(key);

            if (streetList == null) {
                streetList = new ArrayList<>();
                streetCache.put(key, streetList);
            }

            synchronized (streetList) {
                if (!containsStreet(key, street)) {
                    streetList.add(street);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * A GISObject with a null ID or null name throws a NullPointerException here, since equals is
     * called on it.
     */
    protected boolean containsArea(String key, GISObject toAdd) {
        synchronized (areaCache) {
            ArrayList<Area> areaList = areaCache.get(key);
            if (areaList == null || areaList.size() == 0)
                return false;

            synchronized (areaList) {
                for (int i = areaList.size() - 1; i >= 0; i--) {
                    GISObject area = areaList.get(i);
                    if (toAdd.getID().equals(area.getID()) && toAdd.getName().equals(area.getName()))
                        return true;
                }

                return false;
            }
        }
    }

    protected boolean containsStreet(String key, GISObject toAdd) {
        synchronized (streetCache) {
            ArrayList<Street> streetList = streetCache.get(key);
            if (streetList == null || streetList.size() == 0)
                return false;

            synchronized (streetList) {
                for (int i = streetList.size() - 1; i >= 0; i--) {
                    GISObject street = streetList.get(i);
                    if (toAdd.getID().equals(street.getID()) && toAdd.getName().equals(street.getName()))
                        return true;
                }

                return false;
            }
        }
    }

    /**
     * @param key
     * @return The file path for a given key.
     */
    protected String getFilePathForKey(String key) {
        // For "12_3000_2000" this gives "12/3000/12_3000_2000.bin", grouping files by zoomlevel
        // and then by row; a key without an underscore throws ArrayIndexOutOfBoundsException.
        String[] values = key.split("_"); //$NON-NLS-1$
        String file = values[0] + "/" + values[1] + "/" + key + ".bin"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        return file;
    }

    /**
     * @return Always null.
     */
    public ArrayList<GISObject> getObjects() {
        return null;
    }

    /**
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @return A list of valid topleft coordinates to be used as center for request objects.
     */
    protected ArrayList<Odv> getRequestCenters(double left, double top, double right, double bottom) {
        ArrayList<Odv> requests = new ArrayList<>();

        int discreetStep = getDiscreetStepForZoomlevle(this.zoomlevel);

        double leftNormalized = this.normalize(left);
        double topNormalized = this.normalize(top);
        // correct the right and bottom coord to get the last center when calculating the number of cols and rows
        double rightNormalized = this.normalize(right) + discreetStep;
        double bottomNormalized = this.normalize(bottom) + discreetStep;

        int colCount = (int) ((rightNormalized - leftNormalized) / discreetStep);
        int rowCount = (int) ((bottomNormalized - topNormalized) / discreetStep);

        for (int i = 0; i < colCount; i++) {
            for (int j = 0; j < rowCount; j++) {
                Odv center = new Odv();
                // Centers lie in the middle of each cell, so getDataKey maps each one back to its
                // own cell's lower corner.
                center.setCoords(leftNormalized + i * discreetStep + discreetStep / 2, topNormalized + j
                        * discreetStep + discreetStep / 2);
                requests.add(center);
            }
        }

        return requests;
    }

    /**
     * Loads GIS objects for the given frame with the given listener.
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param zoomlevel
     * @param listener
     */
    public void loadGISObjects(double left, double top, double right, double bottom, int zoomlevel,
                               GISObjectUpdateListener listener) {
        this.listener = listener;
        this.zoomlevel = zoomlevel;
        // Requests left from an earlier call are dropped, so only cells of the newest frame are
        // fetched.
        this.requests.clear();

        String lineDrawClasses = null;

        // Get the GIS line draw classes for the given zoomlevel.
        for (int i = zoomlevel; lineDrawClasses == null && i >= GISObjectManager.MIN_ZOOMLEVEL; i--) {
            // Starts at the given zoomlevel and falls back to lower zoomlevels until a non-null
            // entry is found or the counter passes MIN_ZOOMLEVEL.
            lineDrawClasses = AppConfig.getInstance().Map_GIS_Line_DrawClasses[i];
        }

        // Get the GIS area draw classes for the given zoomlevel.
        String areaDrawClasses = null;
        // Starts at the given zoomlevel and falls back to lower zoomlevels until a non-null entry
        // is found.
        for (int i = zoomlevel; areaDrawClasses == null
                && i >= GISObjectManager.MIN_ZOOMLEVEL; i--) {
            areaDrawClasses = AppConfig.getInstance().Map_GIS_Area_DrawClasses[i];
        }

        // Split the visible frame area in equal pieces where each piece will hold one request object to load its content.
        ArrayList<Odv> centers = this.getRequestCenters(left, top, right, bottom);
        for (Odv center : centers) {
            String key = GISObjectManager.getDataKey(center, zoomlevel);
            String filename = this.getFilePathForKey(key);

            // If currently loaded or requested just call the listener.
            if (this.listener != null && this.areaCache.containsKey(key) && this.streetCache.containsKey(key)) {
                synchronized (this.areaCache.get(key)) {
                    this.listener.onNewAreaObjects(this.areaCache.get(key));
                }

                synchronized (this.streetCache.get(key)) {
                    this.listener.onNewLineObjects(this.streetCache.get(key));
                }
            }
            // If not loaded yet but exists on disk load it from there.
            else if (gisStorage.inCache(filename)) {
                try {
                    long start = System.currentTimeMillis();

                    byte[] fileData;
                    fileData = this.gisStorage.loadFile(filename);
                    ByteArrayInputStream bis = new ByteArrayInputStream(fileData);
                    GISObject serializedGISObject;

                    // Deserialize the loaded objects
                    do {
                        try {
                            serializedGISObject = GISObject.readObject(bis);
                            if (serializedGISObject != null) {
                                this.onContentUpdate(key, serializedGISObject);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } while (serializedGISObject != null);

                    this.notifyListenersAboutObjects(key);
                    MDVLogger.v("GIS", " GIS deserilization took " + (System.currentTimeMillis() - start) + "ms."); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Exception e) {
                    // If loading failed for any reason remove the file.
                    e.printStackTrace();
                    try {
                        // A file that cannot be loaded is deleted, so the next call for this cell
                        // requests it from the network again.
                        this.gisStorage.removeFile(filename);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Not loaded or cached so load it now.
            else {
                int discreetStep = GISObjectManager.getDiscreetStepForZoomlevle(this.zoomlevel);
                // The request frame covers exactly the cell around its center, half a step in each
                // direction.
                GISVectorJSONRequest request = new GISVectorJSONRequest(key, center.getCoordX() - discreetStep / 2,
                        center.getCoordY() - discreetStep / 2, center.getCoordX() + discreetStep / 2, center.getCoordY()
                        + discreetStep / 2, lineDrawClasses, areaDrawClasses, this);
                request.setLiveListener(this);
                this.requests.add(request);
            }
            // Every visited key is marked most recently used, whether it was served from memory,
            // disk or network.
            this.updateKey(key);
        }

        if (this.requests.size() > 0) {
            // Requests run one at a time: only the first starts here, and each finished response
            // starts the next.
            this.requests.remove(0).start();
        }
    }

    /**
     * Loads GIS objects for the given frame with the given listener.
     *
     * @param center
     * @param zoomlevel
     * @param listener
     */
    public void loadGISObjects(Odv center, double radiusX, double radiusY, int zoomlevel,
                               GISObjectUpdateListener listener) {
        double left = center.getCoordX() - radiusX;
        double top = center.getCoordY() - radiusY;
        double right = center.getCoordX() + radiusX;
        double bottom = center.getCoordY() + radiusY;

        this.loadGISObjects(left, top, right, bottom, zoomlevel, listener);

    }

    /**
     * @param coord
     * @return A value within the coord grid for a given coord.
     */
    protected double normalize(double coord) {
        // Snaps a coordinate down to the grid, e.g. 2750.4 becomes 2000.0; the cast truncates
        // toward zero for negatives.
        return ((double) (int) (coord / GISObjectManager.getDiscreetStepForZoomlevle(this.zoomlevel)) * GISObjectManager
                .getDiscreetStepForZoomlevle(this.zoomlevel));
    }

    protected void notifyListenersAboutObjects(String key) {
        ArrayList<Area> areaList = this.areaCache.get(key);
        ArrayList<Street> streetList = this.streetCache.get(key);

        if (this.listener != null) {
            // The lists may be null when no object arrived for the key; listeners get them as they
            // are.
            this.listener.onNewAreaObjects(areaList);
            this.listener.onNewLineObjects(streetList);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAborted(HttpRequest aborted) {
        // nothing

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContentUpdate(HttpRequest updated) {
        // nothing

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContentUpdate(Object sender, Object content) {
        // Objects arrive with the cache key as sender; any other content type is ignored.
        if (content instanceof Street) {
            String key = (String) sender;
            Street street = (Street) content;
            if (this.addStreet(key, street)) {
            }
        } else if (content instanceof Area) {
            String key = (String) sender;
            Area area = (Area) content;
            if (this.addArea(key, area)) {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        // Only GIS vector requests are handled; a response of any other type does not start the
        // next queued request.
        if (request instanceof GISVectorJSONRequest) {
            GISVectorJSONRequest finishedRequest = (GISVectorJSONRequest) request;
            String key = finishedRequest.getKey();
            this.notifyListenersAboutObjects(key);

            try {
                ArrayList<Area> areas = this.areaCache.get(key);
                ArrayList<Street> streets = this.streetCache.get(key);

                // Write the received objects to disk for fast access at the next request for the same area
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                // Areas are written first, then streets, in the same format GISObject.readObject
                // reads back when loading from disk.
                if (areas != null) {
                    for (int i = 0; i < areas.size(); i++) {
                        Area area = areas.get(i);
                        area.toBytes(output);
                    }
                }

                if (streets != null) {
                    for (int i = 0; i < streets.size(); i++) {
                        Street street = streets.get(i);
                        street.toBytes(output);
                    }
                }

                String filePath = this.getFilePathForKey(key);
                // An empty response still writes a file, so the cell is later served from disk
                // instead of requested again.
                this.gisStorage.writeFile(filePath, output.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (this.requests.size() > 0) {
                GISVectorJSONRequest newRequest = this.requests.remove(0);
                newRequest.start();
            }
        }
    }

    protected void updateKey(String key) {
        // Moves the key to the end of the list, so index 0 always holds the least recently used
        // key.
        if (this.cacheHistory.contains(key)) {
            this.cacheHistory.remove(key);
        }
        this.cacheHistory.add(key);

        // At most 16 keys stay in memory; older cells are dropped from both caches and must then
        // be loaded from disk again.
        while (this.cacheHistory.size() > 16) {
            String oldKey = this.cacheHistory.get(0);
            this.areaCache.remove(oldKey);
            this.streetCache.remove(oldKey);
            this.cacheHistory.remove(oldKey);
        }
    }

    public interface GISObjectUpdateListener {

        /**
         * Called as soon as there are new Gis area objects available.
         *
         * @param areaList
         */
        public void onNewAreaObjects(ArrayList<Area> areaList);

        /**
         * Called as soon as there are new gis lines available.
         *
         * @param lineList
         */
        public void onNewLineObjects(ArrayList<Street> lineList);
    }
}
