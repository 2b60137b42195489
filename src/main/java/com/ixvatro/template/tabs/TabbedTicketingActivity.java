/*
 * Drives a ticket-shopping screen hosted as a tab inside an MdvTabActivity, swapping the tab's
 * root LinearLayout among pages for available tickets, purchased tickets, ticket details, the
 * shopping cart, the ticket-option editor and the option value picker. Each switchTo* method
 * pushes its state id onto stateKeeper through switchState, which also empties rootView, and then
 * builds that page's views. The back key pops that stack and rebuilds the page below. The work
 * itself goes to the ITicketingManager singleton, whose results come back as Otto events on
 * AppEventsQueue; every handler reposts to the UI thread and updates only the views that still
 * exist. ticketAboutToPurchased and activeTicketOption hold the ticket and option being edited
 * across pages, dialogs and loader callbacks.
 */
package com.ixvatro.template.tabs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.EllipsizingTextView;
import com.ixvatro.common.ui.views.OdvInputSeparatedFieldsListview;
import com.ixvatro.common.ui.views.ProgressViewWithText;
import com.ixvatro.common.ui.views.SearchableListView;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.events.AvailableTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.MobileTicketingExceptionThrownAppEvent;
import com.ixvatro.efa.ticketing.events.PurchasedTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.ShoppingCartChangedAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPurchaseProgressUpdateAppEvent;
import com.ixvatro.efa.ticketing.events.TicketingAuthenticationStatusChangeAppEvent;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.ixvatro.template.TicketOptionsAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implemented as a activity which can be shown as a tab.
 */
public class TabbedTicketingActivity extends TabableActivity implements OdvInputSeparatedFieldsListview.OdvInputListViewListener {

    /**
     * Ids passed to showDialog and answered by onCreateDialog: date picker, time picker and login
     * dialog.
     */
    protected static final int DIALOG_ID_DATE = 0;
    protected static final int DIALOG_ID_TIME = 1;
    private static final int DIALOG_AUTHENTICATION_REQUIRED = 2;

    /**
     * Page ids kept in currentState and stateKeeper; switchToSubpage maps each one back to the
     * method that builds its page.
     */
    private static final int STATE_AVAILABLE_TICKETS_LIST = 0;
    private static final int STATE_PURCHASED_TICKETS_LIST = 1;
    private static final int STATE_TICKET_DETAILS = 2;
    private static final int STATE_SHOPPING_CART = 3;
    private static final int STATE_ADDITIONAL_TICKET_OPTIONS = 4;
    private static final int STATE_ADDITIONAL_TICKET_OPTIONS_INPUT = 5;

    /**
     * Saved as the "LastMajorTab" app preference in onPause.
     */
    public static final String TAB_TAG = "TabbedTicketingTag";
    /**
     * Keys looked up in GlobalDataManager in onResume. The one-click key carries the Ticket to
     * buy, and the other key only has to be present. Both are removed once they have been handled.
     */
    public static final String TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE = "TabbedTicketingActivity.OneClickPurchase";
    public static final String TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS = "TabbedTicketingActivity.ShowAvailableTickets";

    /**
     * Shared singleton; onCreateAsTab wires it to this activity and the event queue, and onDestroy
     * tears it down.
     */
    ITicketingManager ticketingManager = TicketingManager.getInstance();
    /**
     * Static, so it is shared by every instance; onResume assigns it from the global
     * "SelectedTrip" value when asked to show available tickets.
     */
    static Trip selectedTrip = new Trip();
    /**
     * The option the user last tapped on the options page; the date, time and value-picker
     * callbacks write their results into it.
     */
    protected TicketOption activeTicketOption;

    /**
     * The page now shown; -1 means no page has been built yet, and switchToSubpage treats it like
     * the available tickets list.
     */
    private int currentState = -1;
    /**
     * Navigation history of page ids with the current page on top; switchState never pushes the
     * same id twice in a row.
     */
    private final List<Integer> stateKeeper = new ArrayList<Integer>();

    //main view stuff
    private MdvTabActivity mainActivity;
    private LinearLayout rootView;
    private AvailableTicketsListView availableTicketsListView;
    private PurchasedTicketsListView purchasedTicketsView;
    /**
     * The compact cart shown on the available tickets page; it stays null until that page is first
     * built and keeps pointing to it after the page is replaced.
     */
    private ShoppingCart shoppingCartView;
    /**
     * Assigned only when the options page adds its fare and verification footer;
     * updateOKButtonStateInAdditionalTicketOptionsState writes into it.
     */
    private View additionalTicketOptionsPageFooterView;

    //interested ticket for OnDialogSet & OnTimeSet
    private Ticket ticketAboutToPurchased;

    //One-Click-Purchase in progress
    boolean oneClickPurchaseIsGoingOn = false;

    //complex input
    private GenericCollectionLoaderListener loader;
    /**
     * Id given to the list on the value-picker page so the loader callbacks can find it again
     * through findViewById.
     */
    private int listViewId;
    /**
     * Action-bar spinner labelled "purchasing", created once in onCreateAsTab and added or removed
     * by purchase progress events.
     */
    private ProgressViewWithText progressBarAction;

    /**
     * Callbacks for the compact cart on the available tickets page; the full-screen cart in
     * switchToShoppingCart has its own callbacks.
     */
    ShoppingCart.ShoppingCartViewCallback shoppingCartViewCallback = new ShoppingCart.ShoppingCartViewCallback() {

        @Override
        public void onCheckoutButtonClicked() {
            switchToShoppingCart();
        }

        @Override
        public void onClearButtonClicked() {
            ticketingManager.clearShoppingCart();
        }

        @Override
        public void onPurchaseMoreTicketsButtonClicked() {
            // Going back from the cart is done with the same stack pop the back key uses.
            switchToPreviousState();
        }

        @Override
        public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item) {
            Ticket ticket = (Ticket) item;
            ticketingManager.removeTicketFromShoppingCart(ticket);
        }
    };

    /**
     * Retry reloads the available tickets for the globally selected trip, and tapping a ticket
     * starts the purchase flow.
     */
    AvailableTicketsListView.AvailableTicketsListViewListener availableTicketsListViewListener = new AvailableTicketsListView.AvailableTicketsListViewListener() {

        @Override
        public void onRetryButtonClicked(View view) {
            availableTicketsListView.setStateWaiting();
            // The trip is read from the global store on every retry instead of from selectedTrip.
            Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
            ticketingManager.loadAvailableTickets(trip, getApplicationContext());
        }

        @Override
        public void onTicketClicked(View view, Ticket ticket) {
            initiatePurchaseProcess(ticket);
        }
    };

    /**
     * Registered only while the purchased tickets page is shown; the system sends the time-tick
     * broadcast once a minute, and each one is passed to the list's timeTick on the UI thread.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (purchasedTicketsView != null) {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        purchasedTicketsView.timeTick();
                    }
                });
            }
        }
    };

    /**
     * Called when a value is picked on the value-picker page. The value is stored in the active
     * option, the manager gets the updated options, and the back pop rebuilds the options page,
     * which also checks the options again.
     */
    protected void additionalTicketOptionInputSelected(View view, String item, int position) {
        activeTicketOption.dataSelected(item, position);
        ticketingManager.updateTicketOptions(ticketAboutToPurchased);
        switchToPreviousState();
    }

    /**
     * Builds the header with two equal-width buttons, "available" and "purchased", and under it a
     * 10 px bar whose corporate-colour half sits under the active button, then a 5 px
     * corporate-colour line. The active button is shown bold and white, the other light grey. It
     * is added straight to rootView, so callers call it right after switchState has cleared the
     * root.
     */
    @SuppressLint("DefaultLocale")
    protected void addTicketListButtonbar(boolean availableTicketsButtonActive) {
        LinearLayout container = new LinearLayout(mainActivity);
        container.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
        container.setBackgroundColor(Color.YELLOW);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll = new LinearLayout(mainActivity);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackgroundColor(Color.BLACK);
        ll.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());

        LinearLayout.LayoutParams params = UIHelper.generateLLParamsMatchParentWrapContent();
        // Both buttons share this params object, and weight 1 gives each one half of the row.
        params.weight = 1; // fill parent

        Button availableTicketsButton = new Button(mainActivity);
        availableTicketsButton.setLayoutParams(params);
        availableTicketsButton.setText(mainActivity.getString(R.string.available).toUpperCase());
        availableTicketsButton.setTextColor(availableTicketsButtonActive ? Color.WHITE : Color.LTGRAY);
        if (availableTicketsButtonActive) {
            availableTicketsButton.setTypeface(null, Typeface.BOLD);
        }
        // Removing the background leaves only the text and the indicator bar to show which list is
        // active.
        availableTicketsButton.setBackgroundDrawable(null);
        availableTicketsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToAvailableTicketsListViews(true);
            }
        });
        ll.addView(availableTicketsButton);

        Button purchasedTicketsButton = new Button(mainActivity);
        purchasedTicketsButton.setLayoutParams(params);
        purchasedTicketsButton.setText(mainActivity.getString(R.string.purchased).toUpperCase());
        if (!availableTicketsButtonActive) {
            purchasedTicketsButton.setTypeface(null, Typeface.BOLD);
        }
        purchasedTicketsButton.setTextColor(availableTicketsButtonActive ? Color.LTGRAY : Color.WHITE);
        purchasedTicketsButton.setBackgroundDrawable(null);
        purchasedTicketsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToPurchasedTicketsListView();
            }
        });
        ll.addView(purchasedTicketsButton);

        container.addView(ll);
        rootView.addView(container);

        // The colour resource is resolved through the host activity, because getResources is
        // overridden below.
        int corporateIdentityColor = getResources().getColor(R.color.corporate_identity_primary_color);

        LinearLayout indicator = new LinearLayout(mainActivity);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        indicator.setBackgroundColor(Color.BLACK);
        container.addView(indicator);

        // A fresh params object for the two indicator halves, with the container padding as side
        // margins so the coloured bar lines up with the content.
        params = UIHelper.generateLLParamsMatchParentWrapContent();
        params.weight = 1;
        params.leftMargin = (int) UIHelper.getContainerPadding(mainActivity.getApplicationContext());
        params.rightMargin = (int) UIHelper.getContainerPadding(mainActivity.getApplicationContext());

        ImageView left = new ImageView(mainActivity);
        // Minimum and maximum height are both set to 10, which fixes the bar's thickness.
        left.setMinimumHeight(10);
        left.setMaxHeight(10);
        left.setBackgroundColor(availableTicketsButtonActive ? corporateIdentityColor : Color.BLACK);
        left.setLayoutParams(params);
        indicator.addView(left);

        ImageView right = new ImageView(mainActivity);
        right.setMinimumHeight(10);
        right.setMaxHeight(10);
        right.setBackgroundColor(availableTicketsButtonActive ? Color.BLACK : corporateIdentityColor);
        right.setLayoutParams(params);
        indicator.addView(right);

        ImageView iv = new ImageView(mainActivity);
        iv.setBackgroundColor(corporateIdentityColor);
        iv.setMaxHeight(5);
        iv.setMinimumHeight(5);
        container.addView(iv);
    }

    /**
     * Unregisters the time-tick receiver under the same condition that registered it.
     * unregisterReceiver throws when the receiver is not registered, which happens when onPause
     * and a later switchToSubpage both exit the purchased page, so that exception is swallowed.
     */
    private void exitPurchasedTicketsListView() {
        try {
            // Passing null asks about support without naming a particular backend.
            if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null)) {
                mainActivity.unregisterReceiver(timeTickReceiver);
            }
        } catch (Exception e) {
            //safety first, if the broadcast receiver wasn't registered before, it will be here...
        }
    }

    /**
     * Cleanup to run before leaving the page in currentState; at present only the purchased list
     * has any, its time-tick receiver. It acts on whatever currentState holds at the moment of the
     * call.
     */
    protected void exitSubpage() {
        if (currentState == STATE_PURCHASED_TICKETS_LIST) {
            exitPurchasedTicketsListView();
        }
    }

    /**
     * Lookups go through the tab's root view, so views are only found inside this tab's content,
     * and the loader callbacks use this to find their list by id.
     */
    @Override
    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Context and resources are delegated to the host activity stored in onCreateAsTab; calling
     * either earlier throws a NullPointerException because mainActivity is still null.
     */
    @Override
    public Context getApplicationContext() {
        return mainActivity.getApplicationContext();
    }

    @Override
    public Resources getResources() {
        return mainActivity.getResources();
    }

    /**
     * Subscribes to ticketing events and then picks one of three entries: a one-click purchase, a
     * forced available tickets list, or rebuilding the page that was shown before the pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppEventsQueue.getInstance().register(this);
        updateActionBarActions();
        MDVLogger.d("TicketingUI", "onResume currentState: " + currentState);

        // One-click: the ticket is saved and its key removed so it is handled only once, then the
        // available tickets are loaded. No page is built here; handleAvailableTicketsLoadedEvent
        // looks for a ticket with the same uid and buys that one.
        if (GlobalDataManager.getInstance().hasGlobalValue(TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE)) {
            this.ticketAboutToPurchased = (Ticket) GlobalDataManager.getInstance().getGlobalValue(TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE);
            GlobalDataManager.getInstance().removeGlobalValue(TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE);
            Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
            ticketingManager.loadAvailableTickets(trip, mainActivity);
            oneClickPurchaseIsGoingOn = true;
        } else if (GlobalDataManager.getInstance().hasGlobalValue(TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS)) {
            GlobalDataManager.getInstance().removeGlobalValue(TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS);
            Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
            selectedTrip = t;
            stateKeeper.clear();
            switchToAvailableTicketsListViews(true);
        } else {
            // currentState survives the pause, so the user comes back to the same page; on the
            // first resume it is -1, which gives the available list.
            switchToSubpage();
        }
    }

    /**
     * Runs for every available tickets load, including the one each switch to the available list
     * starts itself. Once that page is shown the switch branch no longer matches, so the handler
     * does not reload in a loop.
     */
    @Subscribe
    public void handleAvailableTicketsLoadedEvent(final AvailableTicketsLoadedAppEvent event) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // On the purchased page the new list is not shown; purchased tickets are reloaded
                // instead. On any other page except the available list, the handler switches to
                // the available list, unless a one-click purchase is under way, in which case the
                // page stays as it is.
                if (currentState == STATE_PURCHASED_TICKETS_LIST && !oneClickPurchaseIsGoingOn) {
                    ticketingManager.loadPurchasedTickets();
                } else if (currentState != STATE_AVAILABLE_TICKETS_LIST && !oneClickPurchaseIsGoingOn) {
                    switchToAvailableTicketsListViews(false);
                }

                MDVLogger.d("TicketingUI", "handleAvailableTicketsLoadedEvent #tickets " + event.getAvailableTickets().size());
                // The manager supplies a header view for the list from the loaded tickets.
                View headerView = ticketingManager.createHeaderViewForTickets(getApplicationContext(), event.getAvailableTickets());
                if (availableTicketsListView != null) {
                    availableTicketsListView.setTickets(event.getAvailableTickets(), headerView);
                }

                // The first available ticket whose uid matches the one-click ticket goes into the
                // purchase flow, and the loop returns there. If none matches, nothing is bought
                // and oneClickPurchaseIsGoingOn stays true.
                if (oneClickPurchaseIsGoingOn) {
                    for (Ticket ticket : event.getAvailableTickets()) {
                        if (ticket.getUid().equals(ticketAboutToPurchased.getUid())) {
                            // The purchase flow gets a new Ticket built from the loaded one, not
                            // the list's own instance.
                            initiatePurchaseProcess(new Ticket(ticket));
                            return;
                        }
                    }
                } else {
                    // The compact cart is shown only when at least one ticket can be bought, for
                    // example hidden for an empty result and shown for three tickets.
                    if (shoppingCartView != null) {
                        if (event.getAvailableTickets().size() > 0) {
                            shoppingCartView.show();
                        } else {
                            shoppingCartView.hide();
                        }
                    }
                }
            }
        });
    }

    /**
     * Each of the three known exception types opens an error dialog. A loading failure also puts
     * the matching list into its error state; other exception types are ignored.
     */
    @Subscribe
    public void handleMobileTicketingExceptionThrownAppEvent(final MobileTicketingExceptionThrownAppEvent event) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MobileTicketingException exception = event.getException();

                if (exception instanceof PurchaseTicketException) {
                    showErrorDialog(exception.getMessage());
                } else if (exception instanceof AvailableTicketsLoadingException) {
                    showErrorDialog(exception.getMessage());
                    if (availableTicketsListView != null) {
                        availableTicketsListView.setStateError(exception.getMessage());
                    }
                } else if (exception instanceof PurchasedTicketsLoadingException) {
                    showErrorDialog(exception.getMessage());
                    if (purchasedTicketsView != null) {
                        purchasedTicketsView.setStateError();
                    }
                }
            }
        });
    }

    /**
     * The null checks let the event arrive while the purchased page is not built yet or after it
     * was left.
     */
    @Subscribe
    public void handlePurchasedTicketsLoadedEvent(final PurchasedTicketsLoadedAppEvent event) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (purchasedTicketsView != null && event != null && event.getPurchasedTickets() != null) {
                    MDVLogger.d("TicketingUI", "handlePurchasedTicketsLoadedEvent: " + event.getPurchasedTickets().size());
                    purchasedTicketsView.setTickets(event.getPurchasedTickets());
                }
            }
        });
    }

    /**
     * Keeps both cart views in step with the manager's cart.
     */
    @Subscribe
    public void handleShoppingCartChangedEvent(final ShoppingCartChangedAppEvent event) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (shoppingCartView != null) {
                    shoppingCartView.setItems(event.getItems());
                }

                // When the last item leaves the cart while the full cart page is shown, the
                // handler goes back one page instead of showing an empty cart.
                if (event.getItems().size() == 0 && currentState == STATE_SHOPPING_CART) {
                    switchToPreviousState();
                } else {
                    // The full-screen cart is found by the tag switchToShoppingCart gives it; on
                    // any other page the lookup returns null and nothing else changes.
                    View view = rootView.findViewWithTag("ShoppingCart.Maximized");
                    if (view != null && view instanceof ShoppingCartView) {
                        ShoppingCartView cartView = (ShoppingCartView) view;
                        cartView.setItems(event.getItems());
                    }
                }
            }
        });
    }

    /**
     * A successful login takes the user to the available list, which also reloads it; a logout
     * event changes nothing here.
     */
    @Subscribe
    public void handleTicketingAuthenticationStatusChangedAppEvent(final TicketingAuthenticationStatusChangeAppEvent event) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.isUserLoggedIn()) {
                    switchToAvailableTicketsListViews(true);
                }
            }
        });
    }

    /**
     * Shows the "purchasing" spinner while a purchase runs and pushes updated purchased tickets
     * into the list if that page exists.
     */
    @Subscribe
    public void handleTicketPurchaseProgressUpdateEvent(final TicketPurchaseProgressUpdateAppEvent event) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (event.getState() == TicketPurchaseProgressUpdateAppEvent.STATE_STARTED) {
                    // Removing before adding keeps a repeated STARTED event from adding the
                    // spinner twice.
                    mainActivity.getActionBarController().removeAction(progressBarAction);
                    mainActivity.getActionBarController().addAction(progressBarAction, true);
                } else if (event.getState() == TicketPurchaseProgressUpdateAppEvent.STATE_FINISHED) {
                    mainActivity.getActionBarController().removeAction(progressBarAction);
                } else if (event.getState() == TicketPurchaseProgressUpdateAppEvent.STATE_PURCHASED_TICKETS_UPDATED) {
                    if (purchasedTicketsView != null) {
                        purchasedTicketsView.setTickets(event.getPurchasedTickets());
                    }
                }
            }
        });
    }

    /**
     * Hides the waiting view and shows the list again.
     */
    public void hideWaitingView() {
        // Both ids come from the value-picker layout, so this only works while that page is shown.
        rootView.findViewById(R.id.waitingView).setVisibility(View.GONE);
        rootView.findViewById(R.id.listContainer).setVisibility(View.VISIBLE);
    }

    /**
     * A user has selected a ticket from the available tickets list. Continue with the purchase process.
     *
     * @param ticket The selected ticket.
     */
    private void initiatePurchaseProcess(Ticket ticket) {
        // With purchased tickets management, the user must be allowed to use the backend. If so,
        // tickets with options go to the option editor (or straight to the cart in one-click mode)
        // and tickets without options go into the cart. If not, a login dialog is shown and its
        // callback adds the ticket. Without that support, only tickets without options are
        // handled: they are bought at once.
        if (ticketingManager.supportsPurchasedTicketsManagement(ticket.getSelectedTicketingBackend())) {
            if (ticketingManager.userIsAllowedToUseTicketingSystem(ticket.getSelectedTicketingBackend())) {
                // The ticket is kept both here and in the manager, because the options page reads
                // the field and its OK button adds the manager's copy to the cart.
                if (ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0) {
                    //got some ticketoptions to ask for
                    ticketAboutToPurchased = ticket;
                    ticketingManager.setTicketAboutToPurchase(ticket);

                    // In one-click mode the options are not asked for, and the ticket goes into
                    // the cart as it is.
                    if (oneClickPurchaseIsGoingOn) {
                        ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
                        switchToShoppingCart();
                    } else {
                        switchToAdditionalTicketOptions();
                    }
                } else {
                    //no options, stack it
                    ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {

                        @Override
                        public void onFinished(boolean successful, String errorMessage) {
                        }

                        @Override
                        public void onProgress(long bytesTransferred, long totalbytesToTransfer) {
                        }

                        @Override
                        public void onStarted() {
                        }
                    });
                    // The ticket is verified with a listener that ignores the outcome and is added
                    // at once, both to the compact cart and to the manager's cart.
                    if (shoppingCartView != null) {
                        shoppingCartView.addItem(ticket);
                    }
                    ticketingManager.addToCart(ticket);
                }
            } else {
                //show login window
                ticketAboutToPurchased = ticket;
                ticketingManager.setTicketAboutToPurchase(ticket);
                // The callback clears ticketAboutToPurchased on an error. After a login it adds
                // that ticket to both carts once and clears the field, so a repeated login
                // callback adds nothing more.
                Dialog dialog = ticketingManager.createAuthenticationView(mainActivity, new AuthenticatorCallback() {

                    @Override
                    public void onExceptionThrown(MobileTicketingException e) {
                        ticketAboutToPurchased = null;
                    }

                    @Override
                    public void onUserLoggedIn() {
                        // The null check stops a second add after the field has been cleared.
                        if (ticketAboutToPurchased != null) {
                            if (shoppingCartView != null) {
                                shoppingCartView.addItem(ticketAboutToPurchased);
                            }
                            ticketingManager.addToCart(ticketAboutToPurchased);
                            ticketAboutToPurchased = null;
                        }
                    }
                }, ticketAboutToPurchased);
                dialog.show();
            }
        } else {
            //no purchased tickets management: purchase tickets without options directly
            if (ticket.getTicketOptions() == null || ticket.getTicketOptions().size() <= 0) {
                // addToCart comes before purchaseTickets, so the purchase covers this ticket
                // together with anything already in the cart.
                ticketingManager.addToCart(ticket);
                ticketingManager.purchaseTickets();
            }
        }
    }

    /**
     * Tab setup: keeps the host and root, connects the manager to the event queue and builds the
     * purchase spinner. The pages themselves are built later, in onResume.
     */
    @Override
    public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState) {
        MDVLogger.v("TicketingUI", "#onCreateAsTab");
        this.mainActivity = mainActivity;

        // The root must be a LinearLayout; it is made vertical so the pages stack the button bar
        // above the content.
        rootView = (LinearLayout) root;
        rootView.setOrientation(LinearLayout.VERTICAL);

        // If injection fails, only the stack trace is printed and setup goes on.
        try {
            ticketingManager.inject(mainActivity, AppEventsQueue.getInstance());
        } catch (MobileTicketingException e) {
            e.printStackTrace();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.rightMargin = 10;
        params.bottomMargin = 5;
        params.topMargin = 5;

        // The margins centre the spinner vertically in the action bar, with small gaps above,
        // below and to its right.
        progressBarAction = new ProgressViewWithText(getApplicationContext());
        progressBarAction.setText(R.string.purchasing);
        progressBarAction.setLayoutParams(params);

        updateActionBarActions();
        // Marks the tab as created in the TabableActivity parent.
        setCreated(true);
    }

    /**
     * Builds the date, time and login dialogs. The two pickers open at the current moment and
     * write their result into ticketAboutToPurchased's validFrom and the active option, then
     * redraw the options list.
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_ID_DATE) {
            // This calendar opens the picker at "now"; the listener captures it and later starts
            // it again from the ticket's validFrom if one is set.
            final Calendar cal = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only year, month and day are replaced, so the existing time of day stays:
                    // validFrom of the 3rd at 14:30 with the 10th picked gives the 10th at 14:30.
                    // With no validFrom, the current time of day is kept.
                    Date date = ticketAboutToPurchased.getValidFrom();
                    if (date != null) {
                        cal.setTimeInMillis(date.getTime());
                    }
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    ticketAboutToPurchased.setValidFrom(cal.getTime());
                    // The option holds the same Date value as the ticket's validFrom, so the
                    // adapter's row and the verification both see the new date.
                    activeTicketOption.selectedData = cal.getTime();

                    ListView list = (ListView) rootView.findViewById(R.id.container);
                    list.invalidateViews();

                    // A changed date may change the fare, so the options are verified again, which
                    // also enables or disables OK.
                    updateOKButtonStateInAdditionalTicketOptionsState();
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle(ticketAboutToPurchased.getName());
            dialog = datePickerDialog;
        } else if (id == DIALOG_ID_TIME) {
            final Calendar cal = Calendar.getInstance();
            TimePickerDialog timePickerDialog = new TimePickerDialog(mainActivity, new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Only hour and minute are replaced, so the date part of validFrom stays;
                    // seconds and milliseconds come from validFrom, or from the moment the dialog
                    // was created. The final true selects the 24-hour picker.
                    Date date = ticketAboutToPurchased.getValidFrom();
                    if (date != null) {
                        cal.setTimeInMillis(date.getTime());
                    }
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    ticketAboutToPurchased.setValidFrom(cal.getTime());
                    activeTicketOption.selectedData = cal.getTime();

                    ListView list = (ListView) rootView.findViewById(R.id.container);
                    list.invalidateViews();
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
            timePickerDialog.setTitle(ticketAboutToPurchased.getName());
            dialog = timePickerDialog;
        } else if (id == DIALOG_AUTHENTICATION_REQUIRED) {
            // Same login callback as in initiatePurchaseProcess: after a login the pending ticket
            // is added to both carts once.
            dialog = ticketingManager.createAuthenticationView(mainActivity, new AuthenticatorCallback() {

                @Override
                public void onExceptionThrown(MobileTicketingException e) {
                    ticketAboutToPurchased = null;
                }

                @Override
                public void onUserLoggedIn() {
                    if (ticketAboutToPurchased != null) {
                        if (shoppingCartView != null) {
                            shoppingCartView.addItem(ticketAboutToPurchased);
                        }
                        ticketingManager.addToCart(ticketAboutToPurchased);
                        ticketAboutToPurchased = null;
                    }
                }
            }, ticketAboutToPurchased);
        } else {
            // Ids not handled here go to the parent activity.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The manager is torn down after the parent's own onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ticketingManager.teardown();
    }

    /**
     * Back pops the page stack. Returning false leaves the key to the host, which happens when the
     * only remaining page is the available list, or when nothing is left after the pop.
     * switchToPreviousState calls this with a null event, which is never read.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MDVLogger.v("TicketingUI", "HistoryStack#back" + stateKeeper);
            // With one entry left, back from the available list leaves the tab. Back from any
            // other single page opens the available list, which switchToSubpage pushes again as
            // the new only entry.
            if (stateKeeper.size() == 1) {
                if (stateKeeper.remove(stateKeeper.size() - 1) == STATE_AVAILABLE_TICKETS_LIST) {
                    return handled;
                } else {
                    currentState = STATE_AVAILABLE_TICKETS_LIST;
                    switchToSubpage();
                    return true;
                }
            } else {
                // Two pops: the current page, then the page below it, which becomes currentState
                // and is pushed again by its switchTo method. For example, [0, 4, 5] becomes [0]
                // and then [0, 4] with the options page rebuilt.
                stateKeeper.remove(stateKeeper.size() - 1);
                if (stateKeeper.size() == 0) {
                    return handled;
                } else {
                    currentState = stateKeeper.remove(stateKeeper.size() - 1);
                    switchToSubpage();
                    return true;
                }
            }
        }
        return handled;
    }

    /**
     * Picking a row in the separated-fields list is handled like picking a value in the plain
     * list.
     */
    @Override
    public void onOdvInputListItemClicked(View view, String item, int position) {
        additionalTicketOptionInputSelected(view, item, position);
    }

    /**
     * A search shows the waiting view and starts a new load with the search terms for the active
     * option's index in the ticket.
     */
    @Override
    public void onOdvInputSearchButtonClicked(View view, Map<String, String> searchTerms) {
        showWaitingView();
        // Replacing loader makes any earlier search's listener fail its loader.equals(this) check,
        // so late results from an older search are dropped.
        loader = new ComplexSearchLoaderListener();
        ticketingManager.loadDataForTicketOption(mainActivity.getApplicationContext(), ticketAboutToPurchased.getTicketOptions().indexOf(activeTicketOption), loader, searchTerms);
    }

    /**
     * Stops event delivery while paused, unregisters the time-tick receiver if the purchased page
     * is open, and records this tab as the last one used.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppEventsQueue.getInstance().unregister(this);
        exitSubpage();
        ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
    }

    /**
     * Shows message in an error dialog whose email addresses can be tapped.
     */
    protected void showErrorDialog(final String message) {
        SpannableString s = new SpannableString(message);
        // Linkify turns email addresses in the text into link spans.
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);

        // The movement method is set after show(), once the dialog's message TextView exists;
        // without it the email links in the message could not be clicked.
        AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle(R.string.error).setIcon(R.drawable.error_notify).setMessage(s).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Indicates the duration of an loading event.
     */
    public void showWaitingView() {
        // The opposite of hideWaitingView, relying on the same two ids from the value-picker page.
        rootView.findViewById(R.id.waitingView).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.listContainer).setVisibility(View.GONE);
    }

    /**
     * Common first step for every page: record the state, push it unless it is already on top, and
     * empty rootView for the new page's views. Rebuilding the same page therefore does not grow
     * the history.
     */
    protected void switchState(int state) {
        currentState = state;
        if (stateKeeper.size() == 0) {
            stateKeeper.add(state);
        } else if (stateKeeper.get(stateKeeper.size() - 1) != currentState) {
            stateKeeper.add(state);
        }
        MDVLogger.v("TicketingUI", "HistoryStack#add" + stateKeeper);
        rootView.removeAllViews();
    }

    /**
     * The option editor for ticketAboutToPurchased: a list of its options through
     * TicketOptionsAdapter, OK and cancel buttons, and an optional footer with fare and
     * verification text. Tapping a row opens a picker or the value-picker page for that option.
     */
    private void switchToAdditionalTicketOptions() {
        switchState(STATE_ADDITIONAL_TICKET_OPTIONS);

        LinearLayout ll = new LinearLayout(mainActivity);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = UIHelper.generateLLParamsMatchParentWrapContent();
        params.weight = 1; // fill parent
        ll.setLayoutParams(params);

        View.inflate(mainActivity, R.layout.additional_ticket_options_body, ll);

        rootView.addView(ll);

        TextView title = (TextView) ll.findViewById(R.id.title);
        title.setText(ticketAboutToPurchased.getName() + " - " + mainActivity.getString(R.string.options));

        View okButton = ll.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK adds the manager's ticket to the cart, with the options as edited, and goes
                // back.
                ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
                switchToPreviousState();
            }
        });
        Button cancelButton = (Button) ll.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel resets every option of the ticket before going back, which drops the
                // user's edits.
                for (TicketOption to : ticketAboutToPurchased.getTicketOptions()) {
                    to.reset();
                }
                switchToPreviousState();
            }
        });

        //hide the buttonbar on demand
        if (!ticketingManager.showButtonbarOnAdditionalTicketOptionsActivity()) {
            // The manager can hide both buttons for its backend; changes then stay only in the
            // edited option objects.
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }

        TicketOptionsAdapter adapter = new TicketOptionsAdapter(mainActivity.getApplicationContext(), ticketAboutToPurchased);
        ListView listView = (ListView) ll.findViewById(R.id.container);

        // The footer shows the fare, a progress spinner and verification text, all filled in by
        // updateOKButtonStateInAdditionalTicketOptionsState.
        if (ticketingManager.additionalTicketOptionsFooterViewEnabled(ticketAboutToPurchased)) {
            additionalTicketOptionsPageFooterView = View.inflate(getApplicationContext(), R.layout.additional_ticketoptions_footerview, null);
            listView.addFooterView(additionalTicketOptionsPageFooterView);

            final EllipsizingTextView verificationInfo = (EllipsizingTextView) additionalTicketOptionsPageFooterView.findViewById(R.id.verificationInfo);
            verificationInfo.setMaxLines(3);
            verificationInfo.setOnClickListener(new View.OnClickListener() {

                // Each tap toggles the verification text between 3 lines and no limit.
                boolean isMax = false;

                @Override
                public void onClick(View v) {
                    isMax = !isMax;
                    int i = isMax ? Integer.MAX_VALUE : 3;
                    verificationInfo.setMaxLines(i);
                }

            });

            ImageView providerImage = (ImageView) additionalTicketOptionsPageFooterView.findViewById(R.id.providerIcon);
            // The provider icon is a drawable named "tn_" plus the traffic network id;
            // getIdentifier returns 0 when no such drawable exists, and the icon is then left
            // unset.
            int resId = getApplicationContext().getResources().getIdentifier("tn_" + ticketAboutToPurchased.getTrafficNetworkId(), "drawable", getApplicationContext().getPackageName());
            if (resId > 0 && providerImage != null) {
                providerImage.setImageResource(resId);
            }
        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the footer row are ignored. The options come first in the list, so
                // position is also the option's index in getTicketOptions.
                if (additionalTicketOptionsPageFooterView == null || !view.equals(additionalTicketOptionsPageFooterView)) {
                    activeTicketOption = ticketAboutToPurchased.getTicketOptions().get(position);

                    // Picks the editor by option type. A validDateFrom option opens the date
                    // picker, unless its value is "fieldDateYearMonthDay", which uses the
                    // value-picker page. A time option opens the time picker, and origin,
                    // destination, zone, user and via use the value-picker page. Any other type
                    // does nothing.
                    if (activeTicketOption.type.equals("validDateFrom") && !activeTicketOption.value.equals("fieldDateYearMonthDay")) {
                        showDialog(DIALOG_ID_DATE);
                    } else if (activeTicketOption.type.equals("validDateFrom") && activeTicketOption.value.equals("fieldDateYearMonthDay")) {
                        switchToAdditionalTicketOptionsInput();
                    } else if (activeTicketOption.type.equals("time")) {
                        showDialog(DIALOG_ID_TIME);
                    } else if (activeTicketOption.type.equals("origin") || activeTicketOption.type.equals("destination") || activeTicketOption.type.equals("zone") || activeTicketOption.type.equals("user") || activeTicketOption.type.equals("via")) {
                        switchToAdditionalTicketOptionsInput();
                    }
                }
            }
        });
        // Verifies the options once when the page is built, so OK starts enabled or disabled to
        // match them.
        updateOKButtonStateInAdditionalTicketOptionsState();
    }

    //start additionalTicketOptionsInput

    protected void switchToAdditionalTicketOptionsInput() {
        // Value picker for activeTicketOption. Complex search options get a separated-fields list
        // that searches on demand, the rest a plain list without a search box. Both are filled
        // through the manager using the option's index in the ticket.
        switchState(STATE_ADDITIONAL_TICKET_OPTIONS_INPUT);

        LinearLayout ll = new LinearLayout(mainActivity);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = UIHelper.generateLLParamsMatchParentWrapContent();
        params.weight = 1; // fill parent
        ll.setLayoutParams(params);

        View.inflate(mainActivity, R.layout.additional_ticketoptions_datainput_body, ll);

        rootView.addView(ll);

        // listContainer comes from the layout just inflated; the search list is added into it, and
        // the waiting view methods switch it with the waiting view.
        LinearLayout listContainer = (LinearLayout) rootView.findViewById(R.id.listContainer);
        if (activeTicketOption.complexSearchEnabled) {

            OdvInputSeparatedFieldsListview listView = new OdvInputSeparatedFieldsListview(mainActivity);
            // The id must not clash with views already in the container, because the loader
            // callbacks later find the list by this id.
            listViewId = UIHelper.findUnusedId(listContainer);
            listView.setId(listViewId);
            listView.setListener(TabbedTicketingActivity.this);
            listContainer.addView(listView);
            loader = new ComplexSearchLoaderListener();
        } else {
            SearchableListView listView = new SearchableListView(mainActivity);
            listView.hideSearchBox();
            listViewId = UIHelper.findUnusedId(listContainer);
            listView.setId(listViewId);
            listContainer.addView(listView);
            listView.setListener(new SearchableListView.SearchableListViewListener() {

                @Override
                public void onListItemClicked(String item, int index) {
                    additionalTicketOptionInputSelected(null, item, index);
                }
            });
            loader = new NoSearchLoaderListener();
        }

        // The first load passes null search terms; complex searches load again with the user's
        // terms through onOdvInputSearchButtonClicked.
        ticketingManager.loadDataForTicketOption(mainActivity.getApplicationContext(), ticketAboutToPurchased.getTicketOptions().indexOf(activeTicketOption), loader, null);

        String ticketName = ticketAboutToPurchased.getName();
        // The option's title is a string resource on the option itself, shown after the ticket
        // name.
        String ticketOptionName = mainActivity.getString(activeTicketOption.titleResId);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(ticketName + " - " + ticketOptionName);
    }

    //start AvailableTickets

    protected void switchToAvailableTicketsListViews(boolean loadAvailableTickets) {
        // Builds the tab bar, the available tickets list in its waiting state and the compact cart
        // filled from the manager's current cart, then always starts a load for the globally
        // selected trip. handleAvailableTicketsLoadedEvent fills the list when that load finishes.
        switchState(STATE_AVAILABLE_TICKETS_LIST);
        rootView.removeAllViews();
        addTicketListButtonbar(true);

        LinearLayout ll = (LinearLayout) View.inflate(mainActivity, R.layout.available_tickets, null);
        availableTicketsListView = (AvailableTicketsListView) ll.findViewById(R.id.ticket_list);
        availableTicketsListView.setInteractiveViews(true);
        availableTicketsListView.setStateWaiting();
        availableTicketsListView.setListener(availableTicketsListViewListener);

        LinearLayout.LayoutParams params = UIHelper.generateLLParamsMatchParentWrapContent();
        params.weight = 1;
        ll.setLayoutParams(params);
        rootView.addView(ll);

        // The compact cart view is replaced on every visit, so shoppingCartView always points to
        // the current page's cart.
        shoppingCartView = (ShoppingCart) ll.findViewById(R.id.shopping_cart);
        shoppingCartView.setCallback(shoppingCartViewCallback);
        shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());

        // The resulting event finds currentState already set to the available list, so it fills
        // this list and does not switch again.
        ticketingManager.loadAvailableTickets((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip"), mainActivity);
    }

    /**
     * Runs the back-key logic, so leaving the tab is not possible this way; when nothing is left
     * to pop, the call changes nothing.
     */
    protected void switchToPreviousState() {
        onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    //start PurchaseTickets

    protected void switchToPurchasedTicketsListView() {
        // Builds the tab bar with "purchased" active and the purchased list in its waiting state,
        // starts loading the tickets and registers for minute ticks.
        switchState(STATE_PURCHASED_TICKETS_LIST);
        addTicketListButtonbar(false);

        LinearLayout ll = (LinearLayout) View.inflate(mainActivity, R.layout.purchased_tickets, null);
        LinearLayout.LayoutParams params = UIHelper.generateLLParamsMatchParentWrapContent();
        params.weight = 1;
        ll.setLayoutParams(params);
        rootView.addView(ll);
        purchasedTicketsView = (PurchasedTicketsListView) ll.findViewById(R.id.ticket_list);

        purchasedTicketsView.setStateWaiting();
        purchasedTicketsView.setCallback(new PurchasedTicketsListView.PurchasedTicketsListViewCallback() {

            /**
             * {@inheritDoc}.
             */
            @Override
            public void onTicketClicked(View view, Ticket ticket, int position, long id) {
                // The manager keeps the tapped ticket for switchToTicketDetails to read.
                ticketingManager.setDisplayedTicket(ticket);
                switchToTicketDetails();
            }

            /**
             * {@inheritDoc}.
             */
            @Override
            public void onTicketLongClicked(View view, Ticket ticket) {
            }
        });
        // The loaded tickets arrive through handlePurchasedTicketsLoadedEvent.
        ticketingManager.loadPurchasedTickets();

        if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null)) {
            // Registered only under this condition, which exitPurchasedTicketsListView checks
            // again before unregistering.
            mainActivity.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    /**
     * Full-screen cart listing the manager's items, with an optional disclaimer from the manager.
     * Checkout opens the purchased list and starts the purchase. After a one-click purchase the
     * flag is cleared and an immediate-commencement hint is shown.
     */
    protected void switchToShoppingCart() {
        switchState(STATE_SHOPPING_CART);
        ShoppingCartView shoppingCart = new ShoppingCartView(mainActivity);
        // handleShoppingCartChangedEvent looks up this tag to refresh the full cart.
        shoppingCart.setTag("ShoppingCart.Maximized");
        LinearLayout.LayoutParams params = UIHelper.generateLLParamsMatchParentWrapContent();
        params.weight = 1;
        shoppingCart.setLayoutParams(params);
        rootView.addView(shoppingCart);

        LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(mainActivity);
        if (disclaimer != null) {
            shoppingCart.setDisclaimer(disclaimer);
        }

        shoppingCart.setCallback(new ShoppingCart.ShoppingCartViewCallback() {

            @Override
            public void onCheckoutButtonClicked() {
                // The purchased page is built first, so the progress and result events of the
                // purchase find its list.
                switchToPurchasedTicketsListView();
                ticketingManager.purchaseTickets();
            }

            @Override
            public void onClearButtonClicked() {
                // Going back before clearing means the cart-changed event no longer finds this
                // page as current, so it does not pop a second time.
                switchToPreviousState();
                ticketingManager.clearShoppingCart();
            }

            @Override
            public void onPurchaseMoreTicketsButtonClicked() {
                switchToPreviousState();
            }

            @Override
            public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item) {
                Ticket ticket = (Ticket) item;
                ticketingManager.removeTicketFromShoppingCart(ticket);
            }
        });
        shoppingCart.setItems(ticketingManager.getTicketsInShoppingCart());

        // Resetting the flag here ends one-click mode, so later loads of available tickets act
        // normally again.
        if (oneClickPurchaseIsGoingOn) {
            oneClickPurchaseIsGoingOn = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(R.string.hint);
            builder.setMessage(R.string.immediate_travel_commencement);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Rebuilds the page for currentState, first running the cleanup for the page stored there;
     * onResume and the back key use it to restore a page.
     */
    protected void switchToSubpage() {
        exitSubpage();
        MDVLogger.v("TicketingUI", "switchToSubpage: " + currentState);

        // -1 means nothing was shown yet, and the available list is the starting page.
        if (currentState == -1) {
            switchToAvailableTicketsListViews(true);
        } else if (currentState == STATE_AVAILABLE_TICKETS_LIST) {
            switchToAvailableTicketsListViews(true);
        } else if (currentState == STATE_PURCHASED_TICKETS_LIST) {
            switchToPurchasedTicketsListView();
        } else if (currentState == STATE_SHOPPING_CART) {
            switchToShoppingCart();
        } else if (currentState == STATE_TICKET_DETAILS) {
            switchToTicketDetails();
        } else if (currentState == STATE_ADDITIONAL_TICKET_OPTIONS) {
            switchToAdditionalTicketOptions();
        } else if (currentState == STATE_ADDITIONAL_TICKET_OPTIONS_INPUT) {
            switchToAdditionalTicketOptionsInput();
        }
    }

    /**
     * Shows the manager's ticket view for the ticket picked on the purchased list, with empty
     * repurchase and delete callbacks and the container margin as padding on all sides.
     */
    protected void switchToTicketDetails() {
        switchState(STATE_TICKET_DETAILS);

        LinearLayout ll = ticketingManager.createTicketView(mainActivity, ticketingManager.getDisplayedTicket(), new MobileTicketingUI.TicketDetailsViewCallback() {

            @Override
            public void onTicketDetailsActionRepurchaseTicket(View view, Ticket ticket) {
            }

            @Override
            public void onTicketDetailsActionDeleteTicket(View view, Ticket ticket) {
            }
        });
        int padding = (int) getResources().getDimension(R.dimen.container_margin);
        ll.setPadding(padding, padding, padding, padding);
        rootView.addView(ll);
    }

    /**
     * Empties the host's action bar and redraws it; the purchase spinner is added later only while
     * a purchase runs.
     */
    protected void updateActionBarActions() {
        mainActivity.getActionBarController().clear();
        mainActivity.getActionBarController().refresh();
    }

    /**
     * Set the OK button state to on on successfully verification and set
     * it to off on failed verification.
     */
    protected void updateOKButtonStateInAdditionalTicketOptionsState() {
        // Starts a verification of ticketAboutToPurchased's options. When it starts, the footer
        // shows a spinner and a notice; when it finishes, OK is enabled only on success and the
        // footer shows the fare, details or an error.
        ticketingManager.verifyTicketOptions(ticketAboutToPurchased, new IGenericProgressListener() {

            @Override
            public void onStarted() {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // While verifying, the fare is emptied and hidden so a stale price is not
                        // shown.
                        if (additionalTicketOptionsPageFooterView != null) {
                            additionalTicketOptionsPageFooterView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                            TextView fare = (TextView) additionalTicketOptionsPageFooterView.findViewById(R.id.fare);
                            fare.setText("");
                            fare.setVisibility(View.GONE);
                            TextView tv = (TextView) additionalTicketOptionsPageFooterView.findViewById(R.id.verificationInfo);
                            tv.setText(R.string.dynamic_fare_calculation_ongoing);
                        }
                    }
                });
            }

            @Override
            public void onProgress(long bytesTransferred, long totalBytesToTransfer) {
            }

            @Override
            public void onFinished(final boolean successful, final String errorMessage) {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The OK button is looked up again, because the user may have left the
                        // options page before the result came; it is then null and the result is
                        // ignored.
                        View okButton = findViewById(R.id.ok_button);
                        if (okButton != null) {
                            okButton.setEnabled(successful);

                            if (additionalTicketOptionsPageFooterView != null) {
                                additionalTicketOptionsPageFooterView.findViewById(R.id.progress).setVisibility(View.GONE);
                                TextView fare = (TextView) additionalTicketOptionsPageFooterView.findViewById(R.id.fare);
                                fare.setVisibility(View.VISIBLE);

                                boolean allTOsSet = true;

                                // The fare appears only once every option is valid; otherwise the
                                // fare view is visible but keeps the empty text set on start.
                                for (TicketOption to : ticketAboutToPurchased.getTicketOptions()) {
                                    if (!to.isValid()) {
                                        allTOsSet = false;
                                    }
                                }

                                if (allTOsSet) {
                                    fare.setText(ticketAboutToPurchased.getFormattedFare());
                                }

                                final TextView tv = (TextView) additionalTicketOptionsPageFooterView.findViewById(R.id.verificationInfo);

                                String details = ticketAboutToPurchased.getDetails();
                                String tarifInfo = ticketAboutToPurchased.getTariffInfo();

                                // On success with both texts present, they are shown on two lines,
                                // and the list scrolls to its last row, the footer. The scroll is
                                // posted so it runs after the list has laid out the new text.
                                if (details != null && tarifInfo != null && successful) {
                                    tv.setText(details + "\n" + tarifInfo);
                                    final ListView list = (ListView) findViewById(R.id.container);
                                    list.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            list.setSelection(list.getCount() - 1);
                                        }
                                    });

                                    //special popup for case of immediate commencement
                                    if (ticketAboutToPurchased.findTicketOptionByType("validDateFrom") == null) {
                                        // A ticket with no validFrom option starts right away, so
                                        // a hint about immediate travel commencement is shown
                                        // after each successful verification.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                                        builder.setTitle(R.string.hint);
                                        builder.setMessage(R.string.immediate_travel_commencement);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();
                                    }
                                }

                                // On failure, the backend message is shown if it is not empty, and
                                // otherwise a general hint about the fare calculation.
                                if (!successful) {
                                    if (errorMessage != null && errorMessage.length() != 0) {
                                        tv.setText(errorMessage);
                                    } else {
                                        tv.setText(R.string.dynamic_fare_calculation_hint);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives results for the separated-fields list. Each callback first checks that it is still
     * the activity's current loader, so results of an older load are ignored.
     */
    class ComplexSearchLoaderListener extends GenericCollectionLoaderListener {

        @Override
        public void onCollectionLoadingFailed(Exception e, final String error, int errorCode) {
            // A failure with a null error message is ignored; with a message it goes back one page
            // and shows it.
            if (loader.equals(this)) {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The back pop happens before the dialog is shown, so the dialog appears
                        // over the restored options page.
                        if (error != null) {
                            switchToPreviousState();
                            showErrorDialog(error);
                        }
                    }
                });
            }
        }

        @Override
        public void onCollectionLoadingFinished(final Collection<?> result) {
            if (loader.equals(this)) {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The list is found by listViewId and given the loaded rows, then the
                        // waiting view is replaced by the list.
                        OdvInputSeparatedFieldsListview listView = (OdvInputSeparatedFieldsListview) findViewById(listViewId);
                        listView.setData((List) result);
                        hideWaitingView();
                    }
                });

            }
        }
    }

    /**
     * Receives results for the plain value list; the results are not checked against the current
     * loader when the load fails.
     */
    class NoSearchLoaderListener extends GenericCollectionLoaderListener {

        @Override
        public void onCollectionLoadingFailed(Exception e, final String error, int errorCode) {
            // Every failure goes back one page and shows the error, even when error is null.
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switchToPreviousState();
                    showErrorDialog(error);
                }
            });
        }

        @Override
        public void onCollectionLoadingFinished(final Collection<?> result) {
            // Results are applied only when this listener is still the current loader, so a load
            // left behind by an earlier page is dropped.
            if (loader.equals(this)) {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        SearchableListView listView = (SearchableListView) findViewById(listViewId);
                        listView.setData((List) result);
                    }
                });
            }
        }
    }
}
