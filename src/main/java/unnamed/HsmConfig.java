package unnamed;

/** Stop monitor settings of the tariff: pv number, flag bits and two input hints. */
public class HsmConfig {
	private final int pvId, flags;
	private final String ef1, ef2;

	public HsmConfig(int pvId, int flags, String ef1, String ef2) {
		this.pvId = pvId;
		this.flags = flags;
		this.ef1 = ef1;
		this.ef2 = ef2;
	}

	public int getPvId() { return pvId; }
	public String getEf1() { return ef1; }
	public String getEf2() { return ef2; }
	public boolean isFlag1() { return (flags & 1) != 0; }
	public boolean isFlag2() { return (flags & 2) != 0; }
	public boolean isFlag4() { return (flags & 4) != 0; }
	public boolean isFlag8() { return (flags & 8) != 0; }
	public boolean isFlag16() { return (flags & 16) != 0; }
}
