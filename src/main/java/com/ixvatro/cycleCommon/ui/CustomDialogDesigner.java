package com.ixvatro.cycleCommon.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class CustomDialogDesigner.
 */
public class CustomDialogDesigner extends Dialog {

	/**
	 * The Class Builder.
	 */
	public static class Builder {

		private View additionalContentView;
		private boolean cancelable = true;
		private View contentView;
		private int contentResId = -1;
		private int additionalContentViewResId = -1;

		private final Context context;
		private String message;
		private String negativeButtonText;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		private int negativeButtonBackroundResId = -1;

		private DialogInterface.OnClickListener onCloseButtonListener;
		private DialogInterface.OnClickListener onClickListener;
		private int closeButtonTextResId = R.string.close;
		private String positiveButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private int positiveButtonBackroundResId = -1;
		private boolean showProgress = false;
		private int titleDrawableResID = -1;

		private final List<TextView> listItems = new ArrayList<TextView>();
		private final List<Integer> listItemStyles = new ArrayList<Integer>();
		private final List<Integer> listItemsDisabled = new ArrayList<Integer>();
		private final Map<Integer, Integer> listItemDrawablesTable = new HashMap<Integer, Integer>();

		/** The subtitle. */
		private String subTitle;
		/** The title. */
		private String title;

		/**
		 * The constructor.
		 *
		 * @param context the context
		 */
		public Builder(final Context context) {
			this.context = context;
		}

		/**
		 * Adds the list item.
		 *
		 * @param text the text
		 * @param drawTextNormal the draw text normal
		 */
		public void addListItem(final TextView text, final boolean drawTextNormal) {
			if (!drawTextNormal) {
				// Records the position the item is about to take, so create() can match styles by
				// index; the index is read before the add.
				this.listItemStyles.add(Integer.valueOf(this.listItems.size()));
			}
			this.listItems.add(text);
		}

		/**
		 * Adds the list item.
		 *
		 * @param text the text
		 * @param resID the res id
		 * @param drawTextNormal the draw text normal
		 * @param clickable the clickable
		 * @return the builder
		 */
		public Builder addListItem(final TextView text, final int resID, final boolean drawTextNormal,
				final boolean clickable) {
			if (!drawTextNormal) {
				// Style, disabled and drawable entries are all keyed by the index the item will
				// take, so they must be recorded before the item is added.
				this.listItemStyles.add(Integer.valueOf(this.listItems.size()));
			}
			if (!clickable) {
				this.listItemsDisabled.add(Integer.valueOf(this.listItems.size()));
			}

			// Every item added through this overload gets a drawable entry, so create() will
			// always wrap it with an icon.
			this.listItemDrawablesTable.put(Integer.valueOf(Builder.this.listItems.size()),
					Integer.valueOf(resID));
			this.listItems.add(text);

			return this;
		}

		/**
		 * Creates the dialog.
		 *
		 * @return the custom dialog
		 */
		public CustomDialogDesigner create() {

			final LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The dialog is created first so the click listeners below can pass it to the caller's
			// listeners.
			final CustomDialogDesigner dialog = new CustomDialogDesigner(this.context, R.style.Dialog);

			final View v = inflater.inflate(R.layout.dialog_designer, null);
			dialog.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// add the title and subtitle
			if (this.title == null || this.title.length() == 0) {
				// no title set, so hide the title bar
				final LinearLayout titleBar = (LinearLayout) v.findViewById(R.id.title_bar);
				if (titleBar != null) {
					titleBar.setVisibility(View.GONE);
				}
			} else {
				// add the title
				final TextView title = (TextView) v.findViewById(R.id.title);
				// Only the title is null-checked; the layout must contain R.id.title, or this
				// throws.
				title.setText(this.title);

				// add the subtitle
				if (this.subTitle != null) {
					final TextView subTitle = (TextView) v.findViewById(R.id.subtitle);
					subTitle.setText(this.subTitle);
				}

				// add a icon, if set
				final ImageView titleIcon = (ImageView) v.findViewById(R.id.title_icon);
				// A title icon is shown only when a resource was set and the app config allows
				// title icons; otherwise its view is removed from layout.
				if (this.titleDrawableResID != -1 && AppConfig.getInstance().CustomDialog_ShowTitleIcons) {
					titleIcon.setImageResource(this.titleDrawableResID);
				} else {
					// no icon, so hide the icon view
					titleIcon.setVisibility(View.GONE);
				}
			}

			// add content
			final LinearLayout container = (LinearLayout) v.findViewById(R.id.content);

			if (!this.listItems.isEmpty()) {
				// add listitems
				final LayoutParams paramsTextView = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);

				final LayoutParams paramsImageView = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT);
				paramsImageView.gravity = Gravity.CENTER;
				final int margin = (int) this.context.getResources().getDimension(R.dimen.container_margin);

				for (int i = 0; i < this.listItems.size(); i++) {
					// Copied into a final local so the anonymous listeners can report this item's
					// position.
					final int index = i;
					final TextView item = this.listItems.get(i);
					item.setGravity(Gravity.CENTER_VERTICAL);
					item.setLayoutParams(paramsTextView);
					item.setBackgroundResource(R.drawable.list_item_background);
					// Default padding with no left inset; normal items override it below depending
					// on their drawables.
					item.setPadding(0, margin, margin, margin);

					// Items whose index was recorded as "not normal" keep their own text size,
					// color and height.
					if (!this.listItemStyles.contains(Integer.valueOf(i))) {
						// a normal list_item

						if (AppConfig.getInstance().Routing_RoutingDialog_DontUseIcons) {
							item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						} else {
							item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
						}

						item.setTextColor(Color.BLACK);
						item.setIncludeFontPadding(false);

						item.setMinHeight((int) this.context.getResources().getDimension(
								R.dimen.listItemHeight));

						// An item with a left compound drawable gets half the vertical padding and
						// no left inset. An item with no left or right drawable and no icon gets a
						// full left margin. Any other item keeps the padding set above.
						if (item.getCompoundDrawables() != null
								&& item.getCompoundDrawables()[0] != null) {
							item.setPadding(0, margin / 2, margin, margin / 2);
						} else if (item.getCompoundDrawables() != null
								&& item.getCompoundDrawables()[0] == null
								&& item.getCompoundDrawables()[2] == null
								&& !this.listItemDrawablesTable.containsKey(Integer.valueOf(i))) {
							item.setPadding(margin, margin / 2, margin, margin / 2);
						}
					}
					// spacing between the text and its compound drawable
					int padding = (int) UIHelper.convertDpToPixel(6, this.context);
					item.setCompoundDrawablePadding(padding);

					// set custom clicklistener
					if (this.onClickListener == null || this.listItemsDisabled.contains(Integer.valueOf(i))) {
						item.setClickable(false);
					} else {
						item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// Reports the list position, not a DialogInterface button
								// constant.
								CustomDialogDesigner.Builder.this.onClickListener.onClick(dialog, index);
							}
						});
					}

					if (this.listItemDrawablesTable.containsKey(Integer.valueOf(i))) {
						// the item has a drawable associated to the left
						final ImageView icon = new ImageView(this.context);
						icon.setLayoutParams(paramsImageView);

						// add some left and right padding to the image
						padding = (int) this.context.getResources().getDimension(R.dimen.container_margin);
						icon.setPadding(padding, 0, padding, 0);

						icon.setImageResource(this.listItemDrawablesTable.get(Integer.valueOf(i)).intValue());
						// The icon reports the same index as its text, so tapping either one has
						// the same effect.
						if (this.onClickListener != null && !this.listItemsDisabled.contains(Integer.valueOf(i))) {
							icon.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(final View v) {
									CustomDialogDesigner.Builder.this.onClickListener.onClick(dialog, index);
								}
							});
						}
						final LayoutParams paramsMerger = new LayoutParams(LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT);
						paramsMerger.gravity = Gravity.CENTER_VERTICAL;
						// The icon and text are placed side by side in a horizontal row, and that
						// row is added in place of the bare item.
						final LinearLayout merger = new LinearLayout(this.context);
						merger.setBackgroundResource(R.drawable.list_item_background);
						merger.setOrientation(LinearLayout.HORIZONTAL);

						merger.addView(icon);
						merger.addView(item);
						merger.setLayoutParams(paramsMerger);

						container.addView(merger);
						// Only items with icons are added here, so positions in this list count
						// icons, not list items.
						dialog.getListItemIcons().add(icon);
					} else {
						// no icon for this item, so add no spacing
						container.addView(item);
					}
					container.addView(this.generateSeparator());
				}

				// clear the items so a later create() starts empty
				this.listItems.clear();
				this.listItemDrawablesTable.clear();

				if (this.additionalContentView != null) {
					container.addView(this.additionalContentView);
					container.addView(this.generateSeparator());
				}

			} else if (this.contentView != null || this.contentResId >= 0) {
				// no listitems, but we have some custom view content as replacement
				if (this.contentResId >= 0) {
					// The layout resource wins over a view when both are set.
					inflater.inflate(this.contentResId, container, true);
				} else {
					container.addView(this.contentView);
				}
				if (this.additionalContentView != null) {
					container.addView(this.additionalContentView);
				}

			} else if (this.message != null) {
				// simple message content if we have no listitems and no custom view
				inflater.inflate(R.layout.dialog_simple_content, container, true);
				final ImageView progressBar = (ImageView) v.findViewById(R.id.progress_bar);
				if (!this.showProgress) {
					progressBar.setVisibility(View.GONE);
				} else {
					// The animation is only assigned here. It is started in onWindowFocusChanged,
					// after the window has focus.
					progressBar.setBackgroundResource(R.anim.progressbar_rotation);
				}

				final TextView messageView = (TextView) v.findViewById(R.id.message);
				if (messageView != null) {
					messageView.setText(this.message);
				}
				if (this.additionalContentView != null) {
					container.addView(this.additionalContentView);
				}
			}

			// add the buttons

			if (this.positiveButtonText == null && this.negativeButtonText == null) {
				// A custom content view, or any non-default layout id, suppresses the automatic
				// close button.
				if (this.contentView != null || this.contentResId != -1) {
					// no buttons at all
				} else if (this.cancelable) {
					// only removeable if set as cancelable

					final int height = (int) this.context.getResources().getDimension(R.dimen.buttonHeight);
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, height);
					final int margin = (int) this.context.getResources().getDimension(R.dimen.container_margin);
					params.setMargins(margin, margin, margin, margin);
					final Button btnClose = new Button(this.context);
					btnClose.setTextColor(this.context.getResources().getColorStateList(
							R.drawable.button_textcolor));
					btnClose.setLayoutParams(params);
					btnClose.setText(this.closeButtonTextResId);
					btnClose.setBackgroundResource(R.drawable.button_highlighted_background);
					btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					if (this.onCloseButtonListener != null) {
						btnClose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// With a close listener set, the caller is responsible for
								// dismissing the dialog.
								CustomDialogDesigner.Builder.this.onCloseButtonListener.onClick(dialog,
										DialogInterface.BUTTON_POSITIVE);
							}
						});
					} else {
						btnClose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								dialog.dismiss();
							}
						});
					}
					container.addView(btnClose);
				}
			} else if (this.positiveButtonText != null && this.negativeButtonText != null) {
				// positive and negative
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				final int margin = (int) this.context.getResources().getDimension(R.dimen.container_margin);
				params.setMargins(margin, margin, margin, margin);
				final Button btnClose = new Button(this.context);
				btnClose.setText(this.positiveButtonText);
				btnClose
				.setTextColor(this.context.getResources().getColorStateList(
						R.drawable.button_highlighted_textcolor));
				btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				btnClose.setLayoutParams(params);
				btnClose.setBackgroundResource(R.drawable.button_highlighted_background);
				if (this.positiveButtonClickListener != null) {
					btnClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							CustomDialogDesigner.Builder.this.positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
				container.addView(btnClose);

				final Button btnReject = new Button(this.context);
				btnReject.setText(this.negativeButtonText);
				btnReject.setTextColor(this.context.getResources().getColorStateList(
						R.drawable.button_textcolor));
				btnReject.setLayoutParams(params);
				btnReject.setBackgroundResource(R.drawable.button_background);
				if (this.negativeButtonClickListener != null) {
					btnReject.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The negative listener receives BUTTON_NEGATIVE as the "which"
							// value.
							CustomDialogDesigner.Builder.this.negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
				container.addView(btnReject);
			} else if (this.negativeButtonText != null) {
				// one special just negative
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				final int margin = (int) this.context.getResources().getDimension(R.dimen.container_margin);
				params.setMargins(margin, margin, margin, margin);
				final Button btnReject = new Button(this.context);
				btnReject.setText(this.negativeButtonText);
				btnReject.setTextColor(this.context.getResources().getColorStateList(
						R.drawable.button_textcolor));
				btnReject.setLayoutParams(params);
				btnReject.setBackgroundResource(R.drawable.button_background);
				if (this.negativeButtonClickListener != null) {
					btnReject.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							CustomDialogDesigner.Builder.this.negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
				container.addView(btnReject);
			} else if (this.positiveButtonText != null) {
				// only positive
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				final int margin = (int) this.context.getResources().getDimension(R.dimen.container_margin);
				params.setMargins(margin, margin, margin, margin);
				final Button btnClose = new Button(this.context);
				btnClose.setText(this.positiveButtonText);
				btnClose
				.setTextColor(this.context.getResources().getColorStateList(
						R.drawable.button_highlighted_textcolor));
				btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				btnClose.setLayoutParams(params);
				btnClose.setBackgroundResource(R.drawable.button_highlighted_background);
				if (this.positiveButtonClickListener != null) {
					btnClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							CustomDialogDesigner.Builder.this.positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
				container.addView(btnClose);
			}
			// The dialog needs this flag to know whether to start the progress animation when it
			// gains focus.
			dialog.setDialogShowProgress(this.showProgress);
			dialog.setCancelable(this.cancelable);

			// Sets the same root view that was already added above as the dialog's content view.
			dialog.setContentView(v);

			return dialog;
		}

		/**
		 * Generate a separator.
		 *
		 * @return the separator view
		 */
		protected View generateSeparator() {
			return UIHelper.generateSeparatorView(this.context);
		}

		/**
		 * Sets the additional content view.
		 *
		 * @param v the view
		 * @return the builder
		 */
		public Builder setAdditionalContentView(final View v) {
			this.additionalContentView = v;
			return this;
		}

		/**
		 * Sets the additional view.
		 *
		 * @param resid the view
		 * @return the builder
		 */
		public Builder setAdditionalView(final int resid) {
			this.additionalContentViewResId = resid;
			return this;
		}

		/**
		 * Sets the cancelable.
		 *
		 * @param cancelable the cancelable
		 * @return the builder
		 */
		public Builder setCancelable(final boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public void setCloseButtonText(final int textResourceId) {
			this.closeButtonTextResId = textResourceId;

		}

		/**
		 * Sets the content view from a layout resource.
		 *
		 * @param view the layout resource id
		 * @return the builder
		 */
		public Builder setContentView(final int view) {
			this.contentResId = view;
			return this;
		}

		/**
		 * Sets the content view.
		 *
		 * @param v the view
		 * @return the builder
		 */
		public Builder setContentView(final View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Sets the message.
		 *
		 * @param message the message
		 * @return the builder
		 */
		public Builder setMessage(final int message) {
			// The cast throws if the resource text is styled and not a plain String; the same
			// applies to the other resource-id setters.
			this.message = (String) this.context.getText(message);
			return this;
		}

		/**
		 * Sets the message.
		 *
		 * @param message the message
		 * @return the builder
		 */
		public Builder setMessage(final String message) {
			this.message = message;
			return this;
		}

		/**
		 * Sets the negative button.
		 *
		 * @param negativeButtonText the negative button text
		 * @param listener the listener
		 * @return the builder
		 */
		public Builder setNegativeButton(final int negativeButtonText, final DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) this.context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Sets the negative button.
		 *
		 * @param negativeButtonText the negative button text
		 * @param backgroundResId the backgroundResId
		 * @param listener the listener
		 * @return the builder
		 */
		public Builder setNegativeButton(final int negativeButtonText, final int backgroundResId,
				final DialogInterface.OnClickListener listener) {
			// Sets the text and listener first, then stores the background id.
			setNegativeButton(negativeButtonText, listener);
			this.negativeButtonBackroundResId = backgroundResId;
			return this;
		}

		/**
		 * Sets the negative button.
		 *
		 * @param negativeButtonText the negative button text
		 * @param listener the listener
		 * @return the builder
		 */
		public Builder setNegativeButton(final String negativeButtonText,
				final DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Sets the on click listener.
		 *
		 * @param onClickListener the on click listener
		 * @return the builder
		 */
		public Builder setOnClickListener(final android.content.DialogInterface.OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
			return this;
		}

		/**
		 * Sets the on close button listener.
		 *
		 * @param listener the listener
		 * @return the builder
		 */
		public Builder setOnCloseButtonListener(final android.content.DialogInterface.OnClickListener listener) {
			this.onCloseButtonListener = listener;
			return this;
		}

		/**
		 * Sets the positive button.
		 *
		 * @param positiveButtonText the positive button text
		 * @param listener the listener
		 * @return the builder
		 */
		public Builder setPositiveButton(final int positiveButtonText, final DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) this.context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Sets the positive button.
		 *
		 * @param positiveButtonText the positive button text
		 * @param backgroundResId the backgroundResId
		 * @param listener the listener
		 * @return the builder
		 */
		public Builder setPositiveButton(final int positiveButtonText, final int backgroundResId,
				final DialogInterface.OnClickListener listener) {
			setPositiveButton(positiveButtonText, listener);
			this.positiveButtonBackroundResId = backgroundResId;
			return this;
		}

		/**
		 * Sets the positive button.
		 *
		 * @param positiveButtonText the positive button text
		 * @param listener the listener
		 * @return the builder
		 */
		public Builder setPositiveButton(final String positiveButtonText,
				final DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setShowProgress(final boolean showProgress) {
			this.showProgress = showProgress;
			return this;
		}

		/**
		 * Sets the sub title.
		 *
		 * @param subTitle the sub title
		 * @return the builder
		 */
		public Builder setSubTitle(final int subTitle) {
			this.subTitle = (String) this.context.getText(subTitle);
			return this;
		}

		/**
		 * Sets the sub title.
		 *
		 * @param subTitle the sub title
		 * @return the builder
		 */
		public Builder setSubTitle(final String subTitle) {
			this.subTitle = subTitle;
			return this;
		}

		/**
		 * Sets the title.
		 *
		 * @param title the title
		 * @return the builder
		 */
		public Builder setTitle(final int title) {
			this.title = (String) this.context.getText(title);
			return this;
		}

		/**
		 * Sets the title.
		 *
		 * @param title the title
		 * @return the builder
		 */
		public Builder setTitle(final String title) {
			this.title = title;
			return this;
		}

		/**
		 * Sets the title drawable.
		 *
		 * @param resID the resource id
		 */
		public void setTitleDrawable(final int resID) {
			this.titleDrawableResID = resID;
		}
	}

	// icons of the list items that have a drawable
	private final List<ImageView> listItemIcons = new ArrayList<ImageView>();

	//flag, if this dialog should show a progress
	private boolean dialogShowProgress = false;

	/**
	 * Instantiates a new custom dialog.
	 *
	 * @param context the context
	 */
	public CustomDialogDesigner(final Context context) {
		super(context);
		// A transparent window background, so only the inflated layout's own backgrounds show.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * Instantiates a new custom dialog.
	 *
	 * @param context the context
	 * @param theme the theme
	 */
	public CustomDialogDesigner(final Context context, final int theme) {
		super(context, theme);

		//transparent window background
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	public List<ImageView> getListItemIcons() {
		return this.listItemIcons;
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (this.dialogShowProgress) {
			final ImageView iv = (ImageView) findViewById(R.id.progress_bar);
			final AnimationDrawable anim = (AnimationDrawable) iv.getBackground();
			anim.start();
		}
	}

	public void setDialogShowProgress(final boolean progress) {
		this.dialogShowProgress = progress;

	}

	/**
	 * Sets the message.
	 *
	 * @param message the new message
	 */
	public void setMessage(final String message) {
		// Does nothing if the dialog has no message view. The text is set through post() so it is
		// applied on the view's UI thread.
		final TextView messageView = (TextView) findViewById(R.id.message);
		if (messageView != null) {
			messageView.post(new Runnable() {

				@Override
				public void run() {
					messageView.setText(message);

				}
			});

		}
	}

	/**
	 * Update list item.
	 *
	 * @param pos the pos
	 * @param resId the res id
	 */
	public void updateListItem(final int pos, final int resId) {
		// pos is a position among items that have icons, not among all list items. An out-of-range
		// value throws instead of being skipped.
		if (this.listItemIcons.get(pos) != null) {
			this.listItemIcons.get(pos).setImageResource(resId);
		}
	}
}
