/*
 * Displays one ticket's name, price and units. It inflates a layout chosen by resource id and
 * fills whichever of its text views that layout provides. init looks the three text views up by
 * resource name, so any layout can be passed in as long as it uses those ids. setTicket stores the
 * ticket and writes its fields. Config flags and hideTicketUnits decide whether the units appear
 * before the name, as a separate "or ..." suffix, or not at all.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;

public class TicketView extends FrameLayout
{
	public Ticket getTicket()
	{
		return ticket;
	}

	@Deprecated
	private boolean expandPrice = false;

	private boolean hideTicketUnits = false;

	private Ticket ticket = null;

	public TicketView(Context context, int defStyle)
	{
		super(context, null, defStyle);
		init(R.layout.ticket_view);
	}

	public TicketView(Context context, int defStyle, Layout.Alignment priceVAligment)
	{
		super(context, null, defStyle);
		init(R.layout.ticket_view);
	}

	public TicketView(Context context, int defStyle, int ticketViewId)
	{
		super(context, null, defStyle);
		init(ticketViewId);
	}

	public TicketView(Context context, AttributeSet attr)
	{
		super(context, attr);
		init(R.layout.ticket_view);
	}

	/**
	 * The delegated constructor has already inflated the default layout. Calling init again
	 * replaces it, because init starts by removing all child views.
	 */
	public TicketView(Context context, int defStyle, boolean hideTicketUnits, int ticketViewId)
	{
		this(context, defStyle);
		this.hideTicketUnits = hideTicketUnits;
		init(ticketViewId);
	}

	public TicketView(Context context, int defStyle, boolean hideTicketUnits)
	{
		this(context, defStyle);
		this.hideTicketUnits = hideTicketUnits;
		init(R.layout.ticket_view);
	}

	/**
	 * Fills the Ticket.UnitsTemplate string. With a template of "<value><unitName>", units "2 "
	 * and unitName "zones", the result is "2 zones". A null unitName removes its placeholder.
	 * replaceAll treats its replacement argument specially, so a '$' or '\' in units or unitName
	 * is interpreted rather than copied.
	 */
	protected String getUnitsString(String units, String unitName)
	{
		String template = I18n.get("Ticket.UnitsTemplate");
		String result = template;

		if (units != null)
		{
			result = result.replaceAll("<value>", units);
		}
		else
		{
			result = result.replaceAll("<units>", "");
		}

		if (unitName != null)
		{
			result = result.replaceAll("<unitName>", unitName);
		}
		else
		{
			result = result.replaceAll("<unitName>", "");
		}

		return result;
	}

	public void init(int ticketViewId)
	{
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(ticketViewId, null);

		if (v instanceof FlowLayout)
		{
			((FlowLayout) v).setRightAligned(AppConfig.getInstance().Layout_RTL);
		}

		addView(v);

		// getIdentifier returns 0 when the app package has no such id. In that case the field
		// keeps its previous value.
		int id = getResources().getIdentifier("ticket_label", "id", getContext().getPackageName());
		if (id > 0)
			ticketLabel = (TextView) v.findViewById(id);
		id = getResources().getIdentifier("ticket_price", "id", getContext().getPackageName());
		if (id > 0)
			ticketPrice = (TextView) v.findViewById(id);
		id = getResources().getIdentifier("ticket_label_suffix", "id", getContext().getPackageName());
		if (id > 0)
			ticketLabelSuffix = (TextView) v.findViewById(id);

	}

	private TextView ticketLabel;
	private TextView ticketPrice;
	private TextView ticketLabelSuffix;

	@Deprecated
	public boolean isExpandPrice()
	{
		return expandPrice;
	}

	private void refreshView()
	{
		// The price is written only for a positive fare. Otherwise the text from the layout or
		// from an earlier ticket stays.
		if (ticket.getFare() > 0)
		{
			ticketPrice.setText(ticket.getFormattedFare());
		}

		String text = "";

		// Prefix mode: for example, units "2" and name "Single" produce "2/Single".
		if (AppConfig.getInstance().TicketView_UnitsAsPrefix && !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits
				&& (ticket.getUnits() != null))
		{
			text += ticket.getUnits() + "/";
		}

		text += ticket.getName();

		ticketLabel.setText(text);

		// Suffix mode needs prefix mode off, units shown, and units that are neither null nor "0".
		// When it is skipped, the suffix text stays unchanged.
		if (!AppConfig.getInstance().TicketView_UnitsAsPrefix && !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits
				&& (ticket.getUnits() != null) && !ticket.getUnits().equals("0"))
		{
			String labelSuffix;
			if (AppConfig.getInstance().TicketView_UnitNAmeBeforeUnits)
			{
				// This passes the unit name in the units slot and the units in the unitName slot,
				// which swaps their order in the filled template.
				labelSuffix = I18n.get("or") + " " + getUnitsString(ticket.getUnitName() + " ", ticket.getUnits());
			}
			else
			{
				labelSuffix = I18n.get("or") + " " + getUnitsString(ticket.getUnits() + " ", ticket.getUnitName());
			}
			ticketLabelSuffix.setText(labelSuffix);
		}
	}

	@Deprecated
	public void setExpandPrice(boolean expandPrice)
	{
		this.expandPrice = expandPrice;
	}

	public void setTicket(Ticket ticket)
	{
		// ticket must not be null, because refreshView reads it straight away.
		this.ticket = ticket;

		refreshView();
	}

}
