package unnamed;

import android.app.Dialog;

/**
 * onResult wird von den Listenern des HtdDialog aufgerufen.
 */
public interface OnResultListener {
    /**
     * ItemClickHandler passes the list position as both type and buttonNumber.
     */
    public void onResult(Dialog htdDialog, int type, int buttonNumber, String selectedEntry);
}
