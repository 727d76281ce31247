package com.fenvito.util.preferences;

public class PreferenceDefaults
{
	/**
	 * Flags are bit values combined in a long and tested with a bitwise AND, so each must use its
	 * own bit.
	 */
	public static final long FLAG_ISARRAY = 1; // flag indicating the preference is an array of elements

	public static final long FLAG_ISSTRINGSET = (1 << 2); // flag indicating the preference is a set of strings

	public static final String DEFAULTTPUSER = "_user_";

	public static final String DEFAULTTPPASSWORD = "pass";


}
