/*
 * Holds one product property of one of six kinds, coded 0 to 5 in type and fixed by the
 * constructor that runs. Each constructor stores five caller values in a six-slot array and leaves
 * -1 in the slot whose index equals the kind. fromToFlag and count are reused with different
 * meanings per kind. Accessors for fields that belong to one kind throw the shared exception, log
 * an error and return anyway, or return a default.
 */
package unnamed;

import android.util.Log;

public class TicketProp {
	
	private int productCode = 0;
	private String name = "";
	public String description = "";
	public int level = -1;
	//value field is interpreted based on type
	private long[] values = new long[6];
	
	private int type = -1;

	private int fromToFlag = 0;
	private int count = 0;
	
	private int routeFlag = 0;
	private int use = 0;
	private String routeInfo = "";
	private String extraInfo = "";
	
	/**
	 * One Exception instance, created with the object, is thrown by every failed type check. Its
	 * stack trace therefore points at construction, not at the failing call.
	 */
	private Exception wrongTypeError = new Exception(
			"this param can't access this property");
	
	/**
	 * Kind 5: the five values fill slots 0 to 4, and slot 5 gets -1.
	 */
	public TicketProp(int pId, String pName, long pValue0,
			long pValue1, long pValue2, long pValue3, long pValue4){
		productCode = pId;
		name = pName; 
		
		type = 5;
		setValues(pValue0, pValue1, pValue2, pValue3, pValue4, -1L);
	}
	

	/**
	 * Kind 1 is the only kind that sets routeFlag, use, routeInfo and extraInfo. Slot 1 gets -1,
	 * so pValue1 lands in slot 2 and the later values shift up by one.
	 */
	public TicketProp(int pId, String pName, long pValue0,
			long pValue1, long pValue2, long pValue3, long pValue4,
			int fromToFlag, int count, int routeFlag, int use, String routeInfo, String extraInfo) {
		this.productCode = pId;
		this.name = pName;
		this.type = 1;
		this.setValues(pValue0, -1L, pValue1, pValue2, pValue3, pValue4);
		this.fromToFlag = fromToFlag;
		this.count = count;
		this.routeFlag = routeFlag;
		this.use = use;
		this.routeInfo=routeInfo;
		this.extraInfo = extraInfo;
	}


	/**
	 * Kind 2: flagged is stored in fromToFlag as 1 or 0 for isFlagged, and slot 2 gets -1.
	 * routeInfo and extraInfo keep their empty defaults.
	 */
	public TicketProp(int pId, String pName, long pValue0,
			long pValue1, long pValue2, long pValue3, long pValue4,
			boolean flagged, int count, Object obj) {
		this.productCode = pId;
		this.name = pName;
		this.type = 2;
		this.setValues(pValue0, pValue1, -1L, pValue2, pValue3, pValue4);
		this.fromToFlag = (flagged)?1:0;
		this.count = count;
	}


	/**
	 * Kind 0 is the only kind that sets level. Slot 0 gets -1, so pValue0 is read back with
	 * getValueAt(1).
	 */
	public TicketProp(int pId, String pName,
			String pDescription, int pLevel, long pValue0, long pValue1,
			long pValue2, long pValue3, long pValue4) {
		this.productCode = pId;
		this.name = pName;
		this.description = pDescription;
		this.type = 0;
		this.setValues(-1L, pValue0, pValue1, pValue2, pValue3, pValue4);
		this.level = pLevel;
	}


	public TicketProp(int pId, String pName,
			String pDescription, long pValue0, long pValue1, long pValue2,
			long pValue3, long pValue4) {
		this.productCode = pId;
		this.name = pName;
		this.type = 3;
		// Kind 3: slot 3 gets -1, so pValue3 and pValue4 move to slots 4 and 5.
		this.setValues(pValue0, pValue1, pValue2, -1L, pValue3, pValue4);
		this.description = pDescription;
	}


	public TicketProp(int pId, String pName, boolean needsFromTo,
			long pValue0, long pValue1, long pValue2, long pValue3, long pValue4) {
		this.productCode = pId;
		this.name = pName;
		this.type = 4;
		// Kind 4: slot 4 gets -1, and needsFromTo is stored as 1 or 0 for isOptionSet.
		this.setValues(pValue0, pValue1, pValue2, pValue3, -1L, pValue4);
		this.fromToFlag = (needsFromTo)?1:0;
	}


	private void setValues(long pValue0, long pValue1, long pValue2,
			long pValue3, long pValue4, long pValue5) {
		this.values[0] = pValue0;
		this.values[1] = pValue1;
		this.values[2] = pValue2;
		this.values[3] = pValue3;
		this.values[4] = pValue4;
		this.values[5] = pValue5;
	}

	public long getValueAt(int pInt){
		// Indexes 0 to 5 read the array. Any other index returns -1, the same value the
		// constructors put in the placeholder slot.
		long result = -1;
		switch(pInt){
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				result = values[pInt];
				break;
			default:
				break;
		}
		return result;
	}
	
	public boolean isFlagged() throws Exception {
		if(this.type != 2){
			throw this.wrongTypeError;
		} else {
			return (this.fromToFlag)==1;
		}
	}
	public int needsFromTo() {
		if(this.type != 1){
			// For a kind other than 1, this only logs and still returns fromToFlag, which then
			// holds the kind 2 or kind 4 flag, or 0.
			Log.e("EjcTicketProp", "Falscher Parametertyp in needsFromTo(): "+this.type);
		}
		return this.fromToFlag;
	}
	public int getCount() throws Exception {
		if(this.type != 1){
			throw this.wrongTypeError;
		} else {
			return this.count;
		}
	}
	public int needsRoute() {
		if(this.type != 1){
			Log.e("EjcTicketProp", "Falscher Parametertyp in needsRoute(): "+this.type);
		}
		return this.routeFlag;
	}
	public int getUse() {
		if(this.type != 1){
			Log.e("EjcTicketProp", "Falscher Parametertyp in getUse(): "+this.type);
		}
		return this.use;
	}
	/**
	 * Returns fromToFlag as a boolean for kind 4 only. Every other kind gives false without an
	 * error.
	 */
	public boolean isOptionSet() {
		boolean result = false;
		if(this.type == 4){
			result = (this.fromToFlag)==1;
		}
		return result;
	}
	public int getCountForType() throws Exception {
		if(this.type != 2){
			throw this.wrongTypeError;
		} else {
			return this.count;
		}
	}
	public String getRouteInfo() {
		return this.routeInfo;
	}
	public String getExtraInfo() {
		return this.extraInfo;
	}
	
	public int getProductCode(){
		return this.productCode;
	}

	public String getName() {
		return this.name;
	}
}
