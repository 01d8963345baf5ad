/*
 * Holds the app-specific permission string for receiving push messages.
 */
package com.zlw;

public final class Manifest {

    public static final class permission {

        public static final String MIPUSH_RECEIVE = "com.xiezhu.zlw.permission.MIPUSH_RECEIVE";
    }
}
