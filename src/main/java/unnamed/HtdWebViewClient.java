/*
 * WebView client that only logs failed page loads by their failing URL, and logs the requesting
 * host of every HTTP authentication request before cancelling it.
 */
package unnamed;

import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HtdWebViewClient extends WebViewClient {

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.i("HtdWebViewClient", failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.i("HtdWebViewClient", host);
        handler.cancel();
    }
}
