/*
 * Holds one fare as read from the trip response, plus its purchase state, and serves it to the
 * shopping cart through getTitle, getPrice, getFormattedPrice and getDescription, which read the
 * name, the fare and the ticket options. The copy constructor hands every plain field over by
 * reference but builds new TicketOption objects bound to the copy. The extension and the options
 * are transient, so a deserialized ticket has neither, and getTicketOptions recreates an empty
 * option list on first use; other code should reach the options only through that getter.
 */
package com.ixvatro.efa.basic;

import android.content.Context;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketExtension;
import com.ixvatro.efa.ticketing.TicketOption;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;

/**
 * A fare of a trip or partial trip ("tc" element of the EFA trip response), also the item
 * handled by the ticketing backends.
 */
public class Ticket implements Serializable, ShoppingCart.ShoppingCartItem {

	private String name;
	private String key;
	/**
	 * -1 until setFare is called; getPrice, getFare and getFormattedFare pass the value on
	 * unchanged.
	 */
	private float fare = -1;
	private String trafficNetworkId;
	private String person;
	private String units;
	private String unitName;
	private String uid;
	private String category;
	private String orgId;
	private String details;
	private String tariffInfo;
	private String tariffArea;
	private String ownerType;
	private Odv origin;
	private Odv destination;
	private Date validFrom;
	private Date validTo;
	private Date purchasedAt;
	private boolean purchasable = false;
	private String selectedTicketingBackend;
	private int[] ticketingBackendIconResId = null;
	private int viewHierarchyLevel = 0;
	/**
	 * Transient, so a ticket read back from a serialized stream has a null extension until
	 * setTicketExtension is called again.
	 */
	private transient TicketExtension ticketExtension;
	/**
	 * Transient as well, which leaves the field null after deserialization; getTicketOptions
	 * handles that case.
	 */
	private transient ArrayList<TicketOption> ticketOptions = new ArrayList<TicketOption>();

	/**
	 * @return the translation "Ticket.&lt;key&gt;" if there is one, else the key
	 */
	public static String getTranslatedName(String key) {
		// Both lookups use the same key, e.g. key "Single" looks up "Ticket.Single" and falls back
		// to "Single" itself.
		return I18n.has("Ticket." + key) ? I18n.get("Ticket." + key) : key;
	}

	/**
	 * @return the translation "Ticket.&lt;key&gt;.Child" if there is one, else the key
	 */
	public static String getTranslatedNameChild(String key) {
		// When there is no child translation, the result is the bare key, not the adult
		// translation that getTranslatedName would give.
		return I18n.has("Ticket." + key + ".Child") ? I18n.get("Ticket." + key + ".Child") : key;
	}

	public Ticket() {
	}

	/**
	 * Shares the Odv, Date, icon array and extension objects with the original, so changing one of
	 * those objects shows up in both tickets; only the option list is rebuilt.
	 */
	public Ticket(Ticket other) {
		name = other.name;
		key = other.key;
		fare = other.fare;
		trafficNetworkId = other.trafficNetworkId;
		person = other.person;
		units = other.units;
		unitName = other.unitName;
		uid = other.uid;
		category = other.category;
		orgId = other.orgId;
		details = other.details;
		tariffInfo = other.tariffInfo;
		tariffArea = other.tariffArea;
		ownerType = other.ownerType;
		origin = other.origin;
		destination = other.destination;
		validFrom = other.validFrom;
		validTo = other.validTo;
		purchasedAt = other.purchasedAt;
		purchasable = other.purchasable;
		selectedTicketingBackend = other.selectedTicketingBackend;
		ticketingBackendIconResId = other.ticketingBackendIconResId;
		viewHierarchyLevel = other.viewHierarchyLevel;
		ticketExtension = other.ticketExtension;
		// Each option is duplicated with this ticket as its owner, and going through
		// getTicketOptions on both sides avoids a null list when either ticket was deserialized.
		for (TicketOption to : other.getTicketOptions())
			getTicketOptions().add(new TicketOption(to, this));
	}

	/**
	 * @return the fare in the configured currency, e.g. "2,60 €"
	 */
	public String getFormattedFare() {
		// Grouping and decimal separators follow the default locale; only the currency comes from
		// config, and Currency.getInstance throws IllegalArgumentException if the configured code
		// is not an ISO 4217 code.
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(AppConfig.getInstance().Ticket_CurrencyCode));
		return format.format(fare);
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getFormattedPrice() {
		return getFormattedFare();
	}

	@Override
	public float getPrice() {
		return fare;
	}

	/**
	 * @return the chosen ticket options, one per line
	 */
	@Override
	public String getDescription(Context context) {
		StringBuilder sb = new StringBuilder();
		for (TicketOption to : getTicketOptions()) {
			// The separator goes only between lines, so a ticket without options yields an empty
			// string and there is never a trailing newline.
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(to.getVisualLine(context));
		}
		return sb.toString();
	}

	/**
	 * @return the number of zones the ticket covers (its units) with the configured zone name
	 */
	public String getTouchedZones() {
		// Example: units "3" and a configured zone name "zones" give "3 zones".
		return units + " " + AppConfig.getInstance().Ticket_TouchedZonesName;
	}

	public ArrayList<TicketOption> getTicketOptions() {
		// Recreating the list here means every caller, including the copy constructor and
		// getDescription, can iterate without a null check.
		if (ticketOptions == null)
			ticketOptions = new ArrayList<TicketOption>();
		return ticketOptions;
	}

	/**
	 * @return the first option of the given type, null if there is none
	 */
	public TicketOption findTicketOptionByType(String type) {
		for (TicketOption to : getTicketOptions()) {
			// Calling equals on the argument skips options whose type is null, but a null argument
			// throws NullPointerException.
			if (type.equals(to.type))
				return to;
		}
		return null;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getDetails() {
		return details;
	}

	public String getTariffInfo() {
		return tariffInfo;
	}

	public void setTariffArea(String tariffArea) {
		this.tariffArea = tariffArea;
	}

	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public Date getPurchasedAt() {
		return purchasedAt;
	}

	public void setPurchasedAt(Date purchasedAt) {
		this.purchasedAt = purchasedAt;
	}

	public boolean isPurchasable() {
		return purchasable;
	}

	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}

	public String getSelectedTicketingBackend() {
		return selectedTicketingBackend;
	}

	public void setSelectedTicketingBackend(String selectedTicketingBackend) {
		this.selectedTicketingBackend = selectedTicketingBackend;
	}

	/**
	 * @return the icons of the ticketing backends that sell this ticket, null if none is known
	 */
	public int[] getTicketingBackendIconResId() {
		return ticketingBackendIconResId;
	}

	/**
	 * @return the indentation level of the ticket in ticket lists (0: top level)
	 */
	public int getViewHierarchyLevel() {
		return viewHierarchyLevel;
	}

	public TicketExtension getTicketExtension() {
		return ticketExtension;
	}

	public void setTicketExtension(TicketExtension ticketExtension) {
		this.ticketExtension = ticketExtension;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public float getFare() {
		return fare;
	}

	public void setFare(float fare) {
		this.fare = fare;
	}

	public String getTrafficNetworkId() {
		return trafficNetworkId;
	}

	public void setTrafficNetworkId(String trafficNetworkId) {
		this.trafficNetworkId = trafficNetworkId;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
