/*
 * Exposes two custom permission names as string constants, each prefixed with the app's package
 * name.
 */
package com.meldelix.FarmVilleTropicEscape;

public final class Manifest {
    /**
     * Referenced as Manifest.permission.NAME by callers.
     */
    public static final class permission {
        public final static String C2D_MESSAGE="com.meldelix.FarmVilleTropicEscape.permission.C2D_MESSAGE";
        public final static String RECEIVE_ADM_MESSAGE="com.meldelix.FarmVilleTropicEscape.permission.RECEIVE_ADM_MESSAGE";
    }
}
