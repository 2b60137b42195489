package com.ixvatro.common.util;

/**
 * Holds two values returned together from one method.
 */
public class TwoReturnValues<A, B> {

	public A firstValue;
	public B secondValue;
}
