/*
 * Shows a disruption notice in a WebView, either by loading its URL or by rendering its stored
 * HTML, with a progress bar above it. onCreateView grabs the bar and the WebView, and
 * onActivityCreated uses both, so that order is needed. onActivityCreated restores url, html and
 * title from saved state, attaches a ProgressChromeClient that feeds updateProgress, and starts
 * the load. onSaveInstanceState writes the same three keys back.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.R;

public class DisruptionNoticeFragment extends BaseFragment {

	private String title = "Störungsmeldung";
	private String url = null;
	private String html = null;
	private ProgressBar progressBar = null;
	private WebView webView = null;
	private HtdWebViewClient webViewClient = null;
	
	/**
	 * For the system, which makes the fragment anew when the screen is recreated; the notice comes
	 * back from the saved state in onActivityCreated.
	 */
	public DisruptionNoticeFragment() {
	}

	/**
	 * Copies both values; onActivityCreated loads the URL whenever it is non-empty and uses the
	 * HTML only otherwise.
	 */
	public DisruptionNoticeFragment(MessageRecord message) {
		url = message.getUrl();
		html = message.getHtml();
	}
	
	@Override
	protected String getLogTag() {
		return "StoerungsMeldungenWebViewFragment";
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Fed 0–100 values by ProgressChromeClient; needs progressBar from onCreateView. With max 100,
	 * a call with 100 hides the bar, and a call with 60 only fills it.
	 */
	public void updateProgress(int progress) {
		progressBar.setProgress(progress);
		
		if (progress >= progressBar.getMax())
			progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(getLogTag(), "onActivityCreated");
		// Saved values replace the constructor's, using the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			html = savedInstanceState.getString("html");
			title = savedInstanceState.getString("title");
		}
		
		webViewClient = new HtdWebViewClient();
		
		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		
		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));
		
		// An empty or null URL falls back to the HTML, rendered with no base URL.
		if (StringUtils.isNotEmpty(url))
			webView.loadUrl(url);
		else
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(getLogTag(), "onAttach()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_webview, container, false);
		
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// Matches the 0–100 range of WebChromeClient progress values.
		progressBar.setMax(100);
		progressBar.setVisibility(View.VISIBLE);
		webView = (WebView) v.findViewById(R.id.webView1);
		
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putString("html", html);
		outState.putString("title", title);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(getLogTag(), "onResume");
		// setTitle here only stores the field again.
		setTitle(title);
	}
}
