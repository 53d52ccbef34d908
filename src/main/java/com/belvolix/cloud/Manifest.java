/*
 * Groups the app's custom permission name strings as static final constants in a nested permission
 * class, so other code can refer to them by field.
 */
package com.belvolix.cloud;

public final class Manifest {
    public static final class permission {
        public static final String MESSAGE = "com.belvolix.cloud.push.permission.MESSAGE";
        public static final String C2D_MESSAGE = "com.belvolix.cloud.permission.C2D_MESSAGE";

        public static final String MIPUSH_RECEIVE = "com.belvolix.cloud.permission.MIPUSH_RECEIVE";
    }
}
