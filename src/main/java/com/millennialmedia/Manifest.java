/*
 * Defines permission name constants for cloud-to-device and ADM messages, scoped to the app's own
 * package.
 */
package com.millennialmedia;

public final class Manifest 
{
    
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.meldelix.FarmVilleTropicEscape.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.meldelix.FarmVilleTropicEscape.permission.RECEIVE_ADM_MESSAGE";
	}
}
