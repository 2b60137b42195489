/*
 * Links tickets loaded for a trip to a web purchase service that uses a stored email and password.
 * loadTicketMapping fills a map from app ticket keys to site ticket types, and it has to run
 * before loadAvailableTickets, which marks only mapped tickets as purchasable. Each mapped ticket
 * is tagged with this backend and gets a VBSWebTicketExtension holding the site type.
 * purchaseTicket first shows a login dialog on the current ticketing activity when no email is
 * stored. firePurchaseRequest then sends the credentials and the site type, and reports the
 * outcome to the caller's callback.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.Context;
import android.widget.Toast;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.vbswebticketing.requests.VBSTicketingPurchaseRequest;
import com.ixvatro.template.TicketingBaseActivity;

import java.util.HashMap;
import java.util.List;

public class VBSWebTicketing extends MobileTicketing {

    // Static final data
    private static final String LOG_TAG                         = "VBSWebTicketing";

    /**
     * The credentials held here decide userIsAuthenticated and are sent with every purchase
     * request.
     */
    private VBSWebTicketingSettings settings                    = null;

    // Internal data
    private final HashMap<String, String> purchasableTickets    = new HashMap<String, String>();

    // Constructors

    /**
     * Creates a new instance of VBSWebTicketing with the given VBSWebTicketingSettings.
     *
     * @param settings the settings for this VBSWebTicketing instance
     */
    public VBSWebTicketing(VBSWebTicketingSettings settings) {
        this.settings = settings;
    }

    /**
     * The ticket must carry a VBSWebTicketExtension, which loadAvailableTickets attaches to mapped
     * tickets. A ticket with any other extension type fails at the cast. On success only the
     * ticket is reported, and redirectURL is not passed on.
     */
    private void firePurchaseRequest(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {
        MDVLogger.d(LOG_TAG, "User logged in...firing purchase request!");

        VBSWebTicketExtension extension = (VBSWebTicketExtension) ticket.getTicketExtension();

        VBSTicketingPurchaseRequest request = new VBSTicketingPurchaseRequest(settings.getEmail(), settings.getPassword(), extension.ticketType, new VBSTicketingPurchaseRequest.VBSTicketingPurchaseListener() {
            @Override
            public void onSuccess(final String redirectURL) {
                mobileTicketingCallback.ticketPurchased(ticket);
            }

            @Override
            public void onFailure(int httpStatus, String result) {
                mobileTicketingCallback.exceptionThrown(new MobileTicketingException(result));
            }
        });

        request.start();
    }

    // Public methods

    @Override
    public void initStorageBackend(TicketingStorageManager storageManager)
    {

    }


    @Override
    public boolean userIsAuthenticated() {
        // Only the email is checked, so a stored email with an empty password counts as
        // authenticated.
        return settings.getEmail() != null && settings.getEmail().length() > 0;
    }

    @Override
    public boolean supportsPurchasedTicketsManagement() {
        return false;
    }

    @Override
    public void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult result) {
        AvailableTicketsLoader loader = new AvailableTicketsLoader();
        loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
            @Override
            public void onTicketLoadingStarted() {

            }

            @Override
            public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
                // Tickets without a mapping stay unpurchasable but are still passed on in the
                // result list.
                for (Ticket ticket : tickets) {
                    if (purchasableTickets.containsKey(ticket.getKey())) {
                        ticket.setPurchasable(true);
                        // Tags the ticket so the purchase is later routed to this backend by its
                        // name.
                        ticket.setSelectedTicketingBackend(getName());
                        VBSWebTicketExtension extension = new VBSWebTicketExtension();
                        extension.ticketType = purchasableTickets.get(ticket.getKey());
                        ticket.setTicketExtension(extension);
                    }
                }
                result.addResult(trip, tickets, true);
            }

            @Override
            public void onTicketsLoadingFailed(Exception error) {
                // Loader failures are wrapped and sent to the shared result instead of being
                // thrown.
                result.reportError(new AvailableTicketsLoadingException(error));
            }
        });
        loader.loadTickets(context, trip);
    }

    @Override
    public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {

        // Without a stored email, the purchase waits for the login dialog. The request fires only
        // after a successful login.
        if (userIsAuthenticated() == false) {
            final VBSWebTicketingLoginDialog loginDialog = new VBSWebTicketingLoginDialog(TicketingBaseActivity.currentTicketingActivity, settings, new VBSWebTicketingLoginDialog.LoginDialogListener() {
                @Override
                public void onDialogClosed(boolean loginSuccessful) {
                    if(loginSuccessful) {
                        // the purchase result is reported by the request's listener
                        firePurchaseRequest(ticket, mobileTicketingCallback);
                    }
                    else {
                        // A failed or cancelled login is reported as exceptionThrown with a null
                        // exception, not as a MobileTicketingException.
                        mobileTicketingCallback.exceptionThrown(null);
                    }
                }

                @Override
                public void onError(final String errorMessage) {
                    // The error toast is posted with runOnUiThread, so it is shown on the UI
                    // thread whatever thread calls onError.
                    TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TicketingBaseActivity.currentTicketingActivity, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });

                }
            });


            // The dialog is built here but shown through runOnUiThread, because purchaseTicket may
            // be called off the UI thread.
            TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginDialog.show();
                }
            });
        }
        else {
            firePurchaseRequest(ticket, mobileTicketingCallback);
        }
    }

    // Helper methods

    /**
     * Load a ticket mapping for this ticking.
     *
     * @param trafficProviderTicketMappings a List of Strings in the format &lt;app-ticket-id&gt;[,;] &lt;site-ticket-id&gt;
     */
    public void loadTicketMapping(List<String> trafficProviderTicketMappings) {
        // A null list leaves the map unchanged. Each entry is split on "," or ";" without
        // trimming. For example, "ST;12" maps key "ST" to type "12", while "ST; 12" maps "ST" to "
        // 12". Entries with fewer than two parts are skipped, extra parts are ignored, and a
        // repeated key overwrites the earlier mapping.
        if(trafficProviderTicketMappings != null) {
            for(String s : trafficProviderTicketMappings) {
                String[] splitText = s.split(",|;");
                if(splitText.length >= 2) {
                    this.purchasableTickets.put(splitText[0], splitText[1]);
                }
            }
        }
    }
}
