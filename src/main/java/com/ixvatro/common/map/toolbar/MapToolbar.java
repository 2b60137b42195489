/*
 * A collapsible strip of map controls that inflates its layout into itself and connects optional
 * buttons to one ToolbarActionListener. The rotation toggle reports its new state to the listener
 * and then shows whatever state the listener returns. The map type button appears only when more
 * than one map type is configured, and the POI button appears only after a non-empty category list
 * is set. The POI button opens a selection dialog that calls back into this toolbar, which
 * rebuilds the visible drawing classes, sends them to the listener and stores the hidden category
 * indexes as an app preference.
 */
package com.ixvatro.common.map.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.ui.dialog.POICategorySelectionDialog;

import java.util.List;
import java.util.TreeSet;

public class MapToolbar extends FrameLayout implements POICategorySelectionDialog.OdvTypeSelectionChangedListener {
	/**
	 * Callbacks the hosting map implements; the toolbar holds at most one listener, which
	 * setListener replaces.
	 */
	public interface ToolbarActionListener {
		/**
		 * Receives the toggle's state after the user's click and returns the state the toggle
		 * should display, so the host can refuse or override tracking.
		 */
		boolean onMapToolbarCurrentPositionClicked(boolean startTracking);

        void onMapToolbarMapTypeClicked();

        /**
         * drawingClasses is a sorted list in which each class ends with a colon, for example
         * "10:22:"; showStops is the visibility of the category whose only drawing class is the
         * stop class.
         */
        void onMapToolbarPoiDrawingClassesChanged(String drawingClasses, boolean showStops);
    }

    /**
     * A category's drawing classes are joined with a trailing colon after each one and compared to
     * this value, so only a category whose classes are exactly ["22"] counts as the stop category.
     */
    private static final String DRAWCLASS_STOP = "22:";
    private com.ixvatro.common.map.toolbar.MapToolbar.ToolbarActionListener listener = null;
    private ImageButton mapToolbarHandle;
    /**
     * Null until setPoiCategories is called; while it is null or empty the POI button stays
     * hidden.
     */
    private List<POICategory> poiCategories = null;
    /**
     * Starts true because the container is visible after inflation; only the handle's click flips
     * it.
     */
    boolean isOpen = true;
    public com.ixvatro.common.map.toolbar.MapToolbar.ToolbarActionListener getListener() {
        return listener;
    }


    public List<POICategory> getPoiCategories() {
        return poiCategories;
    }


    public MapToolbar(final Context context) {
        super(context);
        init(R.layout.map_toolbar);
    }

    public MapToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.map_toolbar);
    }

    public MapToolbar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.map_toolbar);
    }


    /**
     * removeAllViews runs first so a repeated init does not stack a second copy of the layout.
     * Optional controls are looked up by name with getIdentifier, which returns 0 when the id does
     * not exist, so a layout that lacks a control simply skips its wiring.
     */
    protected void init(final int layoutID) {
        removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(layoutID, null);
        addView(v);

        final ToggleButton rotationButton = (ToggleButton) findViewById(R.id.map_toolbar_rotation_button);
        if (rotationButton != null) {
            rotationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        // The toggle has already flipped itself on click; setChecked then replaces
                        // that state with the listener's answer.
                        final boolean isChecked = listener.onMapToolbarCurrentPositionClicked(rotationButton.isChecked());
                        rotationButton.setChecked(isChecked);
                    }
                }
            });
        }

        final int resID = getResources().getIdentifier("map_toolbar_map_type_button", "id", getContext().getPackageName());
        if (resID > 0) {
            final ImageButton mapTypeButton = (ImageButton) findViewById(resID);
            if (mapTypeButton != null) {
                // With one map type or none configured there is nothing to switch between, so the
                // button is hidden.
                if (AppConfig.getInstance().Map_MapTypes != null && AppConfig.getInstance().Map_MapTypes.length() > 1) {
                    mapTypeButton.setVisibility(View.VISIBLE);
                    mapTypeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            listener.onMapToolbarMapTypeClicked();
                        }
                    });
                } else {
                    mapTypeButton.setVisibility(View.GONE);
                }
            }
        }

        // During construction poiCategories is still null, so this call hides the POI button;
        // setPoiCategories runs it again once a list exists.
        initPoiCategories();

        final int resIDHandle = getResources().getIdentifier("map_toolbar_handle", "id", getContext().getPackageName());
        if (resIDHandle > 0) {
            mapToolbarHandle = (ImageButton) findViewById(resIDHandle);
            if (mapToolbarHandle != null) {
                mapToolbarHandle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        toggleMapControlsVisibility();
                    }
                });
            }
        }
    }

    protected void initPoiCategories() {
        final int resID = getResources().getIdentifier("map_toolbar_select_pois", "id", getContext().getPackageName());
        if (resID > 0) {
            final ImageButton settingsButton = (ImageButton) findViewById(resID);
            if (settingsButton != null) {
                if (poiCategories != null && poiCategories.size() > 0) {

                    settingsButton.setVisibility(View.VISIBLE);
                    settingsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Passing this toolbar as the callback means onOdvTypeSelectionChanged
                            // runs when the dialog reports a changed selection.
                            final POICategorySelectionDialog dlg = new POICategorySelectionDialog(getContext(), MapToolbar.this, poiCategories);
                            dlg.show();
                        }
                    });
                } else {
                    settingsButton.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onOdvTypeSelectionChanged() {
        // Without a listener nothing is computed and the profile preference is not written either.
        if (listener != null) {
            // calculate drawing classes
            final StringBuilder profileString = new StringBuilder();
            boolean showStops = true;

            // The TreeSet sorts the classes and drops duplicates, so a global setting of
            // "30:10:22:10" produces "10:22:30:".
            final TreeSet<String> drawingClasses = new TreeSet<String>();

            // Map_Surroundings_POIDrawClasses takes precedence; the hierarchy setting is used only
            // when it is null.
            String globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
            if (globalDrawingClasses == null)
                globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIHierarchies;

            if (globalDrawingClasses != null) {
                // String.split drops trailing empty strings, so a setting such as "10:22:" yields
                // two classes rather than three.
                final String[] globalDrawingClassesSplit = globalDrawingClasses.split(":");
                for (final String s : globalDrawingClassesSplit)
                    drawingClasses.add(s);
            }

            if (poiCategories != null)
                for (final POICategory poiCategory : poiCategories) {
                    final StringBuilder sb = new StringBuilder();
                    for (final String drawClass : poiCategory.getDrawingClasses())
                        sb.append(drawClass).append(":");

                    // If no category matches, showStops stays true; if several match, the last one
                    // in the list decides.
                    if (sb.toString().equals(DRAWCLASS_STOP))
                        showStops = poiCategory.isVisible();

                    // A hidden category removes its classes from the set and adds its index to the
                    // space-separated profile string, so hiding indexes 2 and 5 stores "2 5" after
                    // trim.
                    if (!poiCategory.isVisible()) {
                        drawingClasses.removeAll(poiCategory.getDrawingClasses());
                        profileString.append(poiCategory.getIndex()).append(" ");
                    }

                }

            // Every class is followed by a colon; an empty set produces an empty string.
            final StringBuilder sb = new StringBuilder();
            for (final String drawClass : drawingClasses)
                sb.append(drawClass).append(":");

            // notify the change
            listener.onMapToolbarPoiDrawingClassesChanged(sb.toString(), showStops);

            // store the selection in the profile
            ProfileManager.getInstance().setAppPreference("Map.POICategoriesSelection.HiddenCategories", profileString.toString().trim());
        }
    }

    public void setListener(final com.ixvatro.common.map.toolbar.MapToolbar.ToolbarActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only the list reference is stored. initPoiCategories runs again so the POI button is shown
     * or hidden to match the new list.
     */
    public void setPoiCategories(final List<POICategory> poiCategories) {
        this.poiCategories = poiCategories;
        initPoiCategories();
    }

    /**
     * Called only from the handle's click listener, so mapToolbarHandle is non-null here; isOpen
     * is flipped last so that it describes the new state.
     */
    private void toggleMapControlsVisibility() {
        final LinearLayout container = (LinearLayout) findViewById(R.id.map_toolbar_container);
        if (isOpen) {
            container.setVisibility(View.GONE);
            mapToolbarHandle.setImageResource(R.drawable.map_toolbar_button_handle_out_normal);
        } else {
            container.setVisibility(View.VISIBLE);
            mapToolbarHandle.setImageResource(R.drawable.map_toolbar_button_handle_in_normal);
        }

        isOpen = !isOpen;
    }
}
