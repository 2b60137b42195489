/*
 * Fetches a remote configuration with an HTTP GET and parses the XML body into a new
 * RemoteAppConfig. start marks the request active and sends it with itself as the listener. When
 * the response arrives, onResponseReceived fills remoteConfig through the SAX handler, then passes
 * the event on to the caller's listener, which can then read getRemoteConfig.
 */
package com.ixvatro.common.util.config;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;

public class RemoteConfigRequest extends HttpGetRequest implements IHttpListener {

	private AppConfig remoteConfig = null;
	public RemoteConfigRequest(String url, IHttpListener listener) {
		super(url, listener);
		
		
		
	}
	
	public AppConfig getRemoteConfig(){
		return this.remoteConfig;
	}

	@Override
	public void onAborted(HttpRequest request) {
		
		
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
	
		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		
		// A request that is not active ignores the response and leaves remoteConfig as it was.
		if(this.isActive()){
			this.remoteConfig = new RemoteAppConfig();
			RemoteConfigResponseHandler handler = new RemoteConfigResponseHandler(this.remoteConfig);
			byte[] response = readStreamToArray(request.getInputStream());
			parseXmlResponse(response, handler);
			if(getHttpListener() != null)
				getHttpListener().onResponseReceived(this);
		}

		
	}
	
	public void start(){
		
		String url = this.getUrl();
		this.setActive(true);
		request(url, this);
	}
	
	public class RemoteAppConfig extends AppConfig{
		
       
	}

}
