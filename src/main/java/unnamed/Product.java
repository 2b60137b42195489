package unnamed;

/** A topseller of the tariff: its preset values per product type and the input parameters. */
public class Product {
	/**
	 * number and title each have two getters; getNumber/getIndex and getTitle/getName return the
	 * same field.
	 */
	private final int number;
	private final String title;
	/**
	 * values is indexed by product type; index 1 is the area mask and index 5 is the level mask
	 * used by TopsellerFinder.
	 */
	private final long[] values;
	private final int[] params;

	public Product(int number, String title, long[] values, int[] params) {
		this.number = number;
		this.title = title;
		this.values = values;
		this.params = params;
	}

	public int getNumber() { return number; }
	public int getIndex() { return number; }
	public String getTitle() { return title; }
	public String getName() { return title; }
	/**
	 * Both getters hand out the stored array itself, so a caller's writes change this product.
	 */
	public long[] getValues() { return values; }
	public long[] getMasks() { return values; }
	public int[] getParams() { return params; }
	/** Area bit mask (product type 1). */
	public long getArea() { return values[1]; }
}
