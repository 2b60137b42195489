/*
 * Holds stop monitor settings fixed at construction; each of the five boolean getters tests one
 * bit of flags, so flags 9 (bits 1 and 8) means single field and localize allowed, while cache,
 * flag4 and poi type are false.
 */
package unnamed;

/** Stop monitor settings of the tariff: pv number, flag bits and two input hints. */
public class HsmConfig {
	private final int pvId, flags;
	private final String inputHint, hstHint;

	public HsmConfig(int pvId, int flags, String inputHint, String hstHint) {
		this.pvId = pvId;
		this.flags = flags;
		this.inputHint = inputHint;
		this.hstHint = hstHint;
	}

	public int getPvId() { return pvId; }
	public String getInputHint() { return inputHint; }
	public String getHstHint() { return hstHint; }
	public boolean isSingleField() { return (flags & 1) != 0; }
	public boolean isUseCache() { return (flags & 2) != 0; }
	public boolean isFlag4() { return (flags & 4) != 0; }
	public boolean isLocalizeAllowed() { return (flags & 8) != 0; }
	public boolean hasPoiType() { return (flags & 16) != 0; }
}
