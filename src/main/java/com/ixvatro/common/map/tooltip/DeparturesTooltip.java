/*
 * A tooltip body that lists up to five departures, each row showing time columns, a line name cut
 * to nine characters and a destination text that wraps across rows, in left-to-right or
 * right-to-left order. The same draw methods both measure and paint: with a null canvas they draw
 * nothing and record determinedWidth and determinedHeight instead, and
 * determineDescriptionDimensions folds these into the tooltip size. The time columns follow the
 * configured display type, and each column helper advances the shared xOffset so the line name and
 * destination start after it. With no departures, the description text is drawn instead, falling
 * back to a localized wait message.
 */
package com.ixvatro.common.map.tooltip;

import android.graphics.Canvas;
import android.graphics.Color;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.ui.views.departure.DepartureView;

import java.util.ArrayList;
import java.util.List;

public class DeparturesTooltip extends Tooltip {

    /**
     * An unrecognized Departures_DisplayType leaves this default in place.
     */
    protected DepartureView.DepartureDisplayType displayType = DepartureView.DepartureDisplayType.STANDARD;
    private final int realtimeColor;

    String plannedTime;
    String realtime;
    String lineName;
    String towards;
    /**
     * Becomes true as soon as any added departure has differing planned and realtime times, and it
     * never resets. From then on every row reserves a realtime column so the columns stay aligned.
     */
    boolean realtimeColumnPresent = false;
    /**
     * The running horizontal offset within the current row; the time helpers and the line-name
     * step each advance it in turn, so they must run in row order.
     */
    int xOffset = 0;
    int determinedHeight = 0;
    int determinedWidth = 0;
    /**
     * The pixel width of the widest trimmed line name added so far; every row uses it so
     * destinations start at the same x.
     */
    int lineNameColumnWidth = 0;
    /**
     * Initial gap between columns; initPaint replaces it with the measured width of two spaces.
     */
    int tab = 20;
    List<Departure> departures = new ArrayList<Departure>();

    private static final int MAX_DEPARTURES = 5;

    public DeparturesTooltip(final int maxWidth, final int realtimeColor) {
        super(maxWidth);
        this.realtimeColor = realtimeColor;

        final String displayTypeSetting = AppConfig.getInstance().Departures_DisplayType;
        // A null setting or "Standard" selects STANDARD; other unknown values keep the STANDARD
        // default.
        if (displayTypeSetting == null || displayTypeSetting.equals("Standard"))
            displayType = DepartureView.DepartureDisplayType.STANDARD;
        else if (displayTypeSetting.equals("DelayOnly"))
            displayType = DepartureView.DepartureDisplayType.DELAY_ONLY;
        else if (displayTypeSetting.equals("DelayOnlyWithColor"))
            displayType = DepartureView.DepartureDisplayType.DELAY_ONLY_COLORED;
        else if (displayTypeSetting.equals("PlannedAndRealtime"))
            displayType = DepartureView.DepartureDisplayType.PLANNED_AND_REALTIME;
    }

    public void addDeparture(final Departure d) {
        // Departures beyond the fifth are dropped without notice.
        if (departures.size() < MAX_DEPARTURES) {


            departures.add(d);
            realtimeColumnPresent = realtimeColumnPresent || d.getPlannedDepartureTime() != d.getRealtimeDepartureTime();

            // Names of nine or more characters are cut to their first nine, so "Expressbus"
            // becomes "Expressbu". Widths are measured with descriptionPaint as it stands at this
            // call.
            final String lineNameShort = d.getLineName().length() < 9 ? d.getLineName() : d.getLineName().substring(0, 9);
            final int lineWidth = (int) descriptionPaint.measureText(lineNameShort);
            if (lineWidth > lineNameColumnWidth)
                lineNameColumnWidth = lineWidth;
        }
    }

    @Override
    protected void determineDescriptionDimensions() {
        // With a null canvas, the drawing path runs as a measuring pass only.
        if (isRightToLeft)
            drawDescriptionRTL(null, 0, 0);
        else
            drawDescription(null, 0, 0);

        // height already holds the header's height, so the description's height is added to it;
        // the width is replaced by the measured description width.
        height = height + determinedHeight;
        width = determinedWidth;
    }

    @Override
    protected void drawDescription(final Canvas canvas, int x, int y) {
        try {

            // Paint.ascent is negative, so its negation plus descent gives the full line height. y
            // starts one line down because drawText positions text by its baseline.
            final int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
            y = y + lineHeight;

            if (departures == null || departures.size() == 0) {

                // The wait text is used when there is no description, or when its first line is
                // empty.
                if (descriptionLines == null || descriptionLines.size() == 0 || descriptionLines.get(0).equals(""))
                    setDescription(I18n.get("PleaseWait"));

                int i = 0;
                while (i < descriptionLines.size()) {
                    if (canvas != null)
                        canvas.drawText(descriptionLines.get(i), x, y, descriptionPaint);
                    int off = 0;
                    if (canvas == null) {
                        off = (int) (off + (descriptionPaint.measureText(descriptionLines.get(i))));
                        final int lineWidth = xOffset + x + off;
                        if (lineWidth > determinedWidth)
                            determinedWidth = lineWidth;
                        // The measured width never drops below the width the tooltip already has.
                        if (width > determinedWidth)
                            determinedWidth = width;
                    }
                    y = y + lineHeight;
                    i++;
                }
            } else {


                for (final Departure d : departures) {
                    // The two delay-only types share one helper, which picks the color itself;
                    // every other type, namely PLANNED_AND_REALTIME, uses the planned-and-realtime
                    // helper.
                    if (displayType == DepartureView.DepartureDisplayType.STANDARD) drawStandardTime(canvas, x, y, d);
                    else if (displayType == DepartureView.DepartureDisplayType.DELAY_ONLY_COLORED || displayType == DepartureView.DepartureDisplayType.DELAY_ONLY) drawDelayColored(canvas, x, y, d);
                    else drawPlannedAndRealtime(canvas, x, y, d);

                    lineName = d.getLineName().length() < 9 ? d.getLineName() : d.getLineName().substring(0, 9);
                    if (canvas != null)
                        canvas.drawText(lineName, xOffset + x, y, descriptionPaint);
                    // After the time columns, the offset moves past the widest line name plus a
                    // tab, so destinations line up across rows.
                    xOffset = xOffset + lineNameColumnWidth + tab;

                    towards = d.getTowardsText();
                    // The destination wraps within the width left after the columns, maxWidth -
                    // xOffset. Each wrapped line advances y, so a two-line destination pushes the
                    // next departure down by two rows.
                    final List<String> towardsLines = TextHelper.wrapText(towards, descriptionPaint, maxWidth - xOffset);
                    for (final String tline : towardsLines) {

                        if (canvas != null)
                            canvas.drawText(tline, xOffset + x, y, descriptionPaint);
                        y = y + lineHeight;

                        if (canvas == null) {
                            final int lineWidth = (int) (xOffset + x + descriptionPaint.measureText(tline));
                            if (lineWidth > determinedWidth)
                                determinedWidth = lineWidth;
                        }
                    }

                    // Reset so the next departure's row starts at the left edge.
                    xOffset = 0;
                }
            }

            // The final baseline y becomes the height; measured from y 0, that is one line height
            // per row drawn.
            if (canvas == null)
                determinedHeight = y;
        } catch (final Exception e) {
            // Exceptions are logged and not rethrown, so a failed measuring pass leaves the
            // dimensions as computed up to that point.
            MDVLogger.e("DeparturesTooltip", e.getLocalizedMessage(), e);
        }
    }

    @Override
    protected void drawDescriptionRTL(final Canvas canvas, final int x, int y) {
        try {
            final int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
            y = y + lineHeight;

            if (departures == null || departures.size() == 0) {

                if (descriptionLines == null || descriptionLines.size() == 0 || descriptionLines.get(0).equals(""))
                    setDescription(I18n.get("PleaseWait"));

                int i = 0;
                while (i < descriptionLines.size()) {
                    final int lineWidth = (int) descriptionPaint.measureText(descriptionLines.get(i));
                    if (canvas != null)
                        canvas.drawText(descriptionLines.get(i), x - xOffset - lineWidth, y, descriptionPaint);
                    else {
                        final int xLineWidth = xOffset + x + lineWidth;
                        if (xLineWidth > determinedWidth)
                            determinedWidth = xLineWidth;
                        if (width > determinedWidth)
                            determinedWidth = width;
                    }
                    y = y + lineHeight;
                    i++;
                }
            } else {
                for (final Departure d : departures) {
                    // Each row starts 10 pixels in from the right-hand anchor x.
                    xOffset = 10;

                    if (displayType == DepartureView.DepartureDisplayType.STANDARD)
                        drawStandardTimeRTL(canvas, x - xOffset, y, d);
                    else if (displayType == DepartureView.DepartureDisplayType.DELAY_ONLY_COLORED || displayType == DepartureView.DepartureDisplayType.DELAY_ONLY)
                        drawDelayColoredRTL(canvas, x - xOffset, y, d);
                    else
                        drawPlannedAndRealtimeRTL(canvas, x - xOffset, y, d);

                    lineName = d.getLineName().length() < 9 ? d.getLineName() : d.getLineName().substring(0, 9);
                    // This local variable hides the tooltip's width field inside the loop.
                    final int width = (int) descriptionPaint.measureText(lineName);
                    if (canvas != null)
                        canvas.drawText(lineName, x - xOffset - width, y, descriptionPaint);
                    // The line-name column advances by the widest name plus a tab, matching the
                    // left-to-right layout.
                    xOffset = xOffset + lineNameColumnWidth + tab;

                    towards = d.getTowardsText();
                    final List<String> towardsLines = TextHelper.wrapText(towards, descriptionPaint, maxWidth - xOffset);
                    for (final String tline : towardsLines) {

                        if (canvas != null) {
                            final int towardsLineWidth = (int) descriptionPaint.measureText(tline);
                            canvas.drawText(tline, x - xOffset - towardsLineWidth, y, descriptionPaint);
                        }

                        y = y + lineHeight;
                        if (canvas == null) {
                            final int lineWidth = (int) (xOffset + x + descriptionPaint.measureText(tline));
                            if (lineWidth > determinedWidth)
                                determinedWidth = lineWidth;
                        }
                    }
                }
            }
            if (canvas == null)
                determinedHeight = y;
        } catch (final Exception e) {
            MDVLogger.e("DeparturesTooltip", e.getLocalizedMessage(), e);
        }
    }

    protected void drawDelayColored(final Canvas canvas, final int x, final int y, final Departure d) {
        // The helper works on a local copy of the offset and writes it back at the end, so the
        // caller sees the offset after both columns.
        int xOffset = this.xOffset;

        int color;
        plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
        if (canvas != null) canvas.drawText(plannedTime, x, y, descriptionPaint);
        xOffset = (int) (xOffset + (descriptionPaint.measureText(plannedTime) + tab));

        // The times are treated as milliseconds and the delay is truncated toward zero in whole
        // minutes: realtime 150000 ms after planned gives 2, and 30000 ms early gives 0.
        final int delayMinutes = (int) ((d.getRealtimeDepartureTime() - d.getPlannedDepartureTime()) / 1000 / 60);
        // Non-negative delays get an explicit plus sign, so an on-time departure shows "+0";
        // negative values already carry their minus sign.
        realtime = delayMinutes >= 0 ? ("+" + delayMinutes) : ("" + delayMinutes);
        if (realtimeColumnPresent) {

            // In the colored mode on time or early is drawn green, late in red; the paint color is
            // restored afterwards because the paint is shared.
            color = displayType == DepartureView.DepartureDisplayType.DELAY_ONLY ? getFontColorDescription() : (delayMinutes <= 0 ? 0xff00aa00 : Color.RED);

            descriptionPaint.setColor(color);
            if (canvas != null) canvas.drawText(realtime, xOffset + x, y, descriptionPaint);
            descriptionPaint.setColor(getFontColorDescription());
        }

        // The column is reserved only when some departure has a realtime difference, which keeps
        // all rows aligned.
        this.xOffset = (int) (xOffset + (realtimeColumnPresent ? (descriptionPaint.measureText(realtime) + tab) : 0));
    }

    protected void drawDelayColoredRTL(final Canvas canvas, final int x, final int y, final Departure d) {
        int xOffset = this.xOffset;
        int color;

        plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
        final int width = (int) descriptionPaint.measureText(plannedTime);
        if (canvas != null) canvas.drawText(plannedTime, x - width, y, descriptionPaint);
        xOffset = xOffset + tab + width;

        final int delayMinutes = (int) ((d.getRealtimeDepartureTime() - d.getPlannedDepartureTime()) / 1000 / 60);
        realtime = delayMinutes >= 0 ? ("+" + delayMinutes) : ("" + delayMinutes);
        final int realtimeWidth = (int) descriptionPaint.measureText(realtime);
        // In right-to-left layout the delay text is skipped on rows whose times match, but the
        // column's space is still reserved below.
        if (realtimeColumnPresent && (d.getPlannedDepartureTime() != d.getRealtimeDepartureTime())) {

            color = displayType == DepartureView.DepartureDisplayType.DELAY_ONLY ? getFontColorDescription() : (delayMinutes <= 0 ? 0xff00aa00 : Color.RED);

            descriptionPaint.setColor(color);
            if (canvas != null) canvas.drawText(realtime, x - xOffset - realtimeWidth, y, descriptionPaint);
            descriptionPaint.setColor(getFontColorDescription());
        }

        this.xOffset = xOffset + (realtimeColumnPresent ? (tab + realtimeWidth) : 0);
    }

    @Override
    protected void initPaint() {
        super.initPaint();

        // Description text is drawn 4 units smaller than the configured description font size.
        descriptionPaint.setTextSize(getFontSizeDescription() - 4);

        // The tab is derived from this paint, so any measuring that uses tab depends on initPaint
        // having run.
        tab = (int) descriptionPaint.measureText("  ");
    }


    protected void drawPlannedAndRealtime(final Canvas canvas, final int x, final int y, final Departure d) {
        int xOffset = this.xOffset;

        plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
        if (canvas != null) canvas.drawText(plannedTime, x, y, descriptionPaint);
        xOffset = (int) (xOffset + (descriptionPaint.measureText(plannedTime) + tab));

        realtime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
        // The realtime time is drawn in realtimeColor only when this row's times differ, and the
        // color is restored afterwards because descriptionPaint is shared with all other text.
        if (realtimeColumnPresent && d.getPlannedDepartureTime() != d.getRealtimeDepartureTime()) {

            descriptionPaint.setColor(realtimeColor);
            if (canvas != null) canvas.drawText(realtime, xOffset + x, y, descriptionPaint);
            descriptionPaint.setColor(getFontColorDescription());
        }

        // Space is reserved whenever any departure has a difference, so rows without one still
        // line up.
        this.xOffset = (int) (xOffset + (realtimeColumnPresent ? (descriptionPaint.measureText(realtime) + tab) : 0));
    }

    protected void drawPlannedAndRealtimeRTL(final Canvas canvas, final int x, final int y, final Departure d) {
        int xOffset = this.xOffset;
        plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
        final int width = (int) descriptionPaint.measureText(plannedTime);
        if (canvas != null) canvas.drawText(plannedTime, x - width, y, descriptionPaint);

        xOffset = xOffset + tab + width;

        realtime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
        final int realtimeWidth = (int) descriptionPaint.measureText(realtime);
        if (realtimeColumnPresent && (d.getPlannedDepartureTime() != d.getRealtimeDepartureTime())) {

            descriptionPaint.setColor(realtimeColor);
            if (canvas != null) canvas.drawText(realtime, x - xOffset - realtimeWidth, y, descriptionPaint);
            descriptionPaint.setColor(getFontColorDescription());
        }

        this.xOffset = xOffset + (realtimeColumnPresent ? (tab + realtimeWidth) : 0);
    }

    protected void drawStandardTime(final Canvas canvas, final int x, final int y, final Departure d) {
        int xOffset = this.xOffset;

        // Standard mode shows a single time, taken from the realtime departure time even though it
        // is stored in plannedTime.
        plannedTime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
        if (canvas != null) canvas.drawText(plannedTime, x, y, descriptionPaint);
        xOffset = (int) (xOffset + (descriptionPaint.measureText(plannedTime) + tab));

        this.xOffset = xOffset;
    }

    protected void drawStandardTimeRTL(final Canvas canvas, final int x, final int y, final Departure d) {
        int xOffset = this.xOffset;

        plannedTime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
        final int width = (int) descriptionPaint.measureText(plannedTime);
        if (canvas != null) canvas.drawText(plannedTime, x - width, y, descriptionPaint);
        // The offset grows by the time's width plus a tab, so the line name is placed to its left.
        xOffset = xOffset + tab + width;
        this.xOffset = xOffset;
    }


}
