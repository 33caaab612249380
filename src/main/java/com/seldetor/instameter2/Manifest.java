/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.seldetor.instameter2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.seldetor.instameter.permission.C2D_MESSAGE";
    }
}
