/*
 * Models one selectable field of a ticket order form, such as zone, origin, destination, via
 * route, user type or a validity date. An initAs method gives an instance its type. addOdv or
 * addRoute then supply candidates, and dataSelected records the user's choice in selectedData. For
 * most types, dataSelected also writes the choice onto the shared Ticket. getVisualLine turns
 * selectedData back into display text, getOrder sorts fields by the fixed order list, and isValid
 * and reset track whether a choice exists.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TicketOption {
  /**
   * Keys held in type; dataSelected and getOrder compare against them with equals.
   */
  public final static String
  // @formatter:off
    TYPE_ZONE = "zone",
    TYPE_DESTINATION = "destination",
    TYPE_ORIGIN = "origin",
    TYPE_TIME = "time",
    TYPE_USER = "user",
    TYPE_VALID_DATE_FROM = "validDateFrom",
    TYPE_VALID_DATE_TO = "validDateTo",
    TYPE_VIA = "via";
   // @formatter:on

  public class TicketOptionViaRoute {
    /**
     * Shown to the user and matched against the selected text in dataSelected; via is the value
     * then kept as selectedData.
     */
    public String title;
    public String via;

    public TicketOptionViaRoute(String title, String via) {
      this.title = title;
      this.via = via;
    }
  }

  public String type;
  public String value;

  public int titleResId;
  /**
   * Holds a String, an Odv or a Date depending on type; null means nothing chosen yet, which
   * isValid and getVisualLine rely on.
   */
  public Object selectedData;
  public Ticket ticket = null;
  public List<Odv> odvs;

  public List<TicketOptionViaRoute> routeTitles = null;
  /**
   * Fields sort by their position here; TYPE_TIME is absent, so a time field's getOrder is -1.
   */
  public List<String> order = Arrays.asList(TYPE_ZONE, TYPE_ORIGIN, TYPE_DESTINATION, TYPE_VIA, TYPE_USER, TYPE_VALID_DATE_FROM, TYPE_VALID_DATE_TO);
  public boolean complexSearchEnabled = false;

  public Map<String, String> data;

  /**
   * type stays null until an initAs method runs, and dataSelected calls type.equals, so it needs
   * type set first.
   */
  public TicketOption(Ticket ticket, String value) {
    super();
    this.ticket = ticket;
    this.value = value;
  }

  /**
   * Copies the option onto another ticket; routeTitles and odvs become new lists holding the same
   * elements, data is not copied and order keeps its default.
   */
  public TicketOption(TicketOption to, Ticket ticket) {
    this.type = to.type;
    this.titleResId = to.titleResId;
    this.value = to.value;
    this.ticket = ticket;
    this.complexSearchEnabled = to.complexSearchEnabled;
    this.selectedData = to.selectedData;

    if (to.routeTitles != null)
      this.routeTitles = new ArrayList<TicketOption.TicketOptionViaRoute>(to.routeTitles);

    if (to.odvs != null)
      this.odvs = new ArrayList<Odv>(to.odvs);
  }

  public void addOdv(Odv odv) {
    if (this.odvs == null)
      this.odvs = new ArrayList<Odv>();

    this.odvs.add(odv);
  }

  public void addRoute(String title, String via) {
    if (this.routeTitles == null)
      this.routeTitles = new ArrayList<TicketOption.TicketOptionViaRoute>();

    this.routeTitles.add(new TicketOptionViaRoute(title, via));
  }

  /**
   * data is the chosen text and position its index in the list shown; each branch sets
   * selectedData and most also update the ticket.
   */
  public void dataSelected(String data, int position) {
    if (type.equals(TYPE_ZONE)) {
      ticket.setTariffArea(data);
      selectedData = data;
    } else if (type.equals(TYPE_ORIGIN) || type.equals(TYPE_DESTINATION)) {
      Odv o = new Odv();
      // position must index odvs in the order the choices were shown, so odvs has to be filled
      // before a selection arrives.
      if (complexSearchEnabled)
        o = odvs.get(position);
      else {
        o.setName("");
        o.setPlaceName(data);
      }

      selectedData = o;
      if (type.equals(TYPE_ORIGIN))
        ticket.setOrigin(o);
      else
        ticket.setDestination(o);
    } else if (type.equals(TYPE_VIA)) {
      // Keeps the via of the first route whose title equals data; if no title matches,
      // selectedData keeps its previous value. routeTitles must be non-null here.
      for (TicketOptionViaRoute r : routeTitles) {
        if (r.title.equals(data)) {
          selectedData = r.via;
          break;
        }
      }
    } else if (type.equals(TYPE_USER)) {
      ticket.setOwnerType(data);
      selectedData = data;
    } else if (type.equals(TYPE_VALID_DATE_FROM) && value.equals("fieldDateYearMonthDay")) {
      // Expects a full month name followed by a four-digit year in the default locale; on
      // ParseException the trace is printed and validFrom is set to null while selectedData still
      // holds the text.
      SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");

      Date d = null;
      try {
        d = sdf.parse(data);
      } catch (ParseException e) {
        e.printStackTrace();
      }

      selectedData = data;
      ticket.setValidFrom(d);
    } else
      selectedData = data;
  }

  /**
   * Returns the index in order, for example 0 for zone and 6 for validDateTo, or -1 for a type not
   * listed.
   */
  public Integer getOrder() {
    return order.indexOf(type);
  }

  /**
   * Unselected fields show the "select" string; Date values use the device's time format for
   * TYPE_TIME and its date format otherwise.
   */
  public String getVisualLine(Context context) {
    String s = "";
    if (selectedData == null) {
      s = context.getString(R.string.select);
    } else if (selectedData instanceof Odv) {
      s = ((Odv) selectedData).getFullName();
    } else if (selectedData instanceof String) {
      s = (String) selectedData;
    } else if (selectedData instanceof Date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime((Date) selectedData);

      if (type.equals(TYPE_TIME))
        s = DateFormat.getTimeFormat(context).format(cal.getTime());
      else
        s = DateFormat.getDateFormat(context).format(cal.getTime());
    }

    return s;
  }

  /**
   * Each initAs method sets type and uses the given title resource unless it is negative, so -1
   * here becomes R.string.to; returning this allows chaining after construction.
   */
  public TicketOption initAsDestination(int titleResId) {
    type = TYPE_DESTINATION;
    this.titleResId = (titleResId > -1 ? titleResId : R.string.to);

    return this;
  }

  public TicketOption initAsOrigin(int titleResId) {
    type = TYPE_ORIGIN;
    this.titleResId = (titleResId > -1 ? titleResId : R.string.from);

    return this;
  }

  public TicketOption initAsUser(int titleResId) {
    type = TYPE_USER;
    this.titleResId = (titleResId > -1 ? titleResId : R.string.user);

    return this;
  }

  public TicketOption initAsValidDateFrom(int titleResId) {
    type = TYPE_VALID_DATE_FROM;
    this.titleResId = (titleResId > -1 ? titleResId : R.string.date);

    return this;
  }

  public TicketOption initAsValidTimeFrom(int titleResId) {
    type = TYPE_TIME;
    this.titleResId = (titleResId > -1 ? titleResId : R.string.date);
    return this;
  }

  public TicketOption initAsValidTimeTo(int titleResId) {
    type = TYPE_VALID_DATE_TO;
    this.titleResId = (titleResId > -1 ? titleResId : R.string.date);
    return this;
  }

  public TicketOption initAsVia(int titleResId) {
    type = TYPE_VIA;
    this.titleResId = (titleResId > -1 ? titleResId : R.string.via);

    return this;
  }

  public TicketOption initAsZone(int titleResId) {
    type = TYPE_ZONE;
    this.titleResId = (titleResId > -1 ? titleResId : R.string.zone);

    return this;
  }

  /**
   * True once anything non-null was stored, including an empty string.
   */
  public boolean isValid() {
    return (selectedData != null);
  }

  public void reset() {
    selectedData = null;
  }

  /**
   * Stored as given; the copy constructor does not carry it over.
   */
  public void setGenericData(Map<String, String> data) {
    this.data = data;
  }

  @Override
  public String toString() {
    return "TicketOption [type=" + type + ", value=" + value + ", selectedData=" + selectedData + ", complexSearchEnabled=" + complexSearchEnabled + "]";
  }
}
