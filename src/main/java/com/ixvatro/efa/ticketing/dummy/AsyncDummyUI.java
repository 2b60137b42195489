/*
 * Builds the Android views for the async dummy ticketing backend: a settings category, a checkout
 * disclaimer, a ticket detail screen and a login dialog, all created in code rather than from
 * layout resources. Only the login dialog talks to the backend held in mobileTicketing. Pressing
 * its button closes the dialog, shows a progress dialog and calls login. The login callbacks then
 * switch to the UI thread, dismiss the progress dialog, show a toast and forward the outcome to
 * the caller's AuthenticatorCallback.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

public class AsyncDummyUI extends MobileTicketingUI {

    /**
     * Backend this UI belongs to; it supplies the name stored on the settings category and
     * performs the login.
     */
    AsyncDummyMobileTicketing mobileTicketing;

    public AsyncDummyUI(AsyncDummyMobileTicketing mobileTicketing) {
        this.mobileTicketing = mobileTicketing;
    }

    @Override
    public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen preferenceScreen) {
        final PreferenceCategory category = new PreferenceCategory(context);

        // Stores the backend name in the category's extras under the key Ticketing.Backend.
        Bundle bundle = category.getExtras();
        bundle.putString("Ticketing.Backend", mobileTicketing.getName());

        // The category is attached to the screen before any preference is added to it, because an
        // Android PreferenceGroup needs its PreferenceManager, which it gets from the hierarchy,
        // when children are added.
        preferenceScreen.addPreference(category);

        category.setTitle("AsyncDummyTicketing");

        EditTextPreference p;

        // A single free-text preference titled for the nickname is the only entry in the category.
        p = new EditTextPreference(context);
        p.setTitle("Nickname:");
        category.addPreference(p);

        return category;
    }

    @Override
    public LinearLayout generateShoppingCartDisclaimer(Context context) {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(l);

        TextView tv = new TextView(context);
        tv.setText("Mit Ihrer Bestellung erkennen Sie unsere Allgemeinen Gesch\ufffdftsbedingungen (AGB) an.");
        ll.addView(tv);
        return ll;
    }

    @Override
    public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, MobileTicketingUI.TicketDetailsViewCallback callback) {

        // The brand colour is shared by the ticket title and the separator line below it.
        int currentColor = context.getResources().getColor(R.color.corporate_identity_primary_color);

        //Layout
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout linearLayoutRoot = new LinearLayout(context);
        linearLayoutRoot.setOrientation(LinearLayout.VERTICAL);
        linearLayoutRoot.setLayoutParams(l);

        //TextView containing the description
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView description = new TextView(context, null, android.R.attr.textAppearanceMedium);
        description.setLayoutParams(lp1);

        description.setText(ticket.getName().toUpperCase());
        description.setTextColor(currentColor);

        linearLayoutRoot.addView(description);

        LinearLayout.LayoutParams lpSeparator = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 2);
        lpSeparator.bottomMargin = UIHelper.convertDpToPixelAsInt(5f, context);
        lpSeparator.topMargin = UIHelper.convertDpToPixelAsInt(5f, context);
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(lpSeparator);
        iv.setBackgroundColor(currentColor);
        linearLayoutRoot.addView(iv);

        // The image area has a fixed height of 400 raw pixels, not dp, and ScaleType.CENTER shows
        // the drawable unscaled, cropping it if it is larger than the area.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 400);
        ImageView imKind = new ImageView(context);
        imKind.setLayoutParams(lp2);
        imKind.setScaleType(ImageView.ScaleType.CENTER);
        imKind.setImageResource(R.drawable.qrcode);
        linearLayoutRoot.addView(imKind);

        //Footer TextView
        TextView footer = new TextView(context);
        // The footer is added with no text; only its size and colour are set.
        footer.setTextSize(10);
        footer.setTextColor(Color.BLACK);
        linearLayoutRoot.addView(footer);
        // In UI debugging mode, contrasting backgrounds show the bounds of the image area and the
        // root layout.
        if (UIHelper.UI_DEBUGGING_ENABLED) {
            imKind.setBackgroundColor(Color.BLUE);
            linearLayoutRoot.setBackgroundColor(Color.YELLOW);
        }
        return linearLayoutRoot;
    }

    /**
     * Generates a UI view, that will be displayed to the user for creating a new user session.
     *
     * @param context  :   the Android Context
     * @param callback :   the {@link AuthenticatorCallback} to call if the authentication
     *                     process is done.
     * @return the Dialog-View
     */
    @Override
    public Dialog generateWelcomeView(final Context context, final AuthenticatorCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Authentication required");

        //Layout
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout linearLayoutRoot = new LinearLayout(context);
        linearLayoutRoot.setLayoutParams(l);
        linearLayoutRoot.setPadding(10, 10, 10, 10);
        linearLayoutRoot.setBackgroundColor(Color.WHITE);
        linearLayoutRoot.setOrientation(LinearLayout.VERTICAL);
        // This call replaces the earlier 10-pixel padding, so the root ends up with 5 pixels on
        // each side.
        linearLayoutRoot.setPadding(5, 5, 5, 5);
        linearLayoutRoot.setGravity(Gravity.CENTER);

        //TextView containing the description
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView description = new TextView(context, null, android.R.attr.textAppearanceMedium);
        description.setLayoutParams(lp1);

        description.setText("Before you are able to purchase any tickets, you have to choose a funny name and login first.");
        description.setTextColor(Color.DKGRAY);
        description.setGravity(Gravity.CENTER_HORIZONTAL);

        linearLayoutRoot.addView(description);


        //The name-entry-part
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Plain-text input field for the user's name.
        final EditText phoneNumber = new EditText(context);
        phoneNumber.setLayoutParams(lp2);
        phoneNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        phoneNumber.setHint("Your name");
        linearLayoutRoot.addView(phoneNumber);

        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final Button activateButton = new Button(context);
        activateButton.setLayoutParams(lpButton);
        linearLayoutRoot.addView(activateButton);

        // One progress dialog per welcome dialog; it is shown while login runs, and both outcome
        // branches dismiss it.
        final ProgressDialog dlg = new ProgressDialog(context);
        dlg.setMessage("Logging in, please wait...");

        activateButton.setText("Login");
        activateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The welcome dialog closes before login starts, so after a failure the user sees
                // only the toast, and any retry has to come from the caller through
                // onExceptionThrown.
                dialog.dismiss();
                // The caller's callback is optional, and every use of it is null-checked.
                if (callback != null)
                    callback.onAuthenticationProcessStarted();
                dlg.show();
                // Each login outcome posts its work through runOnUiThread, so the toast and dialog
                // calls run on the UI thread whatever thread login calls back on. This requires
                // context to be an Activity; otherwise the cast throws ClassCastException.
                mobileTicketing.login(new AuthenticatorCallback() {
                    @Override
                    public void onExceptionThrown(final MobileTicketingException e) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                // The failure toast text is fixed whatever the exception says; the
                                // exception itself is passed to the caller unchanged.
                                Toast.makeText(context, "Your chosen name isn't funny enough. Try again!", Toast.LENGTH_LONG).show();
                                dlg.dismiss();
                                if (callback != null)
                                    callback.onExceptionThrown(e);
                            }
                        });
                    }

                    @Override
                    public void onUserLoggedIn() {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                // On success the caller is notified first, then the toast is shown
                                // and the progress dialog is dismissed.
                                if (callback != null)
                                    callback.onUserLoggedIn();
                                Toast t = Toast.makeText(context, "You are logged in, now. Have fun!", Toast
                                        .LENGTH_LONG);
                                t.show();
                                dlg.dismiss();
                            }
                        });
                    }
                });
            }
        });
        // The dialog is returned without being shown; the caller must call show().
        dialog.setContentView(linearLayoutRoot);
        return dialog;
    }

}
