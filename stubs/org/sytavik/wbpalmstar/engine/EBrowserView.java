/*
 * Stand-in for the hybrid engine's browser view: it holds the widget it shows and collects the
 * scripts the plug-ins hand to it, so a run can print them.
 */
package org.sytavik.wbpalmstar.engine;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EBrowserView {

    private final WWidgetData widget;
    private final Object browserWindow = new Object();
    public final List<String> scripts = new ArrayList<String>();

    public EBrowserView(WWidgetData widget) {
        this.widget = widget;
    }

    public WWidgetData getCurrentWidget() {
        return widget;
    }

    /** The window that shows this view; non-null while it is open. */
    public Object getBrowserWindow() {
        return browserWindow;
    }

    public synchronized void addScript(String js) {
        scripts.add(js);
    }
}
