/*
 * A one-line cart bar that shows how many tickets are in the cart, next to a checkout button. It
 * implements ShoppingCart by keeping only an item count. Every change to the count goes through
 * updateViews, which rewrites the label, enables checkout only when the count is above zero and
 * plays a scale animation on the cart icon. Checkout clicks go to the ShoppingCartViewCallback
 * given to setCallback. That method needs the button created by init, which every constructor runs
 * first.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.util.List;

public class ShoppingCartViewMinimized extends LinearLayout implements ShoppingCart
{

	public ShoppingCartViewMinimized(Context context)
	{
		super(context);
		init();
	}

	public ShoppingCartViewMinimized(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	protected void init()
	{
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 10 dp converted to pixels. The sides get the full amount, the top gets half and the
		// bottom none.
		final int padding = UIHelper.convertDpToPixelAsInt(10, getContext());
		setPadding(padding, padding / 2, padding, 0);
		setBackgroundColor(0xbb1a1a1a);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);

		// The icon's id is kept so updateViews can find the icon again with findViewById and
		// animate it.
		shoppingCartImageViewID = UIHelper.findUnusedId(this); // View id

		final ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.shopping_cart);

		imageView.setId(shoppingCartImageViewID);
		addView(imageView);

		amountView = new TextView(getContext());

		final LinearLayout.LayoutParams amountViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		amountViewParams.setMargins(10, 0, 0, 0);
		amountView.setLayoutParams(amountViewParams);
		amountView.setText(R.string.empty);
		amountView.setTextColor(Color.WHITE);
		amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		addView(amountView);

		// The config flag chooses between an icon button with a minimum width of 80 dp and a text
		// button. checkoutButton is typed as View so either fits. It starts disabled until the
		// count becomes positive.
		if (AppConfig.getInstance().ShoppingCart_ShowsIcon)
		{
			checkoutButton = new ImageButton(getContext());
			checkoutButton.setMinimumWidth(UIHelper.convertDpToPixelAsInt(80, getContext()));
			((ImageButton) checkoutButton).setImageResource(R.drawable.ticket_checkout);
		}
		else
		{
			checkoutButton = new Button(getContext());
			((Button) checkoutButton).setText(R.string.ticket_purchase_checkout);
		}
		checkoutButton.setEnabled(false);
		addView(checkoutButton);

		if (UIHelper.UI_DEBUGGING_ENABLED)
		{
			amountView.setBackgroundColor(Color.GREEN);
			imageView.setBackgroundColor(Color.YELLOW);
		}
	}

	protected void updateViews()
	{
		// Example: a count of 0 shows the emptyResId string. A count of 1 shows "1 " plus the
		// singular ticket string, and 3 shows "3 " plus the plural tickets string.
		if (numberOfItems == 0)
		{
			amountView.setText(emptyResId);
		}
		else if (numberOfItems == 1)
		{
			amountView.setText(numberOfItems + " " + getResources().getString(R.string.ticket));
		}
		else
		{
			amountView.setText(numberOfItems + " " + getResources().getString(R.string.tickets));
		}

		checkoutButton.setEnabled(numberOfItems > 0);

		if (callback != null)
		{
			// While a callback is set, the listener is replaced on every update. It forwards
			// clicks to the callback held by this view.
			checkoutButton.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					callback.onCheckoutButtonClicked();
				}
			});
		}

		ImageView i = (ImageView) findViewById(shoppingCartImageViewID);
		if (i != null)
		{
			TicketingUIHelper.startFancyScaleAnimation(i);
		}
	}

	public void increaseAmount()
	{
		numberOfItems++;
		updateViews();
	}

	public void decreaseAmount()
	{
		// Pre-decrement followed by max clamps the count at zero. From 0 it goes to -1 and back to
		// 0; from 2 it gives 1.
		numberOfItems = Math.max(0, --numberOfItems);
		updateViews();
	}

	public void setAmount(int numberOfItems)
	{
		// Unlike decreaseAmount, this does no clamping, and the value is shown as given.
		this.numberOfItems = numberOfItems;
		updateViews();
	}

	private int shoppingCartImageViewID;

	int numberOfItems;

	private View.OnClickListener action;

	private TextView amountView;

	private View checkoutButton;

	int emptyResId = R.string.empty;

	private ShoppingCartViewCallback callback;

	public void setShoppingCartAction(OnClickListener onClickListener)
	{
		this.action = onClickListener;
		updateViews();
	}

	@Override
	public void addItem(ShoppingCartItem item)
	{
		// Only the count changes; the item itself is not stored anywhere.
		increaseAmount();
	}

	@Override
	public void show()
	{
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide()
	{
		setVisibility(View.GONE);
	}

	@Override
	public void setItems(List<ShoppingCartItem> items)
	{
		// Replaces the count with the list size, so items must not be null.
		setAmount(items.size());
	}

	public ShoppingCartViewCallback getCallback()
	{
		return callback;
	}

	@Override
	public void setCallback(ShoppingCartViewCallback callback)
	{
		this.callback = callback;

		// The listener reads the field when clicked, so a click with a null callback does nothing.
		checkoutButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final ShoppingCartViewCallback current = ShoppingCartViewMinimized.this.callback;
				if (current != null)
				{
					current.onCheckoutButtonClicked();
				}
			}
		});
	}

	@Override
	public void setDisclaimer(LinearLayout disclaimer)
	{

	}
}
