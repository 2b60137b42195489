/*
 * Builds the JSON request for the community server's report list and turns its reply into a
 * GetReportsResponse. The response holds the error code plus one Report per element of "Reports",
 * each with the Reference list built from its "References" array.
 */
package com.ixvatro.efa.social.disruptions.messages;

import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the show-reports request body and reads the reports of the server's reply.
 */
public class GetReportsMessage
{
    /**
     * {"UserId":..,"ActiveOnly":..}
     */
    static public JSONObject createJson(String userId, boolean activeOnly) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("UserId", userId);
        json.put("ActiveOnly", activeOnly);
        return json;
    }

    /**
     * Reads {"Code":..,"Reports":[{"Id":..,"Content":..,"References":[{"Type":..,"Data":..}]}]}.
     */
    public static GetReportsResponse parseResponse(InputStream in) throws IOException
    {
        JsonNode root = new ObjectMapper().readTree(in);
        GetReportsResponse response = new GetReportsResponse();
        // An empty stream gives a null root; the response is then returned empty, with code 0.
        if (root == null)
            return response;
        if (root.has("Code"))
            response.setErrorCode(root.get("Code").getIntValue());
        JsonNode reports = root.get("Reports");
        if (reports != null)
        {
            for (JsonNode r : reports)
            {
                List<Reference> refs = new ArrayList<Reference>();
                JsonNode jRefs = r.get("References");
                if (jRefs != null)
                {
                    for (JsonNode ref : jRefs)
                        refs.add(new Reference(ref.path("Type").getTextValue(), ref.path("Data").getTextValue()));
                }
                // A missing Id reads as 0; since Report equality goes by id, all such reports
                // compare equal.
                response.getReportList().add(new Report(r.path("Id").getIntValue(), r.path("Content").getTextValue(), refs));
            }
        }
        return response;
    }
}
