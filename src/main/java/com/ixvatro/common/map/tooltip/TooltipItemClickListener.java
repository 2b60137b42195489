package com.ixvatro.common.map.tooltip;

/**
 * A TooltipListener that is also told which item of a TooltipWithClickableItems was clicked.
 */
public interface TooltipItemClickListener extends TooltipListener {

	public void onTooltipItemClicked(Tooltip tooltip, TooltipItem tooltipItem, int tooltipItemIndex);
}
