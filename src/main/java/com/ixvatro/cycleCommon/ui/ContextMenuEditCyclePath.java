/*
 * Callback with a single method that receives a cycle path id on click.
 */
package com.ixvatro.cycleCommon.ui;

public interface ContextMenuEditCyclePath {
	
    public void onClicked(long id_cycle_path);
    
}
