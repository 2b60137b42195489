/*
 * Builds one row of a trip itinerary and fills it from a TripEvent. generateFromTrip turns a Trip
 * into an ordered list of these rows and marks the first and last so the progress line can be
 * drawn. init inflates a layout and looks up each child by resource name. A field stays null when
 * the layout lacks that id, so every later block checks its view before using it. setTripEvent and
 * most setters store a value and then call refreshView, which recomputes the visibility, text,
 * colors and icons of every present child from the event, the flags and settings in the AppConfig
 * singleton.
 */
package com.ixvatro.efa.ui.views.trip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TripEventView extends FrameLayout {
	
	
	public static final int EVENT_TYPE_WAIT = 0;
	public static final int EVENT_TYPE_WALK = 1;
	public static final int EVENT_TYPE_ENTER_VEHICLE = 2;
	public static final int EVENT_TYPE_EXIT_VEHICLE = 3;
	public static final int EVENT_TYPE_TURN_INSTRUCTION = 4;
	public static final int EVENT_TYPE_CONNECTION_INFO = 5;

	/**
	 * Expand state, written by setChildEventsShown and returned by areChildEventsShown.
	 */
	private boolean areChildEventsShown = false;
	
	private TextView absoluteTime;
	
	private TextView date;
	
	private TextView towardsLabel;
	
	private Button bookingButton;
	
	private TextView delay;
	
	/**
	 * Passed to the progress indicator as "near user" on the next refreshView; setClosestToUser
	 * does not refresh by itself.
	 */
	private boolean isClosestToUser = false;
	
	private ImageView motIcon;
	
	private ImageView notesIcon;
	
	private TextView notesText;
	/**
	 * True only when exactly one note reaches Note.MINIMUM_ALERT_PRIORITY and that note has no
	 * links. refreshView then shows that note's header instead of the generic hint text.
	 * Recomputed in setTripEvent before each refresh.
	 */
	private boolean showNoteInline;
	
	private ImageView communityIcon;
	
	private TextView communityText;
	
	private ImageView actionIcon;
	
	/**
	 * First and last flags decide whether the progress indicator draws its lead-in and lead-out
	 * segments.
	 */
	private boolean isFirstTripEvent = false;
	
	private boolean isLastTripEvent = false;
	
	
	/**
	 * Chosen once in init from the TripEvents_DisplayType setting. An unrecognised string leaves
	 * it null, so none of the display-type branches in refreshView match.
	 */
	private TripEventDisplayType displayType;
	
	/**
	 * Passed to the progress indicator through setMajorEvent; defaults to true until
	 * setIsMajorEvent changes it.
	 */
	private boolean isMajorEvent = true;
	
	private TextView actionName;
	
	private TextView locationName;
	
	private TextView lineName;
	
	private LinearLayout realtimeDeparturesGroup;
	private ImageView realtimeDeparturesIcon;
	private TextView realtimeDeparturesLabel;	
	private TextView realtimeDeparturesText;
	
	private LinearLayout propertyIconContainer;

	
	private TextView relativeTime;
	
	private FlowLayout mainTextFlow;
	
	private TextView priceText;
	
	private ImageView realtimeIcon;
	
	private TextView realtimeText;
	
	private TextView towards;
	
	private TextView distance;
	
	private ProgressIndicatorVertical progressIndicator;
	
	/**
	 * Fill percentage for the progress indicator; stays -1 until setProgressOfTripEvent is called.
	 */
	private int progress = -1;
	
	/**
	 * Attribute names copied from the trips customizer in init. Each one that the event carries
	 * becomes an icon named "<property>_<value>" in propertyIconContainer.
	 */
	private final ArrayList<String> propertiesToShowIconsFor = new ArrayList<String>();
	
	private boolean showSeparator = true;
	
	/**
	 * Creates one view per TripEvent that TripEvent.generateFromTrip(trip, false) returns, in that
	 * order. Each view gets an action icon picked by the event's action, and the first and last
	 * views are flagged. Each setter call refreshes the view again. An empty trip gives an empty
	 * list and sets no flags.
	 */
	public static ArrayList<TripEventView> generateFromTrip(Context context, Trip trip) {
		ArrayList<TripEventView> events = new ArrayList<TripEventView>();
		for(TripEvent tripEvent : TripEvent.generateFromTrip(trip, false)) {
			TripEventView tev = new TripEventView(context);
			tev.setTripEvent(tripEvent);
			
			// The action is a single value, so at most one of these lookups applies. When the
			// bitmap is missing, the layout's own action icon is left unchanged.
			if (tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_97) {
				Bitmap b = ImageHelper.getBitmap(context, "mot97");
				if(b != null) {
					tev.setActionIcon(b);
				}
			}
			if (tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_98) {
				Bitmap b = ImageHelper.getBitmap(context, "mot98");
				if(b != null) {
					tev.setActionIcon(b);
				}
			}
			if (tripEvent.getAction() == TripEvent.Action.WALK || tripEvent.getAction() == TripEvent.Action.WALK_PT) {
				Bitmap b = ImageHelper.getBitmap(context, "mot100");
				if(b != null) {
					tev.setActionIcon(b);
				}
			}
			else if (tripEvent.getAction() == TripEvent.Action.PARK) {
				Bitmap b = ImageHelper.getBitmap(context, "mot104");
				if(b != null) {
					tev.setActionIcon(b);
				}
			}
			else if (tripEvent.getAction() == TripEvent.Action.DRIVING) {
				Bitmap b = ImageHelper.getBitmap(context, "mot106");
				if(b != null) {
					tev.setActionIcon(b);
				}
			}
			else if (tripEvent.getAction() == TripEvent.Action.CYCLING) {
				Bitmap b = ImageHelper.getBitmap(context, "mot107");
				if(b != null) {
					tev.setActionIcon(b);
				}
			}
			
			// The list is checked before adding, so a size of 0 means this view becomes index 0.
			if(events.size() == 0) {
				tev.setIsFirstTripEvent(true);
			}
			events.add(tev);
		}
		// Flagged after the loop because only then is the last element known. A one-event trip
		// gets both the first and the last flag.
		if(events.size() > 0) {
			TripEventView last = events.get(events.size()-1);
			last.setIsLastTripEvent(true);
		}
		return events;
	}
	
	
	/**
	 * The default layout is used here; the next constructor lets a caller pass another layout,
	 * whose children are matched by id name in init.
	 */
	public TripEventView(Context context) {
		super(context);
		init(R.layout.trip_event_view);
	}
	
	public TripEventView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}
	
	public TripEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.trip_event_view);
	}

	public TripEventView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.trip_event_view);
	}
	
	public boolean areChildEventsShown() {
		return areChildEventsShown;
	}
	
	/**
	 * Picks a localized label, preferring the most specific key. For action "X" and mot 5, it
	 * tries "TripAction.5.X.WithLocation" (only when the event's location has a name), then
	 * "TripAction.5.X", then "TripAction.X.WithLocation" under the same location condition, and
	 * finally "TripAction.X". A tripEvent must be set, because the location checks read it.
	 */
	protected String getActionName(final String action, final int mot) {
		String key = "TripAction."+mot+"."+action;
		String actionName;
		if(I18n.has(key+".WithLocation") && getTripEvent().getLocation() != null && getTripEvent().getLocation().getName() != null) {
			actionName = I18n.get(key+".WithLocation");
		}
		else if(I18n.has(key)) {
			actionName = I18n.get(key);
		}
		else {
			key = "TripAction."+action;
			if(I18n.has(key+".WithLocation") && getTripEvent().getLocation() != null && getTripEvent().getLocation().getName() != null) {
				actionName = I18n.get(key+".WithLocation");
			}
			else {
				actionName = I18n.get(key);
			}
		}
		return actionName;
	}
	
	/**
	 * Returns the live list, so changes made by a caller take effect on the next refreshView.
	 */
	public ArrayList<String> getPropertiesToShowIconsFor() {
		return propertiesToShowIconsFor;
	}
	
	/**
	 * Null until setTripEvent is called; refreshView does nothing while it is null.
	 */
	private TripEvent tripEvent = null;
	public TripEvent getTripEvent() {
		return tripEvent;
	}
	
	public static enum TripEventDisplayType {
		DELAY_ONLY, DELAY_ONLY_COLORED, MARK_AND_COLOR_MONITORED_TRIPS, ONLY_MARK_MONITORED_TRIPS, STANDARD, MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED
	}
	
	/**
	 * Builds the view tree and resolves the child fields. It has to run before any refresh, and
	 * each constructor calls it.
	 */
	public void init(int layoutID) {
		
		String displayType = AppConfig.getInstance().TripEvents_DisplayType;
		// A missing setting or "Standard" both give STANDARD.
		if(displayType == null || displayType.equals("Standard")) {
			this.displayType = TripEventDisplayType.STANDARD;
		}
		else if(displayType.equals("DelayOnly")) {
			this.displayType = TripEventDisplayType.DELAY_ONLY;
		}
		else if(displayType.equals("DelayOnlyWithColor")) {
			this.displayType = TripEventDisplayType.DELAY_ONLY_COLORED;
		}
		else if(displayType.equals("MarkAndColorMonitoredTrips")) {
			this.displayType = TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS;
		}
		else if(displayType.equals("OnlyMarkMonitoredTrips")) {
			this.displayType = TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS;
		}
		else if(displayType.equals("MarkMonitoredTripsWithRealAndPlanned")) {
			this.displayType = TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED;
		}
		
		
		getPropertiesToShowIconsFor().addAll(AppConfig.getInstance().Trips_Customizer.getPropertiesToShowIconsFor());
		
		
		// Clears earlier children before inflating. Inflating without a parent means the root's
		// XML layout attributes are not applied, so addView gives it default FrameLayout
		// parameters.
		removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(layoutID, null);
		addView(v);
		
		
		// getIdentifier returns 0 when the layout package has no such id. The matching field then
		// stays null, and refreshView skips that child.
		int resID = getResources().getIdentifier("progress_indicator", "id", getContext().getPackageName());
		if(resID > 0) {
			progressIndicator = (ProgressIndicatorVertical)findViewById(resID);
		}
		
		resID = getResources().getIdentifier("event_date", "id", getContext().getPackageName());
		if(resID > 0) {
			date = (TextView)v.findViewById(resID);
		}
		
		resID = getResources().getIdentifier("absolute_time", "id", getContext().getPackageName());
		if(resID > 0) {
			absoluteTime = (TextView)findViewById(resID); 
		}
			
		resID = getResources().getIdentifier("delay", "id", getContext().getPackageName());
		if(resID > 0) {
			delay = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("relative_time", "id", getContext().getPackageName());
		if(resID > 0) {
			relativeTime = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("event_group", "id", getContext().getPackageName());
		if(resID > 0) {
			mainTextFlow = (FlowLayout)findViewById(resID); 
		}
	
		resID = getResources().getIdentifier("action_icon", "id", getContext().getPackageName());
		if(resID > 0) {
			actionIcon = (ImageView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("action_name", "id", getContext().getPackageName());
		if(resID > 0) {
			actionName = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("location_name", "id", getContext().getPackageName());
		if(resID > 0) {
			locationName = (TextView)findViewById(resID); 
		}

		resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
		if(resID > 0) {
			motIcon = (ImageView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
		if(resID > 0) {
			lineName = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("towards_label", "id", getContext().getPackageName());
		if(resID > 0) {
			towardsLabel = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("towards", "id", getContext().getPackageName());
		if(resID > 0) {
			towards = (TextView)findViewById(resID); 
		}
		
		
		resID = getResources().getIdentifier("distance", "id", getContext().getPackageName());
		if(resID > 0) {
			distance = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("price_text", "id", getContext().getPackageName());
		if(resID > 0) {
			priceText = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("realtime_icon", "id", getContext().getPackageName());
		if(resID > 0) {
			realtimeIcon  = (ImageView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("realtime_notify_text", "id", getContext().getPackageName());
		if(resID > 0) {
			realtimeText  = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("realtime_next_departures", "id", getContext().getPackageName());
		if(resID > 0) {
			realtimeDeparturesGroup  = (LinearLayout)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
		if(resID > 0) {
			realtimeDeparturesIcon  = (ImageView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("realtime_departures_label", "id", getContext().getPackageName());
		if(resID > 0) {
			realtimeDeparturesLabel  = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
		if(resID > 0) {
			realtimeDeparturesText  = (TextView)findViewById(resID); 
		}

		
		resID = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
		if(resID > 0) {
			communityIcon  = (ImageView)findViewById(resID); 
		}
		
		
		resID = getResources().getIdentifier("community_notify_text", "id", getContext().getPackageName());
		if(resID > 0) {
			communityText  = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("notes_icon", "id", getContext().getPackageName());
		if(resID > 0) {
			notesIcon  = (ImageView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("notes_notify_text", "id", getContext().getPackageName());
		if(resID > 0) {
			notesText  = (TextView)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("event_property_icon_container", "id", getContext().getPackageName());
		if(resID > 0) {
			propertyIconContainer = (LinearLayout)findViewById(resID); 
		}
		
		resID = getResources().getIdentifier("booking_link", "id", getContext().getPackageName());
		if(resID > 0) {
			bookingButton = (Button)findViewById(resID);
		}
		
		// Resolved by a compiled id, unlike the name lookups above; findViewById returns null when
		// the inflated layout has no separator.
		separator = (ImageView)findViewById(R.id.separator);
		
	}
	
	public boolean isClosestToUser() {
		return isClosestToUser;
	}
	
	public boolean isShowNoteInline() {
		return showNoteInline;
	}
	
	/**
	 * Shows the next real-time departures only when the event's mot is below 96 and a departures
	 * list exists; otherwise the whole group is hidden. refreshView calls this only when
	 * realtimeDeparturesGroup is present.
	 */
	protected void refreshNextRealtimeDepartures() {

		if(getTripEvent().getMot() < 96 && getTripEvent().getNextRealtimeDepartures() != null) {

			realtimeDeparturesGroup.setVisibility(View.VISIBLE);	
			
			if(getTripEvent().getNextRealtimeDepartures().size() > 0) {
				realtimeDeparturesIcon.setVisibility(View.VISIBLE);	
				realtimeDeparturesText.setVisibility(View.VISIBLE);	
				
				if(realtimeDeparturesIcon != null)
					realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_departures"));
				
				// Every time string in this block uses the app's R.string.timeformat pattern.
				final String timeFormat = getContext().getString(R.string.timeformat);
				
				// LABEL
				String s = I18n.get("RealtimeDeparturesPattern");
				// "<time>" in the label pattern is replaced by the time when the departures were
				// requested, not by a departure time.
				String time = DateTimeHelper.getTimeString(getTripEvent().getNextRealtimeDeparturesRequestStamp(), true, timeFormat);
				s = s.replaceAll("<time>", time);
				realtimeDeparturesLabel.setText(s);
				
				s = "";
				// Joins the departure times with ", " and no trailing separator. For example,
				// three stamps give "t1, t2, t3", each formatted with timeFormat.
				for(int i = 0; i < getTripEvent().getNextRealtimeDepartures().size(); i++) {
					long l = getTripEvent().getNextRealtimeDepartures().get(i);
					s += DateTimeHelper.getTimeString(l, timeFormat);
					if(i < getTripEvent().getNextRealtimeDepartures().size()-1) {
						s += ", ";
					}
				}
				realtimeDeparturesText.setText(s);
				
				// The disclaimer dialog is wired only when its text key exists in I18n.
				if(I18n.has("NextDeparturesDisclaimerText")) {
					
					realtimeDeparturesGroup.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
						    // 1. Instantiate an AlertDialog.Builder with its constructor
							final Context context = getContext();
						    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
						    // 2. Chain together various setter methods to set the dialog characteristics
						    builder.setTitle(I18n.get("NextDeparturesDisclaimer"));
						    builder.setMessage(I18n.get("NextDeparturesDisclaimerText"));
						    builder.setNeutralButton(I18n.get("Close"), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The neutral button just cancels the dialog; no other action
									// follows.
									dialog.cancel();
								}
								
							});
	
						    // 3. Get the AlertDialog from create()
						    AlertDialog dialog = builder.create();
	
						    dialog.show();
							
						}
					});
				}
				
			}
			else {
				// An empty (but non-null) list keeps the group visible and shows the no-data text
				// in the label in place of the times.
				realtimeDeparturesIcon.setVisibility(View.GONE);	
				realtimeDeparturesText.setVisibility(View.GONE);	
				realtimeDeparturesLabel.setText(I18n.get("NextDeparturesNoData"));
			}
			
		}
		else {
			realtimeDeparturesGroup.setVisibility(View.GONE);		
		}
		
	}
	
	/**
	 * Recomputes every child from the current event, flags and config in a fixed order. Each block
	 * decides its own visibility, so repeated calls leave the view consistent. Nothing happens
	 * until a trip event is set.
	 */
	private void refreshView() {
		if(getTripEvent() != null) {
			
			// The real-time value is used only for monitored events outside the delay-only modes.
			// Delay-only modes keep the planned time and show the difference in the delay view. A
			// value of -1 means no time and hides the time-based views below.
			long time = getTripEvent().getTime();
			if(!getTripEvent().isRealtimeMonitored() || displayType == TripEventDisplayType.DELAY_ONLY || displayType == TripEventDisplayType.DELAY_ONLY_COLORED) {
				time = getTripEvent().getPlannedTime();
			}

			// Wort-Wrap immer neu berechnen, deswegen Views umhängen und ins root verschieben!
			if(mainTextFlow != null) {
				// Clears wrapped copies from earlier refreshes, because the location, line and
				// direction blocks below add them again on every call.
				mainTextFlow.removeClonedViews();
			}
			
			if(date != null) {
				// The reference date is the global "DateTime" value, or now when it is missing or
				// not positive. The event's date is shown only when it differs, for example when a
				// trip requested for one day has an event after midnight.
				Long requestedTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if(requestedTime == null || requestedTime <= 0) {
					requestedTime = System.currentTimeMillis();
				}
				final String requestedDate = DateTimeHelper.getDateString(requestedTime, getContext().getString(R.string.dateformat), false);
				final String eventDate = DateTimeHelper.getDateString(time, getContext().getString(R.string.dateformat), false);
				
				if(time == -1 || requestedDate.equals(eventDate)) {
					date.setVisibility(View.GONE);
				}
				else {
					date.setVisibility(View.VISIBLE);
					date.setText(eventDate);
				}
			}
			
			// The first row draws no line coming in and the last row no line going out, so the
			// chain of rows forms one continuous line.
			if(progressIndicator != null) {
				if(isFirstTripEvent) {
					progressIndicator.setDrawLeadIn(false);
				}
				else {
					progressIndicator.setDrawLeadIn(true);
				}
				if(isLastTripEvent) {
					progressIndicator.setDrawLeadOut(false);
				}
				else {
					progressIndicator.setDrawLeadOut(true);
				}
				progressIndicator.setMajorEvent(isMajorEvent);
				progressIndicator.setNearUser(isClosestToUser);
				progressIndicator.setPercentageFilled(progress);
			}
			
			// Hidden by default and shown only when the first ticket has a fare above zero; any
			// later tickets are ignored.
			if(priceText != null) {
				priceText.setVisibility(View.GONE);
				if(getTripEvent().getTickets().size() > 0) {
					final Ticket ticket = getTripEvent().getTickets().get(0);
					if(ticket.getFare() > 0) {
						String ticketStr = ticket.getFormattedFare();
						priceText.setVisibility(View.VISIBLE);	
						priceText.setText(ticketStr);
					}

				}
			}
			
			if(absoluteTime != null) {
				// Events with a distance show the distance row instead of a clock time.
				if (time != -1 && tripEvent.getDistance() == 0) {
					String timeStr = DateTimeHelper.getTimeString(time, true,getContext().getString(R.string.timeformat));
					absoluteTime.setVisibility(View.VISIBLE);
					
					absoluteTime.setText(timeStr);
					
					if (displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) {
						// By operator precedence, this reads as monitored && ((markEarly && real
						// != planned) || real > planned). For planned 10:00 and real 09:58, the
						// time turns red only when Realtime_MarkEarlyDepsAsDelay is set; otherwise
						// it gets the fixed on-time color.
						if (getTripEvent().isRealtimeMonitored()
								&& (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && getTripEvent().getLocation().getRealTime() != getTripEvent().getLocation().getPlannedTime()
										|| getTripEvent().getLocation().getRealTime() > getTripEvent().getLocation()
												.getPlannedTime())) {
							absoluteTime.setTextColor(Color.RED);
						} else if (getTripEvent().isRealtimeMonitored()) {
							absoluteTime.setTextColor(0xff03a64f);
						}
					}
				}
				else {
					absoluteTime.setVisibility(View.GONE);	
				}
			}
			
			if(relativeTime != null) {
				if (getTripEvent().isRealtimeMonitored() && getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE) {
					String inMins = "";
					// Uses integer division, so partial minutes are dropped toward zero. 5 min 30
					// s ahead gives 5 and the "in <min>" text; 30 s in the past gives 0 and "Now".
					// Values of 60 or more, or -60 or less, leave the text empty while the view
					// stays visible.
					int departureInMins = (int) (getTripEvent().getTime() - DateTimeHelper.now()) / 60000; 
					relativeTime.setVisibility(View.VISIBLE);
					if (departureInMins < 0 && departureInMins > -60) {
						inMins = I18n.get("DepartureMinAgo");
						inMins = inMins.replaceAll("<min>", ""+Math.abs(departureInMins));
					} else if (departureInMins == 0) {
						inMins = I18n.get("Now");
					} else if (departureInMins > 0 && departureInMins < 60) {
						inMins = I18n.get("DepartureInMin");
						inMins = inMins.replaceAll("<min>", departureInMins+"");
					}
					relativeTime.setText(inMins);
				}
				else {
					relativeTime.setVisibility(View.GONE);	
				}
			}
			
			if(actionName != null) {
				String action;
				// A bike segment of type WALK_BIKE looks up its label under mot 100 instead of the
				// event's own mot.
				if (getTripEvent().getAttributes() != null && getTripEvent().getAttributes().containsKey("META_BIKE_TRACK_TYPE") && getTripEvent().getAttributes().get("META_BIKE_TRACK_TYPE").equals("WALK_BIKE") ) {
					action = getActionName(getTripEvent().getActionName(), 100);
				}
				else {
					action = getActionName(getTripEvent().getActionName(), getTripEvent().getMot());
				}
				// A null or empty label hides the view, so an action without a usable translation
				// takes no space.
				if(action != null && action.length() > 0) {
					actionName.setVisibility(View.VISIBLE);	
					actionName.setText(action);
				}
				else {
					actionName.setVisibility(View.GONE);	
				}
			}
			
			if(delay != null) {
				if (time != -1 && getTripEvent().isRealtimeMonitored()
					&& (displayType == TripEventDisplayType.DELAY_ONLY || displayType == TripEventDisplayType.DELAY_ONLY_COLORED)) {
					// Difference in whole minutes, truncated. For example, real 10:07:30 and
					// planned 10:05 give 150000 / 60000 = 2, shown as "+2". Zero is also shown
					// with a plus sign.
					int delay = (int) ((getTripEvent().getLocation().getRealTime() - getTripEvent().getLocation().getPlannedTime()) / 60000);
					String delayStr;
					if(delay >= 0) {
						delayStr = "+" + delay;
					}
					else {
						delayStr = "" + delay;
					}
					if(delay == 0 && !getTripEvent().isRealtimeMonitored()) {
						delayStr = "";	
					}
					this.delay.setVisibility(View.VISIBLE);
					// delay positiv = rot, sonst gruen
					int i = (delay <= 0) ? 0xff00aa00 : 0xffff0000;
					this.delay.setTextColor(i);
					this.delay.setText(delayStr);
				} else {
					this.delay.setVisibility(View.GONE);		
				}
			}
			
			if(locationName != null) {
				// Enter-vehicle rows never show a location. With word wrap on, the full name is
				// laid out through the flow layout instead of being set on the view directly.
				if (	AppConfig.getInstance().TripEvents_UseWordWrap && mainTextFlow != null && getTripEvent().getLocation() != null && getTripEvent().getLocation().getName() != null && 
						getTripEvent().getAction() != TripEvent.Action.ENTER_VEHICLE) {
					mainTextFlow.addWordWrapForTextView(getTripEvent().getLocation().getFullName(), locationName);
					locationName.setVisibility(View.VISIBLE);	
					
				}
				else if(getTripEvent().getLocation() != null && getTripEvent().getLocation().getName() != null && getTripEvent().getAction() != TripEvent.Action.ENTER_VEHICLE) {
					locationName.setVisibility(View.VISIBLE);	
					locationName.setText(getTripEvent().getLocation().getFullName());
				}
				else {
					locationName.setVisibility(View.GONE);	
				}
			}
			
			// The display name decides whether an icon is shown, but the icon itself is looked up
			// by the raw line name, the first line ID field and the mot.
			final String lineName = tripEvent.getDisplayLineName();
			
			if(motIcon != null) {
				
				// Hidden first, so the icon stays hidden when the name is empty or no bitmap is
				// found.
				motIcon.setVisibility(View.GONE);	
				if(lineName != null && lineName.length() > 0) {
					final Bitmap motIcon = ImageHelper.getLineIcon(getContext(), tripEvent.getLineName(), tripEvent.getLineIDFields(0), tripEvent.getMot());
					if(motIcon != null) {
						this.motIcon.setVisibility(View.VISIBLE);	
						this.motIcon.setImageBitmap(motIcon);
					}
				}
			}
			

			// Cycle events leave the line view exactly as it was.
			if(this.lineName != null && !getTripEvent().isCycle()) {
				if(AppConfig.getInstance().TripEvents_UseWordWrap && mainTextFlow != null) {

					// The text is drawn by wrapped copies in the flow layout; the original is kept
					// INVISIBLE rather than GONE.
					mainTextFlow.addWordWrapForTextView(lineName, this.lineName);

					this.lineName.setVisibility(View.INVISIBLE);	

				}
				else if(lineName != null && lineName.length() > 0) {
					this.lineName.setVisibility(View.VISIBLE);	
					this.lineName.setText(lineName);
				}
				else {
					this.lineName.setVisibility(View.GONE);	
				}
			}
			
			
			// The direction is dropped when the event's mot appears in
			// TripEvents_SuppressDirectionForMots; a null list suppresses nothing.
			boolean suppressDirection = false;
			if(AppConfig.getInstance().TripEvents_SuppressDirectionForMots != null) {
				for(int mot : AppConfig.getInstance().TripEvents_SuppressDirectionForMots) {
					if(getTripEvent().getMot() == mot) {
						suppressDirection = true;
						break;
					}
				}
			}
			if(towardsLabel != null) {
				if(getTripEvent().getTowardsText() != null && getTripEvent().getTowardsText().length() > 0 && !suppressDirection) {
					towardsLabel.setVisibility(View.VISIBLE);	 
					towardsLabel.setText(I18n.get("towards"));
				}
				else {
					towardsLabel.setVisibility(View.GONE);	
				}
			}
			
			if(towards != null) {
				if(getTripEvent().getTowardsText() != null && getTripEvent().getTowardsText().length() > 0 && !suppressDirection) {
					// Word wrap for the direction follows the Departures_UseWordWrap setting.
					if(AppConfig.getInstance().Departures_UseWordWrap && mainTextFlow != null) {
						mainTextFlow.addWordWrapForTextView(getTripEvent().getTowardsText(), towards);
						towards.setVisibility(View.INVISIBLE);	
					}
					else {
						towards.setVisibility(View.VISIBLE);	
						towards.setText(getTripEvent().getTowardsText());
					}
				}
				else {
					towards.setVisibility(View.GONE);	
				}
			}
			
			if (distance != null) {
				// Distance is in the configured length unit. In "ft" it is divided by 5280 and
				// shown with two decimals, with a floor of 0.01: 2640 gives "0.50" and 20 gives
				// "0.01". Otherwise it is rounded to a whole number.
				if (getTripEvent().getDistance() > 0) {
					distance.setVisibility(View.VISIBLE);
					double d = getTripEvent().getDistance();
					DecimalFormat df =  new DecimalFormat("0");
					if(AppConfig.getInstance().I18n_LengthUnit.equals("ft")) {
						d = d/5280;
						if(d < 0.01) {
							d = 0.01;
						}
						df =  new DecimalFormat("0.00");
					}
					
					// The template's "<distance>" and "<duration>" placeholders are filled or
					// emptied. Then one leading or trailing comma is removed after trimming, so a
					// template like "<distance>, <duration>" with no duration ends as just the
					// distance.
					String dist = I18n.get("DistanceTemplate");
					if (d > 0) {
						String distStr = df.format(d);
						dist = dist.replaceAll("<distance>", distStr);
					} else {
						dist = dist.replaceAll("<distance>", "");
					}
					if (getTripEvent().getDuration() > 0) {
						String dur = DateTimeHelper.getDurationString(getTripEvent().getDuration(), false);
						dist = dist.replaceAll("<duration>", dur);
					} else {
						dist = dist.replaceAll("<duration>", "");
					}
					dist = dist.trim();
					if (dist.endsWith(",")) {
						dist = dist.substring(0, dist.length() - 1);
					}
					if (dist.startsWith(",")) {
						dist = dist.substring(1);
					}

					distance.setText(dist);
				} else {
					distance.setVisibility(View.GONE);
				}
			}
			
			// The first matching branch wins. STANDARD marks any difference between real and
			// planned time and keeps the layout's image. The monitored modes mark only
			// enter-vehicle events. The last branch covers any mode whose mot has an entry in
			// Realtime_MOTDisclaimer.
			if(realtimeIcon != null) {
				if (time != -1 && displayType == TripEventDisplayType.STANDARD && getTripEvent().getTime() > 0 && getTripEvent().getPlannedTime() != getTripEvent().getTime()) {
					realtimeIcon.setVisibility(View.VISIBLE);
				} else if (time != -1 && displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE && getTripEvent().isRealtimeMonitored()) {
					realtimeIcon.setVisibility(View.VISIBLE);					
					// Same precedence as the absolute-time coloring: delayed when later than
					// planned, or when any difference counts as delay because early departures are
					// marked.
					if (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && getTripEvent().getLocation().getRealTime() != getTripEvent().getLocation().getPlannedTime() || getTripEvent().getLocation().getRealTime() > getTripEvent()
							.getLocation().getPlannedTime()) {
						realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_delayed"));
					}
					else {
						realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));						
					}
					
				} else if (displayType == TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS  && getTripEvent().isRealtimeMonitored() && getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE) {
					realtimeIcon.setVisibility(View.VISIBLE);					
					realtimeIcon.setImageResource(R.drawable.realtime_notify);
				} else if (displayType == TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED  && getTripEvent().isRealtimeMonitored() && getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE) {
					realtimeIcon.setVisibility(View.VISIBLE);					
					if(getTripEvent().getLocation().getPlannedTime() != getTripEvent().getLocation().getRealTime()) {
						realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_delayed"));
					}
					else {
						realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));						
					}
				} else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(getTripEvent().getMot()) && time != -1 
						&& getTripEvent().getTime() > 0 && getTripEvent().getPlannedTime() != getTripEvent().getTime()) {
					realtimeIcon.setVisibility(View.VISIBLE);
					realtimeIcon.setImageResource(R.drawable.realtime_notify);
				}	else {
					realtimeIcon.setVisibility(View.GONE);
				}
			}
			
			if(realtimeText!= null) {
				// Follows the same branch order as the icon above, so icon and text always
				// describe the same case.
				if (time != -1 && displayType == TripEventDisplayType.STANDARD && getTripEvent().getTime() > 0 && getTripEvent().getPlannedTime() != getTripEvent().getTime()) {
					realtimeText.setVisibility(View.VISIBLE);
					final String plannedTime = DateTimeHelper.getTimeString(getTripEvent().getPlannedTime(), true,getContext().getString(R.string.timeformat));
					String plannedTimeText = I18n.get("PlannedTime");
					plannedTimeText = plannedTimeText + " " + plannedTime;
					realtimeText.setText(plannedTimeText);											
				} else if (time != -1 && displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE && getTripEvent().isRealtimeMonitored()) {
					realtimeText.setVisibility(View.VISIBLE);
					if (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && getTripEvent().getLocation().getRealTime() != getTripEvent().getLocation().getPlannedTime() || getTripEvent().getLocation().getRealTime() > getTripEvent()
							.getLocation().getPlannedTime()) {
						String s = I18n.get("PlannedTimeNotifyTemplate");
						// The template is treated as HTML, so it may contain markup around
						// "<time>".
						s = s.replaceAll("<time>", DateTimeHelper.getTimeString(getTripEvent().getLocation().getPlannedTime(), null));
						realtimeText.setTextColor(Color.RED);
						realtimeText.setText(Html.fromHtml(s));
					} else {
						String s = I18n.get("RealtimeNotifyOnTime");
						realtimeText.setTextColor(0xff03a64f);
						realtimeText.setText(s);
					}
				} else if (displayType == TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS && getTripEvent().isRealtimeMonitored() && getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE) {
					realtimeText.setVisibility(View.VISIBLE);					
					realtimeText.setText(I18n.get("Realtime.IsMonitored"));
				} else if (displayType == TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED  && getTripEvent().isRealtimeMonitored() && getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE) {
					realtimeText.setVisibility(View.VISIBLE);					
					if(getTripEvent().getLocation().getPlannedTime() != getTripEvent().getLocation().getRealTime()) {
						final String plannedTime = DateTimeHelper.getTimeString(getTripEvent().getLocation().getPlannedTime(), true,getContext().getString(R.string.timeformat));
						String plannedTimeText = " " + I18n.get("PlannedTime");
						plannedTimeText = plannedTimeText + " " + plannedTime;
						realtimeText.setText(plannedTimeText);
					}
					else {
						realtimeText.setText(" " + I18n.get("Realtime.IsMonitored"));						
					}
				} else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(getTripEvent().getMot()) && time != -1
						&& getTripEvent().getTime() > 0 && getTripEvent().getPlannedTime() != getTripEvent().getTime()) {
					realtimeText.setVisibility(View.VISIBLE);
					// The map value is an I18n key for the disclaimer shown for this mot.
					String key = AppConfig.getInstance().Realtime_MOTDisclaimer.get(getTripEvent().getMot());
					realtimeText.setText(I18n.get(key));
				} else {
					realtimeText.setVisibility(View.GONE);
				}
			}
			
			
	
			// Guarded here because the departures method uses its views without checking the group
			// itself.
			if(realtimeDeparturesGroup != null) {
				refreshNextRealtimeDepartures();
			}
		
			if(communityIcon != null) {
				if(getTripEvent().getReports() != null && getTripEvent().getReports().size() > 0) {
					communityIcon.setVisibility(View.VISIBLE);
				}
				else {
					communityIcon.setVisibility(View.GONE);
				}
			}
			
			if(communityText != null) {
				if(getTripEvent().getReports() != null && getTripEvent().getReports().size() > 0) {
					communityText.setVisibility(View.VISIBLE);
					String hintsText = I18n.get("CommunityReportsAvailableWarning");
					// When a most important report exists, its description replaces the generic
					// warning, and its referenced note, if any, follows on a new line.
					final Report worst = getTripEvent().getMostImportantReport();
					if(worst != null) {
						hintsText = worst.getViewDescription();
						if(worst.getReferencedNote() != null) {
							hintsText += "\n" + worst.getReferencedNote();
						}
					}
					communityText.setText(hintsText);
				}
				else {
					communityText.setVisibility(View.GONE);
				}
			}
			
			
			if(notesIcon != null) {
				// Icon fallbacks run from most to least specific: "network_disruption_<priority in
				// lower case>", for example "network_disruption_high", then "network_disruption",
				// then "realtime_notify".
				if(Note.hasNotes(getTripEvent().getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
					notesIcon.setVisibility(View.VISIBLE);
					Bitmap b = null;
					final Note n = Note.getMostImportantNote(getTripEvent().getNotes());
					if(n != null && n.getPriority() != null) {
						b = ImageHelper.getBitmap(getContext(), "network_disruption_" + n.getPriority().toLowerCase());
					}
					if(b == null) {
						b = ImageHelper.getBitmap(getContext(), "network_disruption");
						if(b == null) {
							b = ImageHelper.getBitmap(getContext(), "realtime_notify");
						}
					}
					notesIcon.setImageBitmap(b);
				}
				else {
					notesIcon.setVisibility(View.GONE);
				}
			}
			
			if(notesText != null) {
				if(Note.hasNotes(getTripEvent().getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
					notesText.setVisibility(View.VISIBLE);
					String hintsText = I18n.get("HintsAvailableWarning");
					if(showNoteInline) {
						// Takes the single note that reached the alert priority in setTripEvent.
						Note note = Note.getNotes(getTripEvent().getNotes(), Note.MINIMUM_ALERT_PRIORITY).get(0);
						// The header's HTML is reduced to plain text. A text of 100 or more
						// characters is cut to its first 100 characters plus "...", so exactly 100
						// characters also gets the ellipsis.
						hintsText =	Html.fromHtml(note.getHeader()).toString().trim();
						if(hintsText.length() >= 100) {
							hintsText = hintsText.substring(0, 100) + "...";
						}
					}
					notesText.setText(hintsText);
				}
				else {
					notesText.setVisibility(View.GONE);
				}
			}
			
			if(propertyIconContainer != null) {
				// Rebuilt from scratch on each refresh so icons don't pile up. A property value
				// "Yes" for attribute "A" looks up the bitmap "a_yes", and attributes without a
				// matching bitmap add nothing.
				propertyIconContainer.removeAllViews();
				
				for(String property : propertiesToShowIconsFor) {
					if(getTripEvent().getAttributes().containsKey(property)) {
						
						String s = getTripEvent().getAttributes().get(property);
						
						final String iconName = (property + "_" + s).toLowerCase();
						final Bitmap b = ImageHelper.getBitmap(getContext(), iconName);
						if(b != null) {

							final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							param.gravity = Gravity.RIGHT;

							ImageView iv = new ImageView(getContext());
							iv.setLayoutParams(param);
							iv.setPadding(2, 2, 2, 2);
							iv.setImageBitmap(b);
							propertyIconContainer.addView(iv);
							
						}
						
					}
				}
				
				propertyIconContainer.postInvalidate();

			}
			
			
			// Shown only when the event carries booking info. The line's icon is drawn to the left
			// of the text.
			if(bookingButton != null) {
				if(getTripEvent().getBookingInfo() != null) {
					
					bookingButton.setVisibility(View.VISIBLE);	
					
					final String booking = I18n.get("BookingRequired");
					bookingButton.setText(booking);
					
					
					Bitmap icon = ImageHelper.getLineIcon(getContext(), tripEvent.getLineName(), tripEvent.getLineIDFields(0), tripEvent.getMot());
					BitmapDrawable bd = new BitmapDrawable(getResources(), icon); 
					bookingButton.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
					bookingButton.requestLayout();
					
					bookingButton.setOnClickListener(new View.OnClickListener() 
					{
					    @Override
					    public void onClick(View v) 
					    {
					    	// The link is read from the current trip event at click time and
					    	// opened through an ACTION_VIEW intent.
					    	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getTripEvent().getBookingInfo().getBookingLink()));
							getContext().startActivity(myIntent);

					    }

					});
					
					
				}
				else {
					bookingButton.setVisibility(View.GONE);	
				}
				
				
			}
			
			if(separator != null) {
				if(showSeparator) {
					separator.setVisibility(View.VISIBLE);	
				}
				else {
					separator.setVisibility(View.GONE);
				}
			}
			
			// Text and visibility changes above can alter the row's size, so a new layout pass is
			// requested.
			requestLayout();

		}
		
	}
	
	/**
	 * Does not refresh, and does nothing when the layout has no action_icon child.
	 */
	public void setActionIcon(Bitmap actionIcon) {
		if(this.actionIcon != null) {
			this.actionIcon.setImageBitmap(actionIcon);
		}
	}

	/**
	 * This setter and the four below each trigger a full refreshView. So a view built by
	 * generateFromTrip is refreshed once per setter called on it.
	 */
	public void setChildEventsShown(boolean b) {
		areChildEventsShown = b;
		refreshView();
		
	}

	public void setClosestToUser(boolean isClosestToUser) {
		this.isClosestToUser = isClosestToUser;
	}
	
	public void setIsFirstTripEvent(boolean b) {
		this.isFirstTripEvent = b;
		refreshView();
	}

	public void setIsLastTripEvent(boolean b) {
		this.isLastTripEvent = b;
		refreshView();
	}
	
	public void setIsMajorEvent(boolean b) {
		isMajorEvent = b;
		refreshView();
	}
	
	public void setProgressOfTripEvent(int i) {
		progress = i;
		refreshView();
	}
	
	public void setShowSeparator(boolean b) {
		showSeparator = b;
		refreshView();
	}
	
	/**
	 * The event must be non-null, since its notes are read right away. showNoteInline is computed
	 * before the refresh because the notes block in refreshView depends on it.
	 */
	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
		showNoteInline = false;
		ArrayList<Note> notes = Note.getNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY);
		if(notes != null && notes.size() == 1) {
			Note note = notes.get(0);
			if(note.getLinks().size() == 0) {
				showNoteInline = true;
			}
		}
		refreshView();
	}

	/**
	 * Set in init from R.id.separator; its visibility follows showSeparator on every refresh.
	 */
	private ImageView separator;
}
