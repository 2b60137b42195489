/*
 * Holds area and qual as strings and returns them as longs parsed with Long.parseLong. A string
 * that StringUtils.isNotEmpty rejects gives -1000, and text that is not numeric throws
 * NumberFormatException.
 */
package unnamed;

public class GisObject {
	private String area;
	private String qual;
	
	public GisObject(String pArea, String pQual){
		this.area = pArea;
		this.qual = pQual;
	}
	
	public long getQual(){
		if(StringUtils.isNotEmpty(qual)){
			return Long.parseLong(qual);
		} else {
			return -1000;
		}
	}
	/**
	 * 
	 * @return field value area of GisObject
	 */
	public long getArea(){
		if(StringUtils.isNotEmpty(area)){
			return Long.parseLong(area);
		} else {
			return -1000;
		}
	}

	@Override
	public String toString() {
		return "GisObject {qual=" + qual + ", area=" + area + "}";
	}
	
	
}
