/*
 * Holds a custom permission's name as a string constant for use in code.
 */
package com.telvator.lifelinesilentnight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tordazo.lifelinesilentnight.goog.permission.C2D_MESSAGE";
    }
}
