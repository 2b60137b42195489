/*
 * Shows a user's purchased tickets in a vertical list and switches between three display states: a
 * loading spinner, an error panel, and the list with its empty-text fallback. Callers drive it
 * through setStateWaiting, setStateError and setTickets. setTickets and timeTick queue their work
 * with post, so the views are changed on the UI thread. Rows are built by TicketingUIHelper for
 * each ticket, and the adapter's selected index decides which row gets the highlighted background.
 * Clicks and long clicks go to an optional callback together with the ticket at that position.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PurchasedTicketsListView extends LinearLayout
{
	public interface PurchasedTicketsListViewCallback
	{
		public void onTicketClicked(View view, Ticket ticket, int index, long id);

		void onTicketLongClicked(View view, Ticket ticket);

	}

	/**
	 * Adapter over the ticket list. An item's id is simply its position, and getView builds a
	 * fresh row on every call instead of reusing the recycled child view it is given.
	 */
	class TicketAdapter extends BaseAdapter
	{

		List<Ticket> tickets = new ArrayList<Ticket>();

		public TicketAdapter(List<Ticket> tickets)
		{
			super();
			this.tickets = tickets;

		}

		@Override
		public int getCount()
		{
			return tickets.size();
		}

		/**
		 * Position of the highlighted row, where -1 means none. setTickets replaces the whole
		 * adapter, so loading new tickets resets the selection to -1.
		 */
		private int selectedIndex = -1;

		@Override
		public Object getItem(int index)
		{
			return tickets.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}

		@Override
		public View getView(final int index, View child, ViewGroup parent)
		{
			final Ticket ticket = (Ticket) getItem(index);
			final View view = TicketingUIHelper.createPurchasedTicketView(getContext(), parent, ticket);

			if (index == selectedIndex)
			{
				// The selected row gets a shape drawn in the primary brand colour. Every other row
				// gets colour 0, which is fully transparent.
				view.setBackgroundDrawable(new TicketBackgroundShape(getResources().getColor(R.color.corporate_identity_primary_color)));
			}
			else
			{
				view.setBackgroundColor(0);
			}

			return view;
		}

		public void setSelected(int index)
		{
			selectedIndex = index;

		}
	}

	public PurchasedTicketsListViewCallback getCallback()
	{
		return callback;
	}

	public void setCallback(PurchasedTicketsListViewCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Order matters here. The spinner is removed and any earlier error panel is detached before
	 * the panel is added again. The panel is created once and reused, and a view that already has
	 * a parent cannot be added a second time.
	 */
	public void setStateError()
	{
		removeWaitingView();
		removeErrorView();
		addErrorView();
	}

	protected void addErrorView()
	{
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		// Weight 1 lets the panel take the remaining height, so its centred content sits in the
		// middle of this layout.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER;
		if (errorView == null)
		{
			errorView = new LinearLayout(getContext());
			errorView.setLayoutParams(params);
			errorView.setId(UIHelper.findUnusedId(this));
			errorView.setPadding(5, 5, 5, 5);
			errorView.setOrientation(LinearLayout.VERTICAL);
			errorView.setGravity(Gravity.CENTER);

			final ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(R.drawable.error_simplified);
			imageView.setPadding(0, 0, 0, 10);
			errorView.addView(imageView);

			final LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textViewParams.setMargins(10, 0, 10, 30);
			final TextView errorText = new TextView(getContext(), null, android.R.attr.textAppearanceMedium);
			errorText.setTextColor(Color.BLACK);
			errorText.setGravity(Gravity.CENTER_HORIZONTAL);
			errorText.setText(R.string.purchased_ticket_list_loading_failed);
			errorText.setLayoutParams(textViewParams);
			errorView.addView(errorText);

			final Button button = new Button(getContext());
			button.setLayoutParams(textViewParams);
			button.setText(R.string.retry);
			button.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					// The retry button only detaches the panel. The list and the empty view stay
					// hidden until a later state call shows them again.
					removeView(errorView);

				}
			});
			errorView.addView(button);

			if (UIHelper.UI_DEBUGGING_ENABLED)
				errorView.setBackgroundColor(Color.YELLOW);
		}
		addView(errorView);
	}

	public void setStateWaiting()
	{
		addWaitingView();
	}

	protected void addWaitingView()
	{
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		// Centring this layout places the spinner in the middle; removeWaitingView restores
		// top-left gravity.
		setGravity(Gravity.CENTER);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A new progress bar is created on each call, and waitingView holds only the latest one.
		waitingView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		waitingView.setLayoutParams(params);
		addView(waitingView);

		if (UIHelper.UI_DEBUGGING_ENABLED)
			waitingView.setBackgroundColor(Color.GREEN);
	}

	protected void removeErrorView()
	{

		if (errorView != null)
			removeView(errorView);

	}

	protected void removeWaitingView()
	{
		removeView(waitingView);
		setGravity(Gravity.TOP | Gravity.LEFT);
	}

	/**
	 * Starts with an empty list so the ListView already has an adapter before any tickets arrive.
	 */
	TicketAdapter adapter = new TicketAdapter(new ArrayList<Ticket>());

	static Calendar calendar = Calendar.getInstance();
	static Format threeLetterMonth = new SimpleDateFormat("MMM");
	static Format dateFormat = new SimpleDateFormat("dd. MMM");
	static Format timeFormat = new SimpleDateFormat("HH:mm");

	int containerPadding = 10;

	private ProgressBar waitingView;

	private LinearLayout errorView;

	ListView listView;

	LinearLayout container;

	private PurchasedTicketsListViewCallback callback = null;

	private TextView emptyView;

	public PurchasedTicketsListView(Context context)
	{
		super(context);
		init();
	}

	public PurchasedTicketsListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	protected void init()
	{
		setOrientation(LinearLayout.VERTICAL);

		// Weight 1 makes the list fill whatever height is left after the empty text.
		final LinearLayout.LayoutParams listViewlayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1);

		listView = new ListView(getContext());
		listView.setLayoutParams(listViewlayoutParams);
		listView.setDivider(new ColorDrawable(0));
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				if (callback != null)
				{
					// The ticket is read from the adapter currently set on the list. After
					// setTickets swaps adapters, it therefore comes from the new list.
					final Ticket ticket = (Ticket) listView.getAdapter().getItem(position);
					callback.onTicketClicked(view, ticket, position, id);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, final View ags, final int pos, final long id2)
			{
				boolean result = false;
				if (callback != null)
				{
					final Ticket ticket = (Ticket) listView.getAdapter().getItem(pos);
					// Unlike the click callback, this passes the whole list view, not the pressed
					// row. The method returns true, consuming the long press, only when a callback
					// exists. Without one it returns false and the event stays unhandled.
					callback.onTicketLongClicked(PurchasedTicketsListView.this, ticket);

					result = true;
				}
				return result;
			}
		});
		listView.setBackgroundResource(R.drawable.purchased_tickets_background);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		emptyView = new TextView(getContext());
		emptyView.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
		emptyView.setLayoutParams(params);
		// ListView shows the view given to setEmptyView while its adapter has no items and hides
		// itself meanwhile, so emptyView and listView take turns being visible.
		emptyView.setId(android.R.id.empty);
		emptyView.setText(R.string.ticket_purchase_empty);
		emptyView.setTextColor(Color.DKGRAY);
		listView.setEmptyView(emptyView);

		addView(emptyView);
		addView(listView);
		listView.setAdapter(adapter);

		if (UIHelper.UI_DEBUGGING_ENABLED)
		{
			emptyView.setBackgroundColor(Color.LTGRAY);
			listView.setBackgroundColor(Color.CYAN);
		}

	}

	public void setTickets(final List<Ticket> tickets)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				removeWaitingView();

				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);

				if (listView != null)
				{
					adapter = new TicketAdapter(tickets);
					// Both views were just forced visible. Setting the empty view again makes the
					// list recompute which of the two should actually show.
					listView.setEmptyView(emptyView);
					listView.setAdapter(adapter);
				}
			}

		});
	}

	public void selectItemAtIndex(int index)
	{
		// The notify call is needed because getView reads selectedIndex only when rows are
		// rebuilt. Any int is accepted, and an index outside the list simply highlights no row.
		adapter.setSelected(index);
		adapter.notifyDataSetChanged();
	}

	public void timeTick()
	{
		// Only asks the adapter to rebuild its rows. The work is queued with post, so this may be
		// called from a thread other than the UI thread.
		post(new Runnable()
		{

			@Override
			public void run()
			{
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void purchasingTicketsStarted()
	{

	}

	public void purchasingTicketsFinished()
	{

	}

}
