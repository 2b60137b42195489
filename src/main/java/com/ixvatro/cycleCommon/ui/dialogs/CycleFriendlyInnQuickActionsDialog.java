/*
 * Builds a list dialog of contact actions for one cycle-friendly inn and maps the clicked row
 * position to an action. Rows are added in a fixed order: address (0), phone (1), show on map (2),
 * an email row at 3 if the inn has an email, then one row per link of a known type. The click
 * handler compares the position with emailIndex and linkIndex, which show sets beforehand.
 * Depending on the row, it dials the phone, centres the activity's map on the inn's coordinates,
 * opens a mail chooser or opens a link URL.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CycleFriendlyInnLink;
import com.ixvatro.cycleCommon.template.TabbedCyclePathsActivity;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.Odv;

import java.util.List;

public class CycleFriendlyInnQuickActionsDialog {

	/**
	 * A value of -1 means there is no such row; show sets both before the click handler reads
	 * them.
	 */
	int emailIndex = -1;
	int linkIndex = -1;
	int defaultTextSize = 13;
	int defaultTextColor = Color.BLACK;

	TabbedCyclePathsActivity context = null;

	public CycleFriendlyInnQuickActionsDialog(TabbedCyclePathsActivity context){
		this.context = context;
	}

	public void show(final CycleFriendlyInn cfi){

		int textColor = this.context.getResources().getColor(R.color.textcolor_link);

		CustomDialogDesigner.Builder customBuilder = new CustomDialogDesigner.Builder(this.context);

		customBuilder.setTitle(cfi.getName());

		TextView info = new TextView(this.context.getApplicationContext());
		// The bold span covers exactly the name, which is the first line of this text.
		SpannableString s = new SpannableString(cfi.getName() +"\n" + cfi.getStreet() + "\n" + cfi.getZip() + " " + cfi.getPlace());
		s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, cfi.getName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		info.setText(s);
		info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
		info.setTextColor(defaultTextColor);
		info.setIncludeFontPadding(false);

		customBuilder.addListItem(info, R.drawable.inn_address, false, false);

		TextView sPhone = new TextView(this.context.getApplicationContext());
		sPhone.setText(cfi.getPhone());
		sPhone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
		sPhone.setTextColor(defaultTextColor);
		sPhone.setIncludeFontPadding(false);

		customBuilder.addListItem(sPhone, R.drawable.inn_phone, false, true);

		TextView t = new TextView(this.context.getApplicationContext());
		t.setText(R.string.show_on_map);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
		t.setTextColor(textColor);
		t.setIncludeFontPadding(false);
		customBuilder.addListItem(t, R.drawable.inn_map, false, true);

		// A null or empty email adds no row and leaves emailIndex at -1, so no row position can
		// match it.
		if(cfi.getEmail() != null && cfi.getEmail().length() > 0) {
			emailIndex = 3;

			TextView email = new TextView(this.context.getApplicationContext());
			email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
			email.setTextColor(textColor);
			email.setText(cfi.getEmail());
			email.setIncludeFontPadding(false);

			customBuilder.addListItem(email, R.drawable.inn_email, false, true);
		}

		// links follow the email entry, or the map entry if there is no email
		if(emailIndex > -1)
			linkIndex = emailIndex+1;
		else
			linkIndex = 3;

		List<CycleFriendlyInnLink> links = cfi.getLinks();
		// Links whose type is not bb, bhg or h get no row.
		for(CycleFriendlyInnLink link : links){
			TextView l = new TextView(this.context.getApplicationContext());
			l.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
			l.setTextColor(textColor);
			l.setText(link.getName());
			l.setIncludeFontPadding(false);
			l.setIncludeFontPadding(false);

			if("bb".equals(link.getType())){
				customBuilder.addListItem(l, R.drawable.inn_bb, false, true);
			}else if("bhg".equals(link.getType())){
				customBuilder.addListItem(l, R.drawable.inn_bhg, false, true);
			}else if("h".equals(link.getType())){
				customBuilder.addListItem(l, R.drawable.inn_www, false, true);
			}
		}

		customBuilder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Row 0 is the address, which has no action.
				if(which == 0) {
					return;
				} else if(which == 1) { // call

					try{
						Intent i = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + cfi.getPhone().replaceAll(" ", "")));

						CycleFriendlyInnQuickActionsDialog.this.context.startActivity(i);
					} catch (Exception e2) {
						MDVLogger.e("CycleFriendlyInnQuickActionsDialog", e2.getMessage(), e2);
					}

				} else if(which == 2) { // show on map
					Odv odv = new Odv();
					odv.setCoords(cfi.getCoordX(), cfi.getCoordY());
					odv.setType(Odv.TYPE_ODV_COORD);
					// The map receives the inn's coordinates wrapped in a coordinate-type Odv
					// rather than an address.
					CycleFriendlyInnQuickActionsDialog.this.context.centerMapOnOdv(odv);

				} else if(which == emailIndex) {
					Intent newmail = new Intent(Intent.ACTION_SEND);
					newmail.setType("plain/text");
					newmail.putExtra(Intent.EXTRA_EMAIL, new String[] { cfi.getEmail() });
					newmail.putExtra(Intent.EXTRA_SUBJECT, "[Anfrage] ");
					newmail.putExtra(Intent.EXTRA_TEXT, "");
					CycleFriendlyInnQuickActionsDialog.this.context.startIntent(Intent.createChooser(newmail, "Send mail..."));

				} else if(which >= linkIndex) {
					int n_pos = 0;

					try {
						if(linkIndex > -1)
							n_pos = which - linkIndex;

						CycleFriendlyInnLink link = cfi.getLinks().get(n_pos);

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
						CycleFriendlyInnQuickActionsDialog.this.context.startIntent(browserIntent);
					} catch (Exception e2){
						// Any exception from finding the link or starting the intent is logged,
						// followed by a second entry naming the inn and its official id, instead
						// of leaving the handler.
						MDVLogger.e("CycleFriendlyInnQuickActionsDialog", e2.getMessage(), e2);
						Exception e22 = new Exception("cycle friendly inn " + cfi.getName() + " id: " + cfi.getOfficialID() );
						MDVLogger.e("CycleFriendlyInnQuickActionsDialog", e22.getMessage(), e22);
					}

				}

			}

		});


		Dialog customDialog = customBuilder.create();

		customDialog.show();
	}

}
