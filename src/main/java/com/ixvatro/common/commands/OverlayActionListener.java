package com.ixvatro.common.commands;

import com.ixvatro.common.ui.views.OverlayView;

/**
 * Receives what happens in an overlay view.
 */
public interface OverlayActionListener {

	public void onCloseOverlay(OverlayView source);

	/**
	 * source tells which overlay sent cmd when one listener serves several.
	 */
	public void onCommandTriggered(OverlayView source, Command cmd);

	public void onOverlayStateChanged(OverlayView source);
}
