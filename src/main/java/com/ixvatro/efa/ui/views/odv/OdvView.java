/*
 * Shows one Odv as a list row, inflated from a layout whose child views are found by resource
 * name. Any child that is missing stays null and is skipped. setOdv() stores the entry and calls
 * refreshView(), which fills name, full name, place, type icon and the favourite star. For a
 * FavoriteOdv, onTouchEvent() treats touches on the star edge as a pin toggle and reports them to
 * a ToggleFavoriteListener.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

public class OdvView extends FrameLayout {
	
	public interface ToggleFavoriteListener {
		public void onStateToggled(OdvView view, boolean state);
		public void onLongPressed(OdvView view);
	}
	
	/**
	 * Protected, so subclasses can read the current entry in their own refresh logic.
	 */
	protected Odv odv = null;
	private TextView name, fullName;
	protected TextView place;
	private ImageView icon, star;
	private Bitmap emptyFavoriteImage, filledFavoriteImage;
	private ToggleFavoriteListener toggleFavoriteListener = null;
	
	public OdvView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.odv_view);
	}
	
	public OdvView(Context context) {
		super(context);
		init(R.layout.odv_view);
	}
	
	public OdvView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(R.layout.odv_view);
	}
		
	public OdvView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}
	
	public Odv getOdv() {
		return odv;
	}
	
	/**
	 * Calling init again removes the earlier layout first, so children are never stacked.
	 */
	public void init(int layoutID) {
		
		removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView(v);
		// getIdentifier returns 0 when no such id exists. The matching field then stays null, and
		// refreshView leaves that part out.
		int resID = getResources().getIdentifier("odv_name", "id",getContext().getPackageName());
		if(resID>0)
			name = (TextView) findViewById(resID);
		resID = getResources().getIdentifier("odv_full_name", "id",getContext().getPackageName());
		if(resID>0)
			fullName = (TextView) findViewById(resID);
		resID = getResources().getIdentifier("odv_place", "id",getContext().getPackageName());
		if(resID>0)
			place = (TextView) findViewById(resID);
		resID = getResources().getIdentifier("odv_type_icon", "id",getContext().getPackageName());
		if(resID>0)
			icon = (ImageView) findViewById(resID);
		resID = getResources().getIdentifier("odv_star", "id",getContext().getPackageName());
		if(resID>0)
			star = (ImageView) findViewById(resID);
		
		// Both star bitmaps are loaded up front. The filled one's width also sizes the touch zone
		// in onTouchEvent.
		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean done=false;
		if(odv instanceof FavoriteOdv) {
			final FavoriteOdv fav = (FavoriteOdv)odv;
			// In RTL the zone is the left strip as wide as the star bitmap. Otherwise it is the
			// right edge: with width 400, bitmap 40 and star padding 10, x > 400-40-28-10 = 322.
			if((AppConfig.getInstance().Layout_RTL && event.getX()<filledFavoriteImage.getWidth()) || 
			   (!AppConfig.getInstance().Layout_RTL && event.getX()>this.getWidth() - filledFavoriteImage.getWidth() - 28 - (star!=null ? star.getPaddingRight() : 0))) {
				// Non-down events in the zone are consumed so they do not become a row click. A
				// down event toggles only when a listener is set; otherwise it falls through to
				// super.
				if(event.getAction()!=MotionEvent.ACTION_DOWN) {
					done=true;
				}
				else if(toggleFavoriteListener!=null) {
					// The current pinned state is passed and the view does not flip it. The
					// listener must update the entry and call setOdv to redraw the star.
					toggleFavoriteListener.onStateToggled(this, fav.isPinned());
					this.postInvalidate();
					done=true;
				}
			}
		}
		
		if(!done)
			done=super.onTouchEvent(event);
		
		return done;
	}
	
	protected void refreshView() {
		if(odv!=null) {
			
			boolean isRenamedFavorite=false;
			// A favourite counts as renamed when its label is non-empty and differs from the name.
			if(odv instanceof FavoriteOdv && ((FavoriteOdv)odv).getLabel()!=null && ((FavoriteOdv)odv).getLabel().length()>0 && !((FavoriteOdv)odv).getLabel().equals(odv.getName()))
				isRenamedFavorite=true;
			
			if(name!=null) {
				name.setVisibility(View.VISIBLE);
				// A renamed favourite shows its label as the name and moves the full name into the
				// place line.
				if(isRenamedFavorite) {
					name.setText(((FavoriteOdv)odv).getLabel());
				}
				else {
					name.setText(odv.getName());
					if(odv.getName()==null || odv.getName().length()==0)
						name.setVisibility(View.GONE);
				}
			}
			
			if(fullName!=null) {
				fullName.setVisibility(View.VISIBLE);
				fullName.setText(odv.getFullName());
				if(odv.getFullName()==null || odv.getFullName().length()==0)
					fullName.setVisibility(View.GONE);
			}
			
			if(place!=null) {
				if(isRenamedFavorite) {
					place.setVisibility(View.VISIBLE);
					place.setText(odv.getFullName());
				}
				else {
					// The place is hidden when empty or when it equals the name, to avoid showing
					// the same text twice.
					if(odv.getPlaceName()==null || odv.getPlaceName().length()==0 || odv.getPlaceName().equals(odv.getName()))
						place.setVisibility(View.GONE);
					else {
						place.setVisibility(View.VISIBLE);
						place.setText(odv.getPlaceName());
					}
				}
			}
			
			if(icon!=null) {
				Bitmap image;
				if(odv.getIcon()!=null)
					image = odv.getIcon();
				else
					image = ImageHelper.getBitmap(getContext(), odv.getType());
				icon.setImageBitmap(image);
			}
			
			if(star!=null) {
				if(odv instanceof FavoriteOdv) {
					star.setVisibility(View.VISIBLE);
					FavoriteOdv fav = (FavoriteOdv)odv;
					if(fav.isPinned())
						star.setImageBitmap(filledFavoriteImage);
					else
						star.setImageBitmap(emptyFavoriteImage);
				}
				else
					star.setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * A null entry leaves the child views showing whatever they held before.
	 */
	public void setOdv(Odv o) {
		odv=o;
		refreshView();
	}
	
	public void setToggleFavoriteListener(ToggleFavoriteListener l) {
		toggleFavoriteListener = l;
	}

}
