/*
 * Defines custom permission name strings as constants, nested in a permission class.
 */
package com.talderex.highlife;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String CONTROL_SERVICE="com.talderex.artery.CONTROL_SERVICE";

        public static final java.lang.String RECEIVE_MESSAGE="com.talderex.artery.RECEIVE_MESSAGE";
    }
}
