/*
 * Talks to a remote profile service over HTTP with JSON. It registers an anonymous user, attaches
 * a push device token, and adds, removes and fetches the lines the user monitors. register
 * generates random credentials and saves the profile in app preferences, then posts the
 * registration; on "Success" it chains into sendRegistrationIdToBackend, which stores the returned
 * device and profile IDs. Adding or removing a line calls synchronize, which refetches the
 * monitored list on a background task, caches it as JSON and flags the matching notification
 * lines. Each request method first reads the base URL for the active key from AppConfig. The
 * shared efaUserProfile must be loaded by register or getAllMonitoredServiceLines before the other
 * calls read its fields.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This manager is used for interacting with efa profile api and mainly used for
 * -user registration
 * -retrieving current monitored lines
 * -updating the current monitored lines
 *
 */

public class EFAProfileManager {

	/**
	 * Relative paths; each request method prefixes them with baseUrl.
	 */
	public static String URL_REGISTRATION = "Personalization/Registry/RegisterProfile";
	public static String URL_INSERT_MOBIL_DEVICE = "Personalization/Data/MobileDevice";
	public static String URL_ADD_SERVICE_TO_MONITOR = "Personalization/Data/Service";
	/**
	 * Keeps only entries whose Usage is 7, the same value startMonitoringLine posts, so the
	 * fetched list holds exactly the lines added here.
	 */
	public static String URL_GET_ALL_MONITORED_SERVICE_LINES = "Personalization/Data/Service?$filter=(Usage%20eq%207)";
	public static String URL_BATCH_ADD_SERVICE_TO_MONITOR= "Personalization/Data/$batch";
	/**
	 * Sent as the Accept header on every request in this class.
	 */
	public static final String HEADER_ACCEPT = "application/json;odata=nometadata;charset=utf-8";
	/**
	 * Preference key under which the serialized EFAUserProfile is stored.
	 */
	public static String PROFILE_EFA_USER = "PROFILE_EFA_USER";
	/**
	 * The two REQUEST_TYPE values tell an EFAProfileListener which call a callback belongs to.
	 */
	public static String  REQUEST_TYPE_REGISTER="REQUEST_TYPE_REGISTER";
	public static String  REQUEST_TYPE_SEND_DEVICE_TOKEN="REQUEST_TYPE_SEND_DEVICE_TOKEN";
	/**
	 * Preference key for the JSON-cached monitored list, read back when a fetch fails or the
	 * in-memory list is null.
	 */
	public static String  PROFILE_EFA_MONITORED_SERVICES="PROFILE_EFA_MONITORED_SERVICES";
	/**
	 * Stored with itself as the value once registration reports success.
	 */
	public static String  REGISTRATION_COMPLETED="REGISTRATION_COMPLETED";

    /**
     * Overwritten by each request method from the config of the currently active key.
     */
    private String baseUrl = null;

	/**
	 * Volley queue built in the constructor; requests added here run asynchronously and deliver
	 * their callbacks on the main thread.
	 */
	RequestQueue queue;
	Context context;
	private EFAUserProfile efaUserProfile;
	/**
	 * Null until a fetch completes or getMonitoredServices loads the cache; the fetch assigns it
	 * from a background thread.
	 */
	protected ArrayList<EFAProfileServiceObject> monitoredServices;
	private EFAProfileListener profileListener;

	private final String TAG = "EFAProfileManager";

	private EFAProfileManager(Context context, EFAProfileListener profileListener) {
		this.context = context;
		this.profileListener = profileListener;
		queue = Volley.newRequestQueue(context);
	}

	private static EFAProfileManager instance = null;

	/**
	 * Returns the shared instance when one exists; otherwise it builds a new manager with no
	 * context or listener and does not keep it.
	 */
	public static EFAProfileManager getInstance() {
		return instance != null ? instance : new EFAProfileManager(null, null);
	}

	/**
	 * Only the first call's context and listener are kept; later arguments are ignored.
	 */
	public static EFAProfileManager getInstance(Context context, EFAProfileListener profileListener) {
		if (instance == null) {
			instance = new EFAProfileManager(context, profileListener);
		}
		return instance;
	}

	/**
	 * Reloads the user profile from preferences, then issues a GET on an AsyncTask and parses the
	 * "value" array into service objects. On HTTP 200 it caches the list; on any other status it
	 * falls back to the cached list or an empty one. Either way it then refreshes the notification
	 * flags. An I/O or protocol exception skips the flag update and leaves the list as it was.
	 */
	public void getAllMonitoredServiceLines(){

		String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		if(userProfileString==null){
			efaUserProfile = EFAUserProfile.create();
		}else{
			efaUserProfile = EFAUserProfile.create(userProfileString);
		}

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl;

        final  String url = baseUrl+URL_GET_ALL_MONITORED_SERVICE_LINES;

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader("Accept",HEADER_ACCEPT);
				// The header value was built by getB64Auth when the profile was created; a freshly
				// created profile sends an empty string.
				httpGet.addHeader("Authorization", efaUserProfile.base64Authentication);

				HttpResponse response;
				try {
					response = httpclient.execute(httpGet);

					int status = response.getStatusLine().getStatusCode();

					if (status == 200) {
						HttpEntity entity = response.getEntity();
						String data = EntityUtils.toString(entity);
						JsonParser parser = new JsonParser();
						JsonElement jElement = parser.parse(data);

						if(jElement!=null){
							JsonObject  jsonObject = jElement.getAsJsonObject();
							JsonArray modes = jsonObject.getAsJsonArray("value");
							monitoredServices = new ArrayList<>();
							for (JsonElement mode : modes) {
								// Each element is expected to carry ID, ProfileID, Usage and
								// ServiceID.
								JsonObject efaLineInfo = mode.getAsJsonObject();
								EFAProfileServiceObject serviceObj = EFAProfileServiceObject.create();
								serviceObj.efaId = efaLineInfo.get("ID").getAsInt();
								serviceObj.profileId = efaLineInfo.get("ProfileID").getAsInt();
								serviceObj.usage = efaLineInfo.get("Usage").getAsInt();
								serviceObj.serviceId = efaLineInfo.get("ServiceID").getAsString();
								monitoredServices.add(serviceObj);
							}
							// An empty result removes the cache key, so a later fallback or a
							// first getMonitoredServices call cannot bring back an old list.
							if(monitoredServices.size()>0){
								Gson gson = new Gson();
								String jsonMonitoredServices = gson.toJson(monitoredServices);
								ProfileManager.getInstance().setAppPreference(EFAProfileManager.PROFILE_EFA_MONITORED_SERVICES,jsonMonitoredServices);
							}else{
								ProfileManager.getInstance().removeAppPreference(EFAProfileManager.PROFILE_EFA_MONITORED_SERVICES);
							}
						}
						Log.i("KA", "GetAllmonited Returned");
					}
					else{
						// fall back to the last stored list
						String jsonMonitoredServices = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
						if(jsonMonitoredServices!=null){
							Gson gson = new Gson();
							Type type = new TypeToken<ArrayList<EFAProfileServiceObject>>(){}.getType();
							monitoredServices = gson.fromJson(jsonMonitoredServices,type);
						}
						else{
							monitoredServices = new ArrayList<EFAProfileServiceObject>();
						}

						Log.i("KA", "GetAllmonitored didnt return");
					}


					// Runs after both the success and the fallback branch, still on the background
					// thread.
					monitoredServiceComparison();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};

		task.execute();
	}

	/**
	 * Joins username and password with a colon and Base64-encodes the result with the URL-safe
	 * alphabet and no line wrapping, e.g. "abc"/"abc" gives "abc:abc" and "Basic YWJjOmFiYw==".
	 */
	private String getB64Auth() {
		String source = efaUserProfile.username+":"+efaUserProfile.password;
		String ret = "Basic " + Base64.encodeToString(source.getBytes(),
				Base64.URL_SAFE|Base64.NO_WRAP);
		return ret;
	}

	/**
	 * Returns the in-memory list, loading it from the cache only when the field is null; this
	 * returns null if nothing was ever cached.
	 */
	public ArrayList<EFAProfileServiceObject> getMonitoredServices(){

		if(monitoredServices==null)
		{
			String jsonMonitoredServices = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
			if(jsonMonitoredServices!=null){
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<EFAProfileServiceObject>>(){}.getType();
				monitoredServices = gson.fromJson(jsonMonitoredServices,type);
			}
		}
		return monitoredServices;
	}

	/**
	 * Resets every notification line's flag to false, then sets it true for each line whose key
	 * matches a service's serviceId, ignoring case, and writes the map back. The key is net, a
	 * colon, then branch and id concatenated; net "a", branch "1", id "X" gives "a:1X".
	 */
	protected void monitoredServiceComparison(){

		HashMap<Line,Boolean> lines = ProfileManager.getInstance().getNotificationLines();

		// Putting to existing keys is not a structural change to a HashMap, so updating values
		// while iterating keySet is allowed.
		for(Line ln : lines.keySet())
		{
			lines.put(ln, false);
		}

		// With no list, every line stays false.
		if(monitoredServices!=null){
			for(EFAProfileServiceObject obj : monitoredServices){

				for(Line ln : lines.keySet())
				{
					if(obj.serviceId.equalsIgnoreCase(ln.getNet()+":"+ln.getBranch()+ln.getId()))
					{
						lines.put(ln,true);
					}
				}
			}
		}
		ProfileManager.getInstance().updateNotificationLines(lines);
	}


	/**
	 * Posts the device token. A reply without "odata.error" stores the returned ID and ProfileID,
	 * persists the profile, records the token with GoogleCloudMessagingManager and notifies the
	 * profile listener. A reply containing "odata.error" is only logged. Network or HTTP errors go
	 * to the listener's onError.
	 */
	public void sendRegistrationIdToBackend(){

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl;

        final String url = baseUrl+URL_INSERT_MOBIL_DEVICE;

		JSONObject obj = new JSONObject();

		try {
			obj.put("OsType", "256");
			obj.put("PushReference", efaUserProfile.deviceToken);
			obj.put("SmsNotification", "f");

		} catch (JSONException  e1) {
			e1.printStackTrace();
		}

		// Volley's JsonObjectRequest sends a POST when a body is given and no method is named.
		JsonObjectRequest sendregistrationIdToBackend = new JsonObjectRequest(url, obj,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						Log.d(TAG, response.toString());
						try{
							if(!response.has("odata.error")){
								efaUserProfile.deviceId = response.getInt("ID");
								efaUserProfile.profileId = response.getInt("ProfileID");
								ProfileManager.getInstance().setAppPreference(PROFILE_EFA_USER,efaUserProfile.serialize());
								GoogleCloudMessagingManager.getInstance().storeRegistrationId(context, efaUserProfile.deviceToken);
								Log.i(TAG, "DeviceAdded");
								profileListener.onResponse(response,REQUEST_TYPE_SEND_DEVICE_TOKEN);
							}
						}
						catch(JSONException e){
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				profileListener.onError(error,REQUEST_TYPE_SEND_DEVICE_TOKEN);
			}
		})
		{

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);
				headers.put("Authorization", efaUserProfile.base64Authentication);
				return headers;
			}
		};

		queue.add(sendregistrationIdToBackend);
	}

	/**
	 * Posts the line's key, description, name and Usage "7"; a null description or name is sent as
	 * an empty string. A reply without "odata.error" triggers synchronize and reports success with
	 * a null line. Error replies and failures pass the line to onError.
	 */
	public void startMonitoringLine(final Line ln,final PushNotificationLineSelectionListener listener)
	{

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl;

		final String url = baseUrl+URL_ADD_SERVICE_TO_MONITOR;

		// Must match the key format used in monitoredServiceComparison and stopMonitoringLine, or
		// the line will never be flagged or found for removal.
		final String serviceId = ln.getNet()+":"+ln.getBranch()+ln.getId();
		String description = "";
		if(ln.getDescription() != null)
			description = ln.getDescription();

		String name = "";
		if(ln.getName()!=null)
			name = ln.getName();

		JSONObject jsonObject = new JSONObject();

		try {
			// On a fresh object accumulate behaves like put.
			jsonObject.accumulate("ServiceID", serviceId);
			jsonObject.accumulate("Description",description);
			jsonObject.accumulate("Name", name);
			jsonObject.accumulate("Usage","7");

		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		JsonObjectRequest registerRequest = new JsonObjectRequest(url, jsonObject,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());

				if(!response.has("odata.error"))
				{
					// Refetches the list so both the cache and the notification flags include the
					// new line.
					EFAProfileManager.getInstance().synchronize();
					listener.onResponse(true, null);
					Log.e(TAG, "Service is added");
				}else
				{
					listener.onError(null,ln);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				listener.onError(null,ln);
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);
				headers.put("Authorization", efaUserProfile.base64Authentication);
				return headers;
			}
		};

		queue.add(registerRequest);
	}

	/**
	 * Deletion addresses the entry by its server ID, in the form Service(123). If no cached entry
	 * matches, no request is sent and the listener's onError is called.
	 */
	public void stopMonitoringLine(Line ln,final PushNotificationLineSelectionListener listener )
	{

		String serviceId = "";
		// The list is loaded lazily from the cache and may still be null before any fetch.
		ArrayList<EFAProfileServiceObject> services = getMonitoredServices();
		if(services!=null){
			for(EFAProfileServiceObject obj : services)
			{
				// If several entries match, the last one's ID is used; efaId 123 yields "(123)"
				// and a URL ending in Service(123).
				if(obj.serviceId.equalsIgnoreCase(ln.getNet()+":"+ln.getBranch()+ln.getId()))
					serviceId = "("+obj.efaId+")";
			}
		}
		if(serviceId.isEmpty()){
			listener.onError(null,null);
			return;
		}

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl;

		String url = baseUrl+URL_ADD_SERVICE_TO_MONITOR+serviceId;



		Log.i(TAG,"Delete Url: "+url);

		Response.Listener<JSONObject> listner = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try{
					// getJSONObject throws when the key is absent, so a body without "odata.error"
					// only prints the caught exception and notifies no one.
					if(response.getJSONObject("odata.error") != null){
						Log.e(TAG, response.toString());
						listener.onError(null,null);

					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// a successful delete returns no JSON body, so a parse failure counts as success
				if(error.getCause() instanceof JSONException){
					EFAProfileManager.getInstance().synchronize();
					listener.onResponse(true, null);
					Log.e(TAG, "Service is removed");
				}else{
					VolleyLog.d(TAG, "Error: " + error.getMessage());
					listener.onError(null,null);
				}
			}
		};

		// the delete is sent as POST with an X-HTTP-Method override header
		JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.POST, url, (JSONObject) null, listner, error){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);
				headers.put("Authorization", efaUserProfile.base64Authentication);
				headers.put("X-HTTP-Method", "DELETE");
				return headers;
			}
		};

		queue.add(registerRequest);
	}


	/**
	 * Loads or creates the profile, replaces its credentials with new random ones and posts them
	 * without an Authorization header. A "Success" result is recorded and leads straight into
	 * device-token registration. Any other result is only logged, and request failures reach the
	 * profile listener.
	 */
	public void register(String regid) {

		String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		if(userProfileString==null){
			efaUserProfile = EFAUserProfile.create();
		}else{
			efaUserProfile = EFAUserProfile.create(userProfileString);
		}
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl;

        final String url = baseUrl+URL_REGISTRATION;
		// Must run before the body is built, because the body reads the username and password it
		// generates.
		updateEfaUserProfile(regid);

		JSONObject obj = new JSONObject();

		try {
			obj.put("Username", efaUserProfile.username);
			obj.put("Password", efaUserProfile.password);
			// Fixed registration values; only the credentials vary between calls.
			obj.put("Language","de");
			obj.put("Layout", "");
			obj.put("Emails", JSONObject.NULL);
			obj.put("Devices", JSONObject.NULL);

			obj.put("TimeWindows", JSONObject.NULL);
			obj.put("Notification",1);

		} catch (JSONException  e1) {
			e1.printStackTrace();
		}

		JsonObjectRequest registerRequest = new JsonObjectRequest(url, obj, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {


				Log.d(TAG, response.toString());
				try{
					String message = response.getString("RegisterProfileResult");
					if("Success".equalsIgnoreCase(message)){
						ProfileManager.getInstance().setAppPreference(REGISTRATION_COMPLETED,REGISTRATION_COMPLETED);
						sendRegistrationIdToBackend();
						Log.i(TAG, "RegistrationComplete");

					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				profileListener.onError(error,REQUEST_TYPE_REGISTER);
			}
		})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);

				return headers;
			}

		};
		queue.add(registerRequest);

	}

	/**
	 * Fetches only when a notification-lines map exists, because the comparison step iterates that
	 * map.
	 */
	public void synchronize(){
		if(ProfileManager.getInstance().getNotificationLines()!=null){
			getAllMonitoredServiceLines();
		}
	}

	/**
	 * Sets a 15-character random username, uses the same string as the password, rebuilds the
	 * Authorization header from both and persists the profile before any request is sent.
	 */
	private void updateEfaUserProfile(String regid){
		efaUserProfile.deviceToken = regid;
		efaUserProfile.username = getRandomString(15);
		efaUserProfile.password = efaUserProfile.username;
		// Must follow the two assignments above, since getB64Auth reads them.
		efaUserProfile.base64Authentication = getB64Auth();
		ProfileManager.getInstance().setAppPreference(PROFILE_EFA_USER,efaUserProfile.serialize());
		Log.i(TAG,"Username generated");
	}

	private final static String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";

	/**
	 * Each character is drawn independently from the 36-character alphabet using SecureRandom, so
	 * 15 characters give 36^15 possible strings.
	 */
	private static String getRandomString(int sizeOfRandomString)
	{
		Random random=new SecureRandom();
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<sizeOfRandomString;++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	/**
	 * requestType is one of the REQUEST_TYPE constants above.
	 */
	public interface EFAProfileListener{
		void onResponse(JSONObject response,String requestType);
		void onError(VolleyError error, String requestType);
	}

	/**
	 * Every call site in this class passes null as the HttpResponse to onError.
	 */
	public interface PushNotificationLineSelectionListener{
		void onResponse(boolean isSuccessfull,Line ln);
		void onError(HttpResponse response,Line ln);
	}
}
