/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.obdalor.overwatch.sounds;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.obdalor.overwatch.sounds.permission.C2D_MESSAGE";
    }
}
