/*
 * Lets the user pick one text entry for the selection slot given to the constructor, either from a
 * stored word list or from a server lookup. onActivityCreated reads the shared connection state
 * and the tariff store to set the list name, flag mask, hint and title, and loads cached entries.
 * onResume shows those entries or, when none exist, downloads the list through a FetchTask whose
 * result returns in onDataAvailable. A list click or Enter runs validateInput, which either stores
 * the text through saveSelection and moves on, or starts a lookup whose answer also returns in
 * onDataAvailable.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FromToZoneFragment extends BaseSelectFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, DataListener {
   /**
    * Entries shown in the list; null means none are cached, which makes onResume start a download
    * instead of building the list.
    */
   private List items = null;
   /**
    * List name used for database reads, word-list keys and the download request; onActivityCreated
    * may replace it with the product's route or extra info.
    */
   private String searchText = "";
   /**
    * Bit mask read by validateInput: 4 accepts empty input, 8 accepts numbers, 2 accepts text not
    * in the list, 1 sends such text to a lookup, 0x10 always looks up, and 0x20 looks up with the
    * "ort" query. Bit 2 also gates the location button.
    */
   private int flags = 0;
   /**
    * Set in onActivityCreated and read in onResume to show or hide the location button.
    */
   private boolean gpsAvailable = false;
   private ListView listView = null;
   private ImageButton localizeButton = null;
   private EditText searchEdit = null;
   private FilterAdapter adapter = null;
   /**
    * Active kvp read in onActivityCreated; together with searchText it keys the word list.
    */
   private int kvpId = 0;
   /**
    * Once true, validateInput takes the next pick as is. It is set after a validation passes its
    * checks or a lookup fills the list, and it is cleared by Enter.
    */
   private boolean resultsLoaded = false;
   /**
    * True when bit 2 let typed text through; saveSelection then stores that text in the word list
    * unless it matched an entry.
    */
   private boolean hasValues = false;
   /**
    * Whether the input matched a stored entry name, which then replaces the input.
    */
   private boolean hasZoneResult = false;
   private String hintSuffix = "";
   private String title = "";
   /**
    * Set by subclass constructors; 2 makes onActivityCreated take title, list name and flags from
    * tariff group 1 instead of the category tables.
    */
   protected int mode = 0;


   public FromToZoneFragment(int i) {
      super(i);
   }

   /**
    * Builds an "hsm" query for the place and runs it in the background behind a wait dialog; the
    * tag "generic.HaltestellenMonitorProzess" routes the answer into onDataAvailable's lookup
    * branch.
    */
   private void runHaltestellenMonitor(Place place, boolean flag, Calendar calendar) {
      Dialog dialog = HtdDialog.showWaitDialog(getActivity());
      FetchTask fetchtask = new FetchTask(this, dialog, "generic.HaltestellenMonitorProzess");
      AuskunftManager.setWithDestination(false);
      String s = AuskunftManager.buildQuery("hsm", place, null, false, null, 1, false, false);
      fetchtask.execute(new String[]{
            s, "inf", null
      });
   }

   /**
    * flag picks the query type, "ort" when true and "vba" otherwise, and is also passed as
    * buildQuery's last argument. The place carries the typed text as locality, point type 5 and
    * the level of tariff product (0, 0), which also becomes the pv number.
    */
   private void loadAuskunft(boolean flag, String s) {
      String s1;
      if (flag) {
         s1 = "ort";
      } else {
         s1 = "vba";
      }
      TicketProp ticketprop = TariffStore.getInstance(getActivity()).getProduct(0, 0);
      AuskunftManager.setPvNumber(ticketprop.level);
      Place place = new Place();
      place.setPvId(ticketprop.level);
      place.setLocality(s);
      place.setPointType(5);
      AuskunftManager.setWithDestination(false);
      String s2 = AuskunftManager.buildQuery(s1, place, null, false, null, 1, false, flag);
      Dialog dialog = HtdDialog.showWaitDialog(getActivity());
      (new FetchTask(this, dialog, "generic.AuskunftProzess")).execute(new String[]{
            s2, "inf", null
      });
   }

   // Returns true when the input can be taken over directly; a server lookup returns false.
   private boolean validateInput(String s) {
      // Worked case: flags 3 and input "Foo" with no stored match sets hasValues and passes every
      // check. Since bit 1 is set and nothing matched, it goes to loadAuskunft(false), returning
      // false while resultsLoaded becomes true.
      boolean flag = false;
      // After a lookup has filled the list, a pick is one of its results and needs no further
      // checks.
      if (resultsLoaded) {
         flag = true;
         saveSelection(s);
      } else {
         hasValues = false;
         // A matching stored entry name replaces the input before the checks below run.
         String s1 = TicketDatabase.getInstance(getActivity()).findListEntryName(kvpId, searchText, s);
         hasZoneResult = false;
         boolean flag1 = GlobalUtil.isInteger(s);
         if (s1.length() > 0) {
            hasZoneResult = true;
            s = s1;
         }
         // Empty input is rejected unless bit 4 is set; the error message appends the field's
         // hint.
         if ((4 & flags) != 4 && s.length() == 0) {
            showError((new StringBuilder(String.valueOf(getString(R.string.msg_FehlendeEingabe)))).append(searchEdit.getHint()).toString(), getString(R.string.title_Fehler));
         } else {
            boolean flag2;
            boolean flag3;
            boolean flag4;
            if (flag1) {
               if ((8 & flags) != 8) {
                  showError(getString(R.string.msg_NurNum), getString(R.string.title_Fehler));
                  return flag;
               }
               // Normalises the number, so "007" is stored as "7"; numbers skip the lookups and
               // are accepted directly.
               s = Integer.toString(Integer.parseInt(s));
               flag4 = false;
               flag3 = false;
               flag2 = false;
               flag = true;
            } else {
               // Text must either be allowed freely by bit 2 or match a stored entry; otherwise an
               // error is shown and false is returned without setting resultsLoaded.
               if ((2 & flags) == 2) {
                  hasValues = true;
               } else if (!hasZoneResult) {
                  showError(getString(R.string.msg_KeineWerte), getString(R.string.title_Fehler));
                  return flag;
               }
               if ((1 & flags) == 1) {
                  flag2 = true;
               } else {
                  flag2 = false;
               }
               if ((0x10 & flags) == 16) {
                  flag3 = true;
               } else {
                  flag3 = false;
               }
               if ((0x20 & flags) == 32) {
                  flag4 = true;
               } else {
                  flag4 = false;
               }
            }
            // Bit 0x20 wins; the next condition reads as (bit 1 and no match) or bit 0x10, and
            // anything else is accepted as typed.
            if (flag4) {
               loadAuskunft(true, s);
            } else if (flag2 && !hasZoneResult || flag3) {
               loadAuskunft(false, s);
            } else {
               flag = true;
            }
            // Only direct acceptance saves here; lookup results are saved later, through
            // onDataAvailable or the next pick.
            if (flag) {
               saveSelection(s);
            }
            // Marks the input handled, so the next list click is taken directly unless Enter
            // resets this.
            resultsLoaded = true;
         }
      }
      return flag;
   }

   /**
    * Writes the text into the shared connection state at the index of this fragment's selection
    * type and enables that slot. Freely typed text that matched nothing is also remembered in the
    * word list under kvpId followed by searchText, so kvpId 3 and "x" give the key "3x".
    */
   private void saveSelection(String s) {
      if (hasValues && !hasZoneResult) {
         TicketDatabase.getInstance(getActivity()).storeWortlistEntry((new StringBuilder(String.valueOf(kvpId))).append(searchText).toString(), s);
      }
      ParityBlock parityblock = TicketNavigator.getConnectionState();
      parityblock.values[getSelectionType()] = s;
      parityblock.enabled[getSelectionType()] = true;
   }

   /**
    * Needs searchEdit, which onResume assigns before calling this or starting the download that
    * later calls it; a fresh adapter is built over the current items.
    */
   private void setupList() {
      listView = (ListView) findView(R.id.main_listview);
      listView.setOnItemClickListener(this);
      adapter = new FilterAdapter(getActivity(), items, R.drawable.ic_eintrag);
      listView.setAdapter(adapter);
      searchEdit.addTextChangedListener(this);
      searchEdit.setOnKeyListener(this);
   }

   @Override
   protected String getFragmentName() {
      return "SelectFromToZone";
   }

   /**
    * Does nothing; the list is built from items in setupList.
    */
   @Override
   protected void populateData(Context context) {
   }

   /**
    * Dispatches on the tag the FetchTask was started with.
    */
   @Override
   public void onDataAvailable(String s) {
      if (s.compareTo("generic.DownloadProzess") == 0) {
         // Word-list download finished: the entries are read back from the database for the active
         // kvp and the current list name.
         ProcessDataHandler.takePendingMessage();
         int i = getActiveKvp();
         items = TicketDatabase.getInstance(getActivity()).getListEntries(i, searchText);
         populateData(null);
         setupList();
      } else if (s.compareTo("generic.AuskunftProzess") == 0 || s.compareTo("generic.HaltestellenMonitorProzess") == 0) {
         Log.i("SelectFromToZone", "onDataInFromToZone");
         s = AuskunftManager.takePendingText();
         // Non-empty pending text from the lookup is an error message and is shown instead of
         // results.
         if (s.length() != 0) {
            Log.e("SelectFromToZone", s);
            showError(s, getString(R.string.err_keine_Ergebnisse));
         } else if (AuskunftManager.getStartItems().size() != 0) {
            boolean flag;
            if (items == null) {
               items = new Vector();
            }
            items.clear();
            Iterator iterator = AuskunftManager.getStartItems().iterator();
            do {
               if (!iterator.hasNext()) {
                  break;
               }
               Place place = (Place) iterator.next();
               if (!items.contains(place.getLocality())) {
                  items.add(place.getLocality());
               }
            } while (true);
            // A single result is taken at once and the user moves on. Several results are shown
            // with resultsLoaded set, so the next click accepts one directly.
            if (items.size() == 1) {
               flag = true;
            } else {
               flag = false;
            }
            if (flag) {
               List list = items;
               saveSelection((String) list.get(0));
               showFragment(Navigator.create(null, this));
            } else {
               resultsLoaded = true;
               populateData(null);
               setupList();
            }
         } else {
            showError(AuskunftManager.takePendingText(), getString(R.string.err_keine_Ergebnisse));
         }
      }
   }

   @Override
   public void afterTextChanged(Editable editable) {
      // Filters the adapter with the lowercased field text on every change.
      adapter.getFilter().filter(editable.toString().toLowerCase(locale));
   }

   @Override
   public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
   }

   /**
    * Must run before onResume, which relies on the searchText, flags, title and hintSuffix set
    * here.
    */
   @Override
   public void onActivityCreated(Bundle bundle) {
      super.onActivityCreated(bundle);
      String s = null;
      Bundle bundle1 = getArguments();
      if (bundle1 != null) {
         s = bundle1.getString("currTicket");
      }
      // A ticket passed in the arguments is loaded into the shared connection state before that
      // state is read below.
      if (s != null) {
         TicketNavigator.getConnectionState().loadTicket(s);
      }
      ParityBlock parityblock = TicketNavigator.getConnectionState();
      kvpId = getActiveKvp();
      // The lowest set bit of the first bit mask picks the category row. The route flag for
      // selection types 7 and 8, or the from/to flag for 9, then picks the column.
      int i = GlobalUtil.lowestBitIndex(parityblock.bitMasks[0]);
      TariffStore tariffstore = TariffStore.getInstance(getActivity());
      String as[] = tariffstore.getCategoryAliases()[i];
      String as1[] = tariffstore.getCategoryCodes()[i];
      TicketProp ticketprop = tariffstore.getProduct(1, GlobalUtil.log2(parityblock.bitMasks[1]));
      int j;
      if (getSelectionType() == 7 || getSelectionType() == 8) {
         j = parityblock.routeFlag;
      } else if (getSelectionType() == 9) {
         j = parityblock.fromToFlag;
      } else {
         j = 0;
      }
      ListItem listitem = null;
      // Group 1 is fetched only in mode 2, the only mode that uses it below.
      if (mode == 2) {
         listitem = tariffstore.getGroup(1);
      }
      // Checked in order: exactly 1 uses column 2, then bit 0x10 uses column 0, then bit 4 uses
      // column 1, so 0x14 uses column 0. Other values keep the defaults and log an error.
      if (j == 1) {
         if (mode == 2) {
            hintSuffix = listitem.getTitle();
            searchText = listitem.getSearchText();
            flags = listitem.getFlags();
         } else {
            hintSuffix = as1[2];
            searchText = as[2];
            flags = tariffstore.getCategoryFlags()[i][2];
         }
         // Non-empty route info of the product replaces the list name.
         if (ticketprop.getRouteInfo().length() > 0) {
            searchText = ticketprop.getRouteInfo();
         }
      } else if ((0x10 & j) == 16) {
         if (mode == 2) {
            hintSuffix = listitem.getTitle();
            searchText = listitem.getSearchText();
            flags = listitem.getFlags();
         } else {
            hintSuffix = as1[0];
            searchText = as[0];
            flags = tariffstore.getCategoryFlags()[i][0];
         }
         if (ticketprop.getRouteInfo().length() > 0) {
            searchText = ticketprop.getRouteInfo();
         }
      } else if ((j & 4) == 4) {
         if (mode == 2) {
            hintSuffix = listitem.getTitle();
            searchText = listitem.getSearchText();
            flags = listitem.getFlags();
         } else {
            hintSuffix = as1[1];
            searchText = as[1];
            flags = tariffstore.getCategoryFlags()[i][1];
         }
         // This branch uses the product's extra info instead of its route info.
         if (ticketprop.getExtraInfo().length() > 0) {
            searchText = ticketprop.getExtraInfo();
         }
      } else {
         Log.e("SelectFromToZone", "Unbekannter FromTo wert!");
      }
      title = tariffstore.getSubName(GlobalUtil.lowestBitIndex(TicketNavigator.getConnectionState().bitMasks[0]), getSelectionType());
      // Sub-names may hold two titles around '#'. For "A#B", bit 0x20 gives "B" and otherwise "A";
      // without a '#', bit 0x20 keeps the whole name because indexOf returns -1.
      if ((j & 0x20) == 32) {
         title = title.substring(1 + title.indexOf('#'));
      } else if (title.contains("#")) {
         title = title.substring(0, title.indexOf('#'));
      }
      items = TicketDatabase.getInstance(getActivity()).getListEntries(kvpId, searchText);
      // The location button is offered only when bit 2 of flags and bit 4 of the structure count
      // are both set and the first HSM config allows it.
      if ((flags & 2) == 2 && (4 & TariffStore.getInstance(getActivity()).getStructureCount()) == 4) {
         HsmConfig surcharge = TariffStore.getInstance(getActivity()).getHsmConfigs()[0];
         gpsAvailable = surcharge.isLocalizeAllowed();
      }
   }

   @Override
   public void onClick(View view) {
      Log.i("SelectFromToZone", "onClick");
      // Uses the pv id of the first HSM config for the query. Without location access, or without
      // a last location, an error is shown instead.
      if (view.getId() == R.id.btnLocalizeOrt) {
         if (((HTDActivity) getActivity()).isLocationAvailable()) {
            Location location = ((HTDActivity) getActivity()).getLastLocation();
            HsmConfig surcharge = TariffStore.getInstance(getActivity()).getHsmConfigs()[0];
            AuskunftManager.setPvNumber(surcharge.getPvId());
            if (location == null) {
               showError(getString(R.string.err_no_gps), "GPS nicht verf\374gbar");
            } else {
               Place place = new Place(location, AuskunftManager.getPvNumber());
               runHaltestellenMonitor(place, false, null);
            }
         } else {
            showError(getString(R.string.err_no_loc), "GPS nicht verf\374gbar");
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
      super.onCreateView(layoutinflater, viewgroup, bundle);
      return layoutinflater.inflate(R.layout.frag_list_filter, viewgroup, false);
   }

   /**
    * Moves on only when validateInput accepts the entry; a started lookup keeps this fragment
    * open.
    */
   @Override
   public void onItemClick(AdapterView adapterview, View view, int i, long l) {
      String s = adapter.getEntry(i);
      if (validateInput(s)) {
         showFragment(Navigator.create(null, this));
      }
   }

   @Override
   public boolean onKey(View view, int i, KeyEvent keyevent) {
      String s = ((EditText) view).getText().toString().trim();
      boolean flag;
      // Pressing Enter forces a new validation instead of direct takeover.
      if (keyevent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
         flag = true;
         resultsLoaded = false;
      } else {
         flag = false;
      }
      if (flag && validateInput(s)) {
         showFragment(Navigator.create(null, this));
      }
      // Consumes only Enter key-down; other keys return false and reach the text field.
      return flag;
   }

   @Override
   public void onResume() {
      super.onResume();
      searchEdit = (EditText) findView(R.id.frag_list_edittext);
      localizeButton = (ImageButton) findView(R.id.btnLocalizeOrt);
      int i;
      // 0 shows the button and 8 hides it; these are the View VISIBLE and GONE values.
      if (gpsAvailable) {
         i = 0;
      } else {
         i = 8;
      }
      localizeButton.setVisibility(i);
      localizeButton.setOnClickListener(this);
      Log.i("SelectFromToZone", "onResume()");
      if (items == null) {
         int j = getActiveKvp();
         // Asks for the word list by kvp and list name, so kvp 4 and list "X" give
         // <downloadWortliste kvpId="4" name="X" />.
         String s = (new StringBuilder("<downloadWortliste kvpId=\"")).append(j).append("\" name=\"").append(searchText).append("\" />").toString();
         Dialog dialog = HtdDialog.showWaitDialog(getActivity());
         FetchTask fetchtask = new FetchTask(this, dialog, "generic.DownloadProzess");
         fetchtask.execute(new String[] {
               s, null, null
         });
      } else {
         populateData(null);
         setupList();
      }
      // The hint reads "title - hintSuffix", or just the title when no suffix is set.
      if (hintSuffix.length() > 0) {
         searchEdit.setHint((new StringBuilder(String.valueOf(title))).append(" - ").append(hintSuffix).toString());
      } else {
         searchEdit.setHint(title);
      }
      setTitle(title);
   }

   @Override
   public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
   }
}
