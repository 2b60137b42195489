/*
 * Community disruption reports of the stand-in (AppConfig.MobileCommunity_Disruptions_BaseUrl, set by
 * the start or test, e.g. http://www.cycle-net.example/community): createReport/ stores a posted report
 * ({"UserId","Content","Public","References":[{"Type","Data"}]}) and answers {"Code":0,"Id":n};
 * showReports/ lists the stored reports as {"Code":0,"Reports":[{"Id","Content","References"}]}.
 * A request without UserId gets Code 14 (unknown user), as the app's message classes expect.
 */
package com.ixvatro.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.standin.StandInServer.Answer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCommunity implements StandInServer.Route {

	/** The stored reports, in the order they came. */
	public final List<JsonObject> reports = new CopyOnWriteArrayList<>();

	@Override
	public Answer answer(String host, String path, Map<String, String> query, byte[] body) {
		boolean create = path.endsWith("/createReport/");
		if (!create && !path.endsWith("/showReports/"))
			return null;
		JsonObject in = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject out = new JsonObject();
		if (!in.has("UserId") || in.get("UserId").isJsonNull() || in.get("UserId").getAsString().isEmpty()) {
			out.addProperty("Code", 14);
			out.addProperty("Error", "unknown user");
		} else if (create) {
			JsonObject r = new JsonObject();
			r.addProperty("Id", reports.size() + 1);
			r.add("Content", in.get("Content"));
			r.add("References", in.has("References") ? in.get("References") : new JsonArray());
			reports.add(r);
			out.addProperty("Code", 0);
			out.addProperty("Id", reports.size());
		} else {
			JsonArray list = new JsonArray();
			for (JsonObject r : reports)
				list.add(r);
			out.addProperty("Code", 0);
			out.add("Reports", list);
		}
		return Answer.text("application/json", out.toString());
	}
}
