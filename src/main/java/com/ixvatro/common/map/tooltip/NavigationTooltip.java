/*
 * A tooltip whose header can carry previous and next arrow bitmaps that step through a
 * PointLayer's points. The constructor that takes indexes loads each arrow only when icons are
 * enabled and that index is non-negative. A tap inside the tooltip that lands on an arrow asks the
 * parent layer to show the tooltip at that index. drawHeader records the header's bottom, which
 * the arrow hit tests use as their lower edge, and aboutToHide recycles and clears the bitmaps, so
 * after that the arrows are no longer drawn and no longer respond.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.PointLayer;

public class NavigationTooltip extends Tooltip {

    /**
     * The header's bottom y from the last drawHeader call, used as the lower bound of the arrow
     * hit areas.
     */
    private int headerHeight;
    /**
     * A value of -1 means there is no previous point; nextIndex uses the same rule.
     */
    private int prevIndex = -1;
    private int nextIndex = -1;
    Bitmap previous = null;
    Bitmap next = null;
    private final boolean showNavigationIcons;
    private PointLayer parentLayer;

    /**
     * In this form both indexes stay -1 and there is no parent layer, so header sizing adds no
     * arrow space and taps never navigate.
     */
    public NavigationTooltip(final Context context, final int maxWidth, final boolean showNavigationIcons) {
        super(maxWidth);

        this.showNavigationIcons = showNavigationIcons;

        if (showNavigationIcons) {
            previous = BitmapFactory.decodeResource(context.getResources(), R.drawable.previous);
            next = BitmapFactory.decodeResource(context.getResources(), R.drawable.next);
        }
    }

    public NavigationTooltip(final Context context, final PointLayer parent, final int maxWidth, final boolean showNavigationIcons, final int prevIndex,
                             final int nextIndex) {
        super(maxWidth);

        this.showNavigationIcons = showNavigationIcons;
        parentLayer = parent;
        this.prevIndex = prevIndex;
        this.nextIndex = nextIndex;

        if (showNavigationIcons) {
            if (prevIndex >= 0)
                previous = BitmapFactory.decodeResource(context.getResources(), R.drawable.previous);
            if (nextIndex >= 0)
                next = BitmapFactory.decodeResource(context.getResources(), R.drawable.next);
        }
    }

    @Override
    public void aboutToHide() {
        if (previous != null) {
            previous.recycle();
            previous = null;
        }
        if (next != null) {
            next.recycle();
            next = null;
        }
    }

    @Override
    protected void determineHeaderDimensions() {
        super.determineHeaderDimensions();

        if (showNavigationIcons) {

            // Only arrows that have an index add width and can raise the header height.
            if (prevIndex >= 0) {
                width = width + previous.getWidth();
                height = Math.max(height, previous.getHeight());
            }
            if (nextIndex >= 0) {
                width = width + next.getWidth();
                height = Math.max(height, next.getHeight());
            }
        }

    }

    @Override
    protected int drawHeader(final Canvas canvas, final int _x, final int _y) {
        int x = _x;
        final int y = _y;

        int maxYOffset = 0;

        // With neither header lines nor icons, the plain header drawing is used unchanged.
        if (headerLines == null && !showNavigationIcons) {
            headerHeight = super.drawHeader(canvas, x, y);
        } else {

            if (canvas != null && previous != null) {
                canvas.drawBitmap(previous, x, y, headerPaint);
                maxYOffset = previous.getHeight();
                x += previous.getWidth();
            }

            final int headerPartHeight = super.drawHeader(canvas, x, y);

            if (canvas != null && next != null) {
                // The next arrow is right-aligned at posX + width / 2, which treats posX as the
                // tooltip's horizontal center.
                canvas.drawBitmap(next, posX + width / 2 - next.getWidth(), y, headerPaint);
                maxYOffset = Math.max(maxYOffset, next.getHeight());
            }
            // The header's bottom is the lower of the arrow bottom, y plus the tallest arrow, and
            // the bottom returned for the header text.
            headerHeight = Math.max(y + maxYOffset, headerPartHeight);
        }
        return headerHeight;
    }

    private boolean isNextClicked(final int x, final int y) {
        boolean clickedX = false;
        boolean clickedY = false;
        if (next != null) {

            // The hit area runs from the arrow's left edge to the tooltip's right edge, and from
            // the tooltip top (posY - height) to the header bottom; all bounds are exclusive.
            clickedX = x > posX + width / 2 - next.getWidth() && x < posX + width / 2;
            clickedY = y > posY - height && y < headerHeight;

            return clickedX && clickedY;
        } else
            return false;

    }

    private boolean isPreviousClicked(final int x, final int y) {

        boolean clickedX = false;
        boolean clickedY = false;

        if (previous != null) {
            // This is the mirror of the next-arrow test, covering the arrow's width from the
            // tooltip's left edge.
            clickedX = x > posX - width / 2 && x < posX - width / 2 + previous.getWidth();
            clickedY = y > posY - height && y < headerHeight;

            return clickedX && clickedY;
        } else
            return false;
    }

    @Override
    public boolean onClicked(final int x, final int y) {
        // The previous arrow is tested first, and the superclass's click result is returned
        // whether or not navigation happened.
        if (parentLayer != null && isClicked(x, y)) {
            if (previous != null && isPreviousClicked(x, y)) {
                parentLayer.showTooltipOfPoint(prevIndex);

            } else if (next != null && isNextClicked(x, y)) {
                parentLayer.showTooltipOfPoint(nextIndex);
            }
        }
        return super.onClicked(x, y);
    }
}
