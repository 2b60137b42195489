/*
 * Lists the stored recent trips from ProfileManager.getLastTrips. Tapping an entry returns its
 * index to the caller in the result extra "com.ixvatro.RoutingHistoryActivity.SelectedItem". A
 * long press opens dialog 23, whose delete item removes that trip and rebuilds the list adapter so
 * the view matches the shortened list.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.ConnectionView;

import java.util.ArrayList;

public class RoutingHistoryActivity extends Activity
{
	private static SharedPreferences prefs;

	/**
	 * Static, so a failure while setting up the list is logged once per process, not on every
	 * opening.
	 */
	static boolean informedAboutException=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routing_history_activity);
		
		try
		{
		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty));
		list.setAdapter(new ConnectionAdapter());
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
				public void onItemClick(AdapterView<?> parent,View view,int position,long id) 
				{
					// The position equals the index into getLastTrips, because the adapter shows
					// that list in its order.
					Intent i=new Intent();
					i.putExtra("com.ixvatro.RoutingHistoryActivity.SelectedItem", position);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
					public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id)
					{
						Bundle args=new Bundle();
						args.putInt("com.ixvatro.RoutingHistoryActivity.SelectedItem", position);
						// 23 is the dialog id handled in onCreateDialog. The dialog of an earlier
						// long press is dropped, so a new one holds this position.
						removeDialog(23);
						showDialog(23,args);
						return true;
					}
				});
		}
		catch (Exception ex)
		{
			if (informedAboutException==false)
			{
				MDVLogger.e("RoutingHistoryActivity", ex.getMessage(), ex);
				informedAboutException=true;
			}
		}		
    prefs = ProfileManager.getInstance().getHistoryPreferences();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, final Bundle args)
	{
		Dialog dialog;
		if (id==23)
		{
			
			CustomDialogDesigner.Builder cdd=new CustomDialogDesigner.Builder(this);
			cdd.setTitle(R.string.entry);
			
			TextView delete=new TextView(this);
			delete.setText(R.string.delete);
			cdd.addListItem(delete,true);

			cdd.setOnClickListener(new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					// The index was taken when the dialog opened, so it is checked against the
					// current trip list. If it is out of range, nothing is deleted and the dialog
					// stays open.
					if (args!=null)
					if (args.containsKey("com.ixvatro.RoutingHistoryActivity.SelectedItem"))
					{
						int selectedIndex=args.getInt("com.ixvatro.RoutingHistoryActivity.SelectedItem");
						if (selectedIndex>=0 && selectedIndex<ProfileManager.getInstance().getLastTrips().size() )
						{
							Connection con=ProfileManager.getInstance().getLastTrips().get(selectedIndex);
							ProfileManager.getInstance().removeLastTrips(con);
							ListView list=(ListView) findViewById(R.id.list);
							// A new adapter is needed because ConnectionAdapter captures the trip
							// list when it is built and takes its count from that list.
							list.setAdapter(new ConnectionAdapter());							
							dialog.dismiss();
						}
					}
				}
			});
			dialog=cdd.create();
		}
		else
		{
			dialog=super.onCreateDialog(id, args);
		}
		return dialog;
	}	
	
	class ConnectionAdapter extends ArrayAdapter<Connection> {
		public ConnectionAdapter()
		{
			// The resource id 0 is never inflated, because getView builds every row itself.
			super(RoutingHistoryActivity.this,0);
			connections=ProfileManager.getInstance().getLastTrips();
		}

		ArrayList<Connection> connections = null;

		public View getView(int position,View convertView,ViewGroup parent)
		{
			View view;
			// A null entry, or one missing origin or destination, is drawn as a plain empty View.
			Connection con = connections.get(position);
			if (con!=null && con.getOrigin()!=null && con.getDestination()!=null)
			{
				ConnectionView v;
				// The empty fallback view of an entry without origin or destination is not reused.
				if (!(convertView instanceof ConnectionView))
				{
					v = new ConnectionView(RoutingHistoryActivity.this);
					view=(View)v;
				}
				else
				{
					v = (ConnectionView) convertView;
					view=(View)v;
				}
				
	  	    v.setBackgroundResource(R.drawable.list_item_background);
	
				v.setConnection(con);
				int padding = (int) getResources().getDimension(R.dimen.container_margin);
				v.setPadding(padding, padding / 2, padding, padding / 2);
				v.requestLayout();				
			}
			else
				view= new View(RoutingHistoryActivity.this);
			
			return view;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public int getCount()
		{
			return connections.size();
		}
	}	
}
