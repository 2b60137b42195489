/*
 * Shows a custom dialog of speed buttons and reports the chosen value to a listener when OK is
 * pressed. Each button is found in the content layout by its tag string. Clicking a button stores
 * its tag in selectedSpeed and highlights it through updateSelectedState. That method also runs
 * once with the "cycleSpeed" preference (default "16") so the saved choice is marked.
 * selectedSpeed stays null until a button is clicked, so the listener only hears about an explicit
 * choice.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.profile.ProfileManager;

public class AverageSpeedDialog {

	public interface AverageSpeedDialogListener{
		public void onAverageSpeedSelected(Dialog d, String speed);
	}

	AverageSpeedDialogListener listener = null;
	String selectedSpeed = null;
	private Context context;
	/**
	 * Each string must match the tag of a Button inside dialog_average_speed_content; the same
	 * strings are the values passed to the listener and compared with the stored preference.
	 */
	String[] tags = new String[]{"10","12","14","16","18","20","22","24","26"};

	public AverageSpeedDialog(Context context, AverageSpeedDialogListener listener){
		this.context = context;
		this.listener = listener;
	}

	public void show(){

		CustomDialogDesigner.Builder customBuilder = new CustomDialogDesigner.Builder(context);
		customBuilder.setTitle(R.string.speed_spinner_prompt);
		customBuilder.setTitleDrawable(R.drawable.dialog_average_speed_title_icon);
		customBuilder.setContentView(R.layout.dialog_average_speed);

		final Dialog dlg = customBuilder.create();

		// header
		TextView header = (TextView)dlg.findViewById(R.id.dialog_options_header_hint);
		if (header != null) {
			String caption = context.getString(R.string.dialog_options_header_hint_caption);
			String text = context.getString(R.string.dialog_average_speed_hint);
			header.setText(Html.fromHtml("<b>" + caption + "</b> " + text));
		}


		for(final String tag : tags) {

			RelativeLayout parent = (RelativeLayout) dlg.findViewById(R.id.dialog_average_speed_content);

			// Without the content layout, show returns before any button is wired, so the dialog
			// is never displayed.
			if (parent == null)
				return;

			Button tv = (Button) parent.findViewWithTag(tag);
			if(tv != null) {
				String text = "<big> <b>" + tag + "</b> </big> <br> <small> km/h </small>";
				tv.setText(Html.fromHtml(text));
			}

			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectedSpeed = tag;
					updateSelectedState(dlg, tag);
				}
			});

		}

		//update selected state
		SharedPreferences pref = ProfileManager.getInstance().getCurrentEfaPrefs();
		String speed = pref.getString("cycleSpeed", "16");
		updateSelectedState(dlg, speed);

		Button cancel = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);

		if(cancel != null){
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		}

		Button ok = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				// Pressing OK without choosing a speed only closes the dialog.
				if(selectedSpeed != null && listener != null){
					listener.onAverageSpeedSelected(dlg, selectedSpeed);
				}
			}
		});

		dlg.show();
	}

	/**
	 * Marks exactly the button whose tag equals tag as selected and clears all others; a
	 * preference value not in tags, such as "15", leaves every button unselected.
	 */
	private void updateSelectedState(Dialog dlg, String tag){

		for(final String tag1 : tags){

			RelativeLayout parent = (RelativeLayout) dlg.findViewById(R.id.dialog_average_speed_content);
			if (parent == null)
				break;

			Button tv = (Button) parent.findViewWithTag(tag1);

			if(tag.equals(tag1)){
				tv.setSelected(true);
			}else{
				tv.setSelected(false);
			}
		}
	}
}
