/*
 * Holds the app's C2D and ADM message permission names as string constants.
 */
package com.mopub.mobileads.vungle;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.meldelix.FarmVilleTropicEscape.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.meldelix.FarmVilleTropicEscape.permission.RECEIVE_ADM_MESSAGE";
	}
}
