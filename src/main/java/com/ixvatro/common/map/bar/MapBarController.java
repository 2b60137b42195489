/*
 * Switches a map overlay between CLOSED, HALF and FULL states in response to touches on a
 * collapsed bar and on the overlay's own bar icons. Opening from CLOSED hides the bar, pushes the
 * overlay onto the OverlayController, resumes map drawing and chooses a viewport. Closing hides
 * the overlay and pauses drawing, and the bar reappears in onOverlayHidden. Position text follows
 * a separate path: onNewCurrentOdv starts a StopFinderRequest, onResponseReceived posts a unique
 * match to the bar and overlay through the Handler, and heartbeats show a searching or unknown
 * message while the current position has no valid coordinates.
 */
package com.ixvatro.common.map.bar;

import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.bar.MapBarView.MapStatus;
import com.ixvatro.common.ui.controllers.OverlayController;
import com.ixvatro.common.ui.controllers.OverlayController.OverlayControllerListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.GlobalDataManager.CurrentOdvListener;
import com.ixvatro.common.util.MainLoop.HeartbeatListener;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;

public class MapBarController implements OnTouchListener, OverlayActionListener, OverlayControllerListener, CurrentOdvListener, IHttpListener, HeartbeatListener {
	private WindowManager windowManager;
	private final MapBarView mapBarView;
	private final MapOverlay mapOverlay;
	private final OverlayController overlayController;
	private MapStatus mapStatus;
	
	private MapBarStatusListener listener = null;
	
	/**
	 * While true, touches on the bar are left unhandled, so the map cannot be opened from it.
	 */
	public boolean disableMapBarButtons = false;

	public interface MapBarStatusListener {
		public void onMapMinimized( MapBarController sender );
		public void onMapMaximized( MapBarController sender );
		
		public void onTooltipClicked( MapBarController sender, Odv clickedStop );
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the controller;
	 * request callbacks post through it so views are changed on that thread.
	 */
	private final Handler UI = new Handler();
	
	public MapBarController( WindowManager wm, 
			MapBarView mapBarView, OverlayController overlayController,
			MapOverlay mapOverlay ) 
    {
    	this.windowManager = wm;
    	
    	this.mapBarView = mapBarView;
    	// Bar and controller both start CLOSED, so the first open takes the branch that pushes the
    	// overlay and sets an initial viewport.
    	this.mapBarView.setStatus( MapStatus.CLOSED );
    	
    	this.overlayController = overlayController;
    	// Registers for onOverlayHidden and onOverlayShowing, which restore the bar and refresh
    	// the stop lookup.
    	this.overlayController.setListener(this);
    	this.overlayController.setAnimations( R.anim.up_in_animation, R.anim.down_out_animation );
    	this.mapStatus = MapStatus.CLOSED;
    	
    	this.mapOverlay = mapOverlay;
    	this.mapOverlay.setOverlayListener(this);
    	
    	mapOverlay.getMapBar().getMinIcon().setOnTouchListener( // close map on click minimize
    			new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
							closeMap();
							return true;
						}
						return false;
					}
    			});
    	mapOverlay.getMapBar().getMaxIcon().setOnTouchListener( // maximize on click
    			new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
							openMapFully();
							return true;
						}
						return false;
					}
    			});
    	
    	mapOverlay.getMapBar().getGpsStatusIcon().setOnTouchListener( 
    			new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
							mapOverlay.setViewportToCurrentPosition();
							return true;
						}
						return false;
					}
    			});
    	
    	this.mapBarView.setOnTouchListener( this ); // open map halfway on click
    }
	
	/**
	 * The bar is not made visible here; that happens in onOverlayHidden. Setting CLOSED makes the
	 * next open push the overlay again.
	 */
	public void closeMap() {
		this.overlayController.hide(true);
		this.mapOverlay.getMapView().pauseDrawing();
		this.mapStatus = MapStatus.CLOSED;
	}
	
	public void disableMapBarButtons() {
		disableMapBarButtons = true;
		mapBarView.getMaxIcon().setVisibility( View.GONE );
	}
	
	public void enableMapBarButtons() {
		disableMapBarButtons = false;
		mapBarView.getMaxIcon().setVisibility( View.VISIBLE );
	}
	
	@Override
	protected void finalize() throws Throwable {
		GlobalDataManager.getInstance().removeLocationListener( this );
		super.finalize();
	}
	
	public MapBarStatusListener getListener() {
		return listener;
	}
	
	public MapStatus getMapStatus() {
		return mapStatus;
	}

	@Override
	public void onAborted(HttpRequest request) {
		
	}

	@Override
	public void onCloseOverlay(OverlayView source ) {
		this.closeMap();
	}

	@Override
	public void onCommandTriggered(OverlayView source, Command cmd) {
		// Only tooltip clicks are forwarded; the clicked stop travels as the PARAMETER_TOOLTIP_ODV
		// parameter and is dropped when no listener is set.
		if ( cmd.getCommand().equals( "COMMAND_TOOLTIP_CLICKED" ) ) {
			if ( listener != null ) {
				Odv odv = (Odv)cmd.getParameter( "PARAMETER_TOOLTIP_ODV" );
				listener.onTooltipClicked(this, odv );
			}
		}
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {

	}
	
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		this.updateCurrentLocationInfo();
	}
	
	@Override
	public void onNewCurrentOdv( Odv current ) {
		// current must be non-null because its coordinates are read at once; the answer comes back
		// to onResponseReceived since this controller is passed as the listener.
		StopFinderRequest sf = new StopFinderRequest(current.getCoordX(), current.getCoordY(), 
				current.getMapName(), true, this );
		sf.start();
	}
	
	public void onOverlayHidden( OverlayController o ) {
		mapBarView.setVisibility( View.VISIBLE );
		if ( listener != null ) listener.onMapMinimized( this );
	}
	
	public void onOverlayShowing( OverlayController o ) {
		// Each time the overlay shows, the stop name for the stored current position is looked up
		// again.
		onNewCurrentOdv( GlobalDataManager.getInstance().getCurrentOdv() );
	}
	
	@Override
	public void onOverlayStateChanged( OverlayView source ) {
	
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if ( request instanceof StopFinderRequest ) {
			StopFinderRequest sf = (StopFinderRequest)request;
			// Only a single unambiguous match updates the text; no match or several matches leave
			// the previous text in place.
			if ( sf.getPossibleMatches().size() == 1 ) {
				final Odv match = (Odv)sf.getPossibleMatches().get(0);		
				UI.post( 
						new Runnable() {
							public void run() {
								// Names made only of commas and whitespace, such as ", ", reduce
								// to an empty string and are ignored.
								if ( match.getFullName().replace(",","").trim().length() > 0 ) {
									mapBarView.setText(match.getFullName());
									mapOverlay.onNewCurrentOdv(match);
								}
							}
				});
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Chooses where to open. With the always-show-departure setting, no selected trip and a
		// stored origin, the no-argument open zooms to the origin. Otherwise, with no trip and a
		// current position that has valid coordinates, the map opens there at the interchange zoom
		// level. In any other case the no-argument open shows the trip route or the initial
		// viewport. The event is consumed in every branch.
		if ( v == mapBarView && event.getAction() == MotionEvent.ACTION_DOWN  ) {
			
			if ( disableMapBarButtons ) return false;
			
			// center map on origin (if we have it)
			if ( AppConfig.getInstance().Departures_AlwaysShowDeparturePointOnMap 
					&& !GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")
					&& GlobalDataManager.getInstance().hasGlobalValue("Origin") ) {
				this.openMapHalfway();
			
			} else if ( !GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")
					&& GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates() ) {
				this.openMapHalfway( GlobalDataManager.getInstance().getCurrentOdv(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange );
			
			} else {
				this.openMapHalfway();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onUpdatesStopped() {
		// Posted so that, like stop finder results, the text changes run on the Handler's thread.
		UI.post( 
				new Runnable() {
					public void run() {
						mapBarView.setText( I18n.get("GPS.UnknownPosition") );
						mapOverlay.onNewCurrentOdv( I18n.get("GPS.UnknownPosition") );
					}});
	}

	/**
	 * Opens the map full screen, centered on the stored map center if there is one.
	 */
	public void openMapFully() {
		// The previous state is kept because mapStatus is overwritten below; going from HALF to
		// FULL only resizes and keeps the current viewport.
		final MapStatus tmpStatus = this.mapStatus;
		
		Display display = windowManager.getDefaultDisplay(); 
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( 
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		
		mapOverlay.setLayoutParams( params );
		mapOverlay.getMapBar().setStatus( MapStatus.FULL );
		
		this.mapStatus = MapStatus.FULL;
		
		if ( tmpStatus == MapStatus.CLOSED ) {
			this.mapBarView.setVisibility(View.GONE);
			this.mapStatus = MapStatus.FULL;
			overlayController.pushView( mapOverlay, true );		
			mapOverlay.getMapView().resumeDrawing();
			
			Integer zoomlevel = (Integer)GlobalDataManager.getInstance().getGlobalValue("MapZoomlevel");
			Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("MapCenter");			
			
			// The stored zoom level is unboxed only when a center exists, so whenever MapCenter is
			// stored MapZoomlevel must be stored too; a negative level falls back to the
			// configured initial viewport.
			if ( odv != null && zoomlevel >= 0) {
				mapOverlay.setViewport( odv.getCoordX(), odv.getCoordY(), zoomlevel );
			}
			else {
				mapOverlay.setViewport( AppConfig.getInstance().Map_InitX, 
						AppConfig.getInstance().Map_InitY, 
						AppConfig.getInstance().Map_InitZoomlevel );
			}
			
			if ( this.listener != null ) listener.onMapMaximized( this );
		}
	}
	
	/**
	 * Opens the map at half the screen height, zoomed to the selected trip or the origin if available.
	 */
	public void openMapHalfway() {
		final MapStatus tmpStatus = this.mapStatus;
		
		Display display = windowManager.getDefaultDisplay(); 
		
		// Half the display height, e.g. 400 px on an 800 px display; the route zoom below fits
		// into the full width by this height.
		int usableHeight = display.getHeight() / 2;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( 
				LayoutParams.FILL_PARENT, usableHeight );
		
		mapOverlay.setLayoutParams( params );
		mapOverlay.getMapBar().setStatus( MapStatus.HALF );
		
		this.mapStatus = MapStatus.HALF;
		
		if ( tmpStatus == MapStatus.CLOSED ) {
			this.mapBarView.setVisibility(View.GONE);	
			overlayController.pushView( mapOverlay, true );		
			mapOverlay.getMapView().resumeDrawing();
			
			// Priority when opening from CLOSED: the selected trip's route, then the origin at the
			// interchange zoom level, then the configured initial viewport. Opening from FULL only
			// resizes.
			if ( GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") ) {
				Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				mapOverlay.zoomToRoute( trip, display.getWidth(), usableHeight );
			}
			else if ( GlobalDataManager.getInstance().hasGlobalValue("Origin") ) {
				Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
				mapOverlay.setViewport( odv.getCoordX(), odv.getCoordY(), 
						AppConfig.getInstance().Map_DefaultZoomlevelInterchange );
			}
			else {
				mapOverlay.setViewport( AppConfig.getInstance().Map_InitX, 
						AppConfig.getInstance().Map_InitY, 
						AppConfig.getInstance().Map_InitZoomlevel );
			}
			
			if ( this.listener != null ) listener.onMapMaximized( this );
		}
	}
	
	/**
	 * Unlike the no-argument form, the viewport is set on every call, even when the map is already
	 * open, and the listener is told before the viewport moves.
	 */
	public void openMapHalfway( Odv odv, int zoomlevel ) {
		final MapStatus tmpStatus = this.mapStatus;
		
		Display display = windowManager.getDefaultDisplay(); 
		
		int usableHeight = display.getHeight() / 2;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( 
				LayoutParams.FILL_PARENT, usableHeight );
		
		mapOverlay.setLayoutParams( params );
		mapOverlay.getMapBar().setStatus( MapStatus.HALF );
		
		this.mapStatus = MapStatus.HALF;
		
		if ( tmpStatus == MapStatus.CLOSED ) {
			this.mapBarView.setVisibility(View.GONE);	
			overlayController.pushView( mapOverlay, true );		
			mapOverlay.getMapView().resumeDrawing();
			
			if ( this.listener != null ) listener.onMapMaximized( this );
		}
		
		// The initial viewport is used when the stop is null, lacks valid coordinates, has a
		// negative zoom level, or lies outside what the map view accepts.
		if ( odv != null 
				&& odv.hasValidCoordinates()
				&& zoomlevel >= 0 
				&& mapOverlay.getMapView().isValidCoordinate( odv ) ) {
			mapOverlay.setViewport( odv.getCoordX(),odv.getCoordY(), zoomlevel);
		}
		else {
			mapOverlay.setViewport( AppConfig.getInstance().Map_InitX, 
					AppConfig.getInstance().Map_InitY, 
					AppConfig.getInstance().Map_InitZoomlevel );
		}
	}
	
	public void openTooltip( Odv odv ) {
		mapOverlay.openTooltip(odv);
	}
	
	public void removeAllFromMap() {
		mapOverlay.removeAllFromMap();
	}

	public void resume() {
		if ( overlayController.isShowing() ) {
			mapOverlay.onComingToFront();
		}
	}
	
	public void setDeparture( Departure departure ) {
		this.mapOverlay.setDeparture( departure );
	}
	
	public void setListener(MapBarStatusListener listener) {
		this.listener = listener;
	}
	
	public void setTrip( Trip trip ) {
		this.mapOverlay.setTrip( trip );
	}
	
	public void setViewport( double centerX, double centerY, int zoomLevel ) {
		this.mapOverlay.setViewport( centerX, centerY, zoomLevel );
	}
	
	public void updateCurrentLocationInfo() {
		// Runs on each heartbeat but only changes text while the current position has no valid
		// coordinates; otherwise stop finder results keep the bar text.
		if ( !GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates() ) {
			if ( GlobalDataManager.getInstance().isLocationServiceActive() ) {
				mapBarView.setText( I18n.get("GPS.SearchingPosition") );
				mapOverlay.onNewCurrentOdv( I18n.get("GPS.SearchingPosition") );
			} else {
				mapBarView.setText( I18n.get("GPS.UnknownPosition") );
				mapOverlay.onNewCurrentOdv( I18n.get("GPS.UnknownPosition") );
			}
		}
	}
}
