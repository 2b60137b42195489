/*
 * Holds one monitored-service entry parsed from the profile service and cached as JSON; -1 and an
 * empty string mean unset.
 */
package com.ixvatro.efa.profile;

import java.io.Serializable;

public class EFAProfileServiceObject implements Serializable
{

	public int efaId=-1;
	public int profileId=-1;
	public int usage=-1;
	public String serviceId ="";

	public static EFAProfileServiceObject create(){
		return new EFAProfileServiceObject();
	}
}
