/* Stand-in for the hybrid engine's debug switch. */
package org.sytavik.wbpalmstar.base;

public class BDebug {
    public static boolean DEBUG = false;
}
