/*
 * Passes each WebView load-progress change on to its DisruptionNoticeFragment, which fills and
 * finally hides its progress bar.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

	final DisruptionNoticeFragment fragment;
	
	ProgressChromeClient(DisruptionNoticeFragment fragment) {
		this.fragment = fragment;
	}
	
    @Override
    public void onProgressChanged(WebView view, int newProgress )  {
    	fragment.updateProgress(newProgress);
        super.onProgressChanged( view, newProgress );
    }
}
