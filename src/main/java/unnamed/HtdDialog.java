/*
 * Builds and shows the app's styled dialogs: animated progress dialogs, message boxes with an
 * optional icon, image and "show again" check box, PIN and login entry, date and time pickers, and
 * list menus. Every variant starts in createBaseDialog, which sets the theme, the title bar and
 * the dim amount. Most message variants then go through buildMessageDialog, which chooses a layout
 * by message length and wires the buttons. Button clicks reach the instance's onClick, which maps
 * the clicked view to a DialogInterface button constant, forwards it to clickListener and
 * dismisses when autoDismiss is set. The PIN fields, the check box and its state, and the menu and
 * date callbacks are static, so they describe only the dialog built most recently.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public class HtdDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Shared by every menu dialog. Each showContextMenu or showStringContextMenu call replaces it,
	 * and ContextMenuItemListener reads it only at click time, so a click reaches the callback of
	 * the latest menu built.
	 */
	static OnResultListener contextMenuCallback;
	/**
	 * Set by showDateTimeDialog, and each call replaces any earlier callback.
	 */
	static OnDateTimeSetListener dateCallback;

	/**
	 * Receives the button constant from onClick. It stays null when no listener is passed, and
	 * then a click on a wired button only dismisses the dialog.
	 */
	DialogInterface.OnClickListener clickListener;
	/**
	 * Filled by the builders after the layout is inflated. onClick compares the clicked view
	 * against these three references to pick BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
	 */
	Button positiveButton;
	Button negativeButton;
	Button neutralButton;
	/**
	 * These are static, so each PIN or login builder overwrites them, and the getters return the
	 * fields of the last dialog that set them, whatever instance is asked.
	 */
	private static EditText pinEdit1;
	private static EditText pinEdit2;
	private static EditText pinEdit3;
	/**
	 * onClick checks this after calling clickListener, so a listener that sets it to false keeps
	 * the dialog open for that click.
	 */
	public boolean autoDismiss = true;
	private static CheckBox showAgainCheck;
	/**
	 * Written only by onCheckedChanged and static, so its last value carries over to later dialogs
	 * until the box changes again.
	 */
	private static boolean doNotShowAgain = false;

	/**
	 * createBaseDialog passes R.style.htdDialogBlue as the theme.
	 */
	public HtdDialog(Context context, int theme) {
		super(context, theme);
		autoDismiss = true;
	}

	public static Dialog showWaitDialog(Context context) {
		return showProgressDialog(context, context.getString(R.string.msg_BitteWarten), context.getString(R.string.msg_Working));
	}

	/**
	 * A resource id of 0 or below means "none". A missing title turns the window title bar off in
	 * createBaseDialog, and a missing message falls back to R.string.msg_Working.
	 */
	public static Dialog showWorkingDialog(Context context, int titleRes, int messageRes) {
		String title = null;
		if (titleRes > 0) {
			title = context.getString(titleRes);
		}
		String message = null;
		if (messageRes > 0) {
			message = context.getString(messageRes);
		} else {
			message = context.getString(R.string.msg_Working);
		}
		return showProgressDialog(context, title, message);
	}

	/**
	 * shows a message dialog whose title is a string resource id
	 */
	public static Dialog showResourceTitleDialog(Context context, int pTitle, String pMessage, int pIconDrawable, int pButtonRes1,
			android.content.DialogInterface.OnClickListener pOnClickListener, boolean pCancellable) {
		return showMessageDialog(context, context.getString(pTitle), pMessage, pIconDrawable, pButtonRes1, pOnClickListener, pCancellable);
	}

	/**
	 * shows a dialog with the default info icon, uses resource ids for title and button
	 */
	public static Dialog showIconDialog(Context context, int pTitle, String pMessage, int pButtonRes1, android.content.DialogInterface.OnClickListener pOnClickListener,
			boolean pCancellable) {
		return showResourceTitleDialog(context, pTitle, pMessage, android.R.drawable.ic_dialog_info, pButtonRes1, pOnClickListener, pCancellable);
	}

	/**
	 * Builds and shows a dialog only while HTDActivity.isActive is true. Otherwise it returns
	 * null, so callers must check for null before they dismiss. setCancelable(false) keeps the
	 * back key from closing it, so code has to dismiss it.
	 */
	public static Dialog showProgressDialog(final Context context, String pTitle, String pMessage) {

		Dialog dialog = null;

		if (HTDActivity.isActive) {
			dialog = createBaseDialog(context, pTitle, R.layout.htd_progress_dialog_blue);
			dialog.setCancelable(false);

			TextView t1 = (TextView) dialog.findViewById(R.id.htd_progress_dialog_text);
			t1.setText(pMessage);

			// The animation from R.anim.htd_progress_dialog_animation runs on this image view and
			// stays on it for as long as the dialog lives.
			ImageView image = (ImageView) dialog.findViewById(R.id.htd_progress_dialog_image);

			// Get the animation
			Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.htd_progress_dialog_animation);
			image.startAnimation(hyperspaceJumpAnimation);


			dialog.show();

		}

		return dialog;
	}

	public static Dialog showMessageDialog(Context context, String pTitle, String pMessage, int pIconDrawable, int pButtonRes1,
			android.content.DialogInterface.OnClickListener pOnClickListener, boolean pCancellable) {
		// No preference key is passed on this path, so buildMessageDialog never returns null here
		// and show() is safe to call without a check.
		HtdDialog dialog = createMessageDialog(context, pTitle, pMessage, pIconDrawable, pButtonRes1, pOnClickListener, pCancellable);
		dialog.show();
		return dialog;
	}

	/**
	 * Dialog, der ausgeblendet werden kann und in diesem Fall nicht mehr gezeigt wird - return null.
	 */
	public static Dialog showMessageDialogOnce(Context context, String pTitle, String pMessage, int pIconDrawable, int pButtonRes1, DialogInterface.OnClickListener pOnClickListener, boolean pCancellable,
			String pPrefsKey) {

		// An image resource of 0 keeps the large image hidden, because buildMessageDialog sets it
		// only for positive ids.
		return showMessageDialogWithImage(context, pTitle, pMessage, pIconDrawable, pButtonRes1, pOnClickListener, pCancellable, pPrefsKey, 0);

	}

	public static Dialog showMessageDialogWithImage(Context context, String pTitle, String pMessage, int pIconDrawable, int pButtonRes1, DialogInterface.OnClickListener pOnClickListener, boolean pCancellable,
			String pPrefsKey, int pImageRes) {

		// Returns null without showing anything when pPrefsKey is already stored as true in the
		// preferences from GlobalUtil.getPrefs. Callers therefore have to handle a null dialog.
		Dialog dialog = buildMessageDialog(context, pTitle, pMessage, pIconDrawable, pButtonRes1, pOnClickListener, pCancellable, pPrefsKey, pImageRes);

		if (dialog != null) {
			dialog.show();
		}

		return dialog;

	}

	/**
	 * Use this method when we have 2 button ok and cancel
	 */
	public static HtdDialog showConfirmCancelDialog(Context context, int pTitle, int pMessage, int pNegativeBtnText, DialogInterface.OnClickListener pOnClickListener, boolean pCancellable) {
		// The message goes through buildMessageDialog with the info icon and the OK label on the
		// first button.
		HtdDialog dialog = createMessageDialog(context, context.getString(pTitle), context.getString(pMessage), R.drawable.ic_info_2, R.string.polish_command_ok, pOnClickListener, pCancellable);
		// buildMessageDialog shows button 2 only when pCancellable is true. Here it is forced
		// visible with the cancel label and wired to this dialog. Since negativeButton already
		// refers to this view, onClick reports BUTTON_NEGATIVE for it.
		Button btn2 = (Button) dialog.findViewById(R.id.dialog_button2);
		btn2.setText(R.string.polish_command_cancel);
		btn2.setVisibility(View.VISIBLE);
		btn2.setOnClickListener(dialog);
		dialog.show();
		return dialog;
	}

	public static HtdDialog showPinEntryDialog(Context context, DialogInterface.OnClickListener pOnClickListener, boolean pCancellable) {
		// An icon id of -1 hides the icon. The dialog is shown only after the PIN field below is
		// set up.
		HtdDialog dialog = createMessageDialog(context, context.getString(R.string.enter_pin_dialog_title), context.getString(R.string.pin_expl), -1, R.string.polish_command_ok,
				pOnClickListener, pCancellable);

		pinEdit2 = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_2);
		pinEdit2.setVisibility(View.VISIBLE);
		// The PIN field takes digits with password masking and is capped at six characters. Its
		// text is read through getPinEdit2.
		pinEdit2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		pinEdit2.setTransformationMethod(new PasswordTransformationMethod());
		pinEdit2.setHint(R.string.lbl_PIN);
		limitTextLength(pinEdit2, 6);
		dialog.show();
		return dialog;
	}

	public static HtdDialog showLoginDialog(Context context, DialogInterface.OnClickListener pOnClickListener, boolean pCancellable, boolean directCallOption) {
		int dialogLayout = R.layout.htd_dialog_blue_login_pin;

		// directCallOption only swaps in the layout variant with direct call. The wiring below is
		// the same for both layouts.
		if (directCallOption)
			dialogLayout = R.layout.htd_dialog_blue_login_pin_direct;

		// An empty title removes the window title bar, and the layout's own title TextView shows
		// the login caption instead.
		HtdDialog dialog = createBaseDialog(context, "", dialogLayout);

		TextView titleTV = (TextView) dialog.findViewById(R.id.htd_dialog_title);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText(context.getString(R.string.menu_Login_Reg));

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// findViewById returns null for an id the inflated layout lacks, which is why each button
		// is checked for null before it is wired.
		dialog.positiveButton = (Button) dialog.findViewById(R.id.dialog_button1);
		dialog.negativeButton = (Button) dialog.findViewById(R.id.dialog_button2);
		dialog.neutralButton = (Button) dialog.findViewById(R.id.dialog_button3);

		pinEdit1 = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_1);
		// The first field takes a phone number, and the second field takes the numeric, masked
		// PIN. Neither field gets a length cap here, unlike the PIN dialogs.
		pinEdit1.setInputType(InputType.TYPE_CLASS_PHONE);


		pinEdit2 = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_2);
		pinEdit2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		pinEdit2.setTransformationMethod(new PasswordTransformationMethod());

		// Every button that exists gets this dialog as its click handler, even when no listener is
		// passed, so any button at least dismisses the dialog while autoDismiss is true.
		if (dialog.positiveButton != null) {
			dialog.positiveButton.setOnClickListener(dialog);
		}
		if (dialog.negativeButton != null) {
			dialog.negativeButton.setOnClickListener(dialog);
		}
		if (dialog.neutralButton != null) {
			dialog.neutralButton.setOnClickListener(dialog);
		}

		// With a listener, the visible buttons are set to the same handler again. What changes the
		// behaviour is storing clickListener, which onClick calls.
		if (pOnClickListener != null) {
			dialog.clickListener = pOnClickListener;
			if (dialog.positiveButton != null && dialog.positiveButton.getVisibility() == View.VISIBLE) {
				dialog.positiveButton.setOnClickListener(dialog);
			}
			if (dialog.negativeButton != null && dialog.negativeButton.getVisibility() == View.VISIBLE) {
				dialog.negativeButton.setOnClickListener(dialog);
			}
			if (dialog.neutralButton != null && dialog.neutralButton.getVisibility() == View.VISIBLE) {
				dialog.neutralButton.setOnClickListener(dialog);
			}
		}
		// The extra explanation view starts hidden and becomes visible only when MetaDataReader
		// reads showExtRegisterInfo as true. A layout without this view skips the step.
		View view = dialog.findViewById(R.id.login_expl_ext);
		if (view != null) {
			MetaDataReader mdr = new MetaDataReader(context);
			view.setVisibility(View.GONE);
			if (mdr.readBoolean("showExtRegisterInfo"))
				view.setVisibility(View.VISIBLE);
		}

		dialog.show();
		return dialog;
	}

	// erzeugt einen Dialograhmen mit der gewählten Layout-Datei. Ist pTitle gesetzt, wird er als Titel verwendet, andernfalls wird die Titelleiste abgestellt.
	private static HtdDialog createBaseDialog(Context context, String pTitle, int pResId) {
		HtdDialog dialog = new HtdDialog(context, R.style.htdDialogBlue);
		// requestWindowFeature must run before setContentView, otherwise Android throws. That is
		// why the title decision comes first.
		if (StringUtils.isNotEmpty(pTitle)) {
			dialog.setTitle(pTitle);
		} else {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.setContentView(pResId);
		// A dimAmount of 0.1 gives only a light shade behind the dialog. setAttributes is what
		// makes the window apply the changed value.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.dimAmount = 0.1f;
		dialog.getWindow().setAttributes(params);

		return dialog;
	}

	private static HtdDialog createMessageDialog(Context context, String title, CharSequence message, int pDrawableResId, int pButtonRes1,
			android.content.DialogInterface.OnClickListener pOnClickListener, boolean pCancellable) {
		// Passing no preference key means the result is never null, so callers of this method call
		// show() directly.
		return buildMessageDialog(context, title, message, pDrawableResId, pButtonRes1, pOnClickListener, pCancellable, null, 0);
	}

	private static HtdDialog buildMessageDialog(Context context, String title, CharSequence message, int pDrawableResId, int pButtonRes1,
			android.content.DialogInterface.OnClickListener pOnClickListener, boolean pCancellable, String pPrefsKey, int pImageRes) {

		// Messages longer than 256 characters use the scrolling layout. For example, a
		// 300-character text gets htd_dialog_blue_scroll, while one of exactly 256 characters gets
		// htd_dialog_blue. message.length() is read first, so a null message throws here.
		int id = -1;
		if (message.length() > 256) {
			id = R.layout.htd_dialog_blue_scroll;
		} else {
			id = R.layout.htd_dialog_blue;
		}

		// The title is passed as empty so the window title bar is removed, and it is placed in the
		// layout's title TextView below.
		HtdDialog dialog = createBaseDialog(context, "", id);

		// pCancellable controls three things: cancelling by back key, cancelling by touch outside,
		// and the cancel button set up further down.
		dialog.setCancelable(pCancellable);
		dialog.setCanceledOnTouchOutside(pCancellable);

		TextView titleTV = (TextView) dialog.findViewById(R.id.htd_dialog_title);
		TextView textView = (TextView) dialog.findViewById(R.id.htd_dialog_text_1);
		ImageView imageView = (ImageView) dialog.findViewById(R.id.htd_dialog_image);

		// The title view is hidden unless the title is non-empty, so a null or empty title leaves
		// no blank row.
		titleTV.setVisibility(View.GONE);
		if (StringUtils.isNotEmpty(title)) {
			titleTV.setText(title);
			titleTV.setVisibility(View.VISIBLE);
		}



		textView.setText(message);
		// The large image is set and shown only for a positive resource id. With 0 it keeps
		// whatever visibility the layout gives it.
		if (pImageRes > 0) {
			ImageView imageView2 = (ImageView) dialog.findViewById(R.id.htd_dialog_largeimage);
			imageView2.setImageResource(pImageRes);
			imageView2.setVisibility(View.VISIBLE);
		}
		// The icon needs a positive id and a message shorter than 800 characters. For example, an
		// 850-character text hides the icon even when an id is given, and an id of -1 always hides
		// it.
		if (pDrawableResId > 0) {
			if (message.length() < 800) {
				imageView.setImageResource(pDrawableResId);
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}

		} else {
			imageView.setVisibility(View.GONE);
		}

		dialog.positiveButton = (Button) dialog.findViewById(R.id.dialog_button1);
		// A pButtonRes1 of 0 or below hides the positive button. The wiring below then skips it
		// because it is not visible.
		if (pButtonRes1 > 0) {
			dialog.positiveButton.setVisibility(View.VISIBLE);
			dialog.positiveButton.setText(pButtonRes1);
		} else {
			dialog.positiveButton.setVisibility(View.GONE);
		}

		// The negative button appears only on cancellable dialogs, and it always carries the
		// cancel label.
		int negativeBtnTextId = -1;
		if (pCancellable) {
			negativeBtnTextId = R.string.polish_command_cancel;
		}

		dialog.negativeButton = (Button) dialog.findViewById(R.id.dialog_button2);
		if (negativeBtnTextId > 0) {
			dialog.negativeButton.setVisibility(View.VISIBLE);
			dialog.negativeButton.setText(negativeBtnTextId);
		} else {
			dialog.negativeButton.setVisibility(View.GONE);
		}

		// Only buttons that are visible at this point get this dialog as their click handler.
		// Without a listener, no button receives a handler here.
		if (pOnClickListener != null) {
			dialog.clickListener = pOnClickListener;
			if (dialog.positiveButton.getVisibility() == View.VISIBLE) {
				dialog.positiveButton.setOnClickListener(dialog);
			}
			if (dialog.negativeButton.getVisibility() == View.VISIBLE) {
				dialog.negativeButton.setOnClickListener(dialog);
			}
		}

		// With a preference key, a stored true discards the built dialog, and the method returns
		// null instead.
		if (pPrefsKey != null && pPrefsKey != "") {
			// check if dialog should not be
			// shown

			SharedPreferences prefs = GlobalUtil.getPrefs(context);
			boolean dialogAlreadyClicked = prefs.getBoolean(pPrefsKey, false);
			if (dialogAlreadyClicked) {
				dialog = null;
			} else {
				// The check box is stored in the static showAgainCheck, and this dialog listens to
				// it, so doNotShowAgain follows the tick. The key is only read in this method.
				showAgainCheck = (CheckBox) dialog.findViewById(R.id.htd_dialog_chk_ShowFuthermore);
				showAgainCheck.setVisibility(View.VISIBLE);
				showAgainCheck.setOnCheckedChangeListener(dialog);

				// position checkbox
				float scale = context.getResources().getDisplayMetrics().density;
				int dpAsPixels = (int) (10 * scale + 0.5f);
				// The extra 10 dp is added to the left padding the box already has, and the other
				// three sides stay unchanged.
				showAgainCheck.setPadding(dpAsPixels + showAgainCheck.getPaddingLeft(), showAgainCheck.getPaddingTop(), showAgainCheck.getPaddingRight(), showAgainCheck.getPaddingBottom());
			}
		}
		return dialog;
	}

	/**
	 * Dialog to choose date and time
	 * 
	 * @return dialog
	 */
	@SuppressWarnings("rawtypes")
	public static HtdDialog showDateTimeDialog(Context pContext, String title, String message, boolean[] withDate, boolean[] withTime, Calendar pCal, Calendar pLimitCal, boolean withNegativeButton,
			OnDateTimeSetListener callback) {
		// Unlike the message builders, this method returns the dialog without calling show(), so
		// the caller must show it.
		HtdDialog dialog = HtdDialog.createBaseDialog(pContext, title, R.layout.htd_dialog_datepick);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		TextView titleTV = (TextView) dialog.findViewById(R.id.htd_dialog_title);
		TextView messageTV = (TextView) dialog.findViewById(R.id.htd_dialog_msg);
		DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datepick_htd1);
		TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timepick_htd1);
		// The time picker always uses 24-hour mode, whatever the device setting.
		timePicker.setIs24HourView(true);
		Calendar cal;
		// A null pCal starts both pickers at the current time. A given pCal is only read and not
		// changed here.
		if (pCal == null) {
			cal = Calendar.getInstance();
		} else {
			cal = pCal;
		}
		// DatePicker takes 0-based months, like Calendar.MONTH, so the month passes through
		// unchanged.
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		if (title == null || title.length() == 0) {
			titleTV.setVisibility(View.GONE);
		} else {
			titleTV.setVisibility(View.VISIBLE);
			titleTV.setText(title);
		}
		if (message == null || message.length() == 0) {
			messageTV.setVisibility(View.GONE);
		} else {
			messageTV.setVisibility(View.VISIBLE);
			messageTV.setText(message);
		}
		// withDate is read as {year, month, day}. A null array, or one with all three false, hides
		// the whole picker. An array whose length is not 3 leaves the picker fully shown.
		// Otherwise only the parts marked false are hidden.
		if (withDate == null) {
			datePicker.setVisibility(View.GONE);
		} else if (withDate.length == 3) {
			if (!withDate[0] && !withDate[1] && !withDate[2]) {
				datePicker.setVisibility(View.GONE);
			} else {
				// hide the single pickers via reflection
				try {
					// The year, month and day sub-pickers are private DatePicker fields found by
					// name through reflection. When the runtime class has no field of that name,
					// nothing matches and every part stays visible. Reflection exceptions are
					// caught and ignored, with the same result.
					for (Field f : datePicker.getClass().getDeclaredFields()) {
						if (f.getName().equals("mYearPicker") && !withDate[0]) {
							f.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = f.get(datePicker);
							((View) dayPicker).setVisibility(View.GONE);
						} else if (f.getName().equals("mMonthPicker") && !withDate[1]) {
							f.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = f.get(datePicker);
							((View) dayPicker).setVisibility(View.GONE);
						} else if (f.getName().equals("mDayPicker") && !withDate[2]) {
							f.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = f.get(datePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
		// withTime follows the same rules as withDate. Only hour and minute sub-pickers are looked
		// up, so withTime[2] counts only in the all-false test that hides the whole picker.
		if (withTime == null) {
			timePicker.setVisibility(View.GONE);
		} else if (withTime.length == 3) {
			if (!withTime[0] && !withTime[1] && !withTime[2]) {
				timePicker.setVisibility(View.GONE);
			} else {
				try {
					for (Field f : timePicker.getClass().getDeclaredFields()) {
						if (f.getName().equals("mHourPicker") && !withTime[0]) {
							f.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = f.get(timePicker);
							((View) dayPicker).setVisibility(View.GONE);
						} else if (f.getName().equals("mMinutePicker") && !withTime[1]) {
							f.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = f.get(timePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
		// Both buttons get their own listeners instead of this dialog, so onClick, clickListener
		// and autoDismiss play no part in the date dialog. The confirm listener gets the callback
		// directly.
		dialog.positiveButton = (Button) dialog.findViewById(R.id.dialog_button1);
		dialog.positiveButton.setOnClickListener(new DateTimeConfirmListener(dialog, callback));
		dialog.negativeButton = (Button) dialog.findViewById(R.id.dialog_button2);
		// The negative button stays wired to DateTimeResetListener even when it is hidden.
		dialog.negativeButton.setVisibility(withNegativeButton ? View.VISIBLE : View.GONE);
		dialog.negativeButton.setOnClickListener(new DateTimeResetListener(dialog));
		HtdDialog.dateCallback = callback;
		return dialog;
	}

	@SuppressWarnings("rawtypes")
	public static HtdDialog showVectorContextMenu(Context pContext, Vector menuItems, Vector disabledItems, String pTitle, OnResultListener pCallback) {
		// Each element of menuItems is unboxed as an Integer string resource id, so any other type
		// throws ClassCastException. The disabled array passed on holds only zeros.
		int[] pDisabledItems = new int[menuItems.size()];
		int[] pItems = new int[menuItems.size()];
		int i = 0;
		for (Object j : menuItems) {
			pItems[i] = (Integer) j;
			pDisabledItems[i] = 0;
			i++;
		}
		return showContextMenu(pContext, pItems, pDisabledItems, pTitle, pCallback);
	}

	public static HtdDialog showContextMenu(Context pContext, int[] pItems, int[] disabledItems, String pTitle, OnResultListener pCallback) {
		// The window title is the fixed text "Auswahl". pTitle goes into the info line above the
		// list and is hidden when it is null or empty. Like the other menu builder, this returns
		// the dialog without showing it.
		HtdDialog dialog = createBaseDialog(pContext, "Auswahl", R.layout.htd_dialog_contextmenu);
		dialog.setCanceledOnTouchOutside(true);
		TextView titleTV = (TextView) dialog.findViewById(R.id.contextmenu_info);
		if (pTitle == null || pTitle.length() == 0) {
			titleTV.setVisibility(View.GONE);
		} else {
			titleTV.setVisibility(View.VISIBLE);
			titleTV.setText(pTitle);
		}
		ListView listView = (ListView) dialog.findViewById(R.id.lv_contextmenu);

		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < pItems.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// getText resolves each id, so every entry must be a valid string resource, or getText
			// throws Resources.NotFoundException.
			map.put("title", pContext.getText(pItems[i]));
			listItems.add(map);
		}
		listView.setAdapter(new SimpleAdapter(pContext, listItems, R.layout.item_contextmenu, new String[] { "title" }, new int[] { R.id.txt_title }));
		// The listener keeps pItems, so a click reports the resource id of the row along with its
		// position. The two line up because the rows are built in array order.
		listView.setOnItemClickListener(new ContextMenuItemListener(dialog, pItems));
		contextMenuCallback = pCallback;
		return dialog;
	}

	public static HtdDialog showStringContextMenu(Context pContext, String[] pItems, int[] disabledItems, String pTitle, OnResultListener pCallback) {
		// Builds the same menu as showContextMenu, but the rows hold the strings as given.
		HtdDialog dialog = createBaseDialog(pContext, "Auswahl", R.layout.htd_dialog_contextmenu);
		dialog.setCanceledOnTouchOutside(true);
		TextView titleTV = (TextView) dialog.findViewById(R.id.contextmenu_info);
		if (pTitle == null || pTitle.length() == 0) {
			titleTV.setVisibility(View.GONE);
		} else {
			titleTV.setVisibility(View.VISIBLE);
			titleTV.setText(pTitle);
		}
		ListView listView = (ListView) dialog.findViewById(R.id.lv_contextmenu);
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		for (String i : pItems) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", i);
			listItems.add(map);
		}
		listView.setAdapter(new SimpleAdapter(pContext, listItems, R.layout.item_contextmenu, new String[] { "title" }, new int[] { R.id.txt_title }));
		// Clicks go to ItemClickHandler with the string array instead of to
		// ContextMenuItemListener.
		listView.setOnItemClickListener(new ItemClickHandler(dialog, pItems));
		// Replaces the callback that any earlier open menu would use.
		contextMenuCallback = pCallback;
		return dialog;
	}

	/**
	 * Beschränkt ein Eingabefeld auf eine bestimmte Anzahl von Zeichen.
	 */
	private static void limitTextLength(TextView pEdit, int maxLength) {
		// setFilters replaces any filters already on the field, so this length cap becomes its
		// only filter.
		pEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

	};

	/**
	 * shows a dialog with the default info icon, uses resource ids for title, message and button
	 */
	public static Dialog showIconTitleDialog(Context context, int pTitle, int pMessage, int pButtonRes1, android.content.DialogInterface.OnClickListener pOnClickListener, boolean pCancellable) {
		return showResourceTitleDialog(context, pTitle, context.getString(pMessage), android.R.drawable.ic_dialog_info, pButtonRes1, pOnClickListener, pCancellable);
	}

	public static HtdDialog showChangePinDialog(Context context, DialogInterface.OnClickListener onClickListener, boolean pCancellable) {
		// There is no icon, and OK is the positive button. The three fields below hold the old
		// PIN, the new PIN and its repeat, each numeric, masked by a PasswordTransformationMethod
		// and capped at six characters.
		HtdDialog dialog = HtdDialog.createMessageDialog(context, context.getString(R.string.menu_PinAendern), (CharSequence) context.getString(R.string.hint_PIN_aendern), -1,
				R.string.polish_command_ok, onClickListener, pCancellable);

		pinEdit1 = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_1);
		pinEdit1.setVisibility(View.VISIBLE);
		pinEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		pinEdit1.setTransformationMethod(new PasswordTransformationMethod());
		pinEdit1.setHint(R.string.lbl_AltePIN);
		limitTextLength(pinEdit1, 6);

		pinEdit2 = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_2);
		pinEdit2.setVisibility(View.VISIBLE);
		pinEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);

		pinEdit2.setTransformationMethod(new PasswordTransformationMethod());
		pinEdit2.setHint(R.string.lbl_NeuePIN);
		limitTextLength(pinEdit2, 6);

		pinEdit3 = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_3);
		pinEdit3.setVisibility(View.VISIBLE);
		pinEdit3.setInputType(InputType.TYPE_CLASS_NUMBER);
		pinEdit3.setTransformationMethod(new PasswordTransformationMethod());
		pinEdit3.setHint(R.string.lbl_NeuePIN2);
		limitTextLength(pinEdit3, 6);

		// Button 2 is forced visible as cancel, as in showConfirmCancelDialog, so it works even
		// when pCancellable is false.
		Button btn2 = (Button) dialog.findViewById(R.id.dialog_button2);
		btn2.setVisibility(View.VISIBLE);
		btn2.setText(R.string.polish_command_cancel);
		btn2.setOnClickListener(dialog);

		dialog.show();
		return dialog;
	}

	public static void showBuyInfoDialog(Context context) {
		MetaDataReader mdr = new MetaDataReader(context);
		// Shows nothing unless MetaDataReader reads showDialogTextBeforeBuyFromInfo as true. A
		// non-empty tariff note comes first, followed by a newline, then the favourites hint. For
		// example, the note "X" gives "X\n" plus the hint, and an empty note gives the hint alone.
		if (mdr.readBoolean("showDialogTextBeforeBuyFromInfo")) {
			TariffStore tSpeicher = TariffStore.getInstance(context);
			String msg = tSpeicher.getNoteText();
			if (msg.length() != 0)
				msg += "\n";
			msg += context.getString(R.string.hint_favoriten);

			// This dialog can't be cancelled, and it is skipped once DO_NOT_SHOW_VBA_SOFORT is
			// stored as true. The result of showMessageDialogOnce, which may be null, is not kept.
			showMessageDialogOnce(context, context.getString(R.string.title_Informations), msg, R.drawable.ic_info_2, R.string.polish_command_ok, new VbaDontShowListener(context), false,
					"DO_NOT_SHOW_VBA_SOFORT");

			return;
		}

	}

	public static HtdDialog showSavePinDialog(Context context, DialogInterface.OnClickListener onClickListener, boolean pCancellable) {
		HtdDialog dialog = HtdDialog.createMessageDialog(context, context.getString(R.string.menu_PinSpeichern), (CharSequence) context.getString(R.string.hint_PIN_speichern), -1,
				R.string.polish_command_ok, onClickListener, pCancellable);

		// Only the first field is shown: numeric, masked, and capped at six characters. It is
		// reached through getPinEdit1.
		pinEdit1 = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_1);
		pinEdit1.setVisibility(View.VISIBLE);
		pinEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		pinEdit1.setTransformationMethod(new PasswordTransformationMethod());
		pinEdit1.setHint(R.string.lbl_PIN);
		limitTextLength(pinEdit1, 6);


		dialog.show();
		return dialog;
	}

	public static HtdDialog showSavePinExitDialog(Context context, DialogInterface.OnClickListener onClickListener, boolean pCancellable) {

		String message = context.getString(R.string.msg_PinSpeichernBeenden);
		// A plain message dialog that uses the save-PIN title, with no icon and no input field.
		HtdDialog dialog = HtdDialog.createMessageDialog(context, context.getString(R.string.menu_PinSpeichern), (CharSequence) message, -1,
				R.string.polish_command_ok, onClickListener, pCancellable);

		dialog.show();
		return dialog;
	}

	/**
	 * These getters return the static fields, so they give the fields of the last PIN or login
	 * dialog built, not necessarily this instance's.
	 */
	public EditText getPinEdit1() {
		return pinEdit1;
	}

	public EditText getPinEdit2() {
		return pinEdit2;
	}

	public EditText getPinEdit3() {
		return pinEdit3;
	}

	/**
	 * Stays true until a "show again" check box is ticked in any dialog.
	 */
	public boolean isShowAgain() {
		return !doNotShowAgain;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads the static check box rather than isChecked, so it reflects the box from the most
		// recent buildMessageDialog call that had a preference key.
		doNotShowAgain = showAgainCheck.isChecked();
	}

	@Override
	public void onClick(View v) {
		// clickListener runs before the dismiss below, so it can still read the PIN fields, and it
		// can clear autoDismiss to keep the dialog open. A view that matches none of the three
		// buttons sends no callback but still dismisses.
		if (clickListener != null) {
			if (v == positiveButton) {
				clickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			} else if (v == negativeButton) {
				clickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			} else if (v == neutralButton) {
				clickListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
			}
		}
		if (autoDismiss) {
			this.dismiss();
		}

	}

}
