package unnamed;

/** Parameter values the server chose for a price request; -1 = not chosen. */
public class PriceChoice {
	/**
	 * Each field stays -1 when the chosen element does not name it.
	 */
	public int area = -1;
	public int time = -1;
	public int user = -1;
	public int qual = -1;
	public int comf = -1;
}
