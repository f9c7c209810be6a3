package com.umeng.message.proguard;

/**
 * Stand-in for an obfuscated class of the Umeng push SDK (the real SDK can't be had here). The app
 * only uses it as the type a JSON reply is parsed into and never reads it, so it is empty.
 */
public class T {
}
