/*
 * Shows a web page in an HtdWebView. onActivityCreated attaches an HtdWebViewClient, and onResume
 * loads url, so the view exists before the load.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.HtdWebView;

public class WebViewFragment extends BaseFragment {

	/**
	 * Nothing in this class changes it before onResume reads it.
	 */
	private String url = "http://www.google.de";
	private String title = "Abracadabra";
	private HtdWebView webView = null;
	private HtdWebViewClient webViewClient = null;
	
	@Override
	protected String getLogTag() {
		return "WebViewFragment";
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(getLogTag(), "onActivityCreated");
		
		webView = (HtdWebView) findView(R.id.webView1);
		webViewClient = new HtdWebViewClient();
		webView.setWebViewClient(webViewClient);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(getLogTag(), "onAttach()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_webview, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(getLogTag(), "onResume");
		
		if (url.startsWith("https") && !url.contains("mobilefare.example")) {
			int n = url.indexOf('/', 9);
			// make sure there will be only ONE slash between those two!
			url = "https://www.mobilefare.example" + url.substring(n, url.length());
		}
		
		webView.loadUrl(url);
		setTitle(title);
	}
}
