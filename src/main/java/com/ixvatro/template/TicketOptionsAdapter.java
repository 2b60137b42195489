/*
 * Adapts a Ticket's option list to two-line list rows. getCount reads the list size, and getItem
 * indexes into the list. getView puts the option's title on the first line and its current choice
 * on the second. A null option list counts as zero rows.
 */
package com.ixvatro.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketOption;

/**
 * Rows of a ticket's options: the option's title and its current choice.
 */
public class TicketOptionsAdapter extends BaseAdapter {

	private final Context context;
	private final Ticket ticket;

	public TicketOptionsAdapter(Context context, Ticket ticket) {
		this.context = context;
		this.ticket = ticket;
	}

	@Override
	public int getCount() {
		return ticket.getTicketOptions() == null ? 0 : ticket.getTicketOptions().size();
	}

	@Override
	public TicketOption getItem(int position) {
		return ticket.getTicketOptions().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given. Otherwise it inflates the platform two-line
		// layout without attaching it to parent, as an adapter row must be.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		// A titleResId of 0 means there is no string resource, so the option's raw type text
		// becomes the title instead.
		TicketOption option = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(option.titleResId != 0 ? context.getString(option.titleResId) : option.type);
		((TextView) view.findViewById(android.R.id.text2)).setText(option.getVisualLine(context));
		return view;
	}
}
