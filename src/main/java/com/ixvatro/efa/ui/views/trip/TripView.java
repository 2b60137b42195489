/*
 * Renders one trip as a row by inflating a layout, binding whichever known child views it
 * contains, and filling them from a Trip each time setTrip is called. init runs from every
 * constructor and must precede setTrip. Any child id that the layout lacks leaves its field null,
 * and refreshView then skips that section. Refreshing reads display switches from AppConfig and
 * the requested date from GlobalDataManager. It hands the ticket frame, the info button and the
 * description to pluggable customizers.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;

public class TripView extends FrameLayout {
	
	/**
	 * Line labels keep names shorter than this as they are and cut longer ones to this many
	 * characters, so "S1" stays "S1" and "RE10" becomes "RE1". The field is static and not final,
	 * so changing it affects every instance.
	 */
	public static int MAX_MOT_DESCRIPTION_LENGTH = 3;
	
	private LinearLayout realtimeDeparturesGroup;
	private ImageView realtimeDeparturesIcon;
	private TextView realtimeDeparturesText;	
	
	private TextView date;
	private LinearLayout dateGroup;
	private TextView departureTime;
	private TextView departureDelay;
	private TextView arrivalTime;
	private TextView arrivalDelay;
	private TextView duration;
	private FlowLayout lineList;
    private TextView tripDescription;
    private ImageView tripInfo;
	private LinearLayout additionalInfos;
	private LinearLayout ticketInfoFrame;
	private TextView ticketInfo;
	private TripViewIndivilualizationBuilder descriptionBuilder;
	
	/**
	 * Only matters when the trip date differs from the requested date, in which case the date is
	 * hidden instead of shown.
	 */
	public boolean hideDate = false; //set this flag to true, to not show a date that differs from the requested date
	
	/**
	 * Only matters when the trip falls on the requested date (or hideDate is set) but not on the
	 * current day.
	 */
	public boolean showDateIfTripIsNotToday = false; //set this flag to true, to show the date for trips out of today
	
	
	private Trip trip = null;
	
	/**
	 * Copied from AppConfig once in init, so later config changes reach this view only when init
	 * runs again.
	 */
	private String displayType;
	
	/**
	 * Replaces both time texts with a placeholder, while the delay texts are still filled.
	 */
	public boolean dontShowDepartureArrival = false;

	/**
	 * The icon is looked up from the full line name, the line's net and the mode of transport,
	 * while the label is the abbreviated name. pt.getLine() is dereferenced, so the partial trip
	 * needs a line.
	 */
	public static ImageWithNameView getImageWithNameView(Context context,
			PartialTrip pt) {
		String lineName = getLineNameAbbreviated(pt);
		ImageWithNameView lv = new ImageWithNameView(context);
		lv.setLine(ImageHelper.getLineIcon(context, pt.getLineName(),pt.getLine().getNet(), pt.getMot()), lineName);
		return lv;
	}

	/**
	 * Returns an empty label for a null line name or for cycle trips.
	 */
	public static String getLineNameAbbreviated(PartialTrip pt ) {
		String lineName = "";
		if (pt.getLineName() != null && pt.isCycleTrip() == false) {
			if (pt.getLineName().length() < MAX_MOT_DESCRIPTION_LENGTH)
				lineName = pt.getLineName();
			else
				lineName = pt.getLineName().substring(0,
						MAX_MOT_DESCRIPTION_LENGTH);
			
		}

		return lineName;
	}

	public TripView(Context context) {
		super(context);
		init(R.layout.trip_view);
	}

    /**
     * Lets callers supply their own layout, which may omit any of the ids looked up in init.
     */
    public TripView(Context context,int tripViewLayoutID) {
        super(context);
        init(tripViewLayoutID);
	}
	
	public TripView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		init(R.layout.trip_view);
	}
	
	public TripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.trip_view);
	}

	public Trip getTrip() {
		return trip; 
	}
	
	/**
	 * Can be called again to swap layouts, because existing children are removed first. Each child
	 * is located by resource name, and getIdentifier returns 0 for an unknown name, which leaves
	 * the field null. The casts assume each id sits on a view of the declared type.
	 */
	public void init(int layoutID) {
		
		displayType = AppConfig.getInstance().Trips_DisplayType;
		
		this.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the root's layout_* attributes are not applied before
		// it is added here.
		View v = inflater.inflate(layoutID, null);
		this.addView(v);

		int resID = getResources().getIdentifier("trip_view_date", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.date = (TextView) v.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_date_group", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.dateGroup= (LinearLayout) v.findViewById(resID);	
		

		resID = getResources().getIdentifier("trip_view_departure_time", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.departureTime = (TextView) v.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_departure_delay", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.departureDelay = (TextView) v.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_arrival_time", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.arrivalTime = (TextView) v.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_arrival_delay", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.arrivalDelay = (TextView) v.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_duration", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.duration = (TextView) v.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_lines_group", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.lineList = (FlowLayout) v.findViewById(resID);

		resID = getResources().getIdentifier("trip_description", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.tripDescription = (TextView) v.findViewById(resID);
		
        resID = getResources().getIdentifier("trip_view_info_button", "id",
                getContext().getPackageName());
        if (resID > 0)
            this.tripInfo = (ImageView) v.findViewById(resID);
		
		resID = getResources().getIdentifier("realtime_departures_available_group", "id",
				getContext().getPackageName());
		// Searching from this view reaches the same tree as v, since v is its only child.
		if (resID > 0)
			this.realtimeDeparturesGroup = (LinearLayout) this.findViewById(resID);
		

		resID = getResources().getIdentifier("realtime_departures_icon", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.realtimeDeparturesIcon = (ImageView) this.findViewById(resID);
		
		
		resID = getResources().getIdentifier("realtime_departures_text", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.realtimeDeparturesText = (TextView) this.findViewById(resID);		
		
		resID = getResources().getIdentifier("trip_view_additional_infos_group", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.additionalInfos = (LinearLayout) v.findViewById(resID);
			
		resID = getResources().getIdentifier("trip_view_ticket_frame", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.ticketInfoFrame = (LinearLayout) v.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_ticket", "id",
				getContext().getPackageName());
		if (resID > 0)
			this.ticketInfo = (TextView) v.findViewById(resID);			
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Grey overlay while pressed or dragged; any other action, such as up or cancel, clears
		// it, as does a touch that this view does not take.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			// A translucent grey with alpha 0x44.
			this.setBackgroundColor(0x44888888);
		} else
			this.setBackgroundColor(0);
		boolean handled = super.onTouchEvent(event);
		if (!handled)
			this.setBackgroundColor(0);
		this.postInvalidate();
		return handled;
	}
	
	/**
	 * With no trip it only requests a layout, so any previously filled texts remain. Otherwise
	 * each non-null section is rewritten from the trip.
	 */
	private void refreshView() {
		
		if (this.trip == null) {
			this.requestLayout();
			return;
		}
		
		if (dateGroup != null)
		{
			// The date is shown when the trip's date differs from the requested date, unless
			// hideDate is set. For example, a request for today and a trip tomorrow show the date.
			// When the dates match, it is shown only if showDateIfTripIsNotToday is set and the
			// trip is not today.
			Long currentTime = System.currentTimeMillis();
			
			String currentDate = DateTimeHelper.getDateString(currentTime,
					getContext().getString(R.string.dateformat),false);
			

			Long requestedTime = (Long) GlobalDataManager.getInstance().getGlobalValue(
					"DateTime");
			
			// A missing or non-positive requested time falls back to now.
			if (requestedTime == null || requestedTime <= 0)
				requestedTime = System.currentTimeMillis();
			String requestedDate = DateTimeHelper.getDateString(requestedTime,
					getContext().getString(R.string.dateformat),false);
			
			String tripDate = DateTimeHelper.getDateString(
					trip.getRealtimeDepartureStamp(),
					getContext().getString(R.string.dateformat),false);
			
			if (requestedDate.equals(tripDate) || hideDate)
				if (!currentDate.equals(tripDate) && showDateIfTripIsNotToday)
				{
					dateGroup.setVisibility(View.VISIBLE);
					date.setText(tripDate);
				}
				else
					dateGroup.setVisibility(View.GONE);
			else
			{
				dateGroup.setVisibility(View.VISIBLE);
				date.setText(tripDate);
			}
		}
		
		if (this.departureTime != null) {
			String time = DateTimeHelper.getTimeString(
					trip.getRealtimeDepartureStamp(),
					getContext().getString(R.string.timeformat));
			// In DelayOnly modes the planned time is shown, so the delay column carries the
			// difference.
			if (this.displayType != null && this.displayType.startsWith("DelayOnly"))
				time = DateTimeHelper.getTimeString(
						trip.getPlannedDepartureStamp(),
						getContext().getString(R.string.timeformat));
			
			if(dontShowDepartureArrival)
				this.departureTime.setText(" --:-- ");
			else
				this.departureTime.setText(time);
		}
		
		if (this.departureDelay != null) {
			
			// Assumes the trip has at least one partial trip. Delay is shown for
			// realtime-monitored legs, or for individual transport whose departure moved from the
			// plan.
			PartialTrip first = trip.getPartialTrip(0);
			
			if (first.isRealtimeMonitored() ||
					(first.isIndividualTransport() && first.getDepartureStamp() !=  first.getPlannedDepartureStamp()))
			{
				// Milliseconds become whole minutes by integer division, truncating toward zero.
				// For example, 150000 gives 2 and -90000 gives -1. A delay of zero prints "+0" and
				// is coloured green.
				int delay = (int) ((trip.getOrigin()
						.getRealTime() - trip.getOrigin().getPlannedTime()) / 60000);
				String delayStr;
				if (delay >= 0)
					delayStr = "+" + delay;
				else
					delayStr = delay + "";

				int green = 0xff00aa00;
				int i = delay <= 0 ? green : Color.RED;

				departureDelay.setTextColor(i);
				departureDelay.setText(delayStr);
				
				// Recolours the time text only for a positive delay.
				if (AppConfig.getInstance().TripView_ShowDelayWithFontColorChange)
				{
					if (delay > 0)
						this.departureTime.setTextColor(this.getResources().getColor(R.color.tripview_delay_color));
				}
			}
			else
			{
			    departureDelay.setText("");
			}
			 
		}
			
		if (this.arrivalTime != null) {
			String time = DateTimeHelper.getTimeString(
					trip.getRealtimeArrivalStamp(),
					getContext().getString(R.string.timeformat));
			if (this.displayType != null && this.displayType.startsWith("DelayOnly"))
				time = DateTimeHelper.getTimeString(
						trip.getPlannedArrivalStamp(),
						getContext().getString(R.string.timeformat));
			if(dontShowDepartureArrival)
				this.arrivalTime.setText(" --:-- ");
			else
				this.arrivalTime.setText(time);
		}
		if (this.arrivalDelay != null) {

			// Uses the last partial trip and applies the same rules as the departure side.
			PartialTrip last = trip.getPartialTrip(trip.getPartialTripCount() - 1);

			if (last.isRealtimeMonitored()
							|| (last.isIndividualTransport() && last
									.getArrivalStamp() != last.getPlannedArrivalStamp())) {

				int delay = (int) ((trip.getDestination().getRealTime() - trip
						.getDestination().getPlannedTime()) / 60000);

				String delayStr;
				if (delay >= 0)
					delayStr = "+" + delay;
				else
					delayStr = delay + "";

				int green = 0xff00aa00;
				int i = delay <= 0 ? green : Color.RED;

				arrivalDelay.setTextColor(i);
				arrivalDelay.setText(delayStr);
				
				if (AppConfig.getInstance().TripView_ShowDelayWithFontColorChange)
				{
					if (delay > 0)
						this.arrivalTime.setTextColor(this.getResources().getColor(R.color.tripview_delay_color));
				}
			}
            else
            {
                arrivalDelay.setText("");
            }
				
		}
		
		if (this.duration != null) {
			
			// With just numbers the bare value is shown; otherwise the full duration string is
			// shown in parentheses.
			if(AppConfig.getInstance().TripView_ShowDurationWithJustNumbers)
			{	
				String duration = DateTimeHelper.getDurationStringJustNumbers(trip.getRealtimeDepartureStamp(),
						trip.getRealtimeArrivalStamp());
				this.duration.setText("" + duration);
			}
			else
			{	
				String duration = DateTimeHelper.getDurationString(
						trip.getRealtimeDepartureStamp(),
						trip.getRealtimeArrivalStamp(), false);
				this.duration.setText("(" + duration + ")");
			}
		}

		if (this.lineList != null) {

			// Rebuilt from scratch on each refresh, so badges from a previous trip do not
			// accumulate.
			this.lineList.removeAllViews();
			
			if (AppConfig.getInstance().Layout_RTL)
			{
				// Right-to-left adds legs in reverse and drops every leg whose mode of transport
				// is 96 to 99.
				for(int i = trip.getPartialTripCount()-1;i>=0;i--)
				{
					PartialTrip pt = trip.getPartialTrip(i);	
					
					
					if(pt.getMot()<96 || pt.getMot()>99) //do not display walking icons
						lineList.addView(getImageWithNameView(getContext(), pt));
				}				
			}
			else
			{	
				for(int i = 0;i<trip.getPartialTripCount();i++)
				{
					PartialTrip pt = trip.getPartialTrip(i);
	
					// Left-to-right drops modes 96 to 99 for middle legs, but the first and last
					// legs keep mode 99 because their limit is 98. For example, a first leg with
					// mode 99 is shown, while a middle leg with 99 is not.
					int maxMOT = 99;
					if (i==0 || i==trip.getPartialTripCount()-1)
						maxMOT = 98;
					
					if(pt.getMot()<96 || pt.getMot()>maxMOT) //do not display walking icons
					{	
						
						// A final leg with mode 107 in a multi-leg trip gets its line tagged
						// "arrival", and a Line is created if it had none. This changes the Trip
						// object itself.
						if (trip.getPartialTripCount() > 1 && pt.getMot() == 107 
								&& i == trip.getPartialTripCount()-1) //last walk
						{
						if(pt.getLine()!=null)
						
							pt.getLine().setTag("arrival");
							
						else
						{	
							Line ln = new Line();
							ln.setTag("arrival");
							pt.setLine(ln);							
						}	
					}		
						
						lineList.addView(getImageWithNameView(getContext(), pt));
					}
				}
			}			
		}
		
		if (realtimeDeparturesGroup != null)
		{
			// The icon and text views are assumed to exist whenever the group does.
			if (trip.hasNextRealtimeDepartures()) {
					realtimeDeparturesGroup.setVisibility(View.VISIBLE);
					Bitmap bm = ImageHelper.getBitmap(getContext(), "realtime_departures");				
					realtimeDeparturesIcon.setImageBitmap(bm);	
					realtimeDeparturesText.setText(I18n.get("NextDeparturesAvailable"));
			}
			else
			{
				realtimeDeparturesGroup.setVisibility(View.GONE);
			}
		}	
		
		if (AppConfig.getInstance().TripView_ShowCustomRealtimeIcon && realtimeDeparturesIcon!=null)
		{
			// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
			if( trip.isRealTimeMonitored() )
			{
				realtimeDeparturesIcon.setVisibility(View.VISIBLE);
			}
			else 
				realtimeDeparturesIcon.setVisibility(View.INVISIBLE);
		}
		
		if (additionalInfos != null)
		{
			// At most one warning badge is added, and its icon comes from the most important note.
			this.additionalInfos.removeAllViews();

			boolean hideNotifications = AppConfig.getInstance().TripOverview_HideNotifications;
			
			if (!hideNotifications && (trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || trip.hasReports())) {
				Note n = trip.getMostImportantNote();
				
				Bitmap b = getIconForNote(getContext(), n); 
				String hintsAvailableText = I18n.get("HintsAvailableWarning");
				ImageWithNameView iv = new ImageWithNameView(getContext());
				iv.setLine(b,hintsAvailableText);
				
				if (AppConfig.getInstance().Layout_RTL)		
				{
					// In right-to-left layouts the badge is aligned to the right.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT
							, LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
					
					iv.setLayoutParams(params);
				}
					
				this.additionalInfos.addView(iv);

			}
		}
		
		// A layout with the ticket frame uses the configured customizer, and the plain ticket text
		// is then ignored.
		if (ticketInfoFrame != null)
		{
		    AppConfig.getInstance().Ticketing_Customizer.refreshTicketInfo(ticketInfoFrame, this.trip);
		}
		else if (this.ticketInfo!=null)
		{
			refreshTicketInfo();
		}
		
		// The builder gets this view and only runs when both it and the description view exist.
		// Setting a builder after setTrip takes effect on the next setTrip.
		if (this.tripDescription != null && this.descriptionBuilder != null)
		{
			this.descriptionBuilder.setTripDescription(this);
		}

		if (this.tripInfo != null)
		{
		    AppConfig.getInstance().TripView_Customizer.refreshTripInfo(tripInfo,trip,getContext());
		}
		
		this.requestLayout();

	}

	/**
	 * Tries a bitmap named after the note's priority in lower case, then the generic disruption
	 * icon, then the realtime one. It returns null if none of them exist.
	 */
	public static Bitmap getIconForNote(Context context, Note n) {
		Bitmap b = null;
		
		if (n != null && n.getPriority()!=null)
			b = ImageHelper.getBitmap(context, "network_disruption_"+n.getPriority().toLowerCase());
		
		if (b==null)
		{
			b = ImageHelper.getBitmap(context, "network_disruption");
			if (b == null)
				b = ImageHelper.getBitmap(context, "realtime_notify");
		}
		
		return b;
	}
	
	/**
	 * Only the first ticket is shown. A negative fare blanks the text but leaves the view visible.
	 */
	protected void refreshTicketInfo() {
		this.ticketInfo.setVisibility(View.VISIBLE);
		final boolean showTicketsUnitName = AppConfig.getInstance().TripView_ShowTicketsUnitName;

		if (trip.getTickets().size() > 0)
        {
			Ticket ticket = (Ticket) trip.getTickets().get(0);
			if (ticket.getFare() >= 0)
			{
				if(showTicketsUnitName)
				{
					// With units "Zone A" the text becomes "Zone A / " followed by the fare.
					// Without units it is just the fare. The two trailing spaces separate the text
					// from the cart drawable.
					String txt = ticket.getUnits();
					if (txt == null)
						txt = "";
					if (txt.length()>0)
						txt+=" / ";
					
					txt+=ticket.getFormattedFare()+"  ";
					
					this.ticketInfo.setText(txt);
				}
				else
					this.ticketInfo.setText(ticket.getFormattedFare()+"  ");
				
				if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) //show shopping cart image 
					ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0 , 0, R.drawable.tripview_shopping_cart, 0);
					
			}

			else
				this.ticketInfo.setText("");
        }
		
		else if (!trip.isIndividualTransportTrip() && trip.getTickets().size() == 0  
				&& AppConfig.getInstance().TripView_ShowShoppingCartIcon) //show text that no tickets available
		{
			this.ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
			ticketInfo.setText(ticketInfo.getText()+"  ");
			ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0 , 0, R.drawable.tripview_no_shopping_cart, 0);
		}
		else {
			this.ticketInfo.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Expects the layout to contain the description view. Null or empty text hides it.
	 */
	public void setDescription(String text) {
		if (text == null || text.length() == 0) {
			this.tripDescription.setVisibility(View.GONE);
		} else {
			this.tripDescription.setText(text);
			this.tripDescription.setVisibility(View.VISIBLE);
		}
	}

	
	public void setDescriptionBuilder(TripViewIndivilualizationBuilder descriptionBuilder) {
    	this.descriptionBuilder = descriptionBuilder;
    }
	
	/**
	 * Implementations receive the TripView and decide the description during each refresh.
	 */
	public interface TripViewIndivilualizationBuilder {
		public void setTripDescription(View tripViewInstance);
	}
	
	/**
	 * The only public path that triggers a refresh, so changes to flags take effect on the next
	 * call.
	 */
	public void setTrip(Trip trip) {
		this.trip = trip;
    	this.refreshView();
    }
	
}
