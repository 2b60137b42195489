/*
 * Builds the Android views and settings entries that the HandyTicketDE backend adds to the
 * ticketing screens. Both list hooks use createGenericPurchaseView. It returns a row for the first
 * ticket keyed "SINGLE_TICKET", and that row's cart button adds a copy of the ticket to the
 * TicketingManager cart and starts the purchase. The settings category holds one preference. Its
 * summary shows the traffic network stored under
 * "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork", and clicking it opens
 * HTDTrafficNetworkSelectionDialog. When a network is chosen, the summary is rebuilt and
 * "htdlib_synchronized" is cleared. The ticket details and welcome hooks return null.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

public class HandyTicketDELibUI extends MobileTicketingUI {

    /**
     * Backend whose getName() tags the tickets bought from the header row and becomes the extra of
     * the preference category.
     */
    HandyTicketDELib ticketing;

    public HandyTicketDELibUI(HandyTicketDELib ticketing) {
        this.ticketing = ticketing;
    }

    /**
     * Returns null when the AppConfig flag is off or when no ticket has the key "SINGLE_TICKET".
     * Otherwise the loop returns at the first match, so later tickets with that key are never
     * shown.
     */
    protected View createGenericPurchaseView(final Context context,  List<Ticket> ticketList) {
        if(AppConfig.getInstance().Ticket_ShowGenercPurchaseButton) {
            for (final Ticket ticket : ticketList) {
                if (ticket.getKey().equals("SINGLE_TICKET")) {

                    LinearLayout ticketLL = new LinearLayout(context);
                    ticketLL.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams paramsLL = UIHelper.generateLLParamsWrapContentMatchParent();

                    // A weight of 1 on the label makes it fill the width left over after the
                    // button takes its own wrap-content width.
                    paramsLL.weight = 1.0f;


                    TextView tv = new TextView(context);
                    tv.setText(context.getString(R.string.ticketingGenericPurchaseButton));
                    tv.setTextColor(Color.BLACK);
                    tv.setGravity(Gravity.CENTER_VERTICAL);

                    tv.setLayoutParams(paramsLL);
                    ticketLL.addView(tv);

                    // The button gets a new params object, so it does not share the weighted
                    // params given to the label.
                    paramsLL = UIHelper.generateLLParamsWrapContentMatchParent();

                    ImageButton purchaseButton = new ImageButton(context);
                    purchaseButton.setImageResource(R.drawable.shopping_cart);
                    purchaseButton.setPadding(10, 0, 10, 0);
                    purchaseButton.setMinimumWidth(200);
                    purchaseButton.setLayoutParams(paramsLL);

                    ticketLL.addView(purchaseButton);
                    purchaseButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            // The manager is fetched and injected on every click, before any cart
                            // call. If inject throws, the error is ignored and the cart steps
                            // still run.
                            ITicketingManager tm = TicketingManager.getInstance();

                            try {
                                tm.inject(context, AppEventsQueue.getInstance());
                            } catch (MobileTicketingException ticketException) {
                            }


                            // Works on a new Ticket built from the listed one. Setting the backend
                            // and adding it to the cart therefore act on that instance, not on the
                            // ticket captured from the list.
                            Ticket t = new Ticket(ticket);
                            t.setSelectedTicketingBackend(ticketing.getName());
                            tm.addToCart(t);

                            // Runs only after addToCart, so the purchase includes this ticket.
                            tm.purchaseTickets();
                        }
                    });

                    return ticketLL;
                }
            }
        }
        return null;
    }


    @Override
    public android.view.View generateAvailableTicketsListHeaderView(Context context, List<Ticket> ticketList) {
        return createGenericPurchaseView(context, ticketList);
    }


    private Preference generateChooseNetworkButton(PreferenceCategory category, final Context context) {
        final Preference chooseNetworkButton = new Preference(context);

        chooseNetworkButton.setKey("HandyTicketDEChooseNetworkButton");
        chooseNetworkButton.setTitle(R.string.handy_ticket_prefs_trafficnetwork);

        String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
        // The stored value is parsed as an integer key into the map of available networks. For
        // example, "3" looks up key 3. If no network has that key, or nothing is stored, the
        // "None" text fills the $TRAFFIC_NETWORK$ placeholder.
        if(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork") != null)
        {
            int selectedKVP = Integer.parseInt(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork"));
            Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> availableTrafficNetworks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context);
            HTDTrafficNetworkSelectionDialog.TrafficNetwork selectedNetwork = availableTrafficNetworks.get(selectedKVP);
            // A found network gives the I18n key "HandyTicketDE.TN." followed by its net field.
            String replacement = selectedNetwork != null ? I18n.get("HandyTicketDE.TN."+selectedNetwork.net) : I18n.get("None");
            summary = summary.replace("$TRAFFIC_NETWORK$", replacement);
        }
        else
        {
            summary = summary.replace("$TRAFFIC_NETWORK$", I18n.get("None"));
        }

        chooseNetworkButton.setSummary(summary);

        chooseNetworkButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                HTDTrafficNetworkSelectionDialog dialog = new HTDTrafficNetworkSelectionDialog(context,
                        new HTDTrafficNetworkSelectionDialog.SelectionDialogListener() {
                            @Override
                            public void onDialogClosed(HTDTrafficNetworkSelectionDialog.TrafficNetwork newTrafficNetwork) {

                                // A null result leaves the summary and the stored preferences as
                                // they were.
                                if(newTrafficNetwork != null)
                                {
                                    String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
                                    // The new summary is built from the stored preference, not
                                    // from newTrafficNetwork, in the same way as when the button
                                    // was created.
                                    if(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork") != null)
                                    {
                                        int selectedKVP = Integer.parseInt(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork"));
                                        Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> availableTrafficNetworks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context);
                                        String replacement = I18n.get("HandyTicketDE.TN."+availableTrafficNetworks.get(selectedKVP).net);
                                        summary = summary.replace("$TRAFFIC_NETWORK$", replacement);
                                    }
                                    else
                                    {
                                        summary = summary.replace("$TRAFFIC_NETWORK$", I18n.get("None"));
                                    }

                                    chooseNetworkButton.setSummary(summary);
                                    // Runs only after a non-null selection, so closing the dialog
                                    // without a choice keeps "htdlib_synchronized".
                                    ProfileManager.getInstance(context).removeAppPreference("htdlib_synchronized");
                                }
                            }
                        }
                );
                dialog.show();

                // Returning true marks the click as handled.
                return true;
            }
        });


        return chooseNetworkButton;
    }


    @Override
    public View generateCommonPurchaseView(Context context, List<Ticket> ticketList) {
        return createGenericPurchaseView(context, ticketList);
    }

    @Override
    public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen preferenceScreen) {
        // The category's extra is the backend name, so the category can be linked back to this
        // backend.
        MDVPreferenceCategory category = new MDVPreferenceCategory(context);
        category.setMdvExtra(ticketing.getName());
        category.setTitle(R.string.handy_ticket_de);
        category.setOrderingAsAdded(true);

        Preference networkChooser = null;
        // The chooser exists only when AppConfig allows changing the traffic network. Order
        // Integer.MAX_VALUE places it after any entries with a lower order.
        if(AppConfig.getInstance().HandyTicketDE_AllowTrafficNetworkChange) {
            networkChooser = generateChooseNetworkButton(category, context);
            networkChooser.setOrder(Integer.MAX_VALUE);
        }

        // The category is attached to the screen only when it has a chooser. When the flag is off,
        // this method returns null and adds nothing to preferenceScreen.
        if(networkChooser != null) {
            preferenceScreen.addPreference(category);
        } else {
            category = null;
        }

        if(networkChooser != null) {
            category.addPreference(networkChooser);
        }

        return category;
    }

    /**
     * This backend supplies no ticket details view, so the result is always null.
     */
    @Override
    public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback) {
        return null;
    }

    /**
     * This backend supplies no welcome dialog, so the result is always null.
     */
    @Override
    public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
        return null;
    }
}
