/*
 * Holds one mutable static int, FLAG, shared across the app and starting at zero.
 */
package com.nordatec.kssmk.util;

public final class Constants {

	public static int FLAG = 0;
}
