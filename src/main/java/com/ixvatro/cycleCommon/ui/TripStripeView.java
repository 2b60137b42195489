/*
 * Builds a horizontally scrolling strip of dark columns that summarise a trip: first an overview
 * column, then an icon plus one or more text columns for each leg. setTrip fills the single
 * LinearLayout child created in init, tags the first view added for each leg with "icon_view" plus
 * the leg index, and records each leg's departure time. The scroll runnable uses those tags and
 * times to scroll to the most recently departed leg. Releasing a touch schedules the runnable;
 * touch down, onPause and clear cancel it. Column clicks go to the listener, if one is set, and
 * any exception while building hides the strip and is logged.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.ui.views.trip.ITripStripeView;
import com.ixvatro.efa.ui.views.trip.TripStripeView.TripStripeViewClickListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripStripeView extends HorizontalScrollView implements ITripStripeView {

	/**
	 * Milliseconds between automatic scroll checks once the runnable is running.
	 */
	private static final int UPDATE_INTERVAL = 30000;
	/**
	 * Milliseconds after the finger is lifted before automatic scrolling resumes.
	 */
	private static final int UPDATE_DELAY_AFTER_USER_INTERACTION = 10000;
	LinearLayout container = null;
	/**
	 * Pixel paddings converted from dp in init and applied to every text column.
	 */
	private int containerTopBottomPadding;
	private int columnRightPadding;
	private TripStripeViewClickListener listener;
	/**
	 * Departure stamps in leg order, appended by setTrip and emptied only by clear; the runnable
	 * reads entry i as leg i to find the tag icon_view i.
	 */
	List<Long> partialTripsDepartureTimestamps = new ArrayList<Long>();
	/**
	 * Keeps at most one decimal and drops a trailing zero, so 1.0 shows as "1".
	 */
	DecimalFormat kilometerFormat = new DecimalFormat("#.#");
	Handler scroller = new Handler();
	Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Walks from the last leg down to index 1, so leg 0 is never a scroll target, and the
			// first leg whose departure has passed wins; with three legs where only the last
			// departs in the future, i=2 is skipped and the strip scrolls to icon_view1.
			for (int i = partialTripsDepartureTimestamps.size() - 1; i > 0;
					i--) {
				long timestamp = partialTripsDepartureTimestamps.get(i);

				if (timestamp >= System.currentTimeMillis()) {
					continue;
				}
				else {
					// Only cycle and public transport legs add icon views, and setTrip tags the
					// first view of each such leg. When nothing matches, the loop still stops here
					// without scrolling.
					View child = container.findViewWithTag("icon_view" + i);

					if (child != null) {
						smoothScrollTo(child.getLeft(), 0);
					}
					break;
				}
			}
			// Reschedules itself every time, even when nothing matched or the list is empty, until
			// removeCallbacks stops it.
			scroller.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	public TripStripeView(Context context) {
		super(context);
		init();
	}

	public TripStripeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TripStripeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void setTrip(Trip trip) {
		// Made visible first; an exception in either block below makes it invisible again through
		// handleException.
		setVisibility(View.VISIBLE);
		container.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The shared column params give each column weight 1, a 2 px right gap and centred
		// gravity.
		params.weight = 1;
		params.setMargins(0, 0, 2, 0);
		params.gravity = Gravity.CENTER;

		// The overview and the legs sit in separate try blocks, so an overview failure still lets
		// the legs be built, although the strip stays hidden.
		try {
			generateOverviewView(trip, params);
		}
		catch (Exception e) {
			handleException(e);
		}

		try {
			for (int i = 0; i < trip.getPartialTripCount(); i++) {
				PartialTrip parTrip = trip.getPartialTrip(i);
				// Marks where this leg's views start so the first one added can be tagged; both
				// generators add the icon before the column, and a leg that adds nothing gets no
				// tag.
				int firstChild = container.getChildCount();
				// Mot 107 legs are split into path segments; every other mot goes to the public
				// transport builder.
				if (parTrip.getMot() == 107) {
					generateCycleRouteView(parTrip, params);
				}
				else {
					generatePublicTransportView(parTrip, params);
				}
				if (container.getChildCount() > firstChild) {
					container.getChildAt(firstChild).setTag("icon_view" + i);
				}

				// Recorded even for legs that produced no views, which keeps list index equal to
				// leg index.
				partialTripsDepartureTimestamps.add(parTrip.getDepartureStamp());
			}
		}
		catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Hides the strip instead of showing a partial one; only the next setTrip makes it visible
	 * again.
	 */
	protected void handleException(Exception e) {
		setVisibility(View.INVISIBLE);
		MDVLogger.e("TripStripeView", e.getMessage(), e);
	}

	/**
	 * Adds a 33 dp icon whose bitmap is looked up by the name trip_stripe_mot plus the leg's mot,
	 * e.g. trip_stripe_mot107; when none is found the view is still added but GONE, so it still
	 * fills the child slot used for tagging.
	 */
	private void generateAndAddMotIconView(PartialTrip parTrip) {
		int width = (int)UIHelper.convertDpToPixel(33, getContext());
		LinearLayout.LayoutParams motIconParams = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		motIconParams.weight = 1;

		ImageView motIconView = new ImageView(getContext());
		motIconView.setLayoutParams(motIconParams);
		motIconView.setScaleType(ScaleType.CENTER);
		motIconView.setBackgroundColor(Color.parseColor("#9C000000"));
		Bitmap motIcon = ImageHelper.getBitmap(getContext(), "trip_stripe_mot" + parTrip.getMot());

		if (motIcon != null) {
			BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), motIcon);
			icon.setBounds(0, 0, motIcon.getWidth(), motIcon.getHeight());
			motIconView.setImageDrawable(icon);
		}
		else {
			motIconView.setVisibility(View.GONE);
		}

		container.addView(motIconView);
	}

	/**
	 * Adds the icon stack to the strip before the text column, so the two sit side by side.
	 */
	private void generateOverviewView(final Trip trip,
			LinearLayout.LayoutParams columnParams) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		//create column container
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);

		column.setBackgroundColor(Color.parseColor("#9C000000"));
		column.setLayoutParams(columnParams);
		column.setPadding(0, containerTopBottomPadding, columnRightPadding,
				containerTopBottomPadding);

		int width = (int)UIHelper.convertDpToPixel(33, getContext());
		//create icons container

		LinearLayout iconsContainer = new LinearLayout(getContext());
		iconsContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams iconsContainerParams = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		iconsContainerParams.weight = 1;
		iconsContainer.setLayoutParams(iconsContainerParams);
		iconsContainer.setBackgroundColor(Color.parseColor("#9C000000"));
		iconsContainer.setGravity(Gravity.CENTER_VERTICAL);
		container.addView(iconsContainer);

		ImageView motIconView = new ImageView(getContext());
		// The same params object is reused for each stacked icon, giving each weight 1 inside the
		// 33 dp stack.
		motIconView.setLayoutParams(iconsContainerParams);
		motIconView.setScaleType(ScaleType.CENTER);
		motIconView.setImageResource(R.drawable.trip_stripe_mot102);
		iconsContainer.addView(motIconView);
		// A second icon is stacked only when the trip includes public transport.
		if (trip.isPartialPublicTransport()) {
			ImageView publicTransportIconView = new ImageView(getContext());
			publicTransportIconView.setScaleType(ScaleType.CENTER);
			publicTransportIconView.setLayoutParams(iconsContainerParams);
			publicTransportIconView.setImageResource(R.drawable.trip_stripe_mot0);
			iconsContainer.addView(publicTransportIconView);
		}

		TextView tv = new TextView(getContext());
		tv.setText(R.string.overview);
		tv.setTextColor(Color.WHITE);
		tv.setLayoutParams(params);
		tv.setIncludeFontPadding(false);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		column.addView(tv);

		TextView firstLine = new TextView(getContext());
		firstLine.setLayoutParams(params);
		firstLine.setIncludeFontPadding(false);
		firstLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		firstLine.setTextColor(Color.LTGRAY);
		column.addView(firstLine);

		// Only the mot 107 length is shown, divided by 1000 and formatted with up to two decimals,
		// so 5000 gives "5 km" and 12340 gives "12.34 km"; without a 107 entry it reads 0.
		double cycleLength = 0;
		Map<Integer, Double> lengths = trip.calculateMotRouteLengths();
		if (lengths.containsKey(107)) {
			cycleLength = lengths.get(107);
		}
		DecimalFormat df = new DecimalFormat("##.##");
		String lengthText = df.format(cycleLength / 1000);
		// The label changes with the trip type, but the number is the cycling length in both
		// cases.
		if (trip.isPartialPublicTransport()) {
			firstLine.setText(getContext().getString(R.string.cycling) + ": " + lengthText + " km");
		}
		else {
			firstLine.setText(getContext().getString(R.string.length) + ": " + lengthText + " km");
		}

		TextView secondLine = new TextView(getContext());
		secondLine.setIncludeFontPadding(false);
		secondLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		secondLine.setTextColor(Color.LTGRAY);
		secondLine.setLayoutParams(params);
		column.addView(secondLine);
		// Duration is taken from the trip's realtime departure and arrival stamps.
		String duration = DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(),
				trip.getRealtimeArrivalStamp(), false);
		secondLine.setText(getContext().getString(R.string.duration) + ": "
				+ duration);

		column.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTripOverviewClicked(trip);
				}
			}
		});

		container.addView(column);
	}

	/**
	 * Adds one icon and one column per segment from segmentHikingPath; each segment's first value
	 * indexes the leg's turn instructions and its second value is scaled by 0.001 for the km
	 * figure.
	 */
	private void generateCycleRouteView(final PartialTrip parTrip,
			LinearLayout.LayoutParams columnParams) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		List<TwoReturnValues<Integer, Float>> segments = parTrip.segmentHikingPath();

		for (TwoReturnValues<Integer, Float> segment : segments) {
			//create icon view
			generateAndAddMotIconView(parTrip);

			//create column container
			LinearLayout column = new LinearLayout(getContext());
			column.setOrientation(LinearLayout.VERTICAL);

			column.setBackgroundColor(Color.parseColor("#9C000000"));
			column.setLayoutParams(columnParams);
			column.setPadding(0, containerTopBottomPadding, columnRightPadding,
					containerTopBottomPadding);

			// This turn instruction supplies the path name and start location and is what a click
			// on the column reports.
			final TurnInstruction ti = parTrip.getTurnInstructions().get(segment.firstValue);
			String hikePathName = getResources().getString(R.string.cycle_path_unknown);
			if (ti.getAttributes() != null && ti.getAttributes().containsKey("HIKE_PATH_NAME")) {
				hikePathName = (String)ti.getAttributes().get("HIKE_PATH_NAME");
			}
			// A leading asterisk is stripped before the name is shortened to 18 characters.
			if (hikePathName.startsWith("*")) {
				hikePathName = hikePathName.substring(1, hikePathName.length());
			}
			hikePathName = shortenText(hikePathName, 18);
			TextView tv = new TextView(getContext());
			tv.setText(hikePathName);
			tv.setTextColor(Color.WHITE);
			tv.setLayoutParams(params);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			column.addView(tv);

			// For example, a segment value of 12340 becomes 12.34 and is shown as "12.3 km" by the
			// one-decimal format.
			float kilometer = 0.001f * segment.secondValue;

			String distanceLocation = kilometerFormat.format(kilometer);
			String location = "";
			distanceLocation += " km";

			// Without a location name, the line under the distance stays empty.
			if (ti.getLocationName() != null) {
				location = getResources().getString(R.string.from) + " " + ti.getLocationName();
			}

			location = shortenText(location, 25);

			TextView distanceLocationView = new TextView(getContext());
			distanceLocationView.setText(distanceLocation + "\n"
					+ location);
			distanceLocationView.setIncludeFontPadding(false);
			distanceLocationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			distanceLocationView.setTextColor(Color.LTGRAY);
			distanceLocationView.setLayoutParams(params);
			column.addView(distanceLocationView);

			container.addView(column);

			column.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onTripStripeTurnInstructionClicked(ti);
					}
				}
			});
		}
	}

	/**
	 * Mot 99 legs produce nothing, not even an icon; mot 102 legs show a localised cycling label
	 * and the destination name in place of line and direction texts.
	 */
	private void generatePublicTransportView(final PartialTrip parTrip,
			LinearLayout.LayoutParams columnParams) {
		if (parTrip.getMot() == 99) {
			return;
		}
		//create icon view
		generateAndAddMotIconView(parTrip);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		//create column container
		LinearLayout column = new LinearLayout(getContext());
		column.setLayoutParams(columnParams);
		column.setOrientation(LinearLayout.VERTICAL);

		column.setBackgroundColor(Color.parseColor("#9C000000"));
		column.setPadding(0, containerTopBottomPadding, columnRightPadding,
				containerTopBottomPadding);

		TextView lineDirection = new TextView(getContext());
		lineDirection.setLayoutParams(params);
		lineDirection.setTextColor(Color.WHITE);
		lineDirection.setIncludeFontPadding(false);
		lineDirection.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		String lineName = parTrip.getLineName();

		if (parTrip.getMot() == 102) {
			lineName = I18n.get("TripAction.CYCLING");
		}
		lineName = shortenText(lineName, 25);

		String arrow = "\u2192";
		String towards = parTrip.getTowardsText();
		if (parTrip.getMot() == 102) {
			towards = parTrip.getDestination().getFullName();
		}
		towards = shortenText(towards, 25);

		lineDirection.setText(lineName + "\n" + arrow + " " + towards);
		column.addView(lineDirection);

		TextView timeLocationView = new TextView(getContext());
		timeLocationView.setLayoutParams(params);
		timeLocationView.setTextColor(Color.LTGRAY);
		timeLocationView.setIncludeFontPadding(false);
		timeLocationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		String time = DateTimeHelper.getTimeString(parTrip.getDepartureStamp(),
				getContext().getString(R.string.timeformat));
		String location = parTrip.getOrigin().getFullName();
		location = shortenText(location, 25);
		timeLocationView.setText(time + " " + location);
		column.addView(timeLocationView);

		// For mot 102, a positive sum of turn-instruction distances replaces the time and origin
		// line, e.g. 400 plus 800 gives "1.2 km"; other mots keep 0 and show time and origin.
		float distance = 0;

		if (parTrip.getMot() == 102) {
			for (TurnInstruction ti : parTrip.getTurnInstructions()) {
				distance += ti.getDistance();
			}
		}

		if (distance > 0) {
			String kms = kilometerFormat.format(0.001 * distance);
			kms += " km";
			timeLocationView.setText(kms);
		}

		container.addView(column);

		column.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTripStripePartialTripClicked(parTrip);
				}
			}
		});
	}

	/**
	 * Stops auto-scroll and resets views and timestamps, so the next setTrip starts its leg
	 * indexes from an empty list.
	 */
	@Override
	public void clear() {
		scroller.removeCallbacks(scrollRunnable);
		partialTripsDepartureTimestamps.clear();
		container.removeAllViews();
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Finger down pauses auto-scrolling so it does not fight the user, and finger up restarts it
	 * after 10 seconds; other actions leave the schedule unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			scroller.removeCallbacks(scrollRunnable);
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP) {
			scroller.postDelayed(scrollRunnable,
					UPDATE_DELAY_AFTER_USER_INTERACTION);
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Called from every constructor; the container becomes the scroll view's only child, and
	 * paddings of 9 dp and 4.5 dp are converted to pixels.
	 */
	protected void init() {
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);

		containerTopBottomPadding = (int)UIHelper.convertDpToPixel(9, getContext());
		columnRightPadding = (int)UIHelper.convertDpToPixel(4.5f, getContext());
	}

	/**
	 * Does nothing, so auto-scroll starts again only after the next touch release.
	 */
	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {
		scroller.removeCallbacks(scrollRunnable);
	}

	/**
	 * Null becomes an empty string, and text of maxLength or more characters is cut to maxLength
	 * plus an ellipsis; with a limit of 18, an 18-character name still gains the ellipsis and a
	 * 20-character one loses two characters.
	 */
	protected String shortenText(String text, int maxLength) {
		if (text == null) {
			text = "";
		}
		else if (text.length() >= maxLength) {
			text = text.substring(0, maxLength) + "\u2026";
		}
		return text;
	}

	/**
	 * The listener may be null, and every click handler checks for that before calling it.
	 */
	@Override
	public void setTripStripeListener(TripStripeViewClickListener listener) {
		this.listener = listener;
	}
}
