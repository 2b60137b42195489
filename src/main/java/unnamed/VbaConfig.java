/*
 * Journey planner settings fixed at construction; the five boolean getters each test one bit of
 * flags, with the same layout as HsmConfig except that bit 4 means the type is selectable.
 */
package unnamed;

/** Journey planner settings of the tariff: pv number, flag bits, hints and labels. */
public class VbaConfig {
	private final int pvId, flags;
	private final String inputHint, hstHint, addressLabel, poiLabel, stopLabel;

	public VbaConfig(int pvId, int flags, String inputHint, String hstHint, String addressLabel,
			String poiLabel, String stopLabel) {
		this.pvId = pvId;
		this.flags = flags;
		this.inputHint = inputHint;
		this.hstHint = hstHint;
		this.addressLabel = addressLabel;
		this.poiLabel = poiLabel;
		this.stopLabel = stopLabel;
	}

	public int getPvId() { return pvId; }
	public String getInputHint() { return inputHint; }
	public String getHstHint() { return hstHint; }
	public String getAddressLabel() { return addressLabel; }
	public String getPoiLabel() { return poiLabel; }
	public String getStopLabel() { return stopLabel; }
	/**
	 * For example, flags 21 (1 + 4 + 16) gives single field, type selectable and poi type, with
	 * cache and localize false.
	 */
	public boolean isSingleField() { return (flags & 1) != 0; }
	public boolean isUseCache() { return (flags & 2) != 0; }
	public boolean isTypeSelectable() { return (flags & 4) != 0; }
	public boolean isLocalizeAllowed() { return (flags & 8) != 0; }
	public boolean hasPoiType() { return (flags & 16) != 0; }
}
