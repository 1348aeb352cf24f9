/*
 * Holds one permission name string as a constant for other code to reference.
 */
package com.syvato;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.syvato.permission.C2D_MESSAGE";
    }
}
