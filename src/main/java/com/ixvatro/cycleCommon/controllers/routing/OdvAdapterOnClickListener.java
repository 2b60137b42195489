/*
 * Handles a tap on a suggestion row of an autocomplete location field. For any row whose type is
 * not header, it closes the drop-down, writes the row's full name into the field, hides the soft
 * keyboard and optionally shows the clear button. It then passes the chosen location and the field
 * to the selection handler. Header rows do nothing.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.odv.OdvView;

class OdvAdapterOnClickListener implements View.OnClickListener {

    AutoCompleteTextViewWithIcon parentView = null;
    OdvListAdapterWithFiltering adapter = null;
    private Context context;
    private OdvSelectionHandler handler;

    public OdvAdapterOnClickListener(Context context, OdvSelectionHandler handler, final AutoCompleteTextViewWithIcon view, final OdvListAdapterWithFiltering adapter) {
        this.context = context;
        this.handler = handler;
        this.parentView = view;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        OdvView view = (OdvView)v;

        Odv selectedOdv = view.getOdv();
        if(!selectedOdv.getType().equals(Odv.TYPE_HEADER)) {
            parentView.dismissDropDown();

            // Detaching the adapter while the text is set keeps that text change from starting a
            // new filter pass; the adapter is reattached right after.
            parentView.setAdapter((OdvListAdapterWithFiltering) null);
            parentView.setText(selectedOdv.getFullName());
            parentView.setSelection(parentView.getText().length());
            parentView.setAdapter(adapter);

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
            // This overrides the move to the end made above, so the cursor finally rests at the
            // start of the text.
            parentView.setSelection(0);

            if (AppConfig.getInstance().AutoCompleteTextView_ClearButton_Visible_OnFocus) {
                parentView.setClearButtonVisibility(true);
            }

            handler.onClick(selectedOdv, parentView);
        }
    }
}
