/*
 * Holds the app's custom permission names as string constants in a nested permission class, each
 * prefixed with the package name.
 */
package com.gartalix.FidelFleet;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.gartalix.FidelFleet.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.gartalix.FidelFleet.permission.MAPS_RECEIVE";
    }
}
