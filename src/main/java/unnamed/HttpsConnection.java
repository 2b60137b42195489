/*
 * Posts the encoded request from an HttpsRequestHandler to the portal URL held by TicketNavigator
 * and returns the response parsed by XmlParser as a DOM element. Network failures are retried.
 * When they persist, a locally built mserviceResponse with error="1" and the localized timeout
 * message is parsed and returned instead. isHandyTicketServer compares the configured portal URL
 * with a fixed prefix.
 */
package unnamed;

import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

public class HttpsConnection {

    public static Element sendRequest(HttpsRequestHandler httpsRequestHandler) {
        Element resultElement = null;
        int attempts = 0;

        // Fallback in the server's response format; it replaces an empty body and is returned
        // after repeated failures.
        String connFailure = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>"
                + TicketNavigator.getContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";

        // Runs until attempts reaches 3: a response with a body sets it to 3 at once, and each
        // failure adds one. Three failures: 1 retries, 2 stores the fallback but retries, 3 stores
        // it again and stops; a success on the third try replaces the fallback.
        do {
            try {
                BasicHttpParams timeoutParams = new BasicHttpParams();
                // 30 s to connect and 45 s waiting for data; a timeout surfaces as an IOException
                // and counts as one failed attempt.
                HttpConnectionParams.setConnectionTimeout(timeoutParams, 30000);
                HttpConnectionParams.setSoTimeout(timeoutParams, 45000);

                DefaultHttpClient httpclient = new DefaultHttpClient(timeoutParams);
                HttpPost httppost = new HttpPost(TicketNavigator.getPortalUrl());
                StringEntity entry = new StringEntity(httpsRequestHandler.getEncodedRequest(), "UTF-8");
                httppost.setEntity(entry);

                HttpResponse response = httpclient.execute(httppost);

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    String resultString = EntityUtils.toString(resEntity);
                    Log.i("HttpsConnection", resultString);
                    if (resultString.length() == 0) {
                        resultString = connFailure;
                    }

                    resultElement = XmlParser.parseXml(resultString);
                    attempts = 3; //nur um die schleife zu beenden
                } else {
                    attempts++;
                    if (attempts >= 2) {
                        resultElement = XmlParser.parseXml(connFailure);
                    }
                }
            } catch (IOException e) {
                Log.e("HttpsConnection", e.toString());
                e.printStackTrace();
                attempts++;
                if (attempts >= 2) {
                    resultElement = XmlParser.parseXml(connFailure);
                }
            } catch (Exception e) {
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    Log.e("#", e.getStackTrace()[i].toString());
                }
                Log.e("", "Nay, did not work");
                return XmlParser.parseXml(connFailure);
            }

        }
        while (attempts < 3);

        return resultElement;
    }

    public static boolean isHandyTicketServer() {
        if (TicketNavigator.getPortalUrl().startsWith("https://www.transit-portal.example")) {
            return true;
        } else {
            return false;
        }
    }

}
