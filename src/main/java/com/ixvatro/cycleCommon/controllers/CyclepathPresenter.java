/*
 * Fills the details area of a cycle path screen with one of three tabs: the description with
 * title, image gallery and notes; the sights; or the cycle-friendly inns. Callers set the path and
 * the root layout, then switchState clears the path's loaded lists and the image cache, empties
 * the details container and starts an AsyncTask that loads data through the DB helper off the UI
 * thread and builds views when it finishes. Each task's onPostExecute first checks currentState,
 * so data that arrives after the user switched tabs is not drawn. Links with the "bfrapp" scheme
 * in description, sight and note text come back to onLinkIntercepted, which can select another
 * path through the activity.
 */
package com.ixvatro.cycleCommon.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.ui.views.tutor.TutorPopup;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLinkMovementMethod;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.model.Note;
import com.ixvatro.cycleCommon.model.Sight;
import com.ixvatro.cycleCommon.template.TabbedCyclePathsActivity;
import com.ixvatro.cycleCommon.ui.dialogs.CycleFriendlyInnQuickActionsDialog;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;

import java.net.URLDecoder;

public class CyclepathPresenter implements MDVLinkMovementMethod.LinkInterceptionListener {
	
	/**
	 * Tab identifiers passed to switchState; any other value only clears the lists and the cache
	 * and builds no view.
	 */
	public final static int STATE_DESCRIPTIONS = 0;
	public final static int STATE_SIGHTS = 1;
	public final static int STATE_INNS = 2;

	/**
	 * Tab last requested; every async loader compares against it before touching views.
	 */
	private int currentState = STATE_DESCRIPTIONS;
	/**
	 * Position of the shown image within the path's "img"/"logo" image list; the gallery handlers
	 * wrap it in both directions.
	 */
	protected int currentGalleryImageIndex;
	
	protected CyclePath cyclePath;
	protected LinearLayout root = null;
	/**
	 * Dismissed and dropped by onActivityResult when set.
	 */
	TutorPopup quickBar = null;
	
	/**
	 * Activity used as a Context for some views, as owner of the inn dialog and to show a path
	 * chosen from a link.
	 */
	TabbedCyclePathsActivity callback= null;
	protected Context context;
	private CyclePathDBHelper dbHelper;
	private ImageLoader imageLoader;
	
	/**
	 * The path and root view are not set here; setCyclePath and setRootView must be called before
	 * any switch, since every view lookup goes through root and every load through cyclePath.
	 */
	public CyclepathPresenter(TabbedCyclePathsActivity callback, Context context, CyclePathDBHelper dbHelper, ImageLoader imageLoader)	{
		this.callback = callback;
		this.context = context;
		this.dbHelper = dbHelper;
		this.imageLoader = imageLoader;
	}
	
	public void setCyclePath(CyclePath cp)	{		
		this.cyclePath = cp;
	}
	
	public void setRootView(LinearLayout root)	{		
		this.root = root;
	}
		
	/**
	 * Clearing the sights, notes and inns lists makes the next load for the chosen tab start from
	 * empty, and clearing the image cache drops images held from the previous tab.
	 */
	public void switchState(int newState) {
		currentState = newState;		

		cyclePath.getSights().clear();
		cyclePath.getNotes().clear();
		cyclePath.getCycleFriendlyInns().clear();
		
		imageLoader.clearCache();
		
		if (currentState == STATE_DESCRIPTIONS)	{
			switchToDescription();
		}
		else if (currentState == STATE_SIGHTS)	{
			switchToSights();
		}
		else if (currentState == STATE_INNS)	{
			switchToInns();
		}
	}
	
	private void switchToInns() {
		// Emptied here; initInns then adds the subtitle and a loading line before the load starts.
		LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_container);		
		container.removeAllViews();

		initInns();
	}

	private void switchToSights() {
		LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_container);		
		container.removeAllViews();

		initSights();
	}
	
	protected void switchToDescription() {
		LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_container);
		container.removeAllViews();

		// Inflating the description layout into the container must come first, because the title,
		// gallery and notes steps look up views that only exist in this layout.
		View.inflate(context, R.layout.tabbed_cycle_path_details_description, container);

		initTitleDescription();
		initGallery();
		initNotes();
	}

	private void initTitleDescription() {
		// Title and length are joined by a comma and a space, the same text showSubtitle uses on
		// the other tabs.
		String text = cyclePath.getTitle() + ", " + cyclePath.getLength();
		TextView titleView = (TextView)root.findViewById(R.id.cycle_path_details_description_title);
		titleView.setText(text);

		TextView descriptionView = (TextView)root.findViewById(R.id.cycle_path_details_description_description);
		descriptionView.setText(Html.fromHtml(cyclePath.getDescription()));
    	// The movement method gets the "bfrapp" scheme and this presenter as listener, which
    	// receives such links through onLinkIntercepted.
    	descriptionView.setMovementMethod(new MDVLinkMovementMethod(new String[]{"bfrapp"}, this));
	}
	
	private void initGallery() {
		// The buttons are looked up when the task object is created, on the UI thread right after
		// the layout was inflated.
		AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {			
			ImageButton previous = (ImageButton)root.findViewById(R.id.cycle_path_details_gallery_previous_button);
			ImageButton next = (ImageButton)root.findViewById(R.id.cycle_path_details_gallery_next_button);
			
			@Override
			protected void onPreExecute() {
				// Navigation stays off while images load and is turned back on only if more than
				// one image exists.
				previous.setEnabled(false);
				next.setEnabled(false);								
			}			
			
			@Override
			protected Void doInBackground(Void... params) {
				// Reset before loading so the first image shown matches index 0.
				currentGalleryImageIndex = 0;  // reset index
				dbHelper.loadImages(cyclePath);
				return null;
			}

			@Override
			protected void onPostExecute(Void nichts) {						
				// Skips all gallery setup if the user left the description tab while images were
				// loading.
				if (currentState == STATE_DESCRIPTIONS)	{				
					// The count is captured once, so the click handlers below wrap against the
					// number of images present when loading finished.
					final int numberOfImages = cyclePath.getImages("img", "logo").size();
					
					if (numberOfImages>1)	{
						previous.setEnabled(true);						
						next.setEnabled(true);
					}

					if (numberOfImages>0)	{
						Image image = cyclePath.getImages("img", "logo").get(0);
						final ImageView iv = (ImageView)root.findViewById(R.id.cycle_path_details_gallery);
						final ImageView pleaseWait = (ImageView)root.findViewById(R.id.cycle_path_details_gallery_pleaseWait);
						
						if (image!=null && iv!=null)	{
							// Image address is the configured base URL, a slash and the image's
							// file name.
							String url = AppConfig.getInstance().CyclePaths_ImagesBaseUrl + "/" + image.getFile();
							imageLoader.displayImage(url, iv, -1, pleaseWait);
						}

						previous.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Stepping back from 0 gives -1, which wraps to the last index:
								// with 3 images, 0 goes to 2.
								currentGalleryImageIndex = currentGalleryImageIndex-1;
								if (currentGalleryImageIndex==-1) currentGalleryImageIndex = numberOfImages-1;

								ImageView iv = (ImageView)root.findViewById(R.id.cycle_path_details_gallery);
								ImageView pleaseWait = (ImageView)root.findViewById(R.id.cycle_path_details_gallery_pleaseWait);

								
								Image image = cyclePath.getImages("img", "logo").get(currentGalleryImageIndex);
								if (image!=null && iv!=null)	{
									String url = AppConfig.getInstance().CyclePaths_ImagesBaseUrl + "/" + image.getFile();
									imageLoader.displayImage(url, iv, -1, pleaseWait);
								}
							}
						});	

						next.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Modulo wraps forward: with 3 images, index 2 goes to (2+1)%3 =
								// 0.
								currentGalleryImageIndex = (currentGalleryImageIndex+1)%numberOfImages;

								ImageView iv = (ImageView)root.findViewById(R.id.cycle_path_details_gallery);
								ImageView pleaseWait = (ImageView)root.findViewById(R.id.cycle_path_details_gallery_pleaseWait);

								
								Image image = cyclePath.getImages("img", "logo").get(currentGalleryImageIndex);
								if (image!=null && iv!=null)	{
									String url = AppConfig.getInstance().CyclePaths_ImagesBaseUrl + "/" + image.getFile();
									imageLoader.displayImage(url, iv, -1, pleaseWait);
								}
							}
						});
						
					}

					// Tapping the image stands in for the buttons: lifting the finger left of the
					// middle goes back, right of it goes forward. With a width of 400, x below 200
					// clicks previous, above 200 clicks next, and exactly 200 clicks neither and
					// returns false.
					final ImageView iv = (ImageView)root.findViewById(R.id.cycle_path_details_gallery);					
					if (iv != null) {
					    iv.setOnTouchListener(new View.OnTouchListener() {						
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								int width = iv.getWidth();
								
								if(event.getAction() == MotionEvent.ACTION_UP) {
									if(event.getX() < width / 2) {
										previous.performClick();
										return true;
									} else if(event.getX() > width / 2) {
										next.performClick();
										return true;
									}
								}
								return false;								
							}
						});
					}
				
				}
			
			};			
		};

		loader.execute();
		
	}

	private void initNotes() {
		AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {			
			
			@Override
			protected void onPreExecute() {
				// Old notes are removed and a loading line is shown; fillNotes replaces it once
				// the notes are loaded.
				LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_description_notes_container);
				container.removeAllViews();

				int px = (int)UIHelper.convertDpToPixel(13, context);
				TextView textView = new TextView(context);
				textView.setPadding(px, 0, px, 0);
				textView.setText(R.string.loading);    			
				container.addView(textView);
			}			
			
			@Override
			protected Void doInBackground(Void... params) {
				dbHelper.loadNotes(cyclePath);
				return null;
			}

			@Override
			protected void onPostExecute(Void nichts) {
				// Notes are drawn only while the description tab is still the current one.
				if (currentState == STATE_DESCRIPTIONS)	{
					if (cyclePath.getNotes().isEmpty())
						fillNotes(0);
					else fillNotes(Integer.MAX_VALUE);
				}
			};			
		};

		loader.execute();		
	}
	
	private void initSights() {
		AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {			
			
			@Override
			protected void onPreExecute() {
				// Subtitle and loading line go into the container emptied by switchToSights,
				// before the load starts.
				showSubtitle();
				
				showLoadingDataTextView();	
			}			
			
			@Override
			protected Void doInBackground(Void... params) {
				dbHelper.loadSights(cyclePath);
				return null;
			}

			@Override
			protected void onPostExecute(Void nichts) {
				if (currentState == STATE_SIGHTS)	{
					// An empty list passes 0 and a non-empty one passes Integer.MAX_VALUE, so the
					// Math.min in the fill method yields the list size, or 0 for the empty
					// message.
					if (cyclePath.getSights().isEmpty())
						fillSights(0);
					else fillSights(Integer.MAX_VALUE);
				}
			};			
		};

		loader.execute();		
	}
	
	private void initInns() {
		AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {			
			
			@Override
			protected void onPreExecute() {
				
				showSubtitle();
				
				showLoadingDataTextView();				
			}			
			
			@Override
			protected Void doInBackground(Void... params) {
				dbHelper.loadCycleFriendlyInns(cyclePath);
				return null;
			}

			@Override
			protected void onPostExecute(Void nichts) {
				// Same stale-tab check and amount choice as for sights.
				if (currentState == STATE_INNS)	{
					if (cyclePath.getCycleFriendlyInns().isEmpty())
						fillInns(0);
					else fillInns(Integer.MAX_VALUE);
				}
			};			
		};

		loader.execute();		
	}
	
	/**
	 * Rebuilds the inns tab: subtitle, an empty message when there are no inns, otherwise a
	 * leading separator and each inn as a clickable row, preceded by a shaded header whenever its
	 * place differs from the previous inn's.
	 */
	private void fillInns(int amount) {
		LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_container);
		
		if (container != null)	{
			container.removeAllViews();
			showSubtitle();
			
			// Number of rows drawn; amount Integer.MAX_VALUE with 5 inns gives 5, amount 0 gives 0
			// and the empty message.
			int min = Math.min(amount, cyclePath.getCycleFriendlyInns().size());
			
			if (min==0)	{
				TextView empty = new TextView(context);
				empty.setText(R.string.no_cycle_friendly_inns);
				container.addView(empty);
			}
			
			// Starting from an empty string gives the first inn a header unless its place is
			// itself empty.
			String previousPlace="";
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.listItemHeight));
			int padding = (int)context.getResources().getDimension(R.dimen.container_margin);

			for (int i=0; i< min; i++)	{
				
				if (i == 0) container.addView(UIHelper.generateSeparatorView(context));
				
				final CycleFriendlyInn inn = cyclePath.getCycleFriendlyInns().get(i);
				
				// Places are compared ignoring case, so inns at "A", "a", "B" in that order get
				// two headers, "A" and "B"; a place that reappears after another gets a new
				// header, so the grouping follows list order.
				if (!previousPlace.equalsIgnoreCase(inn.getPlace()))	{

					previousPlace = inn.getPlace();

					TextView tv = new TextView(context);
					tv.setLayoutParams(params);
					tv.setText(previousPlace);
					tv.setTextAppearance(context, R.style.CyclePathDetailsSubcategoryBoldItem);
					tv.setBackgroundColor(0xFFF5F5F5);
					tv.setPadding(padding, 0, padding, 0);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					container.addView(tv);
					container.addView(UIHelper.generateSeparatorView(context));
				}
				
				TextView title = new TextView(context);
				title.setGravity(Gravity.CENTER_VERTICAL);
				title.setLayoutParams(params);
				title.setTextAppearance(context, R.style.CyclePathDetailsSubcategoryItem);
				title.setPadding(padding, 0, padding, 0);
				title.setText(inn.getName());
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
				title.setBackgroundResource(R.drawable.list_item_background);
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {		
						// Each listener captures its own final inn, so the dialog opens for the
						// tapped row.
						CycleFriendlyInnQuickActionsDialog dlg = new CycleFriendlyInnQuickActionsDialog(callback);
						dlg.show(inn);
					}
				});
				
				container.addView(title);
				container.addView(UIHelper.generateSeparatorView(context));				
			}
		}
	}
	
	protected TutorPopup createQuickBarInn(View v, final CycleFriendlyInn inn)	{
		// todo override this
		return null;
	}
	
	private Button createLinkButton(TutorPopup quickBar, final String link)	{
		return null;
	}
	
	/**
	 * Each sight becomes a vertical row with its bold name above its text, both rendered from
	 * HTML, with separators before the first and after every row.
	 */
	private void fillSights(int amount) {
		LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_container);
		
		container.removeAllViews();
		showSubtitle();
		
		int min = Math.min(amount, cyclePath.getSights().size());
		
		if (min==0)	{
			TextView empty = new TextView(context);
			empty.setText(R.string.no_sights);
			container.addView(empty);
		}
		
		for (int i=0; i< min; i++)	{
			if (i == 0) container.addView(UIHelper.generateSeparatorView(context));
			
			Sight sight = cyclePath.getSights().get(i);

			LinearLayout row=new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(20, 11, 20, 11);
			
			TextView title = new TextView(context);
			title.setTextAppearance(context, R.style.CyclePathDetailsSubcategoryBoldItem);
			title.setText(Html.fromHtml(sight.getName()));
			// Links in the name use the platform's default handling, while links in the text below
			// go through the "bfrapp" interception like the description.
			title.setMovementMethod(new LinkMovementMethod());			
			row.addView(title);
			
			TextView text = new TextView(callback);
			text.setTextAppearance(context, R.style.CyclePathDetailsSubcategoryItem);
			text.setText(Html.fromHtml(sight.getText()));
			text.setMovementMethod(new MDVLinkMovementMethod(new String[]{"bfrapp"}, this));			
			row.addView(text);
			
			container.addView(row);
			container.addView(UIHelper.generateSeparatorView(context));
		}
	}
	
	/**
	 * Replaces the loading line in the notes container with one view per note, each rendering the
	 * note's HTML with intercepted links.
	 */
	private void fillNotes(int amount) {
		LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_description_notes_container);
		
		if (container != null)	{
			container.removeAllViews();
			
			for (Note note: cyclePath.getNotes() )	{
				TextView textView = new TextView(callback);
				
				textView.setText(note.getText());
				textView.setPadding(0, 5, 5, 5);
				textView.setTextAppearance(context, R.style.CyclePathDetailsSubcategoryItem);
				textView.setLinksClickable(true);
				textView.setText(Html.fromHtml(note.getText()));
		    	textView.setMovementMethod(new MDVLinkMovementMethod(new String[]{"bfrapp"}, this));    	
				
				container.addView(textView);
			}
		}
	}
	
	/**
	 * Appends rather than replaces a bold 20dp line with title and length, so callers empty the
	 * container first; fillInns and fillSights call it again after their own removeAllViews.
	 */
	protected void showSubtitle() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.listItemHeight));

		int padding = (int)context.getResources().getDimension(R.dimen.container_margin);
		
		LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_container);
		TextView subTitle = new TextView(context);
		subTitle.setLayoutParams(params);
		subTitle.setTypeface(null, Typeface.BOLD);
		subTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		subTitle.setGravity(Gravity.CENTER_VERTICAL);
		subTitle.setPadding(padding, 0, padding, 0);
		String text = cyclePath.getTitle() + ", " + cyclePath.getLength();
		subTitle.setText(text);
		container.addView(subTitle);

	}
	
	/**
	 * Appended below the subtitle; the fill methods remove it along with everything else.
	 */
	protected void showLoadingDataTextView() {
		LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_container);

		int px = (int)UIHelper.convertDpToPixel(13, context);
		TextView textView = new TextView(context);
		textView.setText(R.string.loading);
		textView.setPadding(px, px, px, px);
		container.addView(textView);		
	}
	
	/**
	 * Rebuilds the current tab from scratch and returns which tab that is.
	 */
	public int switchToCurrentState() {
		switchState(currentState);
		return currentState;
	}

	public void onActivityResult() {		
		if (quickBar != null) {
			quickBar.dismiss();
			quickBar = null;
		}		
	}

	/**
	 * Handles only "bfrapp" links whose host is "cyclepath": the text after "?" is decoded and
	 * split at "&", and each "id=" parameter is stored as the global "SelectedCyclePathId" before
	 * the activity is asked to show it. For "//cyclepath?id=42&x=1" the parameters are "id=42" and
	 * "x=1", so "42" is stored.
	 */
	@Override
	public void onLinkIntercepted(String scheme, String schemeSpecificPart) {
		if (scheme.equals("bfrapp"))	{ 
			if (callback != null) {
				Uri uri = Uri.parse(schemeSpecificPart);
				if (uri.getHost().equals("cyclepath"))	{
					String s = uri.toString();					
		    		s = s.replaceAll("%DF", "%C3%9F");
		    		String uriStr = URLDecoder.decode(s);
	 	 	    	// Without a "?", indexOf gives -1, so the substring starts at 0 and the whole
	 	 	    	// string is split.
	 	 	    	String[] param = uriStr.substring(uriStr.indexOf("?")+1).split("&");
	 	 	    	for (String parameter: param)	{
	 	 	    		if (parameter.startsWith("id=")) {
	 	 	    			GlobalDataManager.getInstance().saveGlobalValue("SelectedCyclePathId", parameter.substring(3));
	 	 	    			callback.tryToShowSelectedCyclePathId();
	 	 	    		}
	 	 	    	}
				}
			}
		}		
	}

}
