/*
 * Declares two permission name constants, grouped in a nested class, for code that needs these
 * permission strings.
 */
package com.meldelix.TropicThunderDev;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.meldelix.FarmVilleTropicEscape.permission.C2D_MESSAGE";

        public static final String RECEIVE_ADM_MESSAGE = "com.meldelix.FarmVilleTropicEscape.permission.RECEIVE_ADM_MESSAGE";
    }
}
