/*
 * Keeps one status bar notification in step with two counts from TicketDatabase: the barcode
 * tickets and the entries from getMitteilungen(true). The counts from the previous update are
 * stored in shared preferences. Only a rise in either count makes the notification alert with the
 * default sound, vibration and lights. Tapping it opens HTDActivity with the portal URL and a
 * fragment number to start with; when both counts are zero the notification is cancelled.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Vector;

public class NotificationHelper {
    private static String logTag = "NotificationHandler";

    private static NotificationHelper instance = null;
    private Context context = null;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * The first context passed is kept; later contexts are ignored.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * aText is used only as ticker text; title and body come from resources and current counts.
     */
    public void updateNotification(String aText) {
        String contentTitle = context.getString(R.string.title_HT);
        String contentText = "";
        String tickerText = aText;

        int icon = R.drawable.ic_notify_ticket;
        long when = System.currentTimeMillis();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            int defaults = 0;
            int flags = 0;

            SharedPreferences settings = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            int numActiveTickets = settings.getInt("NOTI_NUM_ACTIVE_TICKETS", -1);
            int numUnreadMessages = settings.getInt("NOTI_NUM_UNREAD_MESSAGES", -1);

            // -1 marks a count never stored; it is set to 0, so the first update with any ticket
            // or message alerts.
            if (numActiveTickets == -1) {
                editor.putInt("NOTI_NUM_ACTIVE_TICKETS", 0);
                editor.commit();
                numActiveTickets = 0;
            }

            if (numUnreadMessages == -1) {
                editor.putInt("NOTI_NUM_UNREAD_MESSAGES", 0);
                editor.commit();
                numUnreadMessages = 0;
            }

            TicketDatabase db = TicketDatabase.getInstance(context);

            Vector tmpVec = db.getBarcodeTicketIds();
            int numTickets = tmpVec.size();
            tmpVec = db.getMitteilungen(true);
            int numMessages = tmpVec.size();

            editor.putInt("NOTI_NUM_ACTIVE_TICKETS", numTickets);
            editor.putInt("NOTI_NUM_UNREAD_MESSAGES", numMessages);
            editor.commit();

            // Example: stored 1 ticket and 0 messages, now 2 and 0, gives an alert; 2 and 0 again
            // on the next call updates silently.
            if (numTickets > numActiveTickets || numMessages > numUnreadMessages) {
                defaults = Notification.DEFAULT_ALL;
                flags = Notification.FLAG_ONGOING_EVENT;
            }
            String sTickets = "";
            String sMessages = "";
            String and = context.getString(R.string.notify_und);

            if (numTickets == 1) {
                sTickets = context.getString(R.string.notify_ein_ticket);
            } else if (numTickets > 0) {
                sTickets = numTickets + " " + context.getString(R.string.notify_aktuelle_tickets);
            }

            if (numMessages == 1) {
                sMessages = context.getString(R.string.notify_eine_nachricht);
            } else if (numMessages > 0) {
                sMessages = numMessages + " " + context.getString(R.string.notify_nachrichten);
            }

            // The joining word appears only when both parts exist. Example: one ticket and 3
            // messages gives the one-ticket text, the and text, then 3 with the messages text and
            // a full stop.
            if (sTickets.length() > 0 && numMessages > 0) {
                sTickets = sTickets + " " + and + " ";
            }
            contentText = sTickets + sMessages + ".";


            // Tickets take precedence: with both present the start fragment is 2, with messages
            // only 6, otherwise none is put in the bundle.
            int goto_step = 0;
            if (numMessages > 0) {
                goto_step = 6;
            }
            if (numTickets > 0) {
                goto_step = 2;
            }

            Bundle bundle = new Bundle();
            bundle.putString("url", TicketNavigator.getPortalUrl());
            if (goto_step != 0) {
                bundle.putInt("startWithFragment", goto_step);
            }

            Intent notificationIntent = new Intent(context.getApplicationContext(), HTDActivity.class);
            notificationIntent.putExtras(bundle);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the start fragment stays current.
            flags = flags | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);

            Notification notification = new Notification(icon, tickerText, when);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            notification.flags |= flags;
            notification.defaults = defaults;

            // A fixed id makes each update replace the same notification; with neither tickets nor
            // messages, it and every other notification of the app are cancelled.
            if (numTickets == 0 && numMessages == 0) {
                nm.cancel(19690206);
                nm.cancelAll();
                Log.d(logTag, "cancelled" + 19690206);
            } else {
                nm.notify(19690206, notification);
                Log.d(logTag, "updated" + 19690206);
            }
        }
    }
}
