/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package net.zenrevia.ripdialer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.zenrevia.ripdialer.permission.C2D_MESSAGE";
    }
}
