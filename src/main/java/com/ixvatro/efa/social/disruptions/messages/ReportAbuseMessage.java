/*
 * Builds the JSON body for an abuse report about a user, and parses the server's reply from a
 * stream into a ReportAbuseResponse. The two static methods share only the key constants and the
 * log TAG. Parsing walks the top-level object with a streaming Jackson parser. It keeps just the
 * error code and message and ignores other keys.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.ReportAbuseResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAbuseMessage
{
    private static final String USER_ID = "UserId";
    private static final String REPORT_ID = "ReportId";

    private static final String ERROR = "Error";

    private static final String TAG = "ReportAbuseMessage";
    private static final String CODE = "Code";

    /**
     * Yields for example {"UserId": "abc", "ReportId": 7}; a JSONException is logged and rethrown.
     */
    static public JSONObject createJson(String userId, int reportId) throws JSONException
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put(USER_ID, userId);
            json.put(REPORT_ID, reportId);
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
            throw e;
        }

        return json;
    }

    public static ReportAbuseResponse parseResponse(
            InputStream in)
            throws IOException
    {
        JsonParser jp = null;
        JsonFactory fac = new JsonFactory();

        ReportAbuseResponse response = new ReportAbuseResponse();

        try
        {
            jp = fac.createJsonParser(in);

            // Skips the START_OBJECT token; each loop turn then sits on a field name, which is
            // matched without regard to case.
            jp.nextToken();
            while (jp.nextToken() != JsonToken.END_OBJECT)
            {
                String fieldname = jp.getCurrentName();
                if (CODE.toUpperCase().equals(fieldname.toUpperCase()))
                {
                    // Advance from the name to its value before reading it as an int.
                    jp.nextValue();
                    response.setErrorCode(jp.getIntValue());
                }
                else if (ERROR.toUpperCase().equals(fieldname.toUpperCase()))
                {
                    jp.nextValue();
                    response.setErrorMessage(jp.getText());
                }
            }
        }
        catch (JsonParseException e)
        {
            // Parse and I/O errors are logged under TAG and rethrown unchanged.
            Log.e(TAG, e.getMessage());
            throw e;
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage());
            throw e;
        }
        finally
        {
            // The parser is closed whether parsing succeeded or threw; close errors are printed,
            // not propagated.
            if (jp != null)
            {
                try
                {
                    jp.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // If neither key appeared, the response keeps its constructor defaults.
        return response;
    }
}
