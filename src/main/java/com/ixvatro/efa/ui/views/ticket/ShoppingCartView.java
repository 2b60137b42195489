/*
 * Builds the cart page in code: a scrolling list of item rows, the total and a disclaimer slot,
 * above a bar of three buttons. The view keeps its own item list and rebuilds every row from it in
 * updateViews whenever items are added or replaced. The buttons do not change the cart themselves.
 * They only notify the callback, which must update the view through setItems or addItem.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Full shopping cart page: one row per item (title, description, price, remove button), the total,
 * an optional disclaimer and the buttons to buy more, clear the cart and check out.
 */
public class ShoppingCartView extends LinearLayout implements ShoppingCart {

	/**
	 * The view's own copy of the items. setItems copies into it, so later changes to the caller's
	 * list are not shown.
	 */
	private final List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();
	private final LinearLayout itemList;
	private final LinearLayout disclaimerContainer;
	private final TextView total;
	private final Button checkoutButton;
	/**
	 * May be null. Each button checks it, so clicks before setCallback do nothing.
	 */
	private ShoppingCartViewCallback callback;

	public ShoppingCartView(Context context) {
		super(context);
		setOrientation(VERTICAL);

		ScrollView scroller = new ScrollView(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(VERTICAL);
		itemList = new LinearLayout(context);
		itemList.setOrientation(VERTICAL);
		content.addView(itemList);
		total = new TextView(context);
		total.setGravity(Gravity.RIGHT);
		total.setTypeface(Typeface.DEFAULT_BOLD);
		total.setPadding(10, 10, 10, 10);
		content.addView(total);
		disclaimerContainer = new LinearLayout(context);
		disclaimerContainer.setOrientation(VERTICAL);
		content.addView(disclaimerContainer);
		scroller.addView(content);
		// Height 0 with weight 1 lets the scrolling part take the space left above the buttons.
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(HORIZONTAL);
		Button more = addButton(buttons, R.string.ticket_purchase_more);
		more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (callback != null)
					callback.onPurchaseMoreTicketsButtonClicked();
			}
		});
		Button clear = addButton(buttons, R.string.ticket_purchase_clear);
		clear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (callback != null)
					callback.onClearButtonClicked();
			}
		});
		checkoutButton = addButton(buttons, R.string.ticket_purchase_checkout);
		checkoutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (callback != null)
					callback.onCheckoutButtonClicked();
			}
		});
		addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Runs last because updateViews uses total and checkoutButton, which are only set by this
		// point.
		updateViews();
	}

	private Button addButton(LinearLayout bar, int textResId) {
		Button b = new Button(getContext());
		b.setText(textResId);
		bar.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return b;
	}

	protected void updateViews() {
		// Rows are rebuilt from scratch each time, so the list always mirrors items.
		itemList.removeAllViews();
		float sum = 0;
		for (final ShoppingCartItem item : items) {
			// Summed as a float from each price. Example: 2.5 and 1.3 give a total shown as
			// "3.80".
			sum += item.getPrice();
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(10, 5, 10, 5);

			LinearLayout texts = new LinearLayout(getContext());
			texts.setOrientation(VERTICAL);
			TextView title = new TextView(getContext());
			title.setText(item.getTitle());
			title.setTypeface(Typeface.DEFAULT_BOLD);
			texts.addView(title);
			TextView description = new TextView(getContext());
			description.setText(item.getDescription(getContext()));
			texts.addView(description);
			row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

			TextView price = new TextView(getContext());
			price.setText(item.getFormattedPrice());
			price.setPadding(10, 0, 10, 0);
			row.addView(price);

			ImageButton remove = new ImageButton(getContext());
			remove.setImageResource(android.R.drawable.ic_menu_delete);
			remove.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (callback != null)
						callback.onRemoveShoppingCartItem(item);
				}
			});
			row.addView(remove);
			itemList.addView(row);
		}
		total.setText(getResources().getString(R.string.shopping_cart_total) + " " + new DecimalFormat("0.00").format(sum));
		// Checkout is disabled while the cart is empty.
		checkoutButton.setEnabled(items.size() > 0);
	}

	@Override
	public void setCallback(ShoppingCartViewCallback callback) {
		this.callback = callback;
	}

	@Override
	public void addItem(ShoppingCartItem sci) {
		items.add(sci);
		updateViews();
	}

	@Override
	public void setItems(List<ShoppingCartItem> items) {
		this.items.clear();
		// A null list empties the cart.
		if (items != null)
			this.items.addAll(items);
		updateViews();
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	public void setDisclaimer(LinearLayout disclaimer) {
		// Replaces any earlier disclaimer; null just removes it.
		disclaimerContainer.removeAllViews();
		if (disclaimer != null)
			disclaimerContainer.addView(disclaimer);
	}
}
