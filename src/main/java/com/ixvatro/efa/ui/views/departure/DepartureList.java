/*
 * Builds a vertical list of departures sorted by time, under a header that can collapse it.
 * Departures and their row views are kept in two parallel lists. While the list is expanded, the
 * child views mirror these lists one to one after the header and spacer. Expanding a departure's
 * next stops inserts extra entries into both lists right after it, and hiding them removes those
 * entries again. Minimizing leaves only the header, and updateDeparturesInternally rebuilds the
 * children from the lists, so the lists are the state that survives toggling.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list: child 0 is the header, child 1 the spacer, then one DepartureView per entry in
 * departures. View index = list index + 2, which addDeparture follows when it inserts a row.
 */
public class DepartureList extends LinearLayout {

	private LinearLayout spacer;
	private DepartureHeaderView header = null;
	/**
	 * This list runs parallel to departureViews, so entry i belongs to view i; both are ordered by
	 * departure time, apart from the inserted next-stop rows.
	 */
	private ArrayList<Departure> departures;
	private ArrayList<DepartureView> departureViews;
	private boolean isMinimized = false;
	private View.OnClickListener listener = null;
	/**
	 * The spec supplies the layout, view and drawable resource IDs and must be set before
	 * initDefault runs, which every constructor does.
	 */
	private DepartureListSpec spec = null;
	private Odv departurePoint;
	private Bitmap maximizedIcon, minimizedIcon;
	private Animation growAnimation;

	/**
	 * A header variant whose child views come from IDs passed in, and whose label and button fonts
	 * and colors come from a typed-array style. Its onFinishInflate must run after its layout has
	 * been inflated into it, to bind those views.
	 */
	public class DepartureHeaderView extends LinearLayout {

		private String stopName;
		private TextView label = null;
		private CompassButton mapButton = null;
		private final int statusIconID;
		private final int labelViewID;
		private final int buttonViewID;
		private int colorBold, colorDiscreet;
		private float fontSizeBold, fontSizeDiscreet;
		private int distance;
		protected boolean isMinimized;
		private ImageView statusIcon;

		public DepartureHeaderView(Context context, int statusIconID, int labelViewID, int buttonViewID) {
			super(context);
			this.statusIconID = statusIconID;
			this.labelViewID = labelViewID;
			this.buttonViewID = buttonViewID;
		}

		public DepartureHeaderView(Context context, int statusIconID, int labelViewID, int buttonViewID, int style) {
			super(context);

			this.statusIconID = statusIconID;
			this.labelViewID = labelViewID;
			this.buttonViewID = buttonViewID;

			// The style array is read by position: 0 is the bold color, 1 the discreet color, 2
			// the bold size and 3 the discreet size, falling back to red, 20 and 16 pixels.
			TypedArray ar = context.getResources().obtainTypedArray(style);
			colorBold = ar.getColor(0, Color.RED);
			colorDiscreet = ar.getColor(1, Color.RED);

			fontSizeBold = ar.getDimension(2, 20);
			fontSizeDiscreet = ar.getDimension(3, 16);
		}

		public int getDistance() {
			return distance;
		}

		public CompassButton getMapButton() {
			return mapButton;
		}

		@Override
		public void onFinishInflate() {

			this.statusIcon = (ImageView) findViewById(statusIconID);
			this.label = (TextView) findViewById(labelViewID);

			this.mapButton = (CompassButton) findViewById(buttonViewID);

			// Tapping either the status image or the label collapses or expands the whole
			// enclosing DepartureList, and the returned state is kept in isMinimized.
			this.statusIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					long begin = System.currentTimeMillis();
					isMinimized = toggleMinimized();
					long end = System.currentTimeMillis();
					Log.d("DepartureList", "Toggle minimized took " + (end - begin) + "ms.");
				}
			});
			this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBold);
			this.label.setTextColor(colorBold);
			this.label.setTypeface(Typeface.DEFAULT_BOLD);
			this.label.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					long begin = System.currentTimeMillis();
					isMinimized = toggleMinimized();
					long end = System.currentTimeMillis();
					Log.d("DepartureList", "Toggle minimized took " + (end - begin) + "ms.");
				}
			});

			this.mapButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDiscreet);
			this.mapButton.setTextColor(colorDiscreet);

		}

		/**
		 * Unlike the other header, this one writes plain units. 500 m gives 1640ft, and 2000 m
		 * gives 6561 ft and so 1mi, because whole miles are truncated. Metric gives 850m for 850
		 * m, 2,3km for 2350 m, and 12km for 12500 m.
		 */
		public void setDistance(int meters) {
			distance = meters;
			if (meters < 0) {
				mapButton.setText("");
			} else {
				String lengthUnit = AppConfig.getInstance().I18n_LengthUnit;
				if (lengthUnit != null && lengthUnit.equals("ft")) {

					// 3.2808399 feet per meter, 5280 feet per mile
					int feet = (int) (meters * 3.2808399);
					if (feet < 5280.0) {
						mapButton.setText(feet + "ft");
					} else {
						int miles = (int) (feet / 5280.0);
						mapButton.setText(miles + "mi");
					}
				} else {
					if (meters < 1000) {
						mapButton.setText(meters + "m");
					} else {
						int km = meters / 1000;
						int dkm = (meters - (km * 1000)) / 100;
						String s = "" + km;
						if (km < 10) {
							s += "," + dkm;
						}
						s += "km";
						mapButton.setText(s);
					}
				}
			}
		}

		public void setHeader(String text) {

			this.stopName = text;
			this.label.setText(text);
			postInvalidate();
		}

		/**
		 * Only the compass button gets the listener; taps on the label and the status image stay
		 * bound to toggling.
		 */
		public void setListener(View.OnClickListener listener) {
			if (mapButton != null)
				mapButton.setOnClickListener(listener);
		}

		public void setMapButton(CompassButton mapButton) {
			this.mapButton = mapButton;
		}

		public void setTarget(Odv loc) {
			if (mapButton != null) {
				mapButton.setTarget(loc);
			}
		}

	}

	public DepartureList(Context context, AttributeSet attrs, DepartureListSpec spec, View.OnClickListener listener) {
		super(context, attrs);
		this.spec = spec;
		this.listener = listener;
		initDefault(context);
	}

	public DepartureList(Context context, AttributeSet attrs, String header, ArrayList<Departure> departures, DepartureListSpec spec,
			View.OnClickListener listener) {
		super(context, attrs);
		this.spec = spec;
		this.listener = listener;
		initDefault(context);
		setHeader(header);
		setDepartures(departures);
	}

	public DepartureList(Context context, DepartureListSpec spec, View.OnClickListener listener) {
		super(context);
		this.spec = spec;
		this.listener = listener;
		initDefault(context);
	}

	/**
	 * Inserts the departure before the first entry that leaves later, so the lists stay sorted and
	 * entries with equal times keep the order they arrived in. For example, with entries at 10:00
	 * and 10:05, a 10:03 departure goes to list index 1 and view index 3.
	 */
	public synchronized void addDeparture(Departure dep) {

		if (departures == null) {
			departures = new ArrayList<Departure>();
			departureViews = new ArrayList<DepartureView>();
		}

		int paddingTop = 5;
		if (departureViews.size() == 0) {
			paddingTop = 10;
		}

		// Sorting compares realtime values unless the display type starts with DelayOnly, in which
		// case planned times are compared.
		boolean useRealtime = AppConfig.getInstance().Departures_DisplayType == null
				|| !AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly");
		long timeNew = 0;
		if (useRealtime) {
			timeNew = dep.getRealtimeDepartureTime();
		} else {
			timeNew = dep.getPlannedDepartureTime();
		}
		DepartureView dv = new DepartureView(getContext());
		dv.setDeparture(dep);
		dv.setPadding(5, paddingTop, 5, 10);
		dv.setOnClickListener(listener);

		boolean isAdded = false;
		int i = 0;
		int index = 0;
		for (; i < departures.size(); i++) {
			Departure d = departures.get(i);
			long timeOld = 0;
			if (useRealtime) {
				timeOld = d.getRealtimeDepartureTime();
			} else {
				timeOld = d.getPlannedDepartureTime();
			}
			if (timeNew < timeOld) {
				departures.add(i, dep);
				departureViews.add(i, dv);
				index = i;
				isAdded = true;
				break;
			}
		}
		if (!isAdded) {
			index = departures.size();
			departures.add(dep);
			departureViews.add(dv);
		}
		// While the list is minimized, the row is only recorded, and the next expanded rebuild
		// adds its view.
		if (!isMinimized) {
			addView(dv, (index + 2));
			postInvalidate();
		}
	}

	public synchronized void checkForInvalidDepartures() {
		// Departures to drop are collected first, because removeDeparture changes departureViews,
		// which this loop is iterating over.
		List<Departure> depList = new ArrayList<Departure>();

		for (DepartureView dv : departureViews) {
			// The difference is cast to int and then divided, truncating toward zero. A departure
			// 30 s past gives 0 and stays, while one 90 s past gives -1 and is removed when the
			// config flag is on.
			int departureInMins = (int) (dv.getDeparture().getRealtimeDepartureTime() - DateTimeHelper.now()) / 60000;
			if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes && departureInMins < 0) {
				depList.add(dv.getDeparture());
			}
		}

		// remove the elements
		for (Departure dep : depList) {
			removeDeparture(dep);
		}
		depList.clear();
	}

	/**
	 * Counts list entries, which include one entry for each shown next-stop row.
	 */
	public synchronized int getDepartureCount() {
		return departures.size();
	}

	public Odv getDeparturePoint() {
		return departurePoint;
	}

	public DepartureHeaderView getHeader() {
		return header;
	}

	/**
	 * Finds the departure by identity; the first match is the parent row, because next-stop
	 * entries holding the same object come after it.
	 */
	public void hideNextStopsForDeparture(Departure dep) {
		int index = -1;
		int i = 0;
		for (; i < departures.size(); i++) {
			if (departures.get(i) == dep) {
				index = i;
				break;
			}
		}

		if (index > -1) {
			DepartureView dv = departureViews.get(index);
			if (dv.areChildEventsShown()) {
				dv.setShowSeparator(true);
				// Each pass removes the row directly after the parent, once per next stop. That
				// row sits at view index + 3, after the header, spacer and parent, and at list
				// index + 1, and later rows shift up after each removal.
				for (i = 0; i < dep.getNextStops().size(); i++) {
					removeViewAt(index + 3);
					departures.remove(index + 1);
					departureViews.remove(index + 1);
				}
				dv.setChildEventsShown(false);
			}
		}
		postInvalidate();
	}

	protected void initDefault(Context context) {
		removeAllViews();
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 0, 0, 10);

		maximizedIcon = BitmapFactory.decodeResource(this.getResources(), spec.maximizedIconID);
		minimizedIcon = BitmapFactory.decodeResource(this.getResources(), spec.minimizedIconID);

		this.header = new DepartureHeaderView(context, spec.statusIconID, spec.headerLabelID, spec.headerButtonID, spec.departureHeaderStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into an existing parent does not call onFinishInflate on that parent. It is
		// therefore called by hand to bind the header's child views before the listener is set.
		inflater.inflate(spec.headerViewID, this.header);
		this.header.onFinishInflate();
		this.header.setListener(listener);
		addView(this.header);

		spacer = new LinearLayout(getContext());
		spacer.setMinimumHeight(20);
		addView(spacer);

		setDepartures(null);

		growAnimation = new ScaleAnimation(1, 1, 0, 1);
		growAnimation.setDuration(300);

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Next-stop rows are hidden first so that none are left behind; they sit after the departure,
	 * so depIndex stays valid.
	 */
	public synchronized void removeDeparture(Departure dep) {
		int depIndex = departures.indexOf(dep);
		if (depIndex != -1) {
			hideNextStopsForDeparture(dep);
			departures.remove(depIndex);
			DepartureView dv = departureViews.get(depIndex);
			departureViews.remove(depIndex);
			removeView(dv);
		}
	}

	public void setDeparturePoint(Odv point, boolean updateHeader) {
		departurePoint = point;

		if (updateHeader) {
			String s = point.getName();
			this.header.setTarget(point);
			// The distance is measured from the global Origin value, falling back to the current
			// Odv when there is none.
			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			if (origin == null) {
				origin = (Odv) GlobalDataManager.getInstance().getCurrentOdv();
			}

			// An unknown origin, a coordinate of -1 or the NETWORK map yields -1, which blanks the
			// distance text.
			if (origin == null || origin.getCoordX()== -1  || origin.getCoordY() == -1 || origin.getMapName().equals("NETWORK")) {
				header.setDistance(-1);
			} else {
				int dist = origin.distanceTo(point);
				// A stop origin with the same ID as the target shows a distance of 0, whatever
				// distanceTo computed.
				if (origin.getType().equals(Odv.TYPE_ODV_STOP) && point.getID().equals(origin.getID())) {
					dist = 0;
				}
				header.setDistance(dist);
			}
			header.setHeader(s);
		}
	}

	public void setDepartures(ArrayList<Departure> departures) {
		// The lists are replaced and each departure goes through addDeparture to be inserted in
		// sorted order. The final rebuild then makes the children exactly the header, the spacer
		// and the views in list order.
		this.departures = new ArrayList<Departure>();
		this.departureViews = new ArrayList<DepartureView>();
		if (departures != null) {
			for (Departure dep : departures) {
				addDeparture(dep);
			}
		}
		updateDeparturesInternally();
	}

	public void setHeader(DepartureHeaderView header) {

		this.header = header;
	}

	public void setHeader(String text) {

		this.header.setHeader(text);
	}

	public void showNextStopsForDeparture(Departure dep) {

		int index = -1;
		int i = 0;
		for (; i < departures.size(); i++) {
			if (departures.get(i) == dep) {
				index = i;
				break;
			}
		}

		if (index > -1) {
			DepartureView dv = departureViews.get(index);
			dv.setShowSeparator(false);

			boolean hasRealtime = false;
			long parentDelay = dep.getRealtimeDepartureTime() - dep.getPlannedDepartureTime();
			for (i = 0; i < dep.getNextStops().size(); i++) {

				Odv stop = (Odv) dep.getNextStops().get(i);
				// A stop without realtime inherits the parent's positive delay unless trip events
				// show delays only. For example, a stop planned at 10:10 with a 3 minute parent
				// delay becomes 10:13. This writes into the stop object itself.
				if (stop.getRealTime() == -1 && parentDelay > 0 && !AppConfig.getInstance().TripEvents_DisplayType.startsWith("DelayOnly")) {
					stop.setRealTime(stop.getPlannedTime() + parentDelay);
				}
				hasRealtime = stop.getRealTime() != -1;

				// Each stop becomes a synthetic Departure linked to the parent. It reuses the
				// parent's line, is placed at the stop's coordinates and times, and falls back to
				// the planned time when no realtime is known.
				Departure depC = new Departure();
				depC.setParentDeparture(dep);
				depC.setRealtimeMonitored(hasRealtime);
				depC.setLine(dep.getLine());
				depC.getDeparturePoint().setCoords(stop.getCoordX(), stop.getCoordY());
				depC.getDeparturePoint().setName(stop.getName());
				depC.getDeparturePoint().setPlannedTime(stop.getPlannedTime());
				depC.getDeparturePoint().setRealTime((hasRealtime) ? stop.getRealTime() : stop.getPlannedTime());

				DepartureView child = new DepartureView(getContext(), R.layout.departure_view_plain);
				// The first and last flags let a row draw the ends of the trip. Only the last
				// child shows a separator, standing in for the parent's separator, which was
				// turned off above.
				child.setFirstTripEvent(i == 0);
				child.setLastTripEvent(i == dep.getNextStops().size() - 1);
				child.setShowSeparator(i == dep.getNextStops().size() - 1);
				child.setOnClickListener(listener);
				child.setDeparture(depC);
				child.setChildEventsShown(true);

				// When the list is minimized, child rows are neither added as views nor recorded
				// in the lists.
				if (!isMinimized) {
					child.startAnimation(growAnimation);
					addView(child, index + i + 3);
					// The departure entries added for child rows hold the parent departure, and the
					// view entries hold the child views, so that list indices stay aligned with view positions.
					departures.add(index + i + 1, dep);
					departureViews.add(index + i + 1, child);
				}
			}

			dv.setChildEventsShown(true);
		}
		postInvalidate();
	}

	public boolean toggleMinimized() {
		isMinimized = !isMinimized;
		updateDeparturesInternally();
		return isMinimized;
	}

	protected void updateDeparturesInternally() {

		// Rebuilds the children from scratch: the header always, and when expanded, the spacer
		// plus every departure view in list order.
		removeAllViews();

		if (header != null) {
			addView(header);
		}

		if (!isMinimized) {
			header.statusIcon.setImageBitmap(maximizedIcon);
			addView(spacer);
			if (departureViews != null) {
				for (int i = 0; i < departureViews.size(); i++) {
					DepartureView dv = departureViews.get(i);
					addView(dv);
				}
			}
		} else
			header.statusIcon.setImageBitmap(minimizedIcon);
		postInvalidate();
	}

	public void updateDepartureProgress() {

		long now = System.currentTimeMillis();
		// Walks the actual children, so only visible rows are updated, and the header and spacer
		// are skipped by type.
		for (int i = 0; i < this.getChildCount(); i++) {
			if (!(this.getChildAt(i) instanceof DepartureView)) {
				continue;
			}
			DepartureView dv = (DepartureView) this.getChildAt(i);
			// Progress is reset to -1, and set to 100 only when a known realtime departure has
			// already passed.
			dv.setProgressOfTripEvent(-1);
			if (dv.getDeparture().getRealtimeDepartureTime() > 0 && now > dv.getDeparture().getRealtimeDepartureTime()) {
				dv.setProgressOfTripEvent(100);
			}

		}

		postInvalidate();
	}

}
