/*
 * Holds one string constant: the fully qualified class name of the ME3x driver class.
 */
package com.zendevex.lib;

public final class C {
    public static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
}
