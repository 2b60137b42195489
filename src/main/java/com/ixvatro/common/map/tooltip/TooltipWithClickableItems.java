package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;

import com.ixvatro.common.R;
import com.ixvatro.common.util.TextHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tooltip showing a header with a close icon and a list of clickable items separated by lines.
 */
public class TooltipWithClickableItems extends NavigationTooltip{
	
	/**
	 * the close icon displayed in the header
	 */
	Bitmap closeBitmap = null;
	
	/**
	 * headerTop and headerBottom hold the header's screen y range from the last full draw, for hit
	 * testing the close icon. They stay -1 until then.
	 */
	int headerTop = -1;
	int headerBottom = -1;
	
	/**
	 * the tooltip items
	 */
	List<TooltipItem> items = new ArrayList<TooltipItem>();
	
	/**
	 * the item that has last been clicked on
	 */
	TooltipItem selectedItem = null;
	
	/**
	 * @param context the not null context
	 * @param maxWidth the maximum width for displaying the tooltip
	 * @param showNavigationIcons true, if navigation icons like '<' and '>' should be displayed
	 */
	public TooltipWithClickableItems(Context context, int maxWidth, boolean showNavigationIcons) {
		super(context, maxWidth, showNavigationIcons);
		closeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.close_tooltip);
	}
		
	@Override
	public void aboutToHide() {
		if (closeBitmap!=null){
			// The bitmap is recycled and cleared here, so a tooltip must not be drawn or measured
			// again after aboutToHide.
			closeBitmap.recycle();
			closeBitmap = null;
		}
	}
	
	/**
	 * adds items to be displayed in this tooltip
	 * @param tooltipItems the tooltip items to add
	 */
	public void addTooltipItems(List<TooltipItem> tooltipItems){
		this.items.addAll(tooltipItems);
		// we need to supply a paint so that the items know how to determine their size
		for (TooltipItem item: this.items) {
			item.setPaint(descriptionPaint);
		}
	}
	
	@Override
	protected void determineRequiredDimensions() {
		height = 0;
		width = 0;

		int closeBitmapWidth = 0;
		if (closeBitmap!=null){
			closeBitmapWidth = closeBitmap.getWidth();
		}
		
		if (headerLines != null) {

			int actualHeight = (int) (-headerPaint.ascent() + headerPaint
					.descent());

			for (int i = 0; i < headerLines.size(); i++) {
				String line = headerLines.get(i);
				// Header lines reserve the close icon's width beside them.
				int actualWidth = (int) (headerPaint.measureText(line)) + closeBitmapWidth;
				if (actualWidth > width) {
					width = actualWidth;	
				}
			}
			height = headerLines.size() * actualHeight;		
		}
		
		// add the size of all items
		for (TooltipItem item: items) {		
			height += item.getHeight();
			if (item.getWidth() > width) {
				width = item.getWidth();
			}
		}
		
		// One 5 px divider between each pair of items. With no items this subtracts 5.
		height += (items.size()-1)*5; // +5 for the divider between the items	
		width += 20;
		height += 20;
	}
	
	@Override
	public void draw(Canvas canvas, int posX, int posY) {
	
		if (height == -1 || width == -1) {
			determineRequiredDimensions();
		}
		
		this.posX = posX;
		this.posY = posY;
		
		int w = (int) (width * animScale);
		int h = (int) (height * animScale);

		int x = posX - w / 2;
		int y = posY - h - 20;

		int round = animTargetScale == 0 ? (int) (10 * animScale)
				: (int) (10 * (animScale / animTargetScale));
		Path p = new Path();
		p.moveTo(x, y + round);
		p.cubicTo(x, y + round, x, y, x + round, y);
		p.lineTo(x + w - round, y);
		p.cubicTo(x + w - round, y, x + w, y, x + w, y + round);
		p.lineTo(x + w, y + h - round);
		p.cubicTo(x + w, y + h - round, x + w, y + h, x + w - round, y + h);
		p.lineTo(w / 2 + x, y + h);
		p.lineTo(targetX, targetY);
		p.lineTo(w / 2 + x - round, y + h);
		p.lineTo(x + round, y + h);
		p.cubicTo(x + round, y + h, x, y + h, x, y + h - round);
		p.lineTo(x, y + round);
		canvas.drawPath(p, backgroundPaint);
		
		if ((scaleStep > 0 && animScale < animTargetScale)
				|| (scaleStep < 0 && animScale > animTargetScale)) {
			animScale += scaleStep;
			if (parent != null) {
				/*
				 * schedules the next animation frame after 15 ms
				 */
				animationHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						parent.postInvalidate();
					}
				}, 15);
			}
		} else {
			
			animScale = animTargetScale;

			x = x + 10;
			y = y + 5;
			
			headerTop = y;

			// header
			if (headerLines != null) {

				int actualHeight = (int) (-headerPaint.ascent() + headerPaint
						.descent());
				for (int i = 0; i < headerLines.size(); i++) {

					y = y + actualHeight;
					if (isRightToLeft) {
						canvas.drawText(headerLines.get(i), width + x - 10, y, headerPaint);
					} else {
						canvas.drawText(headerLines.get(i), x, y, headerPaint);
					}
				}
				
				if (closeBitmap!=null) {
					canvas.drawBitmap(closeBitmap, width + x - closeBitmap.getWidth() -10, headerTop, headerPaint);
				}
				
				y = y + 5;
				
				headerBottom = y;
				
				canvas.drawLine(x, y, width + x - 20, y, headerPaint);
				
				y = y + 5;
			}	
			
			// draw all items
			for (int i=0; i< items.size(); i++){			
				// Each item draws itself at y and returns the y below it.
				y = items.get(i).draw(canvas, x, y);
				// draw a line after each item except for the last one
				if (i<items.size()-1){
					canvas.drawLine(x, y, width + x - 20, y, headerPaint);
				}				
			}
		}
	}

	/**
	 * gets the tooltip item that has been clicked on
	 * @return the selectedItem or null, if no item has been clicked on
	 */
	public TooltipItem getSelectedItem() {
		return selectedItem;
	}

	@Override
	public boolean onClicked(int x, int y) {
		if (posX - width / 2 <= x && x <= posX + width / 2
				&& posY - height <= y && posY >= y) {
			// check for a click on the close icon in the header
			if (closeBitmap != null) {
				if (y >= headerTop && y <= headerBottom
						&& x > posX - width / 2 + width - closeBitmap.getWidth()) {
					// A click on the close area is consumed without notifying the listener or
					// selecting an item.
					return true;
				}
			}

			// check if an item has been clicked
			for (TooltipItem item : this.items) {
				if (item.onClicked(x, y)) {
					this.selectedItem = item;
					if (listener != null) {
						// Listeners that implement TooltipItemClickListener are told about the
						// item first; every listener then gets onTooltipClicked.
						if (listener instanceof TooltipItemClickListener) {
							((TooltipItemClickListener) listener)
									.onTooltipItemClicked(this, item, items
											.indexOf(item));
						}
						listener.onTooltipClicked(this);
					}

					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public void setHeader(String header) {
		if (closeBitmap==null){
			super.setHeader(header);
		} else {
			this.header = header;
			if (header == null) {
				this.headerLines = null;
			} else {
				// The header wraps narrower by the icon width so that it does not overlap the
				// close icon.
				headerLines = TextHelper.wrapText(header, headerPaint,
						maxWidth - closeBitmap.getWidth());
			}
			determineRequiredDimensions();
		}
	}
}
