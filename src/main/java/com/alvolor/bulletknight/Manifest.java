/*
 * Exposes one permission name as a constant, reachable as Manifest.permission.C2D_MESSAGE.
 */
package com.alvolor.bulletknight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alvolor.bulletknight.permission.C2D_MESSAGE";
    }
}
