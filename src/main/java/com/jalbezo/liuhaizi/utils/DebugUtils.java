/*
 * Each method has an empty body, so calls to msg, d and e do nothing.
 */
package com.jalbezo.liuhaizi.utils;

public class DebugUtils {

    public static void msg( String msg ) {
    }

    public static void d(Class<?> classz, Object msg) {
    }

    public static void e(Class<?> classz, Object msg) {
    }

    public static void d(String tagName, Object msg) {
    }
}
