/*
 * Converts a community disruption report into the JSON object sent to the server. It also reads
 * the reply into a CreateReportResponse, whose error code tells success (0) from failure.
 */
package com.ixvatro.efa.social.disruptions.messages;

import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the create-report request body and reads the server's reply.
 */
public class CreateReportMessage
{
    /**
     * {"UserId":..,"Content":type,"Public":..,"References":[{"Type":..,"Data":..},..]}
     */
    static public JSONObject createJson(String content, List<Reference> references, String userId, boolean isPublic) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("UserId", userId);
        json.put("Content", content);
        json.put("Public", isPublic);
        JSONArray refs = new JSONArray();
        // references must not be null; an empty list gives an empty "References" array.
        for (Reference ref : references)
        {
            JSONObject r = new JSONObject();
            r.put("Type", ref.getType());
            // Data is put as a plain string, so a JSON reference payload travels as an escaped
            // string value, which Report.parse later unescapes.
            r.put("Data", ref.getData());
            refs.put(r);
        }
        json.put("References", refs);
        return json;
    }

    /**
     * Reads {"Code":..,"Error":..}; a missing code counts as success.
     */
    public static CreateReportResponse parseResponse(InputStream in) throws IOException
    {
        JsonNode root = new ObjectMapper().readTree(in);
        CreateReportResponse response = new CreateReportResponse();
        // A null root or a missing "Code" leaves the default 0; "Error" is not read into the
        // response.
        if (root != null && root.has("Code"))
            response.setErrorCode(root.get("Code").getIntValue());
        return response;
    }
}
