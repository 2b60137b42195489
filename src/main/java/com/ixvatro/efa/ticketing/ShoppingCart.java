/*
 * Declares a shopping-cart view. Items expose a title, a numeric price and a formatted price, and
 * a description that needs a Context. A registered callback receives the buy-more, checkout, clear
 * and remove-item actions. The cart is filled item by item or by replacing the whole list, can be
 * shown or hidden, and can be given a disclaimer layout.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

public interface ShoppingCart {
  public static interface ShoppingCartItem {
    public String getTitle();

    public String getFormattedPrice();

    public float getPrice();
    
    public String getDescription(Context context);
  }

  public interface ShoppingCartViewCallback {
    public void onPurchaseMoreTicketsButtonClicked();

    public void onCheckoutButtonClicked();

    public void onRemoveShoppingCartItem(ShoppingCartItem sci);

    void onClearButtonClicked();
  }

  public void setCallback(ShoppingCartViewCallback callback);

  public void addItem(ShoppingCartItem sci);

  public void setItems(List<ShoppingCartItem> items);

  public void show();

  public void hide();

  public void setDisclaimer(LinearLayout disclaimer);
}
