/* Stand-in for the hybrid engine's application class (the manifest names it). */
package org.sytavik.wbpalmstar.widgetone;

import android.app.Application;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class WidgetOneApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        EUExUtil.init(this);
    }
}
