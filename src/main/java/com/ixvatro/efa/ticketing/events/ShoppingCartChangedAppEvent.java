package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.ticketing.ShoppingCart;

import java.util.List;

/**
 * Posted with the cart's items whenever the shopping cart changes.
 */
public class ShoppingCartChangedAppEvent {

	/**
	 * A copy of the whole cart, taken after the change. It doesn't follow later changes.
	 */
	private final List<ShoppingCart.ShoppingCartItem> items;

	public ShoppingCartChangedAppEvent(List<ShoppingCart.ShoppingCartItem> items) {
		this.items = items;
	}

	public List<ShoppingCart.ShoppingCartItem> getItems() {
		return items;
	}
}
