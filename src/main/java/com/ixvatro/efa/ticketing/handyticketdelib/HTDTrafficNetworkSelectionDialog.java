/*
 * Reads the traffic networks listed in the asset available_kvp_ids.csv and either returns them as
 * maps or shows them in a pick list. Each line is split on semicolons into a network name, a
 * numeric kvp id and an optional numeric pv id. Lines with fewer than two fields or a non-numeric
 * id are skipped. show() parses the file into the instance list, labels each entry through I18n,
 * saves the picked kvp as an app preference and reports the pick to the listener, or null on
 * cancel. The two static methods parse the file separately on each call.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This dialog opens a picker to determine the user's current traffic network.
 * Traffic networks will be loaded from available_kvp_ids.csv
 */
public class HTDTrafficNetworkSelectionDialog {
    /**
     * Preference key under which the chosen network's kvp id is stored as a string.
     */
    public static final String KEY_USER_SELECTED_TRAFFIC_NETWORK = "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork";
    /**
     * Filled by show(); item positions in the dialog are indexes into this list.
     */
    private final List<TrafficNetwork> trafficNetworks = new ArrayList<>();
    private final Context context;
    private final SelectionDialogListener listener;

    public HTDTrafficNetworkSelectionDialog(Context context, SelectionDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Map<Integer, TrafficNetwork> getAvailableTrafficNetworks(Context context) {
        Map<Integer, TrafficNetwork> results = new HashMap<>();
        InputStream kvpIdsStream = null;
        try {
            // If the asset cannot be opened, the error is printed and an empty map is returned.
            kvpIdsStream = context.getAssets().open("available_kvp_ids.csv");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (kvpIdsStream != null) {
            ArrayList<String> kvpIdsLines = TextHelper.readByLine(kvpIdsStream);
            for (String s : kvpIdsLines) {
                try {
                    String[] cols = s.split(";");
                    if (cols.length >= 2) {
                        // TrafficNetwork is an inner class, so a throwaway outer instance with
                        // null context and listener is created only to construct it.
                        TrafficNetwork tn = new HTDTrafficNetworkSelectionDialog(null, null).new TrafficNetwork();
                        tn.net = cols[0];
                        // For example, the line "ABC;12;3" gives net "ABC", kvp 12 and pv 3. If an
                        // id is not numeric, parseInt throws and the catch skips only that line.
                        tn.kvp = Integer.parseInt(cols[1]);
                        if (cols.length > 2)
                            tn.pv = Integer.parseInt(cols[2]);
                        // Keyed by kvp, so a later line with the same kvp replaces the earlier
                        // one.
                        results.put(tn.kvp, tn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return results;
    }

    public static Map<String, TrafficNetwork> getAvailableTrafficNetworksByNet(Context context) {
        Map<String, TrafficNetwork> results = new HashMap<>();
        InputStream kvpIdsStream = null;
        try {
            kvpIdsStream = context.getAssets().open("available_kvp_ids.csv");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (kvpIdsStream != null) {
            ArrayList<String> kvpIdsLines = TextHelper.readByLine(kvpIdsStream);
            for (String s : kvpIdsLines) {
                try {
                    String[] cols = s.split(";");
                    if (cols.length >= 2) {
                        TrafficNetwork tn = new HTDTrafficNetworkSelectionDialog(null, null).new TrafficNetwork();
                        tn.net = cols[0];
                        tn.kvp = Integer.parseInt(cols[1]);
                        if (cols.length > 2)
                            tn.pv = Integer.parseInt(cols[2]);
                        // Keyed by network name, so a later line with the same name replaces the
                        // earlier one.
                        results.put(tn.net, tn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return results;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.trafficNetwork);

        InputStream kvpIdsStream = null;
        try {
            kvpIdsStream = context.getAssets().open("available_kvp_ids.csv");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the asset is missing, no dialog is shown and the listener is never called.
        if (kvpIdsStream != null) {
            ArrayList<String> kvpIdsLines = TextHelper.readByLine(kvpIdsStream);

            for (String s : kvpIdsLines) {
                try {
                    String[] cols = s.split(";");
                    if (cols.length >= 2) {
                        TrafficNetwork tn = new TrafficNetwork();
                        tn.net = cols[0];
                        tn.kvp = Integer.parseInt(cols[1]);
                        if (cols.length > 2)
                            tn.pv = Integer.parseInt(cols[2]);
                        trafficNetworks.add(tn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CharSequence[] items = new CharSequence[trafficNetworks.size()];
            for (int i = 0; i < trafficNetworks.size(); i++) {
                // Labels are looked up with the key "HandyTicketDE.TN." followed by the network
                // name.
                items[i] = I18n.get("HandyTicketDE.TN." + trafficNetworks.get(i).net);
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Labels were built in list order, so the clicked position indexes straight
                    // into trafficNetworks.
                    TrafficNetwork tn = trafficNetworks.get(item);

                    // The kvp id is stored as its decimal string.
                    ProfileManager.getInstance(context).setAppPreference(KEY_USER_SELECTED_TRAFFIC_NETWORK, String.valueOf(tn.kvp));
                    dialog.dismiss();
                    if (listener != null)
                        listener.onDialogClosed(tn);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Runs when the dialog is cancelled without a pick; the listener receives
                    // null, and any exception here is swallowed.
                    try {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onDialogClosed(null);
                    } catch (Exception e) {
                    }
                }

            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public interface SelectionDialogListener {
        void onDialogClosed(TrafficNetwork trafficNetwork);
    }

    public class TrafficNetwork {
        public String net;    //traffic network name
        public int kvp;  //kvp id
        /**
         * Stays 0 when the line has no third column.
         */
        public int pv;        //optional second id
    }
}
