/*
 * Renders a Trip as a strip of coloured blocks along a time axis. Each partial trip gets one block
 * sized by its duration times pixelsPerMinute, grey blocks mark the waits between legs, and an
 * optional leading gap is measured from a reference time. Callers configure the view through the
 * setters and then call refreshView(), which rebuilds every child of the single inner LinearLayout
 * created in init(); the setters alone change nothing on screen. The time axis can run
 * horizontally or vertically, and createFrame swaps width and height so block lengths follow it.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

public class TripGraphicalView extends FrameLayout {

	/**
	 * Null until setTrip is called; refreshView then leaves the strip empty.
	 */
	private Trip trip = null;

	/**
	 * Scale from minutes to pixels along the time axis; at the default 100, a 12-minute leg
	 * becomes a 1200-pixel block.
	 */
	protected float pixelsPerMinute = 100;
	/**
	 * Milliseconds on the same clock as the origin's getRealTime(); zero or less disables the
	 * leading gap in refreshView.
	 */
	protected long refTime = 0;

	protected int timeAxisOrientation = LinearLayout.VERTICAL;
	protected int tripListAxisOrientation = LinearLayout.HORIZONTAL;

	private LinearLayout partialTripRoot;

	public TripGraphicalView(Context context) {
		super(context);
		init();
	}

	public TripGraphicalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TripGraphicalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Width is the length along the time axis and height the thickness; for a vertical axis they
	 * are swapped, so createFrame(1200, 192, c) yields a block 192 wide and 1200 tall. The layout
	 * is inflated without a parent, so its layout params are set explicitly.
	 */
	private LinearLayout createFrame(int width, int height, int color) {

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.partial_trip_frame, null);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		if (timeAxisOrientation == LinearLayout.VERTICAL) {
			root.setOrientation(LinearLayout.VERTICAL);
			params.width = height;
			params.height = width;
		}
		root.setLayoutParams(params);

		setBackgroundColor(root, color);

		root.setPadding(15, 15, 15, 15);

		return root;
	}

	/**
	 * Looks up a colour resource named "mot" plus the mode number, e.g. "mot3" for mot 3;
	 * getIdentifier returns 0 when none exists, which keeps the fixed fallback colour.
	 */
	protected int getColor(int mot) {
		int color = 0xaaff0000;

		int id = getContext().getResources().getIdentifier("mot"+mot, "color", getContext().getPackageName());
		if (id != 0) {
			color = getContext().getResources().getColor(id);
		}

		return color;
	}

	public float getPixelsPerMinute() {
		return pixelsPerMinute;
	}

	public int getTimeAxisOrientation() {
		return timeAxisOrientation;
	}

	public Trip getTrip() {
		return trip;
	}

	/**
	 * Called by every constructor; it adds the one container that refreshView later fills.
	 */
	private void init() {

		this.removeAllViews();

		partialTripRoot = new LinearLayout(getContext());
		partialTripRoot.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// The row orientation is set here and again on every refreshView(), so a later
		// setTimeAxisOrientation() takes effect on refresh.
		partialTripRoot.setOrientation(timeAxisOrientation);
		addView(partialTripRoot);

	}

	/**
	 * Children are cleared before the null check, so a null trip leaves only the padded empty
	 * container.
	 */
	public void refreshView() {

		partialTripRoot.removeAllViews();
		partialTripRoot.setOrientation(timeAxisOrientation);

		if (timeAxisOrientation == LinearLayout.VERTICAL) {
			partialTripRoot.setPadding(20, 0, 20, 0);
		} else {
			partialTripRoot.setPadding(0, 20, 0, 20);
		}

		if (trip == null) {
			return;
		}

		LinearLayout wait;
		LinearLayout frame;
		PartialTrip pt;
		Bitmap motIcon;
		ImageView iv, niv, img;
		TextView ln, direction;
		String lineName;
		int minsWait;
		int w;
		int availableLength;

		LinearLayout leading = new LinearLayout(getContext());
		int length = 0;
		// Minutes are truncated, so an origin 5.5 minutes after refTime gives 500 pixels at 100
		// pixels per minute. An origin at or before refTime gives no gap, because only positive
		// lengths are added.
		if (refTime > 0) {
			int mins = (int)((trip.getOrigin().getRealTime() - refTime) / 60000);
			length = (int)(mins * pixelsPerMinute);
		}
		if (length > 0) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(length, 192);
			if (timeAxisOrientation == LinearLayout.VERTICAL) {
				params.width = 192;
				params.height = length;
			}
			leading.setLayoutParams(params);
			partialTripRoot.addView(leading);
		}

		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			pt = trip.getPartialTrip(i);

			PartialTrip nextPT = null;
			if (i < trip.getPartialTripCount() - 1) {
				nextPT = trip.getPartialTrip(i + 1);
			}

			// Truncated to whole minutes, so a leg shorter than one minute gets a zero-length
			// block.
			int mins = (int)((pt.getArrivalStamp() - pt.getDepartureStamp()) / 60000);
			length = (int)(mins * pixelsPerMinute);

			int color = getColor(pt.getMot());
			frame = createFrame(length, 192, color);

			iv = (ImageView)frame.findViewById(R.id.mot_icon);
			motIcon = ImageHelper.getLineIcon(getContext(), pt);
			iv.setImageBitmap(motIcon);

			lineName = TripView.getLineNameAbbreviated(pt);
			ln = (TextView)frame.findViewById(R.id.line_name);
			ln.setText(lineName);

			direction = (TextView)frame.findViewById(R.id.line_towards);
			direction.setText(pt.getTowardsText());

			niv = (ImageView)frame.findViewById(R.id.alert_icon);
			// The condition and icon come from the whole trip rather than from pt, so every block
			// shows the same alert icon. The icon is hidden when it is longer than the block along
			// the time axis.
			if (trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || trip.hasReports()) {
				niv.setVisibility(View.VISIBLE);
				Bitmap noteIcon = TripView.getIconForNote(getContext(), trip.getMostImportantNote());
				niv.setImageBitmap(noteIcon);
				if (   (timeAxisOrientation == LinearLayout.HORIZONTAL && noteIcon.getWidth() > length)
					|| (timeAxisOrientation == LinearLayout.VERTICAL && noteIcon.getHeight() > length)) {
					niv.setVisibility(View.GONE);
				}
			} else {
				niv.setVisibility(View.GONE);
			}

			// Automatische Größenanpassung
			if (length < 70) {
				// Under 70 pixels every element is hidden; from 70 to 149 only the line name
				// remains. For example, a one-minute leg at 100 pixels per minute keeps just the
				// name.
				iv.setVisibility(View.GONE);
				ln.setVisibility(View.GONE);
				direction.setVisibility(View.GONE);
				niv.setVisibility(View.GONE);
			} else if (length < 150) {
				iv.setVisibility(View.GONE);
				direction.setVisibility(View.GONE);
				niv.setVisibility(View.GONE);
			}

			partialTripRoot.addView(frame);

			// Wartezeit zur nächsten Teilfahrt
			if (nextPT != null) {
				// The wait block reuses the frame layout, putting the wait bitmap into its
				// mot_icon view on a translucent grey background.
				minsWait = (int)((nextPT.getDepartureStamp() - pt.getArrivalStamp()) / 60000);
				w = (int)(minsWait * pixelsPerMinute);

				wait = createFrame(w, 192, 0x44888888);
				wait.setGravity(Gravity.CENTER);
				img = (ImageView)wait.findViewById(R.id.mot_icon);
				motIcon = ImageHelper.getBitmap(getContext(), "wait");
				img.setImageBitmap(motIcon);

				// Subtracts the preceding leg block's padding, 15 + 15 from createFrame, which
				// matches the wait block's own padding. A one-minute wait at 100 pixels per minute
				// leaves 70 pixels for the icon.
				availableLength = w - (frame.getPaddingBottom() + frame.getPaddingTop());
				if (     (timeAxisOrientation == LinearLayout.HORIZONTAL && motIcon.getWidth() > availableLength)
					  || (timeAxisOrientation == LinearLayout.VERTICAL && motIcon.getHeight() > availableLength)) {
					img.setVisibility(View.GONE);
				}

				partialTripRoot.addView(wait);
			}

		}

		postInvalidate();

	}

	protected void setBackgroundColor(LinearLayout frame, int color) {
		frame.setBackgroundResource(R.drawable.trip_view_graphical_background);
		// The background resource must be a LayerDrawable whose first layer is a GradientDrawable,
		// or these casts throw ClassCastException; only that first layer is recoloured.
		GradientDrawable background = (GradientDrawable)((LayerDrawable)frame.getBackground()).getDrawable(0);
		background.setColor(color);
	}

	/**
	 * Like the other setters, this takes effect only on the next refreshView().
	 */
	public void setPixelsPerMinute(float pixelsPerMinute) {
		this.pixelsPerMinute = pixelsPerMinute;
	}

	public void setReferenceTime(long time) {
		this.refTime = time;
	}

	public void setTimeAxisOrientation(int timeAxisOrientation) {
		// Values other than HORIZONTAL and VERTICAL are ignored; tripListAxisOrientation is always
		// set perpendicular to the time axis.
		if (timeAxisOrientation == LinearLayout.HORIZONTAL) {
			this.timeAxisOrientation = LinearLayout.HORIZONTAL;
			this.tripListAxisOrientation = LinearLayout.VERTICAL;
		} else if (timeAxisOrientation == LinearLayout.VERTICAL) {
			this.timeAxisOrientation = LinearLayout.VERTICAL;
			this.tripListAxisOrientation = LinearLayout.HORIZONTAL;
		}
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

}
