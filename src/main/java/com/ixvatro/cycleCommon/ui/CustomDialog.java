/*
 * Dialog with a transparent window background, plus a nested Builder. The Builder collects a
 * title, a message or a content view, up to two buttons with listeners and optional backgrounds,
 * and a progress flag. Setters only store values and return the builder for chaining. create()
 * inflates R.layout.dialog, fills or hides each part from the stored values, and returns a new
 * dialog each time it is called. A part whose text is null is hidden, and with neither button set
 * the whole button bar is hidden.
 */
package com.ixvatro.cycleCommon.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
        // shows around the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public CustomDialog(Context context) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public static class Builder {
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;

        private DialogInterface.OnClickListener positiveButtonClickListener,
                        negativeButtonClickListener;
        
        /**
         * -1 means the layout's default button background is kept; create applies only values
         * other than -1.
         */
        private int negativeButtonBackroundResId = -1;
        private int positiveButtonBackroundResId = -1;

        private Context context;

        public Builder(Context context) {
            this.context = context;
        }
        /**
         * Public, so it can be set directly or through setShowProgress; it is read only in create,
         * to show or hide progress_bar.
         */
        public boolean showProgress = false;

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            // The cast assumes the resource text is a plain String; setTitle and the button
            // setters with a resource id make the same assumption.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }
        
        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog.
         * If a message is set, the contentView is not
         * added to the Dialog...
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }
        public Builder setContentView(int resId) {
            // Inflated with no parent; create later adds it to the content container with
            // WRAP_CONTENT in both directions.
            this.contentView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
            return this;
        }
        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText,
                        DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context
                            .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }
        public Builder setPositiveButton(int positiveButtonText,
                int positiveButtonBackroundResId,
                DialogInterface.OnClickListener listener) {
            // Reuses the two-argument setter for text and listener, then records the background
            // that create applies.
            setPositiveButton(positiveButtonText, listener);
            this.positiveButtonBackroundResId = positiveButtonBackroundResId;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         */
        public Builder setPositiveButton(String positiveButtonText,
                        DialogInterface.OnClickListener listener) {
            // A null text here hides the positive button in create even when a listener is given.
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         * @param negativeButtonText
         */
        public Builder setNegativeButton(int negativeButtonText,
                        DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context
                            .getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }
        public Builder setNegativeButton(int negativeButtonText,
                int negativeButtonBackroundResId,
                DialogInterface.OnClickListener listener) {
            // Same as the positive variant: text and listener first, then the background id.
            setNegativeButton(negativeButtonText, listener);
            this.negativeButtonBackroundResId = negativeButtonBackroundResId;
            return this;
        }
        /**
         * Set the negative button text and it's listener
         * @param negativeButtonText
         */
        public Builder setNegativeButton(String negativeButtonText,
                        DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call builds a fresh dialog themed with R.style.Dialog and a fresh layout, so
            // one builder can produce several dialogs.
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the dialog title
            if( title != null && title.length() != 0 ) {
            	((TextView) layout.findViewById(R.id.title)).setText(title);
            } else {
            	// An empty title is treated like a missing one, and the title view is removed from
            	// the layout.
            	layout.findViewById(R.id.title).setVisibility(View.GONE);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.positiveButton))
                                .setText(positiveButtonText);
                // The listener gets the dialog and BUTTON_POSITIVE; nothing here dismisses the
                // dialog, so the listener must do that if needed.
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                                    .setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                            	positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                            }
                            });
                }
                if (positiveButtonBackroundResId != -1) {
                	layout.findViewById(R.id.positiveButton).setBackgroundResource(positiveButtonBackroundResId);
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                                View.GONE);
            }

            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                                .setText(negativeButtonText);
                // Same contract as the positive button, with BUTTON_NEGATIVE.
                if (negativeButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                                    .setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                    negativeButtonClickListener.onClick(
                                                                    dialog,
                                                                    DialogInterface.BUTTON_NEGATIVE);
                                            }
                                    });
                }
                if (negativeButtonBackroundResId != -1) {
                	layout.findViewById(R.id.negativeButton).setBackgroundResource(negativeButtonBackroundResId);
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                                View.GONE);
            }
            
            // With neither button set, the bar that holds them is also removed, so no empty strip
            // remains.
            if ((positiveButtonText == null) && (negativeButtonText == null)) {
            	View buttonBar = layout.findViewById(R.id.button_bar); 
            	buttonBar.setVisibility(View.GONE);
            }
            
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content))
                                .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                                .addView(contentView, new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            
            // progress_bar may be absent from the layout, so the flag is applied only when the
            // view exists.
            View progress = layout.findViewById(R.id.progress_bar);
            if(progress != null) {
            	if(showProgress) {
                	progress.setVisibility(View.VISIBLE);
            	} else {
                	progress.setVisibility(View.GONE);
            	}
            }
            
            dialog.setContentView(layout);
            return dialog;
        }
        
        public Builder setShowProgress(boolean showProgress) {
        	this.showProgress = showProgress;
        	return this;
        }
    }
}
