/*
 * Abstract TabActivity base that holds an ActionBarController set by subclasses. It also shows a
 * list dialog whose picks are reported to a listener as command strings matched by position.
 */
package com.ixvatro.efa.content;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;

import com.ixvatro.common.util.ActionBarController;

import java.util.ArrayList;

public abstract class MdvTabActivity extends TabActivity
{
	// A listener for the result of a choice dialog
	//
	public interface DialogResponseListener 
	{
		public void onItemSelected(String command);
		public void onCancel();
	}
	
	public abstract void showTab(String id);
	
	
	// The action bar
	//
	private ActionBarController actionBar;
	
	public ActionBarController getActionBarController()
	{
		return actionBar;
	}
	
	protected void setActionBar(ActionBarController actionBar)
	{
		this.actionBar = actionBar;
	}
	
	// Show a Dialog with multiple choices
	//
	public void showDialogChoice(String title, ArrayList<String> labels, final ArrayList<String> commands, final DialogResponseListener listener)
	{
		// Return if labels is empty
		//
		if (labels == null || labels.size() == 0)
		{
			// With no labels no dialog appears and neither callback fires.
			return;
		}
		
		// Fill charsequence array
		//
        CharSequence[] items = new CharSequence[labels.size()];
        for (int i = 0; i < labels.size(); i++)
        {
        	// Label i pairs with commands.get(i) in the click handler.
        	items[i] = labels.get(i);
        }

        // Create Dialog
        //
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int item) 
            {
				try 
				{
                    dialog.dismiss();
	                // If commands is shorter than labels, get throws here and the catch only
	                // prints it, so the listener hears nothing.
	                if (listener != null) { listener.onItemSelected(commands.get(item)); }
				} 
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
            }
        });

        // Back press or touch outside reports onCancel; exceptions here are swallowed without
        // output.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				try 
				{
                    dialog.dismiss();
	                if (listener != null) { listener.onCancel(); }
				} 
				catch (Exception ex)
				{}
			}
        });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
}
