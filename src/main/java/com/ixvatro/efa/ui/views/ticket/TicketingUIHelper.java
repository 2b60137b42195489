/*
 * Static helpers that build ticket UI pieces: title rows, a purchased-ticket row with remaining
 * time and validity text, gray information text, groupings of ticket lists into ordered sections
 * for list display, and a two-step scale animation. The methods share no state; each one reads the
 * current time or AppConfig when it is called.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TicketingUIHelper {

    /**
     * Inflates the title layout without a parent and appends it to the container; passing false
     * for addPadding zeroes the layout's padding.
     */
    public static void addTitleView(LinearLayout container, String title, boolean addPadding){
        LinearLayout ll = (LinearLayout)View.inflate(container.getContext(), R.layout.ticketing_title_view, null);
        if (!addPadding) ll.setPadding(0, 0, 0, 0);
        TextView titleView = (TextView)ll.findViewById(R.id.title);
        titleView.setText(title);
        container.addView(ll);
    }

    /**
     * Inflates a purchased-ticket row. It needs validTo, validFrom and purchasedAt to be non-null,
     * because each is read without a check.
     */
    public static View createPurchasedTicketView(Context context, ViewGroup parent, Ticket ticket){
        Format          threeLetterMonth = new SimpleDateFormat("MMM");
        Calendar        calendar         = Calendar.getInstance();
        LayoutInflater  vi               = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View            v                = vi.inflate(R.layout.ticket_list_item_purchased, parent, false);
        TextView        remainderView    = (TextView)v.findViewById(R.id.remainder);
        TextView        remainderUnitView= (TextView)v.findViewById(R.id.remainderUnit);

        long _timeDiff = ticket.getValidTo().getTime() - System.currentTimeMillis();
        calendar.setTime(ticket.getValidTo());

        // Shows the remaining time in the coarsest unit that fits. Example: 90 minutes left is
        // 5,400,000 ms, which is over an hour, and 5,400,000 / 3,600,000 gives "1" with the hours
        // abbreviation. 45 minutes left gives "45" with the minutes abbreviation. More than a day
        // left shows validTo's day of month with its upper-cased three-letter month.
        if(_timeDiff > DateUtils.DAY_IN_MILLIS) {
            remainderView.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            remainderUnitView.setText(threeLetterMonth.format(ticket.getValidTo()).toUpperCase());
        } else if (_timeDiff > DateUtils.HOUR_IN_MILLIS) {
            remainderView.setText(String.valueOf(_timeDiff / DateUtils.HOUR_IN_MILLIS));
            remainderUnitView.setText(context.getString(R.string.hours_abbreviation).toUpperCase());
        } else if (_timeDiff > 0) {
            remainderView.setText(String.valueOf(_timeDiff / DateUtils.MINUTE_IN_MILLIS));
            remainderUnitView.setText(context.getString(R.string.minutes_abbreviation).toUpperCase());
        } else {
            // An expired ticket leaves both remainder fields empty.
            remainderView.setText("");
            remainderUnitView.setText("");
        }

        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(ticket.getName());
        TextView descView = (TextView)v.findViewById(R.id.description);
        descView.setText(ticket.getDescription(context));

        boolean useDateWenyar;

        TextView purchasedView = (TextView)v.findViewById(R.id.purchasedDate);
        // useDateWenyar is true when the date is more than a day from now in either direction, and
        // it is passed to DateTimeHelper with each timestamp; it is recomputed for every date
        // shown.
        useDateWenyar = Math.abs(ticket.getPurchasedAt().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS;
        purchasedView.setText(context.getString(R.string.ticket_purchased_at) + " " + DateTimeHelper.getLocalizedDateTime(ticket.getPurchasedAt(), Locale.getDefault().getCountry(), useDateWenyar));

        String fromText = context.getString(R.string.ticket_valid) + " ";
        // A start time in the future replaces the generic "valid" prefix with a from-time label
        // and that date.
        if(ticket.getValidFrom().getTime() > System.currentTimeMillis()) {
            useDateWenyar = Math.abs(ticket.getValidFrom().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS;
            fromText = context.getString(R.string.from_time) + " " + DateTimeHelper.getLocalizedDateTime(ticket.getValidFrom(), Locale.getDefault().getLanguage(), useDateWenyar);
        }

        String toText = context.getString(R.string.ticket_invalid);
        String dateSpacer = " " + context.getString(R.string.to_time).toLowerCase() + " ";

        if(ticket.getValidTo().getTime() > System.currentTimeMillis()){
            useDateWenyar = Math.abs(ticket.getValidTo().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS;
            toText = DateTimeHelper.getLocalizedDateTime(ticket.getValidTo(), Locale.getDefault().getLanguage(), useDateWenyar);
        } else {
            // Once validTo has passed, the prefix and spacer are cleared, so only the
            // ticket_invalid text remains.
            fromText    = "";
            dateSpacer  = "";
        }

        TextView validView = (TextView)v.findViewById(R.id.validDate);
        validView.setText(fromText + dateSpacer + toText);



        ImageView providerIconView = (ImageView)v.findViewById(R.id.providerIcon);
        // Looks up a drawable named "tn_" plus the network id. getIdentifier returns 0 when no
        // such drawable exists, and the icon is then made INVISIBLE, so it keeps its space in the
        // layout.
        int iconResId = context.getResources().getIdentifier("tn_" + ticket.getTrafficNetworkId(), "drawable", context.getPackageName());
        if(iconResId > 0) {
            providerIconView.setVisibility(View.VISIBLE);
            providerIconView.setImageResource(iconResId);
        } else {
            providerIconView.setVisibility(View.INVISIBLE);
        }

        ImageView ticketingIconView = (ImageView)v.findViewById(R.id.backendIcon);
        if(ticket.getTicketingBackendIconResId() == null) {
            ticketingIconView.setVisibility(View.INVISIBLE);
        } else {
            ticketingIconView.setVisibility(View.VISIBLE);
            // Only the first resource id of the array is shown.
            ticketingIconView.setImageResource(ticket.getTicketingBackendIconResId()[0]);
        }

        return v;
    }

    public static TextView generateInformationView(Context context, String text){
        TextView retVal = new TextView(context);
        retVal.setText(text);
        retVal.setTextColor(Color.DKGRAY);

        return retVal;
    }

    /**
     * Builds sections in the order of AppConfig.Ticket_List. An entry in angle brackets such as
     * "<Ticket.Zones>" opens a section named by the text between its first and last characters
     * ("Ticket.Zones"). Any other entry is a ticket key, and matching tickets join the most
     * recently opened section in the order of tickets. Keys must come after a header, and each
     * ticket needs a non-null key, because getKey().equals is called on it.
     */
    public static Map<String, List<Ticket>> sectionizeTicketListByName(List<Ticket> tickets, Trip trip){
        Map<String, List<Ticket>> retVal = new LinkedHashMap<String, List<Ticket>>();

        String[] ticketList = AppConfig.getInstance().Ticket_List;

        String group = null;

        for(int i = 0; i < ticketList.length; i++) {
            if(ticketList[i].startsWith("<")) {
                group = ticketList[i].substring(1, ticketList[i].length()-1);
                retVal.put(group, new ArrayList<Ticket>());

                // For the zones header with a trip given, the section starts with a
                // non-purchasable ticket whose name lists the tariff zones; for example, zones 10
                // and 20 give "10, 20".
                if(trip != null && ticketList[i].equals("<Ticket.Zones>")){
                    String zoneStr = "";
                    for(int j = 0; j < trip.getTariffZones().size(); j++){
                        if(j > 0) zoneStr += ", ";
                        zoneStr += trip.getTariffZones().get(j);
                    }
                    Ticket sudo = new Ticket();
                    sudo.setPurchasable(false);
                    sudo.setName(zoneStr);
                    retVal.get(group).add(sudo);
                }
            } else {
                for(Ticket ticket : tickets){
                    if(ticket.getKey().equals(ticketList[i]))
                        retVal.get(group).add(ticket);
                }
            }
        }

        return retVal;
    }

    /**
     * Groups tickets by traffic network id into sections kept in first-seen order; tickets with a
     * null id go under the generic section key.
     */
    public static Map<String, List<Ticket>> sectionizeTicketListByTrafficNetwork(List<Ticket> tickets){
        Map<String,List<Ticket>> retVal = new LinkedHashMap<String,List<Ticket>>();
        List<String> trafficNetworks = new ArrayList<String>();

        for(Ticket ticket : tickets) {
            String key = ticket.getTrafficNetworkId();

            // trafficNetworks collects each distinct non-null id once, for the single-network
            // check below.
            if(key != null && !trafficNetworks.contains(key)) {
                trafficNetworks.add(key);
            } else if (key == null) {
                key = AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY;
            }

            List<Ticket> list;
            if(retVal.containsKey(key)) {
                list = retVal.get(key);
            } else {
                list = new ArrayList<Ticket>();
            }
            list.add(ticket);
            retVal.put(key, list);
        }

        // a single traffic network gets no own section
        if(trafficNetworks.size() == 1){
            // Example: A (network X), B (no network) and C (network X) first give {X:[A,C],
            // generic:[B]}. With one network they merge into {generic:[A,C,B]}, with the network
            // tickets first. With no network ids at all, the map already holds only the generic
            // section.
            List<Ticket> keyTickets = retVal.get(trafficNetworks.get(0));
            retVal.remove(trafficNetworks.get(0));
            if(retVal.containsKey(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY)) keyTickets.addAll(retVal.get(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY));
            retVal.put(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY, keyTickets);
        }

        return retVal;
    }



    /**
     * Scales the view down to 0.8 over 200 ms, with the pivot at absolute pixel (1,1). When that
     * animation ends, a second 200 ms scale animation is started on the same view.
     */
    public static void startFancyScaleAnimation(final View view){
        ScaleAnimation anim = new ScaleAnimation(1, 0.8f, 1, 0.8f, 1f, 1f);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {}

            @Override
            public void onAnimationEnd(Animation a) {
                ScaleAnimation continueAnim = new ScaleAnimation(1, 1.2f, 1.2f, 1.2f, 1f, 1f);
                continueAnim.setDuration(200);
                view.startAnimation(continueAnim);
            }

            @Override
            public void onAnimationRepeat(Animation a) {}
        });
        view.startAnimation(anim);
    }
}
