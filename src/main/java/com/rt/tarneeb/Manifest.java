/*
 * Holds a messaging permission name as a compile-time string constant.
 */
package com.rt.tarneeb;

public final class Manifest {
    public final static class permission {
            public static final String C2D_MESSAGE="com.rt.tarneeb.permission.C2D_MESSAGE";
    }
}
