package com.ixvatro.common.map.tooltip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.View;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Speech bubble drawn above a map target, with wrapped header and description lines and a grow or
 * shrink animation. A width or height of -1 means the size is not yet known.
 */
public class Tooltip {

	/**
	 * gets whether the current layout has to be displayed in right to left mode
	 */
	protected static boolean isRightToLeft = AppConfig.getInstance().Layout_RTL;
	
	/**
	 * paint for the tooltip background
	 */
	protected Paint backgroundPaint;
	
	private Paint shadowPaint;
	
	/**
	 * the description initially set. Will be wrapped into lines
	 */
	private String text;

		
	/**
	 * paint for the description text
	 */
	public Paint descriptionPaint;
	
	/**
	 * paint for the header text
	 */
	protected Paint headerPaint;
	
	/**
	 * view on which the tooltip is drawn - might be null!
	 */
	protected View parent;
	
	/**
	 * x coordinate where the tooltip has last been drawn
	 */
	protected int posX;
	
	/**
	 * y coordinate where the tooltip has last been drawn
	 */
	protected int posY;
	

	
	/////////////////////////////////////////////////////////////////////////
	// the following variables are required for animation

	/**
	 * handler for the animation at show/hide of the tooltip
	 */
	protected final Handler animationHandler = new Handler();
	
	/**
	 * current scaling of the displayed bubble
	 */
	protected float animScale = 1;
	
	/**
	 * the size to which the animation scales the bubble
	 */
	protected float animTargetScale = 1;
	
	/////////////////////////////////////////////////////////////////////
	
	/**
	 * the list of description lines
	 */
	protected ArrayList<String> descriptionLines = null;
	
	/**
	 * the color for the description text
	 */
	private int fontColorDescription = 0xff888888; // gray with 100% alpha
	
	/**
	 * the color for the header text
	 */
	private int fontColorHeader = 0xff000000; // black with 100% alpha
	
	/**
	 * the size for the description text
	 */
	private float fontSizeDescription = 24;
	
	/**
	 * the size for the header text
	 */
	private float fontSizeHeader = 36;
	
	/**
	 * the header line initially set. Will be wrapped into lines
	 */
	protected String header = null;
	
	/**
	 * the header lines
	 */
	protected ArrayList<String> headerLines = null;
	
	/**
	 * the height of the tooltip bubble in pixels
	 */
	protected int height = -1;
	
	/**
	 * the icon to display next to the header
	 */
	protected Bitmap infoIcon = null;
	
	/**
	 * a listener which will receive a notification when this tooltip gets clicked
	 */
	protected TooltipListener listener = null;
	
	/**
	 * the maximum width of the tooltip bubble in pixels
	 */
	public int maxWidth = -1;
	
	/**
	 * the object related to this tooltip
	 */
	private Odv odv = null;
	
	/**
	 * the step in which the bubble scale value is changed with every call to draw()
	 */
	protected float scaleStep = 0.1f;

	/**
	 * x coordinate of the target object the tool-tip refers to
	 */
	protected int targetX = 0;
	
	/**
	 * y coordinate of the target object the tool-tip refers to
	 */
	protected int targetY = 0;
	
	/**
	 * the width of the tooltip bubble in pixels
	 */
	protected int width = -1;
	
	/**
	 * creates a tooltip with the passed max width
	 * 
	 * @param maxWidth
	 *            the passed max width
	 */
	public Tooltip(int maxWidth) {
		// maxWidth must be set before initPaint and before any text is wrapped, since the wrapping
		// uses it.
		this.maxWidth = maxWidth;
		initPaint();
	}

	/**
	 * a tooltip subclass should overwrite this method and define what to do before the tooltip gets removed.
	 */
	public void aboutToHide() {
		
	}
	
	/**
	 * determines the dimensions of the passed description lines
	 */
	protected void determineDescriptionDimensions() {
		
		if (descriptionLines != null && descriptionLines.size() > 0) {
			// Adds a 10 px gap above the description, but only when there are description lines.
			height+=10;
			int actualHeight = (int) (-descriptionPaint.ascent() + descriptionPaint
					.descent());
			for (int i = 0; i < descriptionLines.size(); i++) {
				String line = descriptionLines.get(i);
				int actualWidth = (int) (descriptionPaint.measureText(line));
				if (actualWidth > width) {
					width = actualWidth;
				}
			}
			// Example: 3 lines at a 28 px line height add 84 px.
			height = height + (descriptionLines.size()) * actualHeight;	
		}
	}
	
	/**
	 * determines the dimensions of the passed header lines
	 */
	protected void determineHeaderDimensions() {

		if (headerLines != null) {

			int actualHeight = (int) (-headerPaint.ascent() + headerPaint
					.descent());

			for (int i = 0; i < headerLines.size(); i++) {
				String line = headerLines.get(i);
				int actualWidth = (int) (headerPaint.measureText(line));
				if (actualWidth > width) {
					width = actualWidth;
				}
			}
			// Height is assigned, not added, so this must run before the description adds its
			// part. determineRequiredDimensions keeps that order.
			height = headerLines.size() * actualHeight;
			
			if (infoIcon!=null){
				// Leaves room for the icon plus half its width again; drawHeader places it at the
				// same offset.
				width+=(infoIcon.getWidth()*1.5);
			}
		}
	}
	
	/**
	 * determines the tooltip's required dimensions based on the header and the description components. Should be called when they change
	 */
	protected void determineRequiredDimensions() {
		// Resetting both values to 0 leaves them off the -1 "unknown" marker, so draw will not
		// recompute them.
		height = 0;
		width = 0;
		
		determineHeaderDimensions();
		determineDescriptionDimensions();
		
		// 10 px padding on each side; draw insets its content by x+10 and y+5.
		width += 20;
		height += 20;
	}

	/**
	 * draws the associated tooltip bubble
	 * @param canvas the canvas on which to draw
	 * @param posX the position of the target object on the canvas in x coordinate
	 * @param posY the position of the target object on the canvas in y coordinate
	 */
	public synchronized void draw(Canvas canvas, int posX, int posY) {
	
		// The size is computed lazily on the first draw if no setter has done it yet.
		if (height == -1 || width == -1) {
			determineRequiredDimensions();
		}
		
		this.posX = posX;
		this.posY = posY;
		
		int w = (int) (width * animScale);
		int h = (int) (height * animScale);

		// The bubble is centred horizontally on posX, and its bottom edge sits 20 px above posY,
		// leaving room for the pointer.
		int x = posX - w / 2;
		int y = posY - h - 20;

		// The corner radius shrinks with the animation. A target scale of 0, as in startMinimize,
		// scales the radius with the current scale alone.
		int round = animTargetScale == 0 ? (int) (10 * animScale)
				: (int) (10 * (animScale / animTargetScale));
		Path p = new Path();
		p.moveTo(x, y + round);
		p.cubicTo(x, y + round, x, y, x + round, y);
		p.lineTo(x + w - round, y);
		p.cubicTo(x + w - round, y, x + w, y, x + w, y + round);
		p.lineTo(x + w, y + h - round);
		p.cubicTo(x + w, y + h - round, x + w, y + h, x + w - round, y + h);
		// The pointer runs from the bottom centre to the target point and back, round px to the
		// left.
		p.lineTo(w / 2 + x, y + h);
		p.lineTo(targetX, targetY);
		p.lineTo(w / 2 + x - round, y + h);
		p.lineTo(x + round, y + h);
		p.cubicTo(x + round, y + h, x, y + h, x, y + h - round);
		p.lineTo(x, y + round);
		canvas.drawPath(p, backgroundPaint);
		
		// Each frame moves the scale one step and asks for a redraw 15 ms later. The text is only
		// drawn once the target scale is reached.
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
			
			// Snaps to the exact target, since the last step may overshoot it (for example 0.2 * 5
			// in float).
			animScale = animTargetScale;

			x = x + 10;
			y = y + 5;
			
			
			if (isRightToLeft){
				// In right-to-left mode, text is right-aligned against the bubble's centre plus
				// half its width, not against x.
				y = drawHeaderRTL(canvas, this.posX +( w/2), y);	
			} else {
				y = drawHeader(canvas, x, y);
			}
			
		
			y = y + 5;
			
			drawHeaderSeparator(canvas, x, y);
			
			y = y + 5;
			
			// description
			if (isRightToLeft){
				if (isPrintDescription()){
					drawDescriptionRTL(canvas, this.posX +( w/2), y);
				}
			} else if (isPrintDescription()){
				drawDescription(canvas, x, y);
			}
		}
	}
	
	/**
	 * draws the description
	 * @param canvas the canvas to draw on
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	protected void drawDescription(Canvas canvas,int x, int y) {
		
		if (descriptionLines != null && descriptionLines.size() > 0) {

			int actualHeight = (int) (-descriptionPaint.ascent() + descriptionPaint
					.descent());
			for (int i = 0; i < descriptionLines.size(); i++) {

				y = y + actualHeight;
				
				// Lines equal to the localized "AdditionalInformation" text are drawn orange and
				// underlined. The paint is reset afterwards because it is shared by all lines.
				if(descriptionLines.get(i).equals(I18n.get("AdditionalInformation"))) {
					descriptionPaint.setColor(Color.parseColor("#FD6500"));
					descriptionPaint.setUnderlineText(true);
				}
					
				canvas.drawText(descriptionLines.get(i), x, y, descriptionPaint);
				
				if(descriptionLines.get(i).equals(I18n.get("AdditionalInformation"))) {
					descriptionPaint.setColor(getFontColorDescription());
					descriptionPaint.setUnderlineText(false);
				}					
			}
		}
	}
	
	/**
	 * draws the description in right to left mode
	 * @param canvas the canvas to draw on
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	protected void drawDescriptionRTL(Canvas canvas,int x, int y) {
		
		if (descriptionLines != null && descriptionLines.size() > 0) {

			int actualHeight = (int) (-descriptionPaint.ascent() + descriptionPaint
					.descent());
			for (int i = 0; i < descriptionLines.size(); i++) {

				y = y + actualHeight;
				
				if(descriptionLines.get(i).equals(I18n.get("AdditionalInformation"))) {
					descriptionPaint.setColor(Color.parseColor("#FD6500"));
					descriptionPaint.setUnderlineText(true);
				}
					
				int actualWidth = (int) (descriptionPaint.measureText(descriptionLines.get(i)));
				canvas.drawText(descriptionLines.get(i),x -10 -actualWidth, y, descriptionPaint);
				
				if(descriptionLines.get(i).equals(I18n.get("AdditionalInformation"))) {
					descriptionPaint.setColor(getFontColorDescription());
					descriptionPaint.setUnderlineText(false);
				}					
			}
		}
	}
	
	/**
	 * draws the header
	 * @param canvas the canvas to draw on
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	protected int drawHeader(Canvas canvas, int x, int y) {
		int initY = y;
		if (headerLines != null) {

			int actualHeight = (int) (-headerPaint.ascent() + headerPaint
					.descent());
			for (int i = 0; i < headerLines.size(); i++) {

				y = y + actualHeight;
				canvas.drawText(headerLines.get(i), x, y, headerPaint);
			}			
		}
		
		if (infoIcon!=null) {
			// The icon is pinned to the top right, inside the 10 px padding, in the space reserved
			// by determineHeaderDimensions.
			canvas.drawBitmap(infoIcon, width + x -(int)(infoIcon.getWidth()*1.5) -10, initY, headerPaint);
		}
		
		return y;
	}
	
	/**
	 * draws the header in right to left mode
	 * @param canvas the canvas to draw on
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	protected int drawHeaderRTL(Canvas canvas, int x, int y) {
		if (headerLines != null) {

			int actualHeight = (int) (-headerPaint.ascent() + headerPaint
					.descent());
			for (int i = 0; i < headerLines.size(); i++) {

				y = y + actualHeight;
				int actualWidth =(int)headerPaint.measureText(headerLines.get(i));
				canvas.drawText(headerLines.get(i),x -actualWidth -10 , y, headerPaint);
			}			
		}
		return y;
	}
	
	/**
	 * draws the separator line between header and description
	 * @param canvas the canvas to draw on
	 * @param x the x position
	 * @param y the y position
	 */
	protected void drawHeaderSeparator(Canvas canvas, int x, int y) {
		// The line spans the content width, because the 20 px of padding are taken off.
		canvas.drawLine(x, y, width + x - 20, y, headerPaint);
	}
	
	/**
	 * gets the color for the description text
	 * @return the color of the description text
	 */
	public int getFontColorDescription() {
		return fontColorDescription;
	}

	/**
	 * gets the color for the header text
	 * @return the color of the header text
	 */
	public int getFontColorHeader() {
		return fontColorHeader;
	}

	/**
	 * gets the size for the description text
	 * 
	 * @return the size of the description text
	 */
	public float getFontSizeDescription() {
		return fontSizeDescription;
	}

	/**
	 * gets the size for the header text
	 * 
	 * @return the size of the header text
	 */
	public float getFontSizeHeader() {
		return fontSizeHeader;
	}
	
	/**
	 * gets the header
	 * @return the initially set header
	 */
	public String getHeader() {
		return this.header;
	}
	
	/**
	 * gets the height of the tooltip bubble in pixels
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * gets the listener for clicks on the tooltip
	 * @return the listener
	 */
	public TooltipListener getListener() {
		return this.listener;
	}

	/**
	 * gets the object this tooltip is related to
	 * @return the associated object
	 */
	public Odv getOdv() {
		return odv;
	}

	/**
	 * gets the x coordinate of the last position the tooltip has been drawn
	 * 
	 * @return the x coordinate of the last draw position
	 */
	public int getPosX() {
		return posX;
	}

	/**
	 * gets the y coordinate of the last position the tooltip has been drawn
	 * 
	 * @return the y coordinate of the last draw position
	 */
	public int getPosY() {
		return posY;
	}

	/**
	 * gets the width of the tooltip bubble in pixels
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * initializes an animation by defining the start and end for the size of the tooltip bubble
	 * @param fromScale the scale at which the animation starts
	 * @param toScale the scale at which the animation stops
	 * @param scaleStep the step to move forward for every draw call while animating
	 */
	public void initAnimation(float fromScale, float toScale, float scaleStep) {
		this.animScale = fromScale;
		this.animTargetScale = toScale;
		this.scaleStep = scaleStep;
		// cause painting to be updated
		if (parent != null) {
			parent.postInvalidate();
		}
	}
	
	/**
	 * initializes the paint used for drawing
	 */
	protected void initPaint() {

		headerPaint = new Paint();
		headerPaint.setAntiAlias(true);
		headerPaint.setColor(fontColorHeader);
		headerPaint.setTextSize(fontSizeHeader);
		
		descriptionPaint = new Paint();
		descriptionPaint.setAntiAlias(true);
		descriptionPaint.setColor(fontColorDescription);
		descriptionPaint.setTextSize(fontSizeDescription);

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStrokeWidth(5);
		
		// The shadow has a 5 px blur and no offset, with 0x88 alpha black.
		backgroundPaint.setShadowLayer(5, 0, 0, 0x88000000);
	}
	
	/**
	 * Tests whether the passed position is within the bubble
	 * 
	 * @param x
	 *            the x position to test
	 * @param y
	 *            the y position to test
	 * @return true, if the passed position is within the bubble
	 */
	protected boolean isClicked(int x, int y) {
		// The hit test uses the unscaled size and ignores the 20 px gap above posY, so it only
		// matches the fully shown bubble.
		return posX - width / 2 <= x && x <= posX + width / 2
				&& posY - height <= y && posY >= y;
	}
	

	/**
	 * called when something has been clicked. Notifies the listener if the click was on this tooltip
	 * @param x the x coordinate of the clicked position
	 * @param y the y coordinate of the clicked position
	 * @return true, if the tooltip has been clicked
	 */
	public boolean onClicked(int x, int y) {
		if (isClicked(x, y)) {
			if (listener != null) {
				listener.onTooltipClicked(this);
			}
			return true;
		}
		return false;
	}

	/**
	 * should be called when any content changes, so the width and height are determined again
	 */
	public void refresh() {
		// Rebuilds the paints so that font colour and size setters take effect; the setters alone
		// do not change the paints.
		initPaint();
		determineRequiredDimensions();
		// cause painting to be updated so the size is applied
		if (parent != null) {
			parent.postInvalidate();
		}
	}

	/**
	 * sets the description text for this tooltip
	 * @param text
	 */
	public void setDescription(String text) {
		this.text = text;
		if (text == null) {
			this.descriptionLines = null;
		} else {
			// The description is wrapped with the current descriptionPaint, so font changes need a
			// refresh and a new setDescription to rewrap.
			descriptionLines = TextHelper.wrapText(text, descriptionPaint,
					maxWidth, false);
			
		}
		determineRequiredDimensions();
	}
	
	/**
	 * sets the color for the description text
	 * @param fontColorDescription
	 *            the color of the description text
	 * @see android.graphics.Color
	 */
	public void setFontColorDescription(int fontColorDescription) {
		this.fontColorDescription = fontColorDescription;
	}

	/**
	 * sets the color for the header text
	 * 
	 * @param fontColorHeader
	 *            the color of the header text
	 * @see android.graphics.Color
	 */
	public void setFontColorHeader(int fontColorHeader) {
		this.fontColorHeader = fontColorHeader;
	}

	/**
	 * sets the size for the description text
	 * 
	 * @param fontSizeDescription
	 *            the size of the description text
	 */
	public void setFontSizeDescription(float fontSizeDescription) {
		this.fontSizeDescription = fontSizeDescription;
	}

	/**
	 * sets the size for the header text
	 * 
	 * @param fontSizeHeader
	 *            the size of the header text
	 */
	public void setFontSizeHeader(float fontSizeHeader) {
		this.fontSizeHeader = fontSizeHeader;
	}
	
	/**
	 * sets the header for this tooltip
	 * @param header
	 */
	public void setHeader(String header) {
		
		this.header = header;
		if (header == null) {
			this.headerLines = null;
		} else {
			headerLines = TextHelper.wrapText(header, headerPaint,
					maxWidth);
		}
		determineRequiredDimensions();
	}
	
	/**
	 * sets an icon to the top right corner of the tooltip
	 * 
	 * @param infoIcon
	 */
	public void setInfoIcon(Bitmap infoIcon) {
		this.infoIcon = infoIcon;
	}
	
	/**
	 * sets the listener that will receive a notification if this tooltip is clicked
	 * @param listener the listener to set
	 */
	public void setListener(TooltipListener listener) {
		this.listener = listener;
	}
	
	/**
	 * sets the object this tooltip is related to
	 * @param odv the associated object
	 */
	public void setOdv(Odv odv) {
		this.odv = odv;
	}
	
	/**
	 * sets the target this tool-tip is related to
	 * @param targetX the x coordinate
	 * @param targetY the y coordinate
	 */
	public void setTarget(int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	/**
	 * add this tooltip on a view and starts the animation which displays the bubble in maximum height
	 * 
	 * @param parent
	 */
	public void startMaximize(View parent) {
		this.parent = parent;
		// Grows from 0 to 1 in 0.2 steps, which takes about 5 frames.
		initAnimation(0, 1, 0.2f);
	}

	/**
	 * add this tooltip on a view and starts the animation which collapses the bubble compared to the maximum height
	 * 
	 * @param parent
	 */
	public void startMinimize(View parent) {
		this.parent = parent;
		initAnimation(1, 0, -0.2f);
	}


	/**
	 * Should we print description?
	 * @return
	 */
	public synchronized boolean isPrintDescription() {
		return printDescription;
	}


	/**
	 * Should we print description?
	 * @param printDescription
	 */
	public synchronized void setPrintDescription(boolean printDescription) {
		this.printDescription = printDescription;
	}

	private boolean printDescription = true;
}
