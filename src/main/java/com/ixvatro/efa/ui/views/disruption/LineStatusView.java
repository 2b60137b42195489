/*
 * Inflates a row layout into this frame and fills its sub-views from one LineStatus: MOT icon,
 * line name, community report count, disruption note count with an icon, and a favourite star.
 * init looks up each sub-view by resource name, so an id missing from the layout leaves its field
 * null and refreshView skips that part. setLineStatus stores the item and refreshes right away. A
 * touch near the star edge (left in RTL layouts, right otherwise) goes to the
 * ToggleLineStatusListener instead of the normal touch handling.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;

/**
 * Displays a line and also indicates, if there is a disruption or community
 * report.
 */
public class LineStatusView extends FrameLayout {
	/**
	 * Stays null until setLineStatus; refreshView does nothing while it is null.
	 */
	private LineStatus lineStatus = null;
	
	private ToggleLineStatusListener toggleFavoriteListener = null;
	
	// Sub-views
	private ImageView motIcon;
	private TextView lineName;
	private TextView communityText;
	private TextView noteText;
	private ImageView noteIcon;
	private ImageView communityIcon;
	private ImageView star;
	private Bitmap emptyFavoriteImage, filledFavoriteImage;
	
	public LineStatusView(Context context) {
		super(context);
		init(R.layout.line_status_view);
	}
	public LineStatusView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}
	public LineStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.line_status_view);
	}
	public LineStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.line_status_view);
	}
	
	public LineStatus getLineStatus() {
		return lineStatus;
	}
	
	public void init(int layoutID) {
		// Clearing first lets init be called again with another layout without stacking rows.
		removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		);
		// With no parent passed, the inflated root's own layout parameters are not applied.
		View v = inflater.inflate(layoutID, null);
		addView(v);
		
		// get view references of sub-views
		int resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
		if (resID > 0)
			motIcon = (ImageView) findViewById(resID);
		resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
		if (resID > 0)
			lineName = (TextView) findViewById(resID);
		resID = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
		if (resID > 0)
			communityIcon = (ImageView) findViewById(resID);
		resID = getResources().getIdentifier("community_text", "id", getContext().getPackageName());
		if (resID > 0)
			communityText = (TextView) findViewById(resID);
		resID = getResources().getIdentifier("note_icon", "id", getContext().getPackageName());
		if (resID > 0)
			noteIcon = (ImageView) findViewById(resID);
		resID = getResources().getIdentifier("note_text", "id", getContext().getPackageName());
		if (resID > 0)
			noteText = (TextView) findViewById(resID);
		resID = getResources().getIdentifier("line_status_star", "id", getContext().getPackageName());
		if (resID > 0)
			star = (ImageView) findViewById(resID);
		
		// onTouchEvent reads the width of the filled star on every touch, so this bitmap is needed
		// for touch handling.
		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");
	}
	
	/**
	 * For example, width 480 and a star 40 wide: without RTL, a touch with x above 410 counts as a
	 * star touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// clicked on the star? 
		if ((AppConfig.getInstance().Layout_RTL && event.getX() < filledFavoriteImage.getWidth()) ||
			(!AppConfig.getInstance().Layout_RTL && event.getX() > getWidth() - filledFavoriteImage.getWidth() - 30)) 
		{
			// Inside the star area only ACTION_DOWN toggles; the later events of the gesture are
			// consumed so they do not reach the normal touch handling.
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				return true;
			if (toggleFavoriteListener != null) {
				// The view does not flip the favourite flag itself. The star image changes only
				// when refreshView runs again through setLineStatus.
				toggleFavoriteListener.onStateToggled(this, lineStatus.isFavorite());
				postInvalidate();
				return true;
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	/** Refresh view content. */
	private void refreshView() {
		if (lineStatus != null) {
			if (motIcon != null) {
				Bitmap icon = ImageHelper.getLineIcon(getContext(), lineStatus.getLine().getName(), null, lineStatus.getLine().getMotType());
				motIcon.setImageBitmap(icon);
			}
			if (lineName != null) {
				lineName.setText(lineStatus.getLine().getName());
			}
			if (communityIcon != null) {
				// A null or empty report list hides both the community icon and the community
				// text.
				if (lineStatus.getReports() != null && lineStatus.getReports().size() > 0) {
					communityIcon.setVisibility(VISIBLE);
				
					Bitmap b = ImageHelper.getBitmap(getContext(), "community_disruption");
					communityIcon.setImageBitmap(b);
				} else {
					communityIcon.setVisibility(GONE);
				}
			}
			if (communityText != null) {
				if (lineStatus.getReports() != null && lineStatus.getReports().size() > 0) {
					communityText.setVisibility(VISIBLE);
					String text;
					// In RTL layouts the count goes after the label instead of before it.
					if (AppConfig.getInstance().Layout_RTL) {
						text = I18n.get("CommunityReportsAvailableWarning") + " " + lineStatus.getReports().size();
					} else {
						text = lineStatus.getReports().size() + " " + I18n.get("CommunityReportsAvailableWarning");
					}
					communityText.setText(text);
				} else {
					communityText.setVisibility(GONE);
				}
			}
			if (noteIcon != null) {
				if (lineStatus.getNotes() != null && lineStatus.getNotes().size() > 0) {
					noteIcon.setVisibility(VISIBLE);
				
					Bitmap b = null;
					// The icon name is tried in this order: priority-specific (priority "HIGH"
					// gives "network_disruption_high"), then "network_disruption", then
					// "realtime_notify".
					Note n = Note.getMostImportantNote(lineStatus.getNotes());
					if (n != null)
						b = ImageHelper.getBitmap(getContext(), "network_disruption_" + n.getPriority().toLowerCase());
					if (b == null) {
						b = ImageHelper.getBitmap(getContext(), "network_disruption");
						if (b == null)
							b = ImageHelper.getBitmap(getContext(), "realtime_notify");
					}
					noteIcon.setImageBitmap(b);
				} else {
					noteIcon.setVisibility(GONE);
				}
			}
			if (noteText != null) {
				if (lineStatus.getNotes() != null && lineStatus.getNotes().size() > 0) {
					noteText.setVisibility(VISIBLE);
					String text;
					// A config flag decides whether the note count is put in front of the label.
					if (AppConfig.getInstance().LineStatusView_ShowNoteSize)
						text = lineStatus.getNotes().size() + " " + I18n.get("Disruptions");
					else 
						text = I18n.get("Disruptions");
					noteText.setText(text);
				} else {
					noteText.setVisibility(GONE);
				}
			}
			if (star != null) {
				if (lineStatus.isFavorite())
					star.setImageBitmap(filledFavoriteImage);
				else
					star.setImageBitmap(emptyFavoriteImage);
			}
		}
	}
	public void setLineStatus(LineStatus lineStatus) {
		this.lineStatus = lineStatus;
		refreshView();
	}
	public void setToggleFavoriteListener(ToggleLineStatusListener listener) {
		this.toggleFavoriteListener = listener;
	}
	
	/**
	 * wasFavorite is the state before the tap, not after it.
	 */
	public interface ToggleLineStatusListener {
		public void onStateToggled(LineStatusView lsv, boolean wasFavorite);
	}
}
