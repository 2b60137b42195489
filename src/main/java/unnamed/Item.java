/*
 * Holds one entry's title, url, id, code, label and '#'-delimited tag string, copied either from a
 * KvpInfo or from explicit arguments. compareTo orders items among items and groups by
 * case-insensitive title, and setPosition lets one id be forced to the front.
 */
package unnamed;

import java.util.Vector;

public class Item implements Comparable {

    private String title = "";
    private String url = "";
    private int id = -1;
    private String code = "0";
    private String label = "";
    private String tags = "";
    /**
     * Id that this item's comparisons place first; it is -1 unless setPosition changes it.
     */
    private int position =-1;

    private Item() { }

    public Item(KvpInfo kvpInfo) {
        this.title = kvpInfo.getName();
        this.url = kvpInfo.getRegistrationUrl();
        this.id = kvpInfo.getKvpId();
        this.code = kvpInfo.getVersion();
        this.label = kvpInfo.getXmlData();
        this.tags = kvpInfo.getLists();
    }

    /**
     * Null tags become an empty string, and code keeps its default "0".
     */
    public Item(String title, String url, int id, String label, String tags) {
        this.title = title;
        this.url = url;
        this.id = id;
        this.label = label;
        this.tags = (tags==null?"":tags);
    }

    public String getTitle() {
        return this.title;
    }

    public void setPosition(int p) { position=p; }

    public String getCode() {
        return this.code;
    }

    public String getUrl() {
        return this.url;
    }

    // An item whose id matches the pinned position sorts ahead of everything else.
    @Override
    public int compareTo(Object o) {
        if (this.id==position) return -1;
        String val="";
        if (o instanceof Item) {
            Item tmp = (Item) o;
            val = tmp.getTitle();
            // Only this item's position is checked: if the other item's id equals it, the other
            // sorts first, so position 3 and other id 3 returns 1.
            if (tmp.getId()==position)
                return 1;
        } else if (o instanceof Group) {
            val = ((Group) o).getName();
        }
        // Case is ignored, so "apple" against "Apple" gives 0; an argument that is neither an Item
        // nor a Group is compared with the empty string.
        return this.title.compareToIgnoreCase(val);
    }

    public int getId() {
        return this.id;
    }

    public boolean hasLabel(){
        return (getLabel().length()>0);
    }

    public String getLabel(){
        return this.label;
    }

    /**
     * Splits the stored tag string using "#" as the separator.
     */
    public Vector getTags(){ return StringUtils.split(tags,"#"); }

    public String getTagString() {
        // Replaces a null tag string with an empty one and keeps that replacement in the field.
        if (tags==null) tags="";
        return tags;
    }

}
