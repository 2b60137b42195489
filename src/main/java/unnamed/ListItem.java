/*
 * An immutable value object in which each getter returns a constructor argument unchanged.
 */
package unnamed;

/** One group entry of the tariff: names, search list and hints of a station search. */
public class ListItem {
	private final String name, title, searchText, startHint, destinationHint;
	private final int flags, destinationFlags;

	/**
	 * The argument order differs from the field order: flags follows searchText, and
	 * destinationFlags sits between the two hints, so a call that swaps the int or String
	 * arguments still compiles.
	 */
	public ListItem(String name, String title, String searchText, int flags, String startHint,
			int destinationFlags, String destinationHint) {
		this.name = name;
		this.title = title;
		this.searchText = searchText;
		this.flags = flags;
		this.startHint = startHint;
		this.destinationFlags = destinationFlags;
		this.destinationHint = destinationHint;
	}

	public String getName() { return name; }
	public String getTitle() { return title; }
	public String getSearchText() { return searchText; }
	public int getFlags() { return flags; }
	public String getStartHint() { return startHint; }
	public String getDestinationHint() { return destinationHint; }
}
