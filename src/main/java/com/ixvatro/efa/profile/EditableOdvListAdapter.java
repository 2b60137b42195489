/*
 * Turns FavoriteOdv items into rows inflated from the layout IDs held in the spec, wiring each
 * row's delete button and OdvView to one shared click listener. getView inflates a fresh row when
 * there is no recycled view or it is not an OdvView, and otherwise rebinds the OdvView found
 * inside it. The listener should be set before rows are built, because delete buttons receive it
 * only at inflation.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ui.views.odv.OdvView;

public class EditableOdvListAdapter extends ArrayAdapter<FavoriteOdv>
{
	private final int style;
	private final EditableOdvListAdapterSpec spec;
	private View.OnClickListener listener = null;

	public EditableOdvListAdapter(Context context, int style, EditableOdvListAdapterSpec spec)
	{
		// Resource 0 is passed because getView inflates its rows from the spec instead.
		super(context, 0);
		this.style = style;
		this.spec = spec;
	}
	
	public View.OnClickListener getListener()
	{
		return this.listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FavoriteOdv odv = this.getItem(position);
		LinearLayout eov;
		
		// A newly inflated row is bound directly; the else branch only rebinds the item and the
		// click listener.
		if (convertView == null || !(convertView instanceof OdvView))
		{
			eov = (LinearLayout) this.spec.inflator.inflate(this.spec.viewId, null);
			ImageButton delete = (ImageButton) eov.findViewById(this.spec.deleteButtonId);
			delete.setOnClickListener(this.listener);
			OdvView ov = (OdvView) eov.findViewById(this.spec.odvViewId);
			ov.setOdv(odv);
			ov.setOnClickListener(this.listener);
			
			convertView = eov;
		}
		else
		{
			// A rebind failure is logged and the recycled view is returned unchanged.
			try
			{
				OdvView ov = (OdvView) convertView.findViewById(this.spec.odvViewId);
				ov.setOdv(odv);
				ov.setOnClickListener(this.listener);
			}
			catch(Exception ex)
			{

				MDVLogger.e("EditableOdvListAdapterSpec", ex.getMessage(), ex);
			}
		}
		
		return convertView;
	}
	
	public void setViewOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Layout IDs and the inflater that getView reads on every inflation.
	 */
	public static class EditableOdvListAdapterSpec
	{
		public int viewId;
		public int odvViewId;
		public int deleteButtonId;
		public int dragButtonId;
		public LayoutInflater inflator;
	}
}
