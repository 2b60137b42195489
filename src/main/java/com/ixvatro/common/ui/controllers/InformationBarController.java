/*
 * Keeps a list of message views and renders them into a LinearLayout handed over by setView,
 * rebuilding that container on the UI thread after every add or remove. With no messages the
 * container is emptied, and with one it shows that message vertically. With several it shows
 * either the first message plus a count badge in a horizontal row, or, once the badge is tapped, a
 * vertical list under a handle that collapses it again. setView must run before any message is
 * added, because every rendering path uses the container, badge and handle it creates.
 */
package com.ixvatro.common.ui.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class InformationBarController {

	Activity activity = null;
	/**
	 * Chooses between the collapsed row and the expanded list when two or more messages exist; the
	 * badge click listener sets it and the handle click listener clears it.
	 */
	boolean isExpanded = false;	
	final private int textColor = Color.WHITE;
	final private int textSize = 18;	
	/**
	 * Insertion order matters: index 0 is the message shown when it is alone or when the row is
	 * collapsed.
	 */
	List<View> messages = new ArrayList<View>();
	LinearLayout messagesContainer = null;	
	TextView numberOfMessagesView = null;
	
	ImageView handleView;

	
	public InformationBarController(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Wraps plain text in a styled TextView that removes itself when tapped; the 0.9 weight only
	 * has effect in a horizontal container, where it leaves room for the count badge.
	 */
	public void addMessage(String msg)
	{
		final TextView textView = new TextView(activity);
		
		textView.setTextColor(getTextColor());
		textView.setTextSize(getTextSize());
		textView.setText(msg);	
		textView.setPadding(10, 10, 10, 10);
			
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
		params.weight = 0.9f;
		textView.setLayoutParams(params);
		
		textView.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)			
			{		
				removeMessage(textView);
			}
		});
		
		addMessage(textView);		
	}
	
	public void addMessage(View messageView)
	{				

		messages.add(messageView);	  	                     		
		// Adding always re-renders with animation, which only shows when the list goes from zero
		// to one message.
		updateViews();

	}
	
	public int getTextColor() {
		return textColor;
	}
	
	public int getTextSize() {
		return textSize;
	}

	/**
	 * Removal re-renders without the grow animation; a view that is not in the list leaves the
	 * list unchanged but still triggers a redraw.
	 */
	public void removeMessage(View messageView)
	{
		messages.remove(messageView);
		updateViews(false);
	}
	
	public void setView(View view)
	{
		messagesContainer = (LinearLayout) view;
		
		numberOfMessagesView = new TextView(activity);
		numberOfMessagesView.setTextSize(12f);		
		numberOfMessagesView.setTextColor(Color.WHITE);		
		numberOfMessagesView.setBackgroundResource(R.drawable.messages_background);		
		numberOfMessagesView.setGravity(Gravity.CENTER);		
		numberOfMessagesView.setMaxHeight(20);		
	
		
		numberOfMessagesView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				isExpanded = true;
				updateViews();				
			}
		});
		
		


		// The handle sits at the top of the expanded list; tapping it collapses the list back to
		// the single row with the count.
		handleView = new ImageView(activity);		
		handleView.setMaxWidth(48);
		handleView.setMaxHeight(48);
		handleView.setMinimumHeight(48);
		handleView.setMinimumWidth(48);
		handleView.setScaleType(ScaleType.CENTER_INSIDE);
		handleView.setBackgroundResource(R.drawable.informationbar_handle);
		
		handleView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				isExpanded = false;
				updateViews();
			}
		});
		
	}

	/**
	 * Only clears children; the container keeps its previous visibility and orientation.
	 */
	private void showEmptyRow()
	{
		messagesContainer.removeAllViews();
	}
	
	private void showMultipleRows()
	{		
		
		messagesContainer.removeAllViews();
		messagesContainer.setVisibility(View.VISIBLE);		
			
		if (isExpanded) {			
						
			messagesContainer.setOrientation(LinearLayout.VERTICAL);
			messagesContainer.addView(handleView);
			
			// Newest first: messages [A, B, C] expand to handle, C, B, A.
			for (int i = messages.size() -1 ; i >= 0; i--)
			{
				messagesContainer.addView(messages.get(i));	
			}
		} else {
			messagesContainer.setOrientation(LinearLayout.HORIZONTAL);
			

			
			// The badge counts every message, including the one shown beside it, so three messages
			// show the oldest plus "3".
			numberOfMessagesView.setText(String.valueOf(messages.size()));
			messagesContainer.addView(messages.get(0));
			messagesContainer.addView(numberOfMessagesView);
		}
	}
	
	private void showSingleRow(boolean animate)
	{		
		
		messagesContainer.removeAllViews();
		messagesContainer.setOrientation(LinearLayout.VERTICAL);
		messagesContainer.setVisibility(View.VISIBLE);
		
		if (animate) {
				
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.grow_from_bottom);
			messagesContainer.startAnimation(animation);
		}
		
		// Full-screen mode stretches both the container and the single message to fill their
		// parents, using RelativeLayout params for the container.
		if (AppConfig.getInstance().MessageOfTheDay_FullScreen)
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			messagesContainer.setLayoutParams(layoutParams);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT
					);
			
			messagesContainer.addView(messages.get(0), params);
		}
		else
		{
			messagesContainer.addView(messages.get(0));
		}				

	}
	
	private void updateViews()
	{
		updateViews(true);
	}
	
	/**
	 * Posts to the UI thread so add and remove can be called from any thread; the list size is
	 * read when the runnable runs, not when it was posted.
	 */
	private void updateViews(final boolean animate)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run() {								
				

				
				if (messages.size() == 0)
				{
					showEmptyRow();	
				}
				else if (messages.size()==1)
				{
					showSingleRow(animate);
				}
				else
				{
					showMultipleRows();
				}
				
				messagesContainer.invalidate();
				 
			}
		});
	}
	

}
