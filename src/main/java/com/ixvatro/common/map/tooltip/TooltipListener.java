package com.ixvatro.common.map.tooltip;

/**
 * Receives the clicks on a tooltip and the opening of tooltips.
 */
public interface TooltipListener {

	public void onTooltipClicked(Tooltip source);

	public void onTooltipOpened(Tooltip source);
}
