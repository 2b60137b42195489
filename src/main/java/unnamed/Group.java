/*
 * Holds a named collection of items in a Vector and orders itself against items or other groups by
 * a case-insensitive name comparison, with one item id able to sort ahead of it.
 */
package unnamed;

import java.util.Vector;

public class Group implements Comparable {

    private String name = "";
    /**
     * Id of the item that must sort ahead of this group; it is -1 unless setPosition changes it.
     */
    private int position = -1;
    private Vector items;

    public Group() {
        items = new Vector();
    }

    public String getName() {
        return this.name;
    }

    public void setPosition(int p) { position=p; }

    public void addItem(Item item) {
        this.items.add(item);
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vector getItems(){ return this.items; }

    @Override
    public int compareTo(Object o) {
        String val = "";
        if (o instanceof Item) {
            Item tmp = (Item) o;
            // An item whose id equals this group's position makes the group sort after it:
            // position 7 and item id 7 gives 1 without comparing names.
            if (tmp.getId() == position) {
                return 1;
            }
            val = tmp.getTitle();
        } else if (o instanceof Group) {
            val = ((Group) o).getName();
        }
        // Any other kind of object leaves val empty, so a non-empty name sorts after it.
        return this.name.compareToIgnoreCase(val);
    }

}
