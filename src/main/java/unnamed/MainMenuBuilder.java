/*
 * Turns a comma-separated list of function numbers into main menu entries, each a HashMap holding
 * an icon resource id under icon and a display title under title. buildMenuItems reads the order
 * from the activity's meta-data key mainMenuOrder, falling back to 1 through 9. It hands each
 * parsed number to addMenuItem, which picks icon and title and appends the entry. Some entries
 * reflect current state in TicketDatabase or TariffStore.
 */
package unnamed;

import android.util.Log;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class MainMenuBuilder {
    private static final String logTag = MainMenuBuilder.class.getName();

    /**
     * Entries keep the list order, and duplicates are added twice. Example: "1,x,4,20" yields the
     * purchase entry, the tariff info entry if TariffStore is enabled, and logged errors for x and
     * 20. A number with surrounding spaces fails parsing and is only logged.
     */
    public static ArrayList buildMenuItems(HTDActivity activity) {
        String s = "";
        MetaDataReader mdr = new MetaDataReader(activity);
        s = mdr.readString("mainMenuOrder");

        String defaultMenu = "1,2,3,4,5,6,7,8,9";

        if (StringUtils.isNullOrEmpty(s)) {
            s = defaultMenu;
        }

        String[] menuItems = s.split(",");
        ArrayList menuItemList = new ArrayList();

        for (int i = 0; i < menuItems.length; i++) {
            try {
                int ii = Integer.valueOf(menuItems[i]).intValue();
                menuItemList = addMenuItem(menuItemList, ii, activity);
            } catch (NumberFormatException e) {
                Log.e(logTag, "Funktionsnummer falsch definiert: " + menuItems[i]);
            }
        }

        return menuItemList;
    }

    /**
     * Mutates and returns the same list; an unknown number or a disabled tariff entry leaves it
     * unchanged.
     */
    private static ArrayList addMenuItem(ArrayList menuItemList, int ii, HTDActivity activity) {
        int[] item = null;

        switch (ii) {
            case 1: {
                item = new int[]{R.drawable.ic_ticketkauf, R.string.menu_TicketErwerb};
                break;
            }
            case 2: {
                item = new int[]{R.drawable.ic_fav, R.string.menu_Favoriten};
                break;
            }
            case 3: {
                TicketDatabase db = TicketDatabase.getInstance(activity);
                Vector tmpVec = db.getBarcodeTicketIds();

                // The icon shows whether the database holds any barcode ticket ids.
                if (tmpVec.size() > 0) {
                    item = new int[]{R.drawable.ic_ticket_new, R.string.menu_TicketGekaufte};
                } else {
                    item = new int[]{R.drawable.ic_ticket_used, R.string.menu_TicketGekaufte};
                }
                break;
            }
            case 4: {
                // info
                if (TariffStore.getInstance(activity).isEnabled()) {
                    item = new int[]{R.drawable.ic_info_2};
                }
                break;
            }
            case 5: {
                item = new int[]{R.drawable.ic_auskunft, R.string.menu_Auskunft};
                break;
            }
            case 6: {
                item = new int[]{R.drawable.ic_region_no, R.string.menu_Regionswechsel};
                break;
            }
            case 7: {
                item = new int[]{R.drawable.ic_konto, R.string.menu_Einstellungen};
                break;
            }
            case 8: {
                TicketDatabase db = TicketDatabase.getInstance(activity);

                Vector tmpVec = db.getMitteilungen(true);

                // The icon depends on whether getMitteilungen(true) returns any entries.
                if (tmpVec.size() > 0) {
                    item = new int[]{R.drawable.ic_post, R.string.menu_Informationen};
                } else {
                    item = new int[]{R.drawable.ic_post_offen, R.string.menu_Informationen};
                }
                break;
            }
            case 9: {
                item = new int[]{R.drawable.ic_hilfe_2, R.string.menu_Hilfe};
                break;
            }
            case 10: {
                item = new int[]{R.drawable.ic_region_ext, R.string.menu_HTD};
                break;
            }
            case 11: {
                item = new int[]{R.drawable.ic_plan, R.string.menu_Linienplaene};
                break;
            }
            case 12: {
                item = new int[]{R.drawable.ic_facebook, R.string.menu_Facebook};
                break;
            }
            case 13: {
                item = new int[]{R.drawable.ic_twitter, R.string.menu_Twitter};
                break;
            }
            default: {
                Log.e(logTag, "Funktion nicht verfügbar: " + ii);
                break;
            }

        }

        if (item != null) {
            HashMap map = new HashMap();
            map.put("icon", item[0]);

            // Checked by icon because the tariff info array has no index 1; reading item[1] for it
            // would throw ArrayIndexOutOfBoundsException.
            if (item[0] == R.drawable.ic_info_2) {
                map.put("title", TariffStore.getInstance(activity).getPrimaryName());
            } else {
                map.put("title", activity.getText(item[1]).toString());
            }
            menuItemList.add(map);
        }

        return menuItemList;

    }

   /*
   Funktionen
1=Ticketkauf
2=Favoriten
3=gekaufte Tickets
4=Informationen zum Kvp/Tarif
5=Fahrplanauskunft
6=Regionswechsel
7=Einstellungen
8=Mitteilungen
9=Hilfe
10=Region „Vorstellen“
11=Linienpläne
12=Facebook
13=Twitter
    */
}
