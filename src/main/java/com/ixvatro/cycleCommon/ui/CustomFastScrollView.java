/*
 * Adds a touch index of sections to a list nested anywhere inside this frame. updateSections must
 * be called after the list's adapter is set or its sections change: it finds the first ListView,
 * depth first, and caches the adapter's sections; until then nothing is drawn and no touch is
 * taken. A press inside the right strip is intercepted from the children, after which each move
 * maps the finger's height to a section and jumps the list there. dispatchDraw paints the letters
 * over the children and, while dragging, a large rounded box with the current letter.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Frame around a list whose adapter is a SectionIndexer: a strip at the right edge shows the section
 * letters, and touching or dragging on it jumps the list to that section while the letter is shown
 * large in the middle. Without sections (e.g. while a search text filters the list) the strip is
 * hidden.
 */
public class CustomFastScrollView extends FrameLayout {

	private Object[] sections;
	private SectionIndexer indexer;
	private ListView list;
	private EditText searchBox;
	/**
	 * -1 means no section is chosen; it is reset on release so the next drag calls setSelection
	 * even for the same section.
	 */
	private int currentSection = -1;
	private boolean dragging = false;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF overlay = new RectF();
	private final float density;

	public CustomFastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		density = getResources().getDisplayMetrics().density;
		textPaint.setTextAlign(Paint.Align.CENTER);
		overlayPaint.setColor(0xcc333333);
	}

	public void setSearchBox(EditText searchBox) {
		this.searchBox = searchBox;
	}

	/**
	 * Reads the sections again from the adapter of the first list inside this frame.
	 */
	public void updateSections() {
		sections = null;
		indexer = null;
		list = null;
		// The loop ends at the first ListView found, so a second list in the frame is never
		// indexed.
		for (int i = 0; i < getChildCount() && list == null; i++) {
			list = findList(getChildAt(i));
		}
		if (list != null) {
			ListAdapter adapter = list.getAdapter();
			if (adapter instanceof SectionIndexer) {
				indexer = (SectionIndexer) adapter;
				sections = indexer.getSections();
			}
		}
		invalidate();
	}

	private ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = findList(g.getChildAt(i));
				if (l != null)
					return l;
			}
		}
		return null;
	}

	private boolean hasSections() {
		return sections != null && sections.length > 0;
	}

	private float stripWidth() {
		return 24 * density;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a press inside the strip is taken; once this returns true the following moves and
		// the release go to onTouchEvent of this frame, and the child that held the touch gets a
		// cancel.
		if (hasSections() && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > getWidth() - stripWidth()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!hasSections()) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press left of the strip reaches here only when no child consumed it; it gets the
			// default handling and starts no drag.
			if (ev.getX() <= getWidth() - stripWidth())
				return super.onTouchEvent(ev);
			dragging = true;
			hideKeyboard();
			// fall through
		case MotionEvent.ACTION_MOVE:
			if (dragging)
				scrollToSection(ev.getY());
			// Returning false for a move without an active drag leaves the gesture unhandled by
			// this frame.
			return dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			currentSection = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void hideKeyboard() {
		if (searchBox != null) {
			searchBox.clearFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		}
	}

	private void scrollToSection(float y) {
		// The height is split into equal slots, one per section. Example: height 1000 px and 26
		// sections, y 500 gives (int)(0.5 * 26) = 13; a y at or below the bottom edge gives 26 or
		// more and is clamped to 25, a negative y is clamped to 0.
		int section = (int) (y / getHeight() * sections.length);
		section = Math.max(0, Math.min(sections.length - 1, section));
		// The list is moved only when the section changes, so moves within one slot do not reset
		// its position each time.
		if (section != currentSection) {
			currentSection = section;
			list.setSelection(indexer.getPositionForSection(section));
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!hasSections())
			return;
		float slot = (float) getHeight() / sections.length;
		// The letter size is 90 percent of a slot, capped at 14 dp, so long indexes shrink to fit
		// the height; adding a third of the size to the slot centre puts the baseline so the
		// letter sits roughly centred in its slot.
		textPaint.setTextSize(Math.min(slot * 0.9f, 14 * density));
		textPaint.setColor(0xff666666);
		float x = getWidth() - stripWidth() / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), x, slot * i + slot / 2 + textPaint.getTextSize() / 3, textPaint);
		}
		if (dragging && currentSection >= 0) {
			float size = 80 * density;
			// An 80 dp square centred in the frame, holding the current letter at half its size.
			overlay.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
			canvas.drawRoundRect(overlay, 10 * density, 10 * density, overlayPaint);
			textPaint.setTextSize(size / 2);
			textPaint.setColor(0xffffffff);
			canvas.drawText(String.valueOf(sections[currentSection]), overlay.centerX(), overlay.centerY() + size / 6, textPaint);
		}
	}
}
