/*
 * Custom permission name constant, nested under a permission holder class.
 */
package com.draroro.protocols;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.draroro.protocols.C2D_MESSAGE";
    }
}
