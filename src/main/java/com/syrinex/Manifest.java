/*
 * Holds the fully qualified names of two app-defined permissions as string constants.
 */
package com.syrinex;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.syrinex.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.syrinex.permission.MAPS_RECEIVE"; 
	}
}
