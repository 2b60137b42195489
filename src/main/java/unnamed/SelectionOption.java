/*
 * Holds the settings of one selection option: names, texts, filter, paging numbers, flags and
 * counters. They are set through setters and read through getters, with no logic beyond the mode
 * test. Fields that have no setter here keep their declared values.
 */
package unnamed;

public class SelectionOption {
	private String name = "";
	private String title = "";
	private String hint = "";
	private String filter = "";
	private int limit = 0;
	private int pageSize = 0;
	private int group = 0;
	private boolean enabled = false;
	/**
	 * Unlike the other strings, these two default to null rather than "".
	 */
	private String altTitle = null;
	private String altFilter = null;
	private int flags = 0;
	private int maxCount = 0;
	private int count = 0;
	private int total = 0;
	private String summary = "";
	private boolean multiSelect = false;
	/**
	 * Defaults to -1, which no index of 0 or above can equal.
	 */
	private int position = -1;
	private String description = "";
	private String header = "";
	private boolean visible = false;
	private boolean selected = false;

	public String getName() {
		return name;
	}

	public void setPageSize(int i) {
		pageSize = i;
	}

	public void setName(String s) {
		name = s;
	}

	public String getTitle() {
		return title;
	}

	public void setGroup(int i) {
		group = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public String getHint() {
		return hint;
	}

	public void setMaxCount(int i) {
		maxCount = i;
	}

	public void setHint(String s) {
		hint = s;
	}

	public void setLimit(int i) {
		limit = i;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String s) {
		filter = s;
	}

	public void setFlags(int i) {
		flags = i;
	}

	public int getLimit() {
		return limit;
	}

	public int getFlags() {
		return flags;
	}

	public void setCount(int i) {
		count = i;
	}

	public int getCount() {
		return count;
	}

	public void setTotal(int i) {
		total = i;
	}

	public int getTotal() {
		return total;
	}

	public String getDescription() {
		return description;
	}

	public String getHeader() {
		return header;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}
	/**
	 * Read only by usesCombinedStops; any value other than 2 counts as not combined.
	 */
	private int mode = 0;
	private String targetName = "";
	/**
	 * Kept as plain strings; nothing here parses or checks their format.
	 */
	private String earlierDateTime = "";
	private String laterDateTime = "";
	private boolean firstTrip = false;
	private boolean lastTrip = false;
	public void setMode(int i) { mode = i; }
	/** Mode 2 sends place and stop of each side in one combined element. */
	public boolean usesCombinedStops() { return mode == 2; }
	public String getTargetName() { return targetName; }
	public String getEarlierDateTime() { return earlierDateTime; }
	public String getLaterDateTime() { return laterDateTime; }
	public boolean isFirstTrip() { return firstTrip; }
	public boolean isLastTrip() { return lastTrip; }
}
