/*
 * Requests one path by id from the netpath service and parses its JSON layout instead of the
 * compact one; retries and callbacks come from CyclePathRequest.
 */
package com.ixvatro.cycleCommon.efa.http;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;

public class NetPathRequest extends CyclePathRequest
{

	public NetPathRequest(IHttpListener listener, String cyclePathId)
	{
		super(listener, cyclePathId);
	}

	@Override
	public String generateUrl()
	{
		StringBuffer sb = new StringBuffer();
		// The base URL is used as it stands, with no slash added, and the query ends with the path
		// id.
		sb.append(AppConfig.getInstance().CyclePaths_BaseUrl);
		sb.append("XML_NETPATH_REQUEST?outputFormat=JSON&language=de&sessionID=0&coordOutputFormatTail=0&pathId=");
		sb.append(id);
		return sb.toString();
	}
	
	@Override
	protected void parseJsonResponse()
	{
		cyclePath = CyclePathJSONHelper.fromNetPathJSON(rootNode);
	}
	

}
