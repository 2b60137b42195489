/*
 * A FrameLayout that inflates one layout holding an icon and a text label, and lets callers fill
 * both in a single call.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;

public class ImageWithNameView extends FrameLayout {
	private ImageView icon;
	private TextView name;

	public ImageWithNameView(Context context) {
		super(context);
		init();
	}

	public ImageWithNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageWithNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	protected void init() {
		// Any children are cleared first so the inflated layout is the only child; because it is
		// inflated without a parent, the layout root's own layout_ attributes are not applied.
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.image_with_name_view, null);
		addView(v);
		icon = (ImageView)v.findViewById(R.id.image_with_name_view_icon);
		name = (TextView) v.findViewById(R.id.image_with_name_view_name);
	}
	
	public void setLine(Bitmap icon, String name) {
		// Each view is null when the inflated layout lacks its ID, and that half is then skipped.
		if (this.icon != null) {
			this.icon.setImageBitmap(icon);
		}
		if (this.name !=null) {
			this.name.setText(name);
		}
		
		// A new image or text can change the measured size, so a new layout pass is requested.
		requestLayout();
	}
}
