/*
 * Exposes the app's custom permission names as string constants in a nested class, so code can
 * name them without repeating the literals.
 */
package com.meldelix.FarmVilleTropicEscape.resources;

/** Permission names defined in AndroidManifest.xml. */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.meldelix.FarmVilleTropicEscape.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.meldelix.FarmVilleTropicEscape.permission.RECEIVE_ADM_MESSAGE";
    }

}
