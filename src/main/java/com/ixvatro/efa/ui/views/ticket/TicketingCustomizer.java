/*
 * Builds and shows fare information for a trip. It sums one fare per priced leg into a single trip
 * ticket, fills a trip summary panel with a ticket view plus optional purchase and hint controls,
 * and sets the fare label of a trip view. Flags read from the AppConfig singleton decide which
 * controls appear. The key lookup and empty-ticket steps go through the customizer instance stored
 * in AppConfig, so whatever instance is configured there supplies them. The last two methods open
 * the ticket list screens through intents.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.template.TicketListActivity;
import com.ixvatro.template.TicketListPlainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class TicketingCustomizer {

	/**
	 * Starts a trip-level ticket at fare zero with the single-ticket name and key;
	 * createTripTicketForTrip then adds leg fares onto it.
	 */
	public Ticket createEmptyTripTicketFromPartialTrips() {
		Ticket tripTicket = new Ticket();

		tripTicket.setName(I18n.get("Ticket.SINGLE_TICKET"));
		tripTicket.setKey("SINGLE_TICKET");
        tripTicket.setFare(0);
		return tripTicket;
	}

	/**
	 * Returns null when no key is configured, or when the number of legs that contributed a fare
	 * differs from partialTripTickets.size(), so a partly priced trip yields no ticket. Example:
	 * two public legs with matching fares 150 and 200, and a map with two entries, give a fare of
	 * 350; if one leg has no match, the count is 1 and the result is null.
	 */
	public Ticket createTripTicketForTrip(Trip trip, HashMap<Integer, ArrayList<Ticket>> partialTripTickets) {
		// Calls through the customizer held in AppConfig rather than this instance, so the
		// configured instance decides the key and the starting ticket.
		String tripTicketKey = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicketKey(trip);
	    if (tripTicketKey == null)
	    	return null;

	    Ticket tripTicket = AppConfig.getInstance().Ticketing_Customizer.createEmptyTripTicketFromPartialTrips();

	    int tripTicketCount = 0;

	    for (int i = 0; i < trip.getPartialTrips().size(); i++) {
	    	PartialTrip pt = trip.getPartialTrips().get(i);
	        // Interchange and individual-transport legs add no fare and are not counted toward
	        // tripTicketCount.
	        if (pt.isArtificialInterchange() || pt.isIndividualTransport())
	            continue;

	        for (int j = 0; j < pt.getTickets().size(); j++) {
	        	Ticket ticket = pt.getTickets().get(j);
	            // Tickets with a negative fare are passed over, and the search moves on to the
	            // leg's next ticket.
	            if (ticket.getFare() < 0) 
	            	continue;

	            // A ticket without a key counts as a match. The break takes at most one ticket per
	            // leg, so a leg never adds two fares.
	            if (ticket.getKey() == null || ticket.getKey().contains(tripTicketKey)) {
	            	tripTicket.setFare(tripTicket.getFare() + ticket.getFare());
	                tripTicketCount++;
	                break;
	            }
	        }
	    }

	    if (tripTicketCount != partialTripTickets.size()) 
	        tripTicket = null;
	    
		return tripTicket;
	}

	/**
	 * Returns false and adds nothing when the trip has no tickets. Otherwise it returns true, even
	 * if no ticket view could be built.
	 */
	public boolean fillTicketSummaryViewForTrip(Context context, Trip trip, LinearLayout ticketPanel, View.OnClickListener ticketClickListener, View.OnClickListener ticketPurchaseClickListener) {
		
		if (trip.getTickets().size() > 0) {
		    LinearLayout moreTickets = new LinearLayout(context); 
		    LinearLayout.LayoutParams params = 	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		    params.weight = 0.1f; 
		    moreTickets.setLayoutParams(params); 
		    moreTickets.setOrientation(LinearLayout.VERTICAL);
		    
		    // Caps the count at one, so only the first ticket can get a view and any others are
		    // reached through the hint row. Example: three tickets give a count of 1, so the hint
		    // condition 1 < 3 holds.
		    int ticketpanelCount = trip.getTickets().size() > 1 ? 1 : trip.getTickets().size();
                    
		    for (int i = 0; i < ticketpanelCount; i++) {
		        Ticket ticket = trip.getTickets().get(i);
                // A ticket with a zero or negative fare gets no view.
                if (ticket.getFare() <= 0)
                    continue;

				TicketView tv = new TicketView(context,R.style.EfaView,R.layout.ticket_view_tripsummary);
				tv.setTicket(ticket);

		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        layoutParams.gravity = Gravity.CENTER_VERTICAL;
		        tv.setLayoutParams(layoutParams);
		        tv.setPadding(10, 10, 10, 10);
		        
		        moreTickets.addView(tv); 
		        // The column is attached to ticketPanel only at this point, after a ticket view
		        // has been added to it.
		        ticketPanel.addView(moreTickets); 
	                 	
		        tv.setOnClickListener(ticketClickListener);
		        
		        
                // With this flag set, a separate cart button next to the ticket view fires
                // ticketPurchaseClickListener instead of the view's own listener.
                if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon) {
                    ImageButton oneClickPurchase = new ImageButton(context);
                    LinearLayout.LayoutParams onClickParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    onClickParams.gravity = Gravity.CENTER;
                    oneClickPurchase.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    oneClickPurchase.setLayoutParams(onClickParams);
                    oneClickPurchase.setImageResource(R.drawable.tripview_shopping_cart);
                    oneClickPurchase.setOnClickListener(ticketPurchaseClickListener);
                    oneClickPurchase.setBackgroundDrawable(null);
                    ticketPanel.addView(oneClickPurchase);
                }
		    }

		    // The hint row appears only when the trip has more tickets than are shown. Its text
		    // uses ticketClickListener, so it opens the same target as the ticket view.
		    if (AppConfig.getInstance().TripView_ShowTicketListHint && ticketpanelCount < trip.getTickets().size()) {
		        LinearLayout hintRow = new LinearLayout(context);
		        hintRow.setOrientation(LinearLayout.HORIZONTAL);
		        hintRow.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		        
		        TextView tv = new TextView(context);
		        tv.setPadding(10, 0, 0, 20);
                tv.setText(I18n.get("ClickForMoreTicketInfo"));
                tv.setOnClickListener(ticketClickListener);

		        hintRow.addView(tv);
		        moreTickets.addView(hintRow); 		        

		        // The static cart icon appears only when the one-click button is off and at least
		        // one ticketing backend is configured, so the two cart controls never appear
		        // together.
		        if (!AppConfig.getInstance().TicketView_ShowShoppingCartIcon && AppConfig.getInstance().Ticketing_Backends != null && AppConfig.getInstance().Ticketing_Backends.length > 0) {
			        ImageView shoppingCartIcon = new ImageView(context);
			        shoppingCartIcon.setImageResource(R.drawable.shopping_cart);
			        shoppingCartIcon.setPadding(10, 2, 40, 25);
                    shoppingCartIcon.setOnClickListener(ticketClickListener);

			        hintRow.addView(shoppingCartIcon);
		        }
		    }	        
		    return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Takes the first ticket. The caller must make sure the list is not empty, as
	 * refreshTicketInfo checks before calling.
	 */
	public Ticket getMostImportantTicket(Trip trip) {
		return trip.getTickets().get(0);
	}
	
	/**
	 * The key comes from configuration alone; the trip argument is not read.
	 */
	public String getMostImportantTicketKey(Trip trip) {
		return AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey;
	}

    /**
     * Fills either the ticket button or the plain label, chosen by TripView_ShowTicketButton, and
     * decides whether the frame stays visible.
     */
    public void refreshTicketInfo(LinearLayout ticketingInfoFrame, Trip trip) {
        TextView ticketInfo;
        if (AppConfig.getInstance().TripView_ShowTicketButton)
            ticketInfo = (Button)ticketingInfoFrame.findViewById(R.id.trip_view_ticket_button);
        else
            ticketInfo = (TextView)ticketingInfoFrame.findViewById(R.id.trip_view_ticket);        
	    
	    // The frame is made visible first, and only the final branch hides it again.
	    ticketingInfoFrame.setVisibility(View.VISIBLE);
	    if (trip.getTickets().size() > 0) {
	      Ticket ticket = getMostImportantTicket(trip);
	      //no empty tickets in TripView
	      if(ticket != null && ticket.getFare() >= 0) {
	          if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
	              // Example: units "X" and a formatted fare "F" give "X / F  ". Null units or
	              // empty units both give "F  ".
	              String txt = ticket.getUnits();
	              if (txt == null)
	                  txt = "";
	              else if (txt.length() > 0)
	                  txt += " / ";
	              txt += ticket.getFormattedFare() + "  ";
	              ticketInfo.setText(txt);
	          }
	          else if (AppConfig.getInstance().TripView_ShowTicketButton)
	              ticketInfo.setText(ticket.getFormattedFare());
	          else
	              ticketInfo.setText(ticket.getFormattedFare() + "  ");
	          
	          if (AppConfig.getInstance().TripView_ShowShoppingCartIcon)
	              ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
	      }
	      else {
	          // A negative fare blanks the text, but the frame stays visible.
	          ticketInfo.setText("");
	      }
	    }
	    else if (!trip.isIndividualTransportTrip() && trip.getTickets().size() == 0 && AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
	        // A trip with no tickets that is not an individual-transport trip shows the
	        // no-purchasable-tickets message with the crossed-out cart icon when the cart flag is
	        // set.
	        ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
	        // Reads the resource text back and appends two spaces, matching the padding of the
	        // fare texts.
	        ticketInfo.setText(ticketInfo.getText() + "  ");
	        ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_no_shopping_cart, 0);
	    }
        else if (AppConfig.getInstance().TripView_ShowTicketButton)
            ticketInfo.setText("k.A.");
	    else {
	        // Without tickets or any applicable flag, the whole frame is removed from layout.
	        ticketingInfoFrame.setVisibility(View.GONE);
	    }
	}

	/**
	 * Opens TicketListActivity with a "TripSelected" extra, while showTicketList opens the plain
	 * list with no extras.
	 */
	public void showTicketing(FragmentActivity activity) {
		Intent intent = new Intent(activity.getApplicationContext(),
				TicketListActivity.class);
		intent.putExtra("TripSelected", "foo");
		activity.startActivity(intent);
	}

	public void showTicketList(FragmentActivity activity) {
		Intent intent = new Intent(activity.getApplicationContext(),
				TicketListPlainActivity.class);
		activity.startActivity(intent);
	}
}
