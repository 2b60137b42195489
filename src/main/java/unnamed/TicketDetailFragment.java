/*
 * Shows one stored ticket by filling a local HTML template and can run a counter of the time since
 * purchase. onCreate reads the ticket id. onActivityCreated loads the ticket and decides whether
 * the device clock can be believed. It then opens the template and parses it as XML to drop fields
 * and barcode parts that don't apply. It replaces the ##…## placeholders with escaped ticket data,
 * reads the counter settings from markers and hands the page to the WebView. onFinished redraws
 * the counter and schedules the next one-second CountDownTask. onPause stops the timer, and
 * onStart/onPause tell the activity when the ticket is shown or left.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TicketDetailFragment extends BaseFragment implements CountDownListener {

	private int ticketId = 0;
	private boolean hasBarcode = false;
	private Permit ticket = null;
	private TextView countDownView = null;
	private Timer timer = null;
	private CountDownTask timerTask = null;
	/**
	 * Set when the filled page contains CTRL_UPTIME_SHOW; while false, onFinished only stops the
	 * timer.
	 */
	private boolean showUptime = false;
	/**
	 * Counter limit in minutes; 2 when the marker is missing or its number can't be parsed.
	 */
	private int uptimeMinutes = 2;
	/**
	 * Behaviour after the limit: 1 without a marker, 2 for the hide marker, 3 for the animate
	 * marker.
	 */
	private int uptimeMode = 1;
	/**
	 * Computed once in onActivityCreated; while false no counter runs and no ticket check starts.
	 */
	private boolean timeValid;

	/**
	 * @param is current stream
	 */
	private String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
	    byte[] buffer = new byte[256];
	    int len;
	    
	    // Reads until read returns -1 at end of stream; a zero-byte read would also end the loop.
	    while((len = is.read(buffer)) > 0) {
	    	out.write(buffer, 0, len);
	    	buffer = new byte[256];  	
	    }
	    // The collected bytes are decoded with the platform default charset.
	    return out.toString();
	}
	
	/**
	 * @param e xml element
	 * @param map string map
	 * @param hasbarcode has barcode
	 * @return element
	 */
	private Element removeHiddenFields(Element e, HashMap<String, String> map, boolean hasbarcode) {
		int k;
		
		final String pref = "FELD_TICKET_";
		final String k1 = "span";

		// For each two-digit index 00 to 99, removes the first span with id FELD_TICKET_<index>
		// when the description map has no such key or maps it to "". For example, with map {"03":
		// ""} span FELD_TICKET_03 is removed and FELD_TICKET_04 stays only if "04" has text.
		for (k = 0; k < 100; k++) {
			String kk = PhoneFormat.padLeft(k, 2);
			String nn = pref + kk;
		
			NodeList spanNodes = e.getElementsByTagName(k1);
			for (int i = 0; i < spanNodes.getLength(); i++) {
				Node spanNode = spanNodes.item(i);
				try {
					// Spans without an id make getNamedItem return null; the resulting
					// NullPointerException is caught and the span is skipped.
					if (spanNode.getAttributes().getNamedItem("id").getNodeValue().compareTo(nn) == 0) {
						if (!map.containsKey(kk) || "".equals(map.get(kk))) {
							spanNode.getParentNode().removeChild(spanNode);
							// Stops at the first match, so the live node list is not walked after
							// a removal shifts its items.
							break;
						}
					}
				}
				catch(NullPointerException ex) {
				}
			}
		}
		
		// With a barcode, only the first FELD_UNGUELTIG span goes. Without one, the DIV_KONTROLLE
		// div and the IMG_BARCODE image go instead.
		if (hasbarcode) {
			// remove INVALID if has barcode
			NodeList spanNodes = e.getElementsByTagName(k1);
			for (int i = 0; i < spanNodes.getLength(); i++) {
				Node spanNode = spanNodes.item(i);
				try {
					if (spanNode.getAttributes().getNamedItem("id").getNodeValue().compareTo("FELD_UNGUELTIG") == 0) {
						spanNode.getParentNode().removeChild(spanNode);
						break;
					}
				}
				catch(NullPointerException ex) {
				}
			}
		}
		else {
			// otherwise, remove code field and barcode image
			NodeList divNodes = e.getElementsByTagName("div");
			for (int j = 0; j < divNodes.getLength(); j++) {
				Node divNode = divNodes.item(j);
				try {
					if (divNode.getAttributes().getNamedItem("id").getNodeValue().compareTo("DIV_KONTROLLE") == 0) {
						divNode.getParentNode().removeChild(divNode);
						break;
					}
				}
				catch(NullPointerException ex) {
				}
			}
			NodeList imgNodes = e.getElementsByTagName("img");
			for (int i = 0; i < imgNodes.getLength(); i++) {
				Node imgNode = imgNodes.item(i);
				try {
					if (imgNode.getAttributes().getNamedItem("id").getNodeValue().compareTo("IMG_BARCODE") == 0) {
						imgNode.getParentNode().removeChild(imgNode);
						break;
					}
				}
				catch(NullPointerException ex) {
				}
			}
		}
		
		// The same element is returned, changed in place.
		return e;
	}

	/**
	 * @param content html content
	 */
	private void parseUptime(String content) {
		// The minutes are the text between the marker and the next double quote, e.g.
		// CTRL_UPTIME_MINUTES_15" gives 15. No quote or a non-number throws, and the catch falls
		// back to 2.
		String uptime = "CTRL_UPTIME_MINUTES_";
		int pos = content.indexOf(uptime);
		if (pos == -1)
			uptimeMinutes = 2;
		else {
			try {
				int n = pos + uptime.length();
				int m = content.indexOf("\"", n);
				String tmp = content.substring(n, m);
				uptimeMinutes = Integer.parseInt(tmp);
			}
			catch (Exception ex) {
				uptimeMinutes = 2;
			}
		}
		
		String anim = "CTRL_UPTIME_AFTER_ANIMATE";
		String hide = "CTRL_UPTIME_AFTER_HIDE";
		
		// If both markers appear, animate wins and gives mode 3.
		if (content.contains(anim))
			uptimeMode = 3;
		else if (content.contains(hide))
			uptimeMode = 2;
		else
			uptimeMode = 1;
	}
	
	/**
	 * @param content html content
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadTicketHtml(String content) {
		WebView webView = (WebView) findView(R.id.webView1);
		webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		webView.setPadding(0, 0, 0, 0);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		webView.setLongClickable(false);
		
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
	}
	
	/**
	 * @return template stream, or null if no template was found
	 */
	private InputStream openTemplate() {
		InputStream is = null;
		String templateFilename;

		try {
			// First tries the template named after both ids, each passed through
			// GlobalUtil.padNumber with width 5, in app-private storage. If that file is absent,
			// it tries the template for the KVP id with 00000 as the second part. The method
			// returns null when neither exists.
			templateFilename = "template_" + GlobalUtil.padNumber(ticket.getKvpId(), 5) + 
					"_" + GlobalUtil.padNumber(ticket.getPvId(), 5) + ".html";
			is = getActivity().openFileInput(templateFilename);
		} catch (FileNotFoundException e) {
			try {
				templateFilename = "template_" + GlobalUtil.padNumber(ticket.getKvpId(), 5) + 
						"_00000.html";
				is = getActivity().openFileInput(templateFilename);
			} catch (FileNotFoundException e1) {
			}
		}
		return is;						
	}
	
	/**
	 * stop timer
	 */
	private void stopTimer() {
		Log.i("TicketDetail", "stopTimer");
		// A second call finds timer null and only clears the task.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timerTask = null;
	}
	
	/**
	 * @return validity
	 */
	private boolean isTimeValid() {
		boolean timeValid = false;
		
		try {
			// Airplane mode on means the clock is not believed. Automatic time on means it is. A
			// missing setting counts as not believed.
			if (Settings.System.getInt(getActivity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) == 1)
				timeValid = false;
			else
			if (Settings.System.getInt(getActivity().getContentResolver(), Settings.Global.AUTO_TIME) == 1)
				timeValid = true;
		}
		catch (Settings.SettingNotFoundException e1) {
			timeValid = false;
		}

		if (!timeValid) {
			try {
				SntpClientTask task = new SntpClientTask();
				task.execute();
				
				// get() blocks the calling thread until SntpClientTask returns its Boolean, which
				// then decides validity. Any exception here is logged and leaves the result false.
				Boolean response = (Boolean) task.get();
				timeValid = response.booleanValue(); 
				
				Log.i("TicketDetail", "response: " + timeValid);
			}
			catch (Exception e) {
				Log.e("TicketDetail", "Unexpected error: ", e);
			}
		}
		
		return timeValid;
	}
	
	@Override
	protected String getLogTag() {
		return "TicketDetail";
	}
	
	public void setCountDownText(String text) {
		countDownView.setText(text);
	}
	
	@Override
	public void onFinished() {
		boolean startTimer = true;
		boolean finished = false;
		long diff = 0;
		int minutes = 0;
		int seconds = 0;
		
		// Without a believed clock the counter never runs.
		if (!timeValid) {
			stopTimer();
			return;
		}
		
		Calendar now = Calendar.getInstance();
	
		if (showUptime) {
			try {
				Calendar purchaseTime = DateUtil.parseXmlDate(ticket.getPurchaseTime());
				// Seconds since purchase; e.g. 90 gives 01:30 below. If the purchase time can't be
				// parsed, diff stays 0.
				diff = (now.getTimeInMillis() - purchaseTime.getTimeInMillis()) / 1000;
			
				// With a 2-minute limit, the counter counts as finished after 120 seconds.
				finished = (diff > uptimeMinutes * 60);
				
				// Mode 2 stops the timer at the limit and leaves the last shown text unchanged.
				if (finished)
					startTimer = uptimeMode == 1 || uptimeMode == 3;
			}
			catch (Exception ex) {
				// diff stays 0, so the count down goes on from 00:00
			}
		}
		else
			startTimer = false;

		
		if (startTimer) {
			stopTimer();
			
			// Splits seconds into minutes and seconds, e.g. 150 gives 2 and 30. Once finished, the
			// limit itself shows, e.g. 02:00.
			minutes = (int)diff / 60;
			seconds = (int)diff - minutes * 60;

			if (finished) {
				minutes = uptimeMinutes;
				seconds = 0;
			}

			// Clamps a purchase time that lies in the future to 00:00.
			if (minutes < 0)
				minutes = 0;
			if (seconds < 0)
				seconds = 0;
			setCountDownText(PhoneFormat.padLeft(minutes, 2) + ":" + 
				PhoneFormat.padLeft(seconds, 2));
			
			if (!finished) {
				Log.i(getLogTag(), "startTimer");
				timer = new Timer("TicketCountDown");
				
				Calendar fiveMinutesFromNow = Calendar.getInstance();
				// The next tick is one second from now, with this fragment set as the task's
				// listener.
				fiveMinutesFromNow.setTimeInMillis(fiveMinutesFromNow.getTimeInMillis() + 1000);
		
				timerTask = new CountDownTask();
				timerTask.setListener(this);
				timer.schedule(timerTask, fiveMinutesFromNow.getTime());
			}
			else if (uptimeMode == 3 && countDownView != null && getActivity() != null) {
				countDownView.startAnimation(
						AnimationUtils.loadAnimation(getActivity(), R.anim.in_animation));
			}
		}
		else
			stopTimer();
	}

	/**
	 * run ticket check
	 */
	public void runTicketCheck() {
		// Started from onResume, only when the ticket has a barcode and the clock is believed.
		BackgroundTask task = new BackgroundTask(this);
		task.execute();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		countDownView = (TextView) findView(R.id.tv_count_down);
		
		// Uses the id from the fragment arguments, or 0 if none were given.
		ticket = TicketDatabase.getInstance(getActivity()).getBerechtigung(ticketId);
		hasBarcode = ticket.getBarcode() != null && ticket.getBarcode().length() > 0;
		timeValid = isTimeValid();

		((HTDActivity)getActivity()).enterTicketView();
		InputStream is = openTemplate();

		// Without a template, the WebView and the counter are hidden and an error is shown.
		if (is == null) {
			findView(R.id.webView1).setVisibility(View.GONE);
			findView(R.id.tv_count_down).setVisibility(View.GONE);
			showError(getString(R.string.err_no_template), "");
			return;
		}
		
		try {
			String content = readStream(is);
			
			String sDescription = ticket.getDescription();
			// The description is split on '#'. A single piece goes in under key 99. Otherwise each
			// non-empty piece is key=value, e.g. "#01=Adult#02=" gives 01→Adult and 02→"".
			String[] vec = sDescription.split("#");
			HashMap<String, String> map = new HashMap<>();
			
			if (vec.length == 1)
				map.put("99", vec[0]);
			else
			for (int k = 0; k < vec.length; k++) {
				if (vec[k].length() == 0)
					continue;
				
				String[] vec2 = vec[k].split("=");
				map.put(vec2[0], vec2.length == 1 ? "" : vec2[1]);
				Log.d(getLogTag(), "put key = " + vec2[0] + ", value = '" + map.get(vec2[0]) + "'");
				
			}
			// The template must be well-formed XML. On a parse error the trace is printed and the
			// unpruned template is filled as is.
			try {
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    Document doc = db.parse(new InputSource(new StringReader(content)));
			    Element root = doc.getDocumentElement();

				root = removeHiddenFields(root, map, hasBarcode);
				
				content = LogFormatter.toXmlString(root);
				// Rewrites each empty <br></br> pair in the serialized markup to a single <br />.
				content = content.replaceAll("<br></br>", "<br />");
				Log.d(getLogTag(), "" + content.indexOf("FELD_TICKET_99"));
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (ParserConfigurationException e2) {
				e2.printStackTrace();
			} catch (SAXException e1) {
				e1.printStackTrace();
			}
		
			for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
				String key = i.next();
				String value = map.get(key); 
				
				// Each ##TICKET_<key>## placeholder takes the HTML-escaped value of that key.
				content = content.replace("##TICKET_" + key + "##", StringUtils.escapeHtml(value));
			}
			
			String[] sFastCheck = ticket.getSecurityFeature().split("\n");
			if (sFastCheck.length == 4) {
				String[] sCodeWord = sFastCheck[2].split(" ");
				
				content = content
					.replace("##KM##", StringUtils.escapeHtml(sFastCheck[1]))
					.replace("##KM_TYP##", StringUtils.escapeHtml(sFastCheck[1].substring(0, 1)))
					.replace("##KM_NR##", StringUtils.escapeHtml(sFastCheck[1].substring(1, sFastCheck[1].length() - 1)))
					.replace("##KM_AGENTUR##", StringUtils.escapeHtml(sFastCheck[1].substring(sFastCheck[1].length() - 1, sFastCheck[1].length())))
					.replace("##CODEWORT##", StringUtils.escapeHtml(sCodeWord[0]))
					.replace("##TICKET_ID##", StringUtils.escapeHtml(sCodeWord[1]));
			}
			
			if (hasBarcode) {
				content = content
					.replace("##BARCODE##", "data:image/png;base64," + StringUtils.escapeHtml(ticket.getBarcode()))
					.replace("##SIGNATUR##", StringUtils.escapeHtml(sFastCheck[3]))
					.replace("##KONTROLL_CODE##", StringUtils.escapeHtml(sFastCheck[0]));
			}
			else {
				content = content
					.replace("##SIGNATUR##", "")
					.replace("##KONTROLL_CODE##", "");
			}
			
			content = content.replace("##PREIS##", StringUtils.escapeHtml(ticket.getPrice()));
			
			content = content.replace("##UNGUELTIG##", StringUtils.escapeHtml(getText(R.string.lbl_TicketUngueltig) + ""));
			content = content.replace("##GUELTIG_AB##", StringUtils.escapeHtml(ticket.getValidFrom()));
			content = content.replace("##GUELTIG_BIS##", StringUtils.escapeHtml(ticket.getValidUntil()));
			// The purchase-time placeholder is always left blank.
			content = content.replace("##KAUF_ZEITPUNKT##", "");
			
			if (ticket.getTariffInfo() != null)
				content = content.replace("##TARIF_HINWEIS##", StringUtils.escapeHtml(ticket.getTariffInfo()));
			else
				content = content.replace("##TARIF_HINWEIS##", "");
			
			showUptime = content.contains("CTRL_UPTIME_SHOW");
			
			// The counter only shows for tickets with a barcode. It turns red when the clock is
			// not believed. Without this branch, parseUptime isn't called and the limit and mode
			// keep their defaults of 2 and 1.
			if (showUptime && hasBarcode) {
				countDownView.setVisibility(View.VISIBLE);
				countDownView.setText("00:00");
				if (!timeValid)
					countDownView.setTextColor(Color.RED);
				parseUptime(content);
			}
			
			loadTicketHtml(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments ticketId stays 0.
			ticketId = args.getInt("ticketId");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.frag_ticket_w_template, container, false);
		
		return v;
	}
	
	@Override
	public void onPause() {
		HTDActivity callerActivity = (HTDActivity) getActivity();
		
		callerActivity.leaveTicketView();

		// Stopping here keeps ticks from arriving after the ticket is left.
		stopTimer();
		callerActivity.setTicketDisplayed(false);
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A ticket check needs both a barcode and a believed clock.
		if (hasBarcode)
			if (timeValid)
				runTicketCheck();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		HTDActivity callerActivity = (HTDActivity) getActivity();

		callerActivity.enterTicketView();
		// Mirrors onPause: the activity is told the ticket view is entered and displayed.
		callerActivity.setTicketDisplayed(true);
	}
}
