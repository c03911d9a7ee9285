/*
 * Declares one permission-name string constant under this package's namespace.
 */
package com.ralvevo.wg;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.ralvevo.wg.permission.JPUSH_MESSAGE";
    }
}
