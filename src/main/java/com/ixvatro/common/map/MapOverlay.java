package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.map.bar.MapBarView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

/**
 * The map as an overlay page: its bar on top and below it the map with tiles, the selected trip
 * or departure, and the current position. A click on a tooltip is sent to the overlay listener as
 * the command "COMMAND_TOOLTIP_CLICKED" with the parameter "PARAMETER_TOOLTIP_ODV".
 */
public class MapOverlay extends OverlayView implements TooltipListener {

	private final MapBarView mapBar;
	private final MapSurfaceView mapView;
	private final LineLayer routeLayer;
	private final PointLayer pointLayer;
	private OverlayActionListener overlayListener = null;

	public MapOverlay(Context context, MapConfiguration config) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		mapBar = new MapBarView(context);
		mapView = new MapSurfaceView(context, config, true);
		AppConfig ac = AppConfig.getInstance();
		mapView.addLayer(new TiledLayer(context, mapView, config, ac.Map_Layer1_BaseUrl, ac.Map_Layer1_Extension, true,
				"map", true));
		routeLayer = new LineLayer(context, config);
		mapView.addLayer(routeLayer);
		pointLayer = new PointLayer(context, config, R.style.TooltipView, false);
		pointLayer.setTooltipListener(this);
		mapView.addLayer(pointLayer);
		mapView.addLayer(new CurrentPositionLayer(context, config, 0x1100C3FF, 0xFF00C3FF, false));
		addView(mapBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	public void setOverlayListener(OverlayActionListener listener) {
		this.overlayListener = listener;
	}

	public MapBarView getMapBar() {
		return mapBar;
	}

	public MapSurfaceView getMapView() {
		return mapView;
	}

	public void setViewport(double x, double y, int zoomlevel) {
		mapView.setViewport(x, y, zoomlevel);
	}

	public void setViewportToCurrentPosition() {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		if (current != null && current.hasValidCoordinates())
			mapView.setViewport(current.getCoordX(), current.getCoordY());
	}

	/** shows the place of the current position in the bar */
	public void onNewCurrentOdv(Odv current) {
		mapBar.setText(current.getFullName());
	}

	/** shows a message about the current position in the bar */
	public void onNewCurrentOdv(String message) {
		mapBar.setText(message);
	}

	public void zoomToRoute(Trip trip, int width, int height) {
		mapView.zoomToRoute(trip, width, height);
	}

	/** opens the tooltip of the point, adding it to the map if it is not there */
	public void openTooltip(Odv odv) {
		int index = -1;
		for (int i = 0; i < pointLayer.getPoints().size(); i++)
			if (pointLayer.getPoints().get(i).getOdv().equals(odv))
				index = i;
		if (index < 0) {
			if (odv.getIcon() == null)
				odv.setIcon(ImageHelper.getBitmap(getContext(), "origin"));
			pointLayer.addPoint(odv, false, 0.5f, 1f);
			index = pointLayer.getPoints().size() - 1;
		}
		mapView.setViewport(odv);
		pointLayer.showTooltipOfPoint(index);
	}

	public void removeAllFromMap() {
		routeLayer.removeAll();
		pointLayer.removeAll();
	}

	/** shows the stop of the departure */
	public void setDeparture(Departure departure) {
		removeAllFromMap();
		Odv stop = departure.getDeparturePoint();
		if (stop != null && stop.hasValidCoordinates()) {
			if (stop.getIcon() == null)
				stop.setIcon(ImageHelper.getBitmap(getContext(), "mot" + departure.getMot()));
			stop.setDescription(departure.getLineName() + " " + departure.getTowardsText());
			pointLayer.addPoint(stop, false, 0.5f, 1f);
			mapView.setViewport(stop.getCoordX(), stop.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
		}
		mapView.postInvalidate();
	}

	/** shows the trip with its interchanges */
	public void setTrip(Trip trip) {
		removeAllFromMap();
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			routeLayer.addPath(pt.getRoute(), Color.CYAN, pt.getMot() == 99 || pt.getMot() == 100);
			pt.getOrigin().setIcon(ImageHelper.getBitmap(getContext(), i == 0 ? "origin" : "mot" + pt.getMot()));
			pointLayer.addPoint(pt.getOrigin(), false, 0.5f, 1f);
			if (i == trip.getPartialTripCount() - 1) {
				pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "destination"));
				pointLayer.addPoint(pt.getDestination(), false, 0.5f, 1f);
			}
		}
		mapView.updateAllLayers();
	}

	@Override
	public void onComingToFront() {
		mapView.resumeDrawing();
		MainLoop.getInstance().addListener(mapView);
	}

	@Override
	public void onGoingInBackground() {
		mapView.pauseDrawing();
		MainLoop.getInstance().removeListener(mapView);
	}

	@Override
	public void onTooltipClicked(Tooltip source) {
		if (overlayListener != null) {
			Command cmd = new Command("COMMAND_TOOLTIP_CLICKED");
			cmd.setParameter("PARAMETER_TOOLTIP_ODV", source.getOdv());
			overlayListener.onCommandTriggered(this, cmd);
		}
	}

	@Override
	public void onTooltipOpened(Tooltip source) {
	}
}
