/*
 * Builds the JSON request body that registers a user id, and reads the server's reply from a
 * stream. The two static methods are independent and share only the key constants and the log TAG.
 * parseResponse fills a RegisterUserIdResponse with the error code and message. As a side effect,
 * it writes any permits count straight into the ProfileManager singleton rather than into the
 * response.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserIdMessage
{
    private static final String USER_ID = "UserId";

    private static final String ERROR = "Error";
    private static final String PERMITS = "Permits";

    private static final String TAG = "RegisterUserIdMessage";
    private static final String CODE = "Code";

    /**
     * Produces a one-field object such as {"UserId": "abc"}; a JSONException is logged under TAG
     * and rethrown so callers still see it.
     */
    static public JSONObject createJson(String userId) throws JSONException
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put(USER_ID, userId);
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
            throw e;
        }

        return json;
    }

    public static RegisterUserIdResponse parseResponse(
            InputStream in)
            throws IOException
    {
        JsonParser jp = null;
        JsonFactory fac = new JsonFactory();

        RegisterUserIdResponse response = new RegisterUserIdResponse();

        try
        {
            jp = fac.createJsonParser(in);

            // Consumes the opening START_OBJECT so that each loop turn below starts on a field
            // name.
            jp.nextToken();
            // Runs until the first END_OBJECT token; keys are compared after upper-casing both
            // sides, so "code", "CODE" and "Code" all match.
            while (jp.nextToken() != JsonToken.END_OBJECT)
            {
                String fieldname = jp.getCurrentName();
                if (CODE.toUpperCase().equals(fieldname.toUpperCase()))
                {
                    // nextValue moves from the field name to its value before the value is read.
                    jp.nextValue();
                    response.setErrorCode(jp.getIntValue());
                }
                else if (ERROR.toUpperCase().equals(fieldname.toUpperCase()))
                {
                    jp.nextValue();
                    response.setErrorMessage(jp.getText());
                }
                else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase()))
                {
                    jp.nextValue();
                    // Stored globally, not on the response, so the permits value outlives this
                    // call and the returned object never carries it.
                    ProfileManager.getInstance().setMobileCommunityPermits(jp.getIntValue());
                }
            }
        }
        catch (JsonParseException e)
        {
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
            // Closing runs on success and on failure; a failure to close is only printed, so it
            // cannot replace the result or an exception already being thrown.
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

        // A key that never appeared leaves the matching response field at its constructor default.
        return response;
    }
}
