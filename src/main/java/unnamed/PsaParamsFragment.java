/*
 * Screen for entering a start and a destination, each with autocomplete suggestions, that sends a
 * station query to the server. onCreate takes the first tariff group as settings.
 * onActivityCreated derives validation and inquiry flags from its bit field and loads suggestions
 * from the database or downloads them. onResume binds the views and restores the last texts. Enter
 * or Search in a field validates the text, may send an inquiry, completes the text against the
 * suggestions when it fails, and then moves focus or sends the query; the search button sends it
 * directly.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PsaParamsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, DataListener {

   /**
    * First tariff group, set in onCreate; its name, flags and hints configure this screen.
    */
   private ListItem    settings         = null;
   private AutoCompleteTextView startEdit = null, destEdit = null;
   private Button searchButton = null;
   /**
    * Last accepted texts, written back into the fields on each resume.
    */
   private String startText = "", destText = "";
   private String orgName = "";
   private int settingsFlags = 0;
   /**
    * Suggestion array used by both autocomplete adapters and by validation and completion; empty
    * until a list is loaded.
    */
   private String[] stationNames = new String[0];

   /**
    * validated is set by validateInput and reset in onKey before each field is validated, so
    * every field is checked and may send an inquiry.
    */
   private boolean allowFreeText = false, validated = false, matchedSuggestion = false, suggestionsLoaded = false, allowNumeric = false, allowEmpty = false, queryVba = false, queryAlways = false, queryOrt = false;
   /**
    * Read from the ACTIVE_KVP preference, -1 if unset; used to read cached suggestions and sent as
    * orgId in inquiries.
    */
   private int orgId = 0;

   /**
    * A non-empty list replaces the suggestion array. An empty or null list starts a download, and
    * onProcessResult calls back here with the newly cached list. If the cache stays empty after
    * the download, the suggestion array is left as it is.
    */
   @SuppressWarnings("unchecked")
   private void applySuggestions(List bhfListe) {
	   if (bhfListe != null && bhfListe.size() != 0) {
	      //Cache gefuellt - Liste befuellen
          stationNames = new String[bhfListe.size()];

          int index = 0;
          for(Iterator iterator = bhfListe.iterator(); iterator.hasNext(); ) {
	    	  stationNames[index++] = (String)iterator.next();
	      }
      } else {
          // The download names the list by the settings name; onDataAvailable reads the result
          // back by orgId and orgName, which come from the same preference and name.
          int kvpId = getActivity().getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
          String xmlData = "";
          xmlData += "<downloadWortliste kvpId=\"" + kvpId + "\" name=\"" + orgName + "\" />";
          Dialog waitDialog = HtdDialog.showWaitDialog(getActivity());
          FetchTask proc = new FetchTask(this, waitDialog, "generic.DownloadProzess");
          proc.execute(new String[] { xmlData, null, null });
      }
   }

   /**
    * Builds the request from elements: request type ort or vba, the product code of product (0,0),
    * orgId, and the input as ortVon.
    */
   private void sendInquiry(boolean isOrt, String beginn) {
      Calendar now = Calendar.getInstance();
      StringBuffer xml = new StringBuffer();

      if (isOrt) {
         xml.append(GlobalUtil.buildXmlElement("rqp", "ort", null, null));
      } else {
         xml.append(GlobalUtil.buildXmlElement("rqp", "vba", null, null));
      }

      xml.append(GlobalUtil.buildXmlElement("orgPv",
         Integer.toString(TariffStore.getInstance(this.getActivity()).getProduct(0, 0).getProductCode()), null, null));

      xml.append(GlobalUtil.buildXmlElement("orgId", Integer.toString(orgId), null, null));

      xml.append(GlobalUtil.buildXmlElement("ortVon", beginn, null, null));

      if (!isOrt) {
         // Date and time are joined and cut at fixed offsets: characters 0 to 9 become datum, 10
         // to 14 zeit. Only vba requests carry them, marked as arrival.
         String now2 = DateUtil.formatDatePadded(now) + DateUtil.formatTimePadded(now);
         xml.append(GlobalUtil.buildXmlElement("datum", now2.substring(0, 10), null, null));
         xml.append(GlobalUtil.buildXmlElement("zeit", now2.substring(10, 15), null, null));
         xml.append(GlobalUtil.buildXmlElement("isArrival", "true", null, null));
      }

      Dialog waitDialog = HtdDialog.showWaitDialog(getActivity());
      FetchTask proc = new FetchTask(this, waitDialog, "generic.AuskunftProzess");
      proc.execute(new String[] { xml.toString(), "inf", null });
   }

   /**
    * Returns 8000 for empty input when empty isn't allowed, and 8001 for text that is neither
    * numeric nor a suggestion when free text isn't allowed; otherwise 0. While validated is true
    * it returns 0 without checking, so callers reset it first.
    */
   private int validateInput(String ort) {
      if (!this.validated) {
         this.matchedSuggestion = false;

         // A case-insensitive match takes the list's spelling, e.g. "berlin" becomes "Berlin" if
         // listed; that spelling is used only for the inquiry and is not returned.
         for(int idx = 0; idx < this.stationNames.length; ++idx) {
            if (ort.compareToIgnoreCase(this.stationNames[idx]) == 0) {
               this.matchedSuggestion = true;
               ort = this.stationNames[idx];
               break;
            }
         }

         boolean isOrt = GlobalUtil.isInteger(ort);
         if (ort.length() == 0 && !this.allowEmpty) {
            return 8000;
         } else {
            // Numeric input that isn't allowed returns 0 with no inquiry, and validated stays
            // false. Allowed numeric input loses its leading zeros, e.g. "0042" becomes "42".
            if (isOrt) {
               if (!this.allowNumeric) {
                  return 0;
               }

               ort = Integer.toString((new Integer(ort)).intValue());
            } else if (!this.allowFreeText && !this.matchedSuggestion) {
               return 8001;
            }

            // For text, the ort inquiry comes first. Otherwise && binds before ||, so a vba
            // inquiry goes out for unmatched input with queryVba set, or for any input, numeric
            // included, with queryAlways set.
            if (this.queryOrt && !isOrt) {
               this.sendInquiry(true, ort);
            } else if (this.queryVba && !this.matchedSuggestion || this.queryAlways) {
               this.sendInquiry(false, ort);
            }

            this.validated = true;
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Shortens the input one character at a time until some station name starts with it, ignoring
    * case, and returns that full name. Example: with "Berlin Hbf" and "Bonn", "Berx" matches
    * nothing, "Ber" matches, so the result is "Berlin Hbf". If nothing matches, it returns the
    * empty string.
    */
   private String completePrefix(String ort) {
      String tmpOrt = ort;
      boolean match = false;

      // Eingabe so lange kuerzen, bis sie Praefix eines Stationsnamens ist
      while (!match && tmpOrt.length() > 0) {
         int thisLength = tmpOrt.length();

         for (int idx = 0; idx < this.stationNames.length; ++idx) {
            String thisStation = this.stationNames[idx];
            // A station shorter than the input is compared whole, so it matches only when it
            // equals the input.
            String thisPrefix = thisStation.substring(0, thisLength < thisStation.length() ? thisLength : thisStation.length());
            if (thisPrefix.compareToIgnoreCase(tmpOrt) == 0) {
               match = true;
               tmpOrt = thisStation;
               break;
            }
         }

         if (!match) {
            tmpOrt = tmpOrt.substring(0, thisLength - 1);
         }
      }

      return tmpOrt;
   }

   @Override
   protected String getLogTag() {
      return "PSA (Parameterübersicht)";
   }

   @Override
   public void onDataAvailable(String xmlData) {
      // The argument carries the process name, not data.
      if (xmlData.compareTo("generic.DownloadProzess") == 0) {
        List bhfListe = TicketDatabase.getInstance(this.getActivity()).getListEntries(orgId, orgName);
        // An empty cache is ignored here, so applySuggestions is not asked to download again.
        if (bhfListe != null && bhfListe.size() != 0) {
           applySuggestions(bhfListe);
        }
      } else if (xmlData.compareTo("generic.AuskunftProzess") == 0) {
         Log.e("PSA (Parameterübersicht)", "onDataInFromToZone");
      }

   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      Log.i("PSA (Parameterübersicht)", "onActivityCreated()");
      // Needs settings from onCreate, and the flags must be set before applySuggestions runs.
      this.orgId = this.getActivity().getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
      this.orgName = this.settings.getName();
      this.settingsFlags = this.settings.getFlags();
      // Flag bits: 1 vba inquiry for unmatched text, 2 free text, 4 empty input, 8 numeric input,
      // 16 inquiry always, 32 ort inquiry. Example: flags 10 = 8 + 2 allow numeric and free text.
      this.queryVba = (this.settingsFlags & 1) == 1;
      this.allowFreeText = (this.settingsFlags & 2) == 2;
      this.allowEmpty = (this.settingsFlags & 4) == 4;
      this.allowNumeric = (this.settingsFlags & 8) == 8;
      this.queryAlways = (this.settingsFlags & 16) == 16;
      this.queryOrt = (this.settingsFlags & 32) == 32;
      applySuggestions(TicketDatabase.getInstance(this.getActivity()).getListEntries(orgId, orgName));
   }

   @Override
   public void onClick(View v) {
      // Any view other than the search button leaves sq null, so openQuery sends nothing.
      StationQuery sq = null;
      if (v == this.searchButton) {
         AuskunftManager.clearRoutes();
         this.startText = this.startEdit.getText().toString();
         this.destText = this.destEdit.getText().toString();
         sq = new StationQuery(this.startText, this.destText, this.settings);
      }
      this.openQuery(sq);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      TariffStore tariffs = TariffStore.getInstance(this.getActivity());
      this.settings = tariffs.getGroups()[0];
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.screen_psa_params, container, false);
   }

   @Override
   public void onFocusChange(View v, boolean hasFocus) {
      Log.d("PSA (Parameterübersicht)", "onFocusChange: " + v.getId() + " / " + hasFocus);
      // The start field reacts only when it gains focus, the destination on both gain and loss;
      // both go through onClick, which ignores them.
      if (v == this.startEdit && hasFocus) {
         this.onClick(this.startEdit);
      } else if (v == this.destEdit) {
         this.onClick(this.destEdit);
      }

   }

   @Override
   public boolean onKey(View v, int code, KeyEvent event) {
      boolean retValue = false;
      // Only the key-up of Enter or Search is handled and consumed; any other key returns false,
      // so the field processes it.
      if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_SEARCH) {
         if (event.getAction() == KeyEvent.ACTION_UP) {
            String bestMatch;
            int validation;
            if (v.getId() == this.startEdit.getId()) {
               bestMatch = this.startEdit.getText().toString();
               // Drops the last character, on the assumption that the key press has already
               // appended one, such as a newline. Empty text is kept as it is.
               if (bestMatch.length() > 0) {
                  bestMatch = bestMatch.substring(0, bestMatch.length() - 1);
               }
               this.validated = false;
               validation = this.validateInput(bestMatch);
               // On either error code the text is replaced by its completion, which may be empty.
               if (validation == 8001 || validation == 8000) {
                  bestMatch = this.completePrefix(bestMatch);
               }
               this.startEdit.setText(bestMatch);
               this.startText = bestMatch;
               // With the start confirmed, focus moves on to the destination.
               this.destEdit.requestFocus();
               retValue = true;
            } else if (v.getId() == this.destEdit.getId()) {
               bestMatch = this.destEdit.getText().toString();
               if (bestMatch.length() > 0) {
                  bestMatch = bestMatch.substring(0, bestMatch.length() - 1);
               }
               this.validated = false;
               validation = this.validateInput(bestMatch);
               if (validation == 8001 || validation == 8000) {
                  bestMatch = this.completePrefix(bestMatch);
               }
               this.destEdit.setText(bestMatch);
               this.destText = bestMatch;
               // A query needs a start. startText holds the value from the last Enter in the start
               // field, the search button or the restored state.
               if (this.startText.length() > 0) {
                  AuskunftManager.clearRoutes();
                  StationQuery sq = new StationQuery(this.startText, this.destText, this.settings);
                  this.openQuery(sq);
               } else {
                  this.startEdit.requestFocus();
               }

               retValue = true;
            }
         }
      }

      return retValue;
   }

   @Override
   public void onResume() {
      super.onResume();

      setTitle(getString(R.string.menu_PSA));

      // Views, adapters and listeners are bound on each resume; both adapters use the stationNames
      // array present at that moment.
      this.startEdit = (AutoCompleteTextView)findView(R.id.vba_start_edittext);
      this.startEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ort, 0, 0, 0);
      if (StringUtils.isNotEmpty(this.settings.getStartHint())) {
         this.startEdit.setHint(this.settings.getStartHint());
      }
      this.startEdit.setAdapter(new ArrayAdapter<String>(this.getActivity(), R.layout.psa_suggest_item, this.stationNames));
      this.startEdit.setOnKeyListener(this);
      this.startEdit.setText(this.startText);

      this.destEdit = (AutoCompleteTextView)findView(R.id.vba_destination_edittext);
      this.destEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ort, 0, 0, 0);
      if (StringUtils.isNotEmpty(this.settings.getDestinationHint())) {
         this.destEdit.setHint(this.settings.getDestinationHint());
      }
      this.destEdit.setAdapter(new ArrayAdapter<String>(this.getActivity(), R.layout.psa_suggest_item, this.stationNames));
      this.destEdit.setOnKeyListener(this);
      this.destEdit.setText(this.destText);

      this.searchButton = (Button)findView(R.id.vba_suche_button);
      this.searchButton.setOnClickListener(this);
      // Focus changes on the button are routed to onFocusChange.
      this.searchButton.setOnFocusChangeListener(this);
   }

   /** Sends the price level query; null (no search button) sends nothing. */
   private void openQuery(StationQuery sq) {
      if (sq != null) {
         new FetchTask(this, HtdDialog.showWaitDialog(getActivity()), "generic.PsaProzess").execute(sq.toXml(), "inf", null);
      }
   }
}
