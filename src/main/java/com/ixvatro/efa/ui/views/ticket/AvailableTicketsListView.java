/*
 * Shows the tickets available for a trip as a scrolling list split into sections, with a waiting
 * state and an error state in between. Callers drive it: setStateWaiting hides the scroll view
 * behind a spinner. setTickets then groups the tickets into sections, optionally moves purchasable
 * ones first, removes the spinner and rebuilds the list through fillTickets. setStateError
 * replaces the spinner with an error box that has a retry button. Retry and purchase clicks go to
 * the registered AvailableTicketsListViewListener. setTrip and setInteractiveViews are only read
 * when setTickets runs, so they must be called before it.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AvailableTicketsListView extends LinearLayout {
    
    /**
     * Holds references to the child views of a non-purchasable row: a text view for the fare and
     * no button.
     */
    static class ViewHolderNotPurchasableTicket {
        public int type;
        public TextView title;
        public TextView purchase;
        public ImageView providerIcon;
    }
    /**
     * Holds references to the child views of a purchasable row: a purchase button and up to three
     * backend icons.
     */
    static class ViewHolderPurchasableTicket {
        public int type;
        public TextView title;
        public Button purchase;
        public ImageView providerIcon;
        public ImageView backendIconFirst;
        public ImageView backendIconSecond;
        public ImageView backendIconThird;
    }

    /**
     * Callback interface set through setListener; without a listener, retry and ticket clicks only
     * change the view itself.
     */
    public interface AvailableTicketsListViewListener {
        void onRetryButtonClicked(View button);
        void onTicketClicked(View view, Ticket ticket);
    }
    
    /**
     * Bound to one ticket per row; each click passes a new copy made with the Ticket copy
     * constructor, not the ticket stored in the section map.
     */
    class TicketClickedListener implements OnClickListener {
        Ticket ticket = null;
        public TicketClickedListener(Ticket ticket) {
            this.ticket = ticket;
        }
        @Override
        public void onClick(View v) {
            if (listener != null) {
                Ticket t = new Ticket(ticket);
                listener.onTicketClicked(v, t);
            }
        }
    }

    /**
     * Holds the spinner most recently made by addWaitingView; removeWaitingView removes only this
     * instance.
     */
    private ProgressBar waitingView;
    AvailableTicketsListViewListener listener;
    ScrollView listview;
    private View headerView;

    Trip currentTrip = null;
    /**
     * Section key to the tickets in it; the LinkedHashMap keeps the insertion order of the
     * sectionizing helper, which is the order fillTickets draws the sections in.
     */
    Map<String, List<Ticket>> tickets = new LinkedHashMap<String, List<Ticket>>();
    AvailableTicketsLoader ticketsLoader = null;
    boolean interactiveViews = false;
    OnClickListener ticketClickListener = null;

    /**
     * Pixels applied by init to all four sides of the scroll view.
     */
    int containerPadding = 10;
    int infoBoxTextColor = Color.WHITE;
    int infoBoxBackgroundColor = Color.BLACK;
    
    public AvailableTicketsListView(Context context) {
        super(context);
        
        init();
    }

    public AvailableTicketsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }

    /**
     * Builds a centred box with an icon, a message and a retry button and adds it below the hidden
     * scroll view. Any earlier box tagged "ERROR" is removed first, so repeated errors show one
     * box.
     */
    protected void addErrorView(String error) {        
        // remove previous error view if still added
        View view = findViewWithTag("ERROR");
        if(view != null) {
            removeView(view);
        }
        listview.setVisibility(View.GONE);
        
        // add error views
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        params.gravity = Gravity.CENTER;
        
        final LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(params);
        ll.setId(UIHelper.findUnusedId(this));
        ll.setPadding(5, 5, 5, 5);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setTag("ERROR");
        
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.error_notify);
        imageView.setPadding(0, 0, 0, 10);
        ll.addView(imageView);        
        
        // The message and the button share these params, so both get the same 10px side margins
        // and 30px bottom margin.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params1.setMargins(10, 0, 10, 30);
    
        
        TextView tv = new TextView(getContext(), null, android.R.attr.textAppearanceMedium);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        // A null or empty message falls back to the generic loading-failed string.
        if ((error != null) && (error.length() != 0)) {
            tv.setText(error);
        } else {
            tv.setText(R.string.available_ticket_list_loading_failed);
        }
        tv.setLayoutParams(params1);
        ll.addView(tv);
        
        Button button = new Button(getContext());
        button.setLayoutParams(params1);
        button.setText(R.string.retry);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error box is removed before the listener runs, so a retry handler can set
                // the waiting state without the error box still showing.
                removeView(ll);                 
                if (listener != null) {
                    listener.onRetryButtonClicked(v);
                }
            }
        });
        
        ll.addView(button);
    
        if (UIHelper.UI_DEBUGGING_ENABLED) {
            ll.setBackgroundColor(Color.YELLOW);
        }
        
        addView(ll);
    }

    /**
     * Hides the list and adds a large spinner; the layout's gravity is set to centre here and is
     * only reset by removeWaitingView.
     */
    protected void addWaitingView() {
        listview.setVisibility(View.GONE);
        setGravity(Gravity.CENTER);
        
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        waitingView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        waitingView.setLayoutParams(params);        
        addView(waitingView);
        
        if (UIHelper.UI_DEBUGGING_ENABLED) {
            waitingView.setBackgroundColor(Color.GREEN);
        }
    }

    /**
     * Rebuilds the whole list from the tickets map and headerView. The optional header comes
     * first. Each section then gets an optional title, its top-level ticket rows and a spacer. A
     * further-information note closes the list when that string resource exists.
     */
    protected void fillTickets() {
        // Clears the old content, including the empty container made by init, because a ScrollView
        // holds only one direct child.
        listview.removeAllViews();
        
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        listview.addView(ll);

        boolean atLeastOnePurchasableTicket = false;
       // Labelled break stops both loops at the first purchasable ticket found in any section.
       forTickets: for (List<Ticket> ts : tickets.values()){
            for (Ticket t : ts) {
                if (t.isPurchasable()) {
                    atLeastOnePurchasableTicket = true;
                    break forTickets;
                }
            }
        }       

        if (headerView != null) {
            ll.addView(headerView);
        }
        
        for (Entry<String,List<Ticket>> entry : tickets.entrySet()) {
            String section = entry.getKey();
            List<Ticket> l = entry.getValue();
            // Keys are compared by reference here; a key that is the same object as
            // GENERIC_TICKET_SECTION_KEY gets no title, and every other key gets a translated one.
            if (section != AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY) {
                TicketingUIHelper.addTitleView(ll, I18n.get(section), false);
            }
            
            for (Ticket ticket : l) {
                // Only level-0 tickets get rows; tickets with a higher hierarchy level are left
                // out of this list.
                if (ticket.getViewHierarchyLevel() > 0) {
                    continue;
                }

                View v = null;
                // A purchasable ticket gets a button row only in interactive mode. Otherwise it
                // gets a plain row like any other ticket, or no row at all when
                // Ticket_ShowNonPurchasableTickets is off.
                if (ticket.isPurchasable() && interactiveViews){
                    v = generatePurchasableTicketView(ticket);
                } else if (AppConfig.getInstance().Ticket_ShowNonPurchasableTickets) {
                    v = generateNonPurchasableTicketView(ticket);
                    // Plain rows take the large item height whenever any ticket in any section is
                    // purchasable.
                    if (atLeastOnePurchasableTicket) {
                        v.setMinimumHeight((int) getResources().getDimension(R.dimen.listItemHeightLarge));                    
                    }                    
                }
                
                if (v != null) {
                    ll.addView(v);
                }
                
                // The separator follows each top-level ticket in interactive mode, even when no
                // row was built for it.
                if (interactiveViews) {
                    ll.addView(UIHelper.generateSeparatorView(getContext()));
                }
            }
            
            ImageView spacer = new ImageView(getContext()); 
            spacer.setMinimumHeight((int) getResources().getDimension(R.dimen.container_margin_half));        
            ll.addView(spacer);
        }
        
        // extra note at bottom
        int resId = getResources().getIdentifier("ticketing_available_tickets_further_information", "string", getContext().getPackageName());
        if(resId > 0) {
            TextView tv = new TextView(getContext());
            tv.setText(Html.fromHtml(getContext().getString(resId)));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setLinksClickable(true);
            tv.setPadding(0, 10, 0, 10);
            ll.addView(tv);
        }
    }
    
    /**
     * Inflates a row without a button. The fare goes into an optional price_textview. Without that
     * view, the fare goes into the purchase text. A negative fare hides the purchase text.
     */
    private View generateNonPurchasableTicketView(Ticket ticket) {
        View retVal = View.inflate(getContext(), R.layout.ticket_list_item_not_purchasable, null);
        TextView title = (TextView) retVal.findViewById(R.id.title);
        TextView purchase = (TextView) retVal.findViewById(R.id.purchase);
        ImageView providerIcon = (ImageView) retVal.findViewById(R.id.providerIcon);
        // The provider icon is looked up by name, e.g. org id 7 gives drawable "orgidicon_7", and
        // the icon is hidden when no such drawable exists.
        int resId = getResources().getIdentifier("orgidicon_"+ticket.getOrgId(), "drawable", getContext().getPackageName());
        if (resId > 0) {
            providerIcon.setImageResource(resId);
        } else {
        	providerIcon.setVisibility(GONE);
        }
        title.setText(ticket.getName());
        
        // show fare in price view if any, else in purchase view (hidden for negative fares)
        resId = getContext().getResources().getIdentifier("price_textview", "id", getContext().getPackageName());
        // Only a positive fare with a price_textview id uses the price view. A fare of 0 with no
        // such id, or a positive fare with none, falls to the last branch and shows the formatted
        // fare in the purchase text.
        if (resId > 0 && ticket.getFare() > 0) {
            TextView price = (TextView)retVal.findViewById(resId);
        	if (price != null) {
                // The fare is scaled and formatted on a copy, so setFare below changes the copy
                // and not the listed ticket.
                Ticket temp = new Ticket(ticket);
        	    String fare = temp.getFormattedFare();
        	    // For STR-E and STR-K the price is multiplied by the units of a reference ticket
        	    // in the same section. STR-E uses the SINGLE_TICKET entry and STR-K uses the
        	    // SINGLE_TICKET.Child entry.
        	    if (ticket.getUid() != null && (ticket.getUid().equals("STR-E") || ticket.getUid().equals("STR-K"))) {
        	        List<Ticket> ticketList = null;
                    for (Entry<String,List<Ticket>> entry : tickets.entrySet()) {
                        if (entry.getValue().contains(ticket)) {
                            ticketList = entry.getValue();
                            break;
                        }
                    }
        	        // If no reference ticket is found, or its units don't parse as an int, units
        	        // stays 1 and unitName stays empty. Example: fare 250 with units "4" and unit
        	        // name "stripes" sets the copy's fare to 1000 and shows it as "<formatted
        	        // 1000> (4 stripes) ".
        	        int units = 1;
        	        String unitName = "";
        	        for (Ticket t : ticketList) {
                        if (ticket.getUid().equals("STR-E") && t.getKey().equals("SINGLE_TICKET")) {
                            try {
                                units = Integer.parseInt(t.getUnits());
                                unitName = t.getUnitName();
                            } catch (NumberFormatException e) {
                            }
                            break;
                        }
                        else if (ticket.getUid().equals("STR-K") && t.getKey().equals("SINGLE_TICKET.Child")) {
                            try {
                                units = Integer.parseInt(t.getUnits());
                                unitName = t.getUnitName();
                            } catch (NumberFormatException e) {
                            }
                            break;
                        }
                    }
        	        temp.setFare(units * ticket.getFare());
        	        fare = temp.getFormattedFare() + " (" + units + " " + unitName + ") ";
        	    }
        	    else if (AppConfig.getInstance().Ticket_TouchedZonesName != null && ticket.getKey().equals("SINGLE_TICKET")){
        	        fare = fare + " (" + ticket.getTouchedZones() + ")";
        	    }
        	    price.setText(fare);
    		}
        } else if (ticket.getFare() < 0) {
            purchase.setVisibility(GONE);
        } else {
			purchase.setText(ticket.getFormattedFare());
	        if (interactiveViews) {
	            purchase.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	        }
        }
        
        return retVal;
    }
    
    /**
     * Inflates a button row. It sets the title, provider icon and an optional description string,
     * then the fare in an optional price view. It also sets the button text and click handler and
     * shows one to three backend icons.
     */
    private View generatePurchasableTicketView(Ticket ticket) {
        View retVal = View.inflate(getContext(), R.layout.ticket_list_item_purchasable, null);
        TextView title = (TextView) retVal.findViewById(R.id.title);
        View purchase = (View) retVal.findViewById(R.id.purchase);
        ImageView providerIcon = (ImageView) retVal.findViewById(R.id.providerIcon);
        ImageView backendIconFirst = (ImageView) retVal.findViewById(R.id.backendIconFirst);
        ImageView backendIconSecond = (ImageView) retVal.findViewById(R.id.backendIconSecond);
        ImageView backendIconThird = (ImageView) retVal.findViewById(R.id.backendIconThird);
        
        // set icon & title
        title.setText(ticket.getName());
        
        // Unlike the plain row, a missing provider icon here leaves the icon view as it was
        // inflated.
        int resId = getContext().getResources().getIdentifier("orgidicon_"+ticket.getOrgId(), "drawable", getContext().getPackageName());
        if (resId > 0) {
            providerIcon.setImageResource(resId);
            
            if (UIHelper.UI_DEBUGGING_ENABLED) {
                providerIcon.setBackgroundColor(Color.BLUE);
            }
        }        
        
        
        resId = getContext().getResources().getIdentifier("description", "id", getContext().getPackageName());
        if(resId > 0) {
            // The description string is found by the ticket name with spaces and hyphens removed,
            // e.g. "Day Ticket-Plus" gives "ticket_description_DayTicketPlus"; web URLs in it
            // become links.
            int sId = getContext().getResources().getIdentifier("ticket_description_"+ticket.getName().replace(" ", "").replace("-", ""), "string", getContext().getPackageName());
            if(sId > 0) {
                TextView tv = (TextView)retVal.findViewById(resId);
                if(tv != null) {
                    tv.setText(sId);
                    Linkify.addLinks(tv, Linkify.WEB_URLS);
                }
            }
        }
        
        // show fare in price view if any
        resId = getContext().getResources().getIdentifier("price_textview", "id", getContext().getPackageName());
        if (resId > 0 && ticket.getFare() > 0) {
            TextView price = (TextView)retVal.findViewById(resId);
            if (price != null) {
                // Same fare scaling and zone text as in generateNonPurchasableTicketView, and also
                // applied to a copy.
                Ticket temp = new Ticket(ticket);
                String fare = temp.getFormattedFare();
                if (ticket.getUid() != null && (ticket.getUid().equals("STR-E") || ticket.getUid().equals("STR-K"))) {
                    List<Ticket> ticketList = null;
                    for (Entry<String,List<Ticket>> entry : tickets.entrySet()) {
                        if (entry.getValue().contains(ticket)) {
                            ticketList = entry.getValue();
                            break;
                        }
                    }
                    int units = 1; 
                    String unitName = "";
                    for (Ticket t : ticketList) {
                        if (ticket.getUid().equals("STR-E") && t.getKey().equals("SINGLE_TICKET")) {
                            try {
                                units = Integer.parseInt(t.getUnits());
                                unitName = t.getUnitName();
                            } catch (NumberFormatException e) {
                            }
                            break;
                        }
                        else if (ticket.getUid().equals("STR-K") && t.getKey().equals("SINGLE_TICKET.Child")) {
                            try {
                                units = Integer.parseInt(t.getUnits());
                                unitName = t.getUnitName();
                            } catch (NumberFormatException e) {
                            }
                            break;
                        }
                    }
                    temp.setFare(units * ticket.getFare());
                    fare = temp.getFormattedFare() + " (" + units + " " + unitName + ") ";
                }
                else if (AppConfig.getInstance().Ticket_TouchedZonesName != null && ticket.getKey().equals("SINGLE_TICKET")){
                    fare = fare + " (" + ticket.getTouchedZones() + ")";
                }
                price.setText(fare);
    		}
        }
        
        // When the purchase view is a Button, it shows the formatted fare for a positive fare and
        // the generic purchase label for zero or negative.
        if (purchase instanceof Button) {
        	Button purchaseButton = (Button)purchase;
            if (ticket.getFare() > 0) {
                purchaseButton.setText(ticket.getFormattedFare());
            } else {
                purchaseButton.setText(R.string.purchase);
            }
        }
        
        // The click handler is set whatever type the purchase view is.
        purchase.setOnClickListener(new TicketClickedListener(ticket));


        // set backend icons
        int[] iconIds = ticket.getTicketingBackendIconResId();
        // Icon views beyond the count are hidden. A null or empty array hides all three. An array
        // longer than three leaves all three as inflated.
        if(iconIds != null && iconIds.length != 0) {
            if(iconIds.length == 1) {
                backendIconFirst.setVisibility(VISIBLE);
                backendIconSecond.setVisibility(GONE);
                backendIconThird.setVisibility(GONE);
                backendIconFirst.setImageResource(iconIds[0]);
                
                if (UIHelper.UI_DEBUGGING_ENABLED) {
                    backendIconFirst.setBackgroundColor(Color.CYAN);
                }
            } else if(iconIds.length == 2) {
                backendIconFirst.setVisibility(VISIBLE);
                backendIconSecond.setVisibility(VISIBLE);
                backendIconThird.setVisibility(GONE);
                backendIconFirst.setImageResource(iconIds[0]);
                backendIconSecond.setImageResource(iconIds[1]);
            } else if(iconIds.length == 3) {
                backendIconFirst.setVisibility(VISIBLE);
                backendIconSecond.setVisibility(VISIBLE);
                backendIconThird.setVisibility(VISIBLE);
                backendIconFirst.setImageResource(iconIds[0]);
                backendIconSecond.setImageResource(iconIds[1]);
                backendIconThird.setImageResource(iconIds[2]);
            }
        } else {
            backendIconFirst.setVisibility(GONE);
            backendIconSecond.setVisibility(GONE);
            backendIconThird.setVisibility(GONE);
        }        
        
        if (UIHelper.UI_DEBUGGING_ENABLED) {
            title.setBackgroundColor(Color.YELLOW);
            retVal.setBackgroundColor(Color.RED);
        }
        
        return retVal;
    }

    /**
     * Sets up the vertical layout with a padded scroll view of weight 1, so the scroll view fills
     * the height left after any spinner or error box. It also adds an empty container as the
     * scroll view's first child.
     */
    protected void init() {
        setOrientation(LinearLayout.VERTICAL);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);

        listview = new ScrollView(getContext());
        listview.setLayoutParams(params);
        listview.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
        addView(listview);        
        
        LinearLayout container = new LinearLayout(getContext());
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params1);
        listview.addView(container);
        
        if (UIHelper.UI_DEBUGGING_ENABLED) {
            listview.setBackgroundColor(Color.LTGRAY);
            setBackgroundColor(Color.MAGENTA);
        }
    }

    public boolean isInteractiveViews() {
        return interactiveViews;
    }
    
    /**
     * Restores top-left gravity after addWaitingView centred the layout; setTickets and
     * setStateError both call this.
     */
    protected void removeWaitingView() {
        removeView(waitingView);
        setGravity(Gravity.TOP | Gravity.LEFT);
    }
    
    /**
     * Read in fillTickets; a change shows only after the next setTickets.
     */
    public void setInteractiveViews(boolean enabled) {
        this.interactiveViews = enabled;
    }

    public void setListener(AvailableTicketsListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the spinner and shows the error box; a null or empty message shows the default failure
     * text.
     */
    public void setStateError(String error) {
        removeWaitingView();
        addErrorView(error);
    }

    public void setStateWaiting() {
        addWaitingView();
    }    

    public void setTrip(Trip trip) {
        this.currentTrip  = trip;
    }

    /**
     * Groups the tickets by name using currentTrip when Ticket_List is configured and non-empty,
     * and by traffic network otherwise. It then sorts if configured and shows the list. The header
     * is kept so fillTickets can put it at the top.
     */
    public void setTickets(List<Ticket> tickets, View headerView) {
        if (AppConfig.getInstance().Ticket_List != null && AppConfig.getInstance().Ticket_List.length > 0) {
            this.tickets = TicketingUIHelper.sectionizeTicketListByName(tickets, currentTrip);
        } else {
            this.tickets = TicketingUIHelper.sectionizeTicketListByTrafficNetwork(tickets);
        }
        if(AppConfig.getInstance().Ticket_OrderNonPurchasableTicketsToBottom) {
            for (Entry<String, List<Ticket>> entry : this.tickets.entrySet()) {
                // Booleans sort false before true, and comparing rhs to lhs reverses that, so
                // purchasable tickets come first. E.g. lhs purchasable, rhs not gives
                // false.compareTo(true) = -1, so lhs stays ahead. Collections.sort is stable, so
                // order within each group is kept.
                Collections.sort(entry.getValue(), new Comparator<Ticket>() {
                    @Override
                    public int compare(Ticket lhs, Ticket rhs) {
                        return ((Boolean)rhs.isPurchasable()).compareTo(((Boolean)lhs.isPurchasable()));
                    }
                });
            }
        }
        
        // update view
        removeWaitingView();
        listview.setVisibility(View.VISIBLE);

        this.headerView = headerView;        
        fillTickets();
    }        
}
