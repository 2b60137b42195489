/*
 * Holds the generated credentials, device token, returned profile and device IDs, and the prebuilt
 * Authorization header, and converts itself to and from JSON with Gson for storage in app
 * preferences. The private constructor makes the two create methods the only way to obtain an
 * instance.
 */
package com.ixvatro.efa.profile;

import com.google.gson.Gson;

import java.io.Serializable;

public class EFAUserProfile implements Serializable
{
	private EFAUserProfile(){}

	public String username = "";
	public String password = "";
	public int profileId = -1;
	public int deviceId = -1;
	public String deviceToken = "";
	public String smsNotification = "f";
	public String osType = "256";
	public String osVersion = "";
	public String base64Authentication="";


	public String serialize(){
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static EFAUserProfile create(String serializedData){
		Gson gson = new Gson();
		return gson.fromJson(serializedData, EFAUserProfile.class);
	}

	public static EFAUserProfile create(){
		return new EFAUserProfile();
	}

}
