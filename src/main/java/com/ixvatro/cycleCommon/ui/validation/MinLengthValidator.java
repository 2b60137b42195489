package com.ixvatro.cycleCommon.ui.validation;

public class MinLengthValidator implements Validator {

	int minLength=0;
	
	public MinLengthValidator( int minLength){
		this.minLength = minLength;
	}
	
	@Override
	public boolean isValid(CharSequence text) {
				// A length equal to minLength passes; null always fails.
				return text != null
						&& text.length() >= minLength;
	}

}
