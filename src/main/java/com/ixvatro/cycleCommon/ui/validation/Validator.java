/*
 * Contract for checking whether a character sequence is acceptable.
 */
package com.ixvatro.cycleCommon.ui.validation;

public interface Validator {
	
	abstract public boolean isValid(CharSequence s);
}
