/*
 * Stand-in for the hybrid engine's resource helper: looks resources up by name in the app's
 * package. WidgetOneApplication gives it the application context.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static int getResId(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static String getString(String name) {
        int id = getResId(name, "string");
        return id == 0 ? "" : sContext.getString(id);
    }

    public static int getResLayoutID(String name) {
        return getResId(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResId(name, "id");
    }

    public static int getResStyleID(String name) {
        return getResId(name, "style");
    }

    /** The password of the app's client certificate, kept by the engine; none in this stand-in. */
    public static String getCertificatePsw(Context context, String appId) {
        return "";
    }
}
