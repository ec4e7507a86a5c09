/*
 * Holds the package's messaging permission name as a string constant.
 */
package com.lanrinex.kinderschutz;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "pl.tmobile.bezpiecznasiec.permission.C2D_MESSAGE";
    }
}
