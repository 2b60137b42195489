/*
 * Shows a dialog with a cycle path's elevation statistics and profile images. show() picks either
 * a short information dialog or the profile dialog. The profile dialog fills its statistics from
 * any elevation data the path already holds, then gets fresh data and images from one of three
 * sources: an elevation request by official ID for official paths, cached files on external
 * storage for custom paths, or a trip request when no cache file exists. Background results reach
 * the views through post or runOnUiThread. The runningRequest field lets the Close button abort a
 * request still in flight, and dlg holds the most recently created dialog for dismiss().
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequest;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.apache.http.util.ByteArrayBuffer;

public class ElevationProfileDialog {
	
	/**
	 * Forms the last folder of baseDir, so changing it points the dialog at a different cache
	 * directory.
	 */
	protected int VERSION = 1;

	/**
	 * One decimal place with at least one integer digit; for example, 12.34 formats as "12.3" and
	 * 0.04 as "0.0".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#0.0");
	
	Activity context;
	CyclePath selectedCyclePath;
	private Dialog dlg;

	/**
	 * Set after each request starts, and cleared by the Close button once that button has aborted
	 * it.
	 */
	HttpGetRequest runningRequest=null;

	private File baseDir;

	public ElevationProfileDialog(CycleCommonActivity context,
			CyclePath selectedCyclePath) {
		this.context = context;
		this.selectedCyclePath = selectedCyclePath;
		// Cache root: the app's external files dir, then "cyclepaths", then the VERSION number as
		// a folder name.
		baseDir = new File(new File(this.context.getExternalFilesDir(null), "cyclepaths"), ""+VERSION);
	}

	public void show() {
		// The information dialog appears only when all four hold: the path is official, the config
		// flag is on, elevation data exists, and its total upward meters equals Double.MAX_VALUE.
		// Every other case opens the profile dialog.
		if (selectedCyclePath.isOfficialCyclePath() && AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation
					&& selectedCyclePath.getElevationData() != null && selectedCyclePath.getElevationData().getTotalUpwardMeters() == Double.MAX_VALUE) {
				showNoElevationDataDialog();
		}
		else {
			showElevationProfileDialog();
		}
	}

	protected void showNoElevationDataDialog() {
				CustomDialogDesigner.Builder cdc = new CustomDialogDesigner.Builder(this.context);
				cdc.setTitle(R.string.information);

				cdc.setMessage(R.string.no_elevation_data_dialog_message);
				
				dlg = cdc.create();
				dlg.show();
	}

	protected void showElevationProfileDialog() {
				CustomDialogDesigner.Builder cdc = new CustomDialogDesigner.Builder(this.context);
				cdc.setTitle(R.string.elevation_profile);

				View content = View.inflate(context, R.layout.elevation_profile_dialog, null);
				cdc.setContentView(content);
				// Closing also aborts any request still loading, so its listener does not go on
				// filling a dismissed dialog.
				cdc.setPositiveButton(R.string.close, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (runningRequest != null) {
							runningRequest.abort();
							runningRequest = null;
						}
					}
				});
				
				dlg = cdc.create();
				dlg.show();
				
				// Shows any statistics the path already holds right away; they are redrawn when
				// the request or cache read below delivers its data.
				if(selectedCyclePath.getElevationData()!=null) {
					initDataViews(dlg, selectedCyclePath.getElevationData());
				}
				
				if (selectedCyclePath.isOfficialCyclePath()) {
					startElevationRequest(dlg);
				}
				else {
					// Custom paths look for three cached files in baseDir/customTrips:
					// <id>.elevation (XML), <id>_elevation.png and <id>_elevationaxis.png.
					final File dir = new File(baseDir, "customTrips");
					final File f = new File(dir, selectedCyclePath.getId() + ".elevation");
					if (f.exists()) {
						// File reading and XML parsing run on a separate thread, and each view
						// update is posted back to the UI thread.
						Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								String xml = readFromFile(f);
								// A null result means the file could not be read, so nothing is
								// parsed and the views keep their current content.
								if (xml!=null){
									final ElevationData data = new ElevationData();
									ElevationRequestResponseHandler elevHandler = new ElevationRequestResponseHandler(data);
									HttpRequest.parseXmlResponse(xml.getBytes(), elevHandler);
									
									// Stores the parsed data on the path, so a later show() can
									// use it directly and the check in show() can see it.
									selectedCyclePath.setElevationData(data);
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											initDataViews(dlg, data);
										}
									});
									final File file = new File(dir, selectedCyclePath.getId()+"_elevation.png");
									final Bitmap b = ImageHelper.loadBitmap(file);
									ImageView iv = (ImageView) dlg.findViewById(R.id.elevationProfile);
									iv.post(new Runnable() {
										@Override
										public void run() {
											ImageView iv = (ImageView) dlg.findViewById(R.id.elevationProfile);
											iv.setImageBitmap(b);
										}
									});
									final File file1 = new File(dir, selectedCyclePath.getId()+"_elevationaxis.png");
									final Bitmap b2 = ImageHelper.loadBitmap(file1);
									ImageView iv1 = (ImageView) dlg.findViewById(R.id.axeY);
									iv1.post(new Runnable() {
										@Override
										public void run() {
											ImageView iv1 = (ImageView) dlg.findViewById(R.id.axeY);
											iv1.setImageBitmap(b2);
										}
									});
								}
							}
						});
						t.start();
					}
					else {
						// With no cached elevation file, the data comes from the trip request
						// instead.
						startTripRequest(dlg);
					}
				}
	}
	
	public void dismiss() {
		if(dlg!=null) {
			dlg.dismiss();
		}
	}

	/**
	 * Fills the statistic views. Only the waiting view and the length view are looked up by fixed
	 * ID; the rest are looked up by name at run time. Any exception, including null elevation
	 * data, is printed and leaves the remaining views unfilled.
	 */
	protected void initDataViews(Dialog dialog, ElevationData elevationData) {
		try {
			
			View view = dialog.findViewById(R.id.waitingView);
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
			
			String cpLength = selectedCyclePath.getLength();
			// A missing or empty length string is treated as "0.0" so that parsing can go ahead.
			if (cpLength == null || cpLength.length() == 0) {
				cpLength = "0.0";
			}
			TextView tv = (TextView) dialog.findViewById(R.id.length);
			try {
				// Uses the larger of the path's stated length and the elevation data length scaled
				// by 0.001; for example, "12.3" and 12800 give 12.8 and show "12.8 km". If parsing
				// fails, the raw string is shown.
				double length = Math.max(Double.valueOf(cpLength), 0.001*elevationData.getLength());
				tv.setText(decimalFormat.format(length)+" km");
			} catch (Exception ee) {
				tv.setText(cpLength);
			}
			
			// getIdentifier returns 0 when the layout has no such ID, so any field missing from
			// the layout is skipped.
			int resId = context.getResources().getIdentifier("maxHeight", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				// Heights and percentages are cut to whole numbers, not rounded; for example,
				// 512.9 shows as "512 m".
				tv1.setText(String.valueOf((int)elevationData.getMaxHeightMeters())+" m");
			}

			resId = context.getResources().getIdentifier("minHeight", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				tv1.setText(String.valueOf((int)elevationData.getMinHeightMeters())+" m");
			}

			resId = context.getResources().getIdentifier("originHeight", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				tv1.setText(String.valueOf((int)elevationData.getOrigHeightMeter())+" m");
			}

			resId = context.getResources().getIdentifier("destinationHeight", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				tv1.setText(String.valueOf((int)elevationData.getDestHeightMeter())+" m");
			}

			resId = context.getResources().getIdentifier("totalIncline", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				// Whole metres of climbing, labelled "hm"; 1234.6 m shows "1234 hm".
				tv1.setText(String.valueOf((int)elevationData.getTotalInclineMeter())+" hm");
			}

			resId = context.getResources().getIdentifier("totalDecline", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				tv1.setText(String.valueOf((int)elevationData.getTotalDeclineMeters())+" hm");
			}

			resId = context.getResources().getIdentifier("maxIncline", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				tv1.setText(String.valueOf((int)elevationData.getMaxInclinePercent())+" %");
			}

			resId = context.getResources().getIdentifier("maxDecline", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				tv1.setText(String.valueOf((int)elevationData.getMaxDeclinePercent())+" %");
			}

			resId = context.getResources().getIdentifier("totalUpward", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				tv1.setText(String.valueOf((int)elevationData.getTotalUpwardMeters())+" m");
			}

			resId = context.getResources().getIdentifier("totalDownward", "id", context.getPackageName());
			if(resId>0) {
				TextView tv1 = (TextView) dialog.findViewById(resId);
				tv1.setText(String.valueOf((int)elevationData.getTotalDownwardMeters())+" m");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the whole file as text, or null if opening or reading it throws an IOException. The
	 * stream is closed in every case.
	 */
	protected String readFromFile(File f) {
		String text=null;
		FileInputStream in=null;
		try {
			in = new FileInputStream(f);
			text=TextHelper.readFully(in);
		} catch (IOException e) {
			// unreadable file: return null
		}
		finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return text;
	}

	/**
	 * Asks for the elevation profile of the path's trip result, found by its session ID, request
	 * ID and result index. The profile is then drawn with images fetched from
	 * ElevationProfile_InofficialBaseURL.
	 */
	private void startTripRequest(final Dialog dialog){
		final TripRequestCommandElevationProfile tr = new TripRequestCommandElevationProfile(selectedCyclePath.getSessionId(), selectedCyclePath.getRequestId(), selectedCyclePath.getResultIndex());
		// The length is cut to whole kilometres before it is multiplied; for example, 12.7 km
		// gives 12 * 16 = 192. On a 1080-pixel-wide display that is below 972, so width becomes
		// 972.
		int width = (int) selectedCyclePath.getLengthInKM() * 16;
		Display display = context.getWindowManager().getDefaultDisplay();
		if (width < display.getWidth() * 0.9) {
			width = (int) (display.getWidth() * 0.9);
		}
		tr.setSize(width, 400, 345, 42);

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		AppConfig.EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
		// Uses the active profile's trip-specific base URL when one is set, and its general
		// BaseUrl otherwise.
		if(efaConfig.TripRequest_BaseUrl!=null){
			tr.setBaseUrl(efaConfig.TripRequest_BaseUrl);
		}
		else{
			tr.setBaseUrl(efaConfig.BaseUrl);
		}
		tr.setPermanentAdditionalParameterString(efaConfig.TripRequestCommandElevationProfile_AdditionalParameters);
		tr.setListener(new IHttpListener() {
			
			@Override
			public void onResponseReceived(HttpRequest request) {
				try {
					final ElevationData data = ((TripRequestCommandElevationProfile)request).getElevationData();
					View view = dialog.findViewById(R.id.elevationProfile);
					// The statistics are posted before the images download, so the numbers can
					// appear first.
					view.post(new Runnable() {
						@Override
						public void run() {
							initDataViews(dialog, data);
						}
					});
					
					String imagesUrl = AppConfig.getInstance().ElevationProfile_InofficialBaseURL;
					String file = imagesUrl+data.getElevationUrl();
					ImageView imageView = (ImageView) dialog.findViewById(R.id.elevationProfile);
					loadImage(file, imageView);

					file = imagesUrl+data.getDdYAxisImage();
					imageView = (ImageView) dialog.findViewById(R.id.axeY);
					loadImage(file, imageView);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onContentUpdate(HttpRequest request) {
			}
			
			@Override
			public void onAborted(HttpRequest request) {
				// An aborted request only changes the UI when it failed with a 404; see showError.
				showError(dialog, request);
			}
		});
		tr.start();
		runningRequest = tr;
		
	}

	protected void startElevationRequest(final Dialog dialog) {
		ElevationRequest request = new ElevationRequest(new IHttpListener() {
			
			@Override
			public void onResponseReceived(HttpRequest request) {
				try {
					// Both image paths in the response are relative and get the
					// CyclePaths_ImagesBaseUrl prefix.
					String imagesUrl = AppConfig.getInstance().CyclePaths_ImagesBaseUrl;
					final ElevationData data = ((ElevationRequest)request).getElevationData();
					String file = imagesUrl+data.getElevationUrl();
					ImageView imageView = (ImageView) dialog.findViewById(R.id.elevationProfile);
					loadImage(file, imageView);

					file = imagesUrl+data.getDdYAxisImage();
					imageView = (ImageView) dialog.findViewById(R.id.axeY);
					loadImage(file, imageView);
					
					// Here the statistics are posted only after both images have downloaded.
					View view = dialog.findViewById(R.id.elevationProfile);
					view.post(new Runnable() {
						@Override
						public void run() {
							initDataViews(dialog, data);
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onContentUpdate(HttpRequest request) {
			}
			
			@Override
			public void onAborted(HttpRequest request) {
				showError(dialog, request);
			}
		}, String.valueOf(selectedCyclePath.getOfficialID()));
		request.start();
		runningRequest=request;
	}
	
	protected void showError(final Dialog dialog, final HttpRequest request) {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A 404 closes the profile dialog and opens an expired-session notice instead; any
				// other return code leaves the dialog as it is.
				if(request.getReturnCode()==404){
					dialog.dismiss();
					CustomDialogDesigner.Builder dlg = new CustomDialogDesigner.Builder(context);
					dlg.setTitle(R.string.information);
					dlg.setMessage(R.string.error_expired_session);
					dlg.create().show();
				}
			}
		});
	}
	
	/**
	 * Downloads the URL one byte at a time into a growable buffer, then decodes it into a bitmap.
	 * If decoding runs out of memory, the error is printed and the view keeps its current image.
	 * Network and stream errors are thrown to the caller.
	 */
	protected void loadImage(String file, final ImageView imageView) throws Exception {
		Bitmap b=null;
		URL url = new URL(file);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoInput(true);
		con.connect();
		InputStream is = con.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is, 8190); 
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0; 
		while((current = bis.read()) != -1){
			baf.append((byte)current);
		}
		byte[] d = baf.toByteArray();
		try {
			b = BitmapFactory.decodeByteArray(d, 0, d.length);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (b != null) {
			final Bitmap bb = b;
			// Sets the bitmap through post so that the view is changed on the UI thread.
			imageView.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(bb);
				}
			});
		}
	}

}
