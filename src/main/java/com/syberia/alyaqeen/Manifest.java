/*
 * Exposes one permission name as a string constant, nested under permission.
 */
package com.syberia.alyaqeen;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.syberia.alyaqeen.alyaqeen.permission.MAPS_RECEIVE";
    }
}
