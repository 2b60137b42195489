/*
 * Callback receiving a chosen location and the view it came from.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import android.view.View;

import com.ixvatro.efa.basic.Odv;

public interface OdvSelectionHandler {

    public void onClick(Odv odv, View source);

}
