/*
 * Supplies suggestions for an autocomplete location field. An empty query builds a local list: a
 * current-position entry, then favourites and recent entries under a header, with a clear-history
 * entry at the end. Any other query schedules a stop-finder request. Its results are sorted and
 * published later from the listener, through a post to the field, rather than through the filter's
 * normal return value. Requests start after a 700 ms delay and are cancelled with a warning icon
 * after 5 s. Row views are bound by entry type, which decides their click listener.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.ui.views.odv.IRecentOdvsProvider;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class OdvListAdapterWithFiltering extends OdvListAdapter {
	private static final String LOG_TAG = "OdvListAdapterWithFiltering";
	private Filter myFilter;

	private final AutoCompleteTextViewWithIcon parent;
	private final IRecentOdvsProvider recentOdvsProvider;
	
	/**
	 * When true, the next performFiltering call returns null without any lookup and resets the
	 * flag, so publishResults invalidates the list once.
	 */
	private boolean ignoreNextTextChange = false;
	private OdvView.ToggleFavoriteListener toggleFavoriteListener = null;

	/**
	 * The default orders by descending match quality; the constructor swaps it for category
	 * ordering under two configuration values.
	 */
	Comparator<Odv> comparator = new MatchQualityComparator();
	/**
	 * Static, so it is shared by every instance. It is reset before each sort and set only by
	 * OdvComparator, to the highest-quality entry seen during comparisons; with
	 * MatchQualityComparator it stays null.
	 */
	static Odv bestmatch = null;

    public OdvListAdapterWithFiltering(Context context, final AutoCompleteTextViewWithIcon parent, final IRecentOdvsProvider recentOdvsProvider) {
        super(context);
        this.parent = parent;
        this.recentOdvsProvider = recentOdvsProvider;
        if(AppConfig.getInstance().OdvSuggest_SortedBy.equals("BEST_FIRST_THEN_CATEGORIES") || AppConfig.getInstance().OdvSuggest_SortedBy.equals("VVS_STYLE"))
            comparator = new OdvComparator();
    }
    
    @Override
    public Filter getFilter() {
    	// The filter is built once per adapter, so its handlers and pending request persist across
    	// queries.
    	if(myFilter!=null) return myFilter;
		
    	myFilter = new Filter() {

			// The most recent request; a response or abort from any other request is ignored by
			// the equality checks below.
			private StopFinderRequest sfr;
			// Both handlers bind to the looper of the thread that first calls getFilter.
			Handler stopFinderHandler = new Handler();
			Handler fireStopFinderHandler = new Handler();

			Runnable fireStopFinderRunnable = new Runnable() {

				@Override
				public void run() {
					if (sfr != null)
						sfr.start();
				}
			};
			// Runs 5000 ms after a request is scheduled unless a response, abort or new query
			// removes it. It drops any pending start, detaches and aborts the request, and shows
			// the server-error text as a warning.
			Runnable stopFinderCancelRunnable = new Runnable() {

				@Override
				public void run() {
					fireStopFinderHandler.removeCallbacks(fireStopFinderRunnable);

					if (sfr != null) {
						sfr.setHttpListener(null);
						sfr.abort();
						sfr = null;
					}

					parent.post(new Runnable() {

						@Override
						public void run() {

							String msg = I18n.get("Error_Http5xx.Description");
							try {
								parent.hideWaitingIcon();
								parent.showWarningIcon(msg);
							}catch(Exception e){
								e.printStackTrace();
							}

						}
					});

				}
			};

    		@Override
    		public CharSequence convertResultToString(Object resultValue) {
    			if(resultValue instanceof Odv){
    				Odv v = (Odv)resultValue;
    				return v.getFullName();
    			}
    			return resultValue.toString();
    		}

			// Always returns an empty array at once; real matches arrive later through the
			// listener, which publishes them itself.
			protected Odv[] fireStopInfoRequest(final CharSequence constraint) {
				final ArrayList<Odv> result = new ArrayList<Odv>();

				if (sfr != null) {
					sfr.abort();
					sfr = null;
				}

				sfr = new StopFinderRequest(constraint.toString(),
						new IHttpListener() {

							@Override
							public void onResponseReceived(
									final HttpRequest request) {
								// A request whose listener was cleared counts as cancelled, so its
								// late response is dropped.
								if (request.equals(sfr)) {
									if (request == sfr
											&& request.getHttpListener() != null) {
										stopFinderHandler.removeCallbacks(stopFinderCancelRunnable);
										fireStopFinderHandler.removeCallbacks(fireStopFinderRunnable);
										if (request instanceof StopFinderRequest) {
											StopFinderRequest sfr = (StopFinderRequest) request;

											ArrayList<Odv> odvs = sfr.getPossibleMatches();

											// After sorting, the recorded best match is moved to
											// the front. For example, with category order a POI of
											// quality 900 sorts after stops of quality 500, then
											// becomes the first entry.
											bestmatch = null;
                                            Collections.sort(odvs, comparator);
											if (bestmatch != null && odvs.size() > 0) {
												odvs.remove(bestmatch);
												odvs.add(0,bestmatch);
											}

											if (request.getHttpListener() != null) {
												result.addAll(odvs);


												parent.post(new Runnable() {

													@Override
													public void run() {
														// The posted task runs later, so the listener is
														// checked again in case the request was cancelled
														// meanwhile.
														if (request
																.getHttpListener() != null) {
															FilterResults fr = new FilterResults();
															if (AppConfig.getInstance().OdvSuggest_SortedBy.equals("VVS_STYLE")) {
																// A LinkedHashSet removes entries equal under Odv's
																// equals while keeping the first occurrence in
																// sorted order.
																LinkedHashSet<Odv> hs = new LinkedHashSet<Odv>();
																hs.addAll(result);
																result.clear();
																result.addAll(hs);
															}
															fr.values = result
																	.toArray(new Odv[0]);
															fr.count = result
																	.size();

															parent.hideWaitingIcon();
															// Results are published directly because the filter
															// pass for this query already returned an empty
															// array.
															publishResults(
																	constraint, fr);
														}
													}
												});
											}
										}
									}
								}
							}

							@Override
							public void onContentUpdate(HttpRequest request) {

							}

							@Override
							public void onAborted(final HttpRequest request) {

								if (request.equals(sfr)) {
									stopFinderHandler.removeCallbacks(stopFinderCancelRunnable);
									fireStopFinderHandler.removeCallbacks(fireStopFinderRunnable);

									parent.post(new Runnable() {

										@Override
										public void run() {
											// The warning text is built from the request's error
											// for its return code, header and description on two
											// lines.
											MDVHttpRequestError err = request.getError(request.getReturnCode());
											String msg = err.getHeader() + "\n"
													+ err.getDescription();

											try {
												parent.hideWaitingIcon();
												parent.showWarningIcon(msg);
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});

									MDVLogger.d(LOG_TAG,
											"Stopfinderrequest aborted "
													+ request.getReturnCode());
								}
							}
						});

				sfr.setMaxRetries(1);

				// This debounces typing. Typing "Ha" then "Hau" within 700 ms aborts the unstarted
				// "Ha" request and replaces its start, so only "Hau" is sent.
				fireStopFinderHandler.removeCallbacks(fireStopFinderRunnable);
				fireStopFinderHandler.postDelayed(fireStopFinderRunnable, 700);
				stopFinderHandler.postDelayed(stopFinderCancelRunnable, 5000);
				
				return new Odv[0];
			}

			@Override
			protected FilterResults performFiltering(final CharSequence constraint) {

				if(!ignoreNextTextChange){

					// An empty query abandons a running lookup, so late results cannot replace the
					// local list.
					if(constraint.toString().length() == 0 && sfr != null){
						sfr.abort();
						sfr.setHttpListener(null);
					}

					MDVLogger.d(LOG_TAG, "performing filtering: " + constraint);
					stopFinderHandler.removeCallbacks(stopFinderCancelRunnable);
					FilterResults results = new FilterResults();
					if (constraint != null) {

						parent.post(new Runnable() {

							@Override
							public void run() {
								try{
									parent.showWaitingIcon();
									if(constraint!=null && constraint.length()>0)
										parent.dismissDropDown();
								}catch(Exception e){
									e.printStackTrace();
								}



							}
						});

						Odv[] data;
						// With no provider, the results stay empty (count 0), so the list is
						// invalidated.
						if(constraint.toString().equals("")){
                            if(recentOdvsProvider==null)
                                return results;

                            ArrayList<Odv> recentlyUsed = new ArrayList<Odv>();
                            // Favourites come first; recent entries are added only if not already
                            // present as favourites.
                            for(Odv odv : recentOdvsProvider.getFavouriteOdvs()) {
                                recentlyUsed.add(odv);
                            }
                            for(Odv odv : recentOdvsProvider.getLastOdvs()) {
                                if(!recentlyUsed.contains(odv)){
                                    recentlyUsed.add(odv);
                                }
                            }

                            // The current-position entry always sits at index 0, with placeholder
                            // coordinates 0,0 and its own type.
                            Odv currentPosition = new Odv();
                            currentPosition.setCoords(0, 0);
                            currentPosition.setIcon(ImageHelper.getBitmap(getContext(), "current_position"));
                            currentPosition.setName(getContext().getString(R.string.current_position));
                            currentPosition.setType(Odv.TYPE_ODV_CURRENT_POSITION);
                            recentlyUsed.add(0, currentPosition);


                            // The header and clear-history entries appear only when at least one
                            // favourite or recent entry exists. For example, two favourites and
                            // one recent entry give current, header, fav, fav, recent,
                            // clear-history: six items. With none, only the current-position entry
                            // remains.
                            if (recentlyUsed.size() > 1) {
                                Odv odv = new Odv();
                                odv.setName(getContext().getString(R.string.recently_used_odvs));
                                odv.setPlaceName(null);
                                odv.setType(Odv.TYPE_HEADER);
                                odv.setIcon(null);
                                recentlyUsed.add(1, odv);

                                Odv deletehistory = new Odv();
                                deletehistory.setIcon(null);
                                deletehistory.setName(getContext().getString(R.string.clear_history_title));
                                deletehistory.setType("DeleteLastOdvs");
                                deletehistory.setPlaceName(null);
                                recentlyUsed.add(deletehistory);
                            }
                                data = new Odv[recentlyUsed.size()];
                                recentlyUsed.toArray(data);
						}else{
							data = fireStopInfoRequest(constraint);
						}

						results.values = data;
						results.count = data.length;
						
					}

					return results;
				}else{
					ignoreNextTextChange = false;
				}
				
				return null;
			}

			@Override
			protected void publishResults(final CharSequence constraint, FilterResults results) {
				// Results with a count above zero replace the adapter contents and open the
				// drop-down. Empty or null results, including the empty array from a scheduled
				// lookup, invalidate the list instead.
				if (results != null && results.count > 0) {						
					notifyDataSetChanged();
					clear();
					for(Odv o : (Odv[]) results.values){
						OdvListAdapterWithFiltering.this.addUnfiltered(o);
					}
					try{
						parent.showDropDown();
						// No lookup runs for an empty query, so the waiting icon shown in
						// performFiltering is hidden here.
						if(constraint!=null &&constraint.toString().length() ==0){
							parent.hideWaitingIcon();
							parent.showDropDown();
						}
					}
					catch(WindowManager.BadTokenException wme){
						wme.printStackTrace();
					}

				} else {
					notifyDataSetInvalidated();
				}
			}

		};

		return myFilter;
	}

    public OdvView.ToggleFavoriteListener getToggleFavoriteListener() {
        return toggleFavoriteListener;
    }

    /**
     * Clears the recent entries, then reruns the empty query to rebuild the local list without
     * them.
     */
    private final View.OnClickListener deleteHistoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            recentOdvsProvider.removeLastOdvs();
            getFilter().filter("");
        }
    };

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        final Odv odv = getItem(position);

        View view;


        // Recycled views are rebound fully, including the click listener, because the row type can
        // differ from the previous use. A header row has the listener cleared.
        if (convertView == null) {
            OdvView ov = new OdvView(getContext(), R.layout.odv_view);
            view = ov;
            ov.setToggleFavoriteListener(toggleFavoriteListener);
            ov.setOdv(odv);
            ov.setPadding(0, 5, 0, 5);
            // In a new view, a header row gets no click listener at all.
            if(odv.getType().equals("DeleteLastOdvs")){
               ov.setOnClickListener(deleteHistoryListener);
            }else  if (!odv.getType().equals(Odv.TYPE_HEADER)) {
                ov.setOnClickListener(getListener());
            }
        } else {
            ((OdvView) convertView).setToggleFavoriteListener(toggleFavoriteListener);
            ((OdvView) convertView).setOdv(odv);
            if(odv.getType().equals("DeleteLastOdvs")){
                convertView.setOnClickListener(deleteHistoryListener);
            }else if (!odv.getType().equals(Odv.TYPE_HEADER))
                convertView.setOnClickListener(getListener());
            else {
                convertView.setOnClickListener(null);
                convertView.setClickable(false);
            }
            convertView.setPadding(0, 5, 0, 5);
            convertView.requestLayout();
            view = convertView;
        }

        // Return the completed view to render on screen
        return view;
    }

	/**
	 * Lets a caller skip exactly one filter pass, since performFiltering resets the flag after
	 * using it.
	 */
	public void setIgnoreNextTextChange(boolean ingnoreNextTextChange) {
		this.ignoreNextTextChange = ingnoreNextTextChange;
	}

    public void setToggleFavoriteListener(OdvView.ToggleFavoriteListener toggleFavoriteListener) {
        this.toggleFavoriteListener = toggleFavoriteListener;
    }

    /**
     * Sorts by descending match quality, so 800 comes before 300; it never sets bestmatch.
     */
    class MatchQualityComparator implements Comparator<Odv>{

        @Override
        public int compare(Odv lhs, Odv rhs) {
            Integer lfq = lhs.getMatchQuality(), rfq = rhs.getMatchQuality();

            return Integer.valueOf(rfq).compareTo(lfq);
        }
    }

    /**
     * Orders by category: loc, then stop, POI, street, and any other type last. Ties are broken by
     * name or match quality. As a side effect, each comparison updates bestmatch.
     */
    class OdvComparator implements Comparator<Odv>{
        Integer left, right;

        List<String> categories = new ArrayList<String>();

        public OdvComparator(){
            categories.add("loc");

            categories.add(Odv.TYPE_ODV_STOP);

            categories.add(Odv.TYPE_ODV_POI);
            categories.add(Odv.TYPE_ODV_STREET);

        }

        @Override
        public int compare(Odv lhs, Odv rhs) {

            if(bestmatch ==null)
                bestmatch = lhs;

            if(lhs.getMatchQuality() > bestmatch.getMatchQuality())
                bestmatch = lhs;

            if(rhs.getMatchQuality() > bestmatch.getMatchQuality())
                bestmatch = rhs;

            left = categories.indexOf(lhs.getType());
            right = categories.indexOf(rhs.getType());
            // Unknown types map to Integer.MAX_VALUE, so they sort after known ones and tie among
            // themselves.
            if(left == -1)
                left = Integer.MAX_VALUE;
            if(right == -1)
                right = Integer.MAX_VALUE;
            int i = left.compareTo(right);

            if(i==0){
                // In this mode, a tie between two entries of quality 0 is broken alphabetically by
                // place and name; otherwise the higher quality wins, so 500 beats 0.
                if(AppConfig.getInstance().OdvSuggest_SortedBy.equals("VVS_STYLE")){
                    Integer la = lhs.getMatchQuality(), ra = rhs.getMatchQuality();

                    String ln = lhs.getFullNameWithPattern("<place> <name>","");
                    String rn = rhs.getFullNameWithPattern("<place> <name>","");

                    if(la==0 && ra==0){
                        i = ln.compareTo(rn);
                    }else {

                        i = ra.compareTo(la);
                    }

                }else {
                    i = lhs.getName().compareTo(rhs.getName());
                }
            }

            return i;
        }
    }
}
