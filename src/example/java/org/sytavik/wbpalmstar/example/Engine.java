/*
 * Hosts plug-in classes inside Robolectric and turns each line of a calls file into plug-in calls,
 * listener events or simulated device input, then reports the side effects as text lines. The
 * constructor grants the manifest's permissions, calls each loaded class's static application and
 * activity hooks, fills the main widget data and creates the plug-ins and the listener. run
 * dispatches one line, then settle advances the main looper and real time until no new output
 * appears. Each step ends in collect, which moves started services and activities, scripts,
 * toasts, dialogs, server requests, process kills and logs into the shared out list.
 */
package org.sytavik.wbpalmstar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EngineEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.standin.ServerStandIn;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

import com.sytavik.dhcity.MyAutoCompleteTextView;

/**
 * Does the hybrid engine's part, and no more, inside Robolectric: starts the application and an
 * activity, loads the plug-ins by their script names, passes on calls, engine events and device
 * events, runs the services the code starts, and reports what came back.
 */
public class Engine {

    /** Script names and the classes the engine loads for them; a class that is absent is skipped. */
    static final String[][] PLUGINS = {
            {"uexLocating", "com.obradex.gps.enter.EUExLocating"},
            {"uexTalkingData", "com.obradex.EUExTalkingData"},
            {"uexYBXPrinter", "com.obradex.ybxprinter.EUExYBXPrinter"},
            {"uexEMM", "org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM"},
    };
    static final String LISTENER = "org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener";

    public final Application app;
    public final Activity activity;
    /**
     * Filled in by the constructor before any plug-in is created; "main" in a call's words
     * resolves to this same object.
     */
    public final WWidgetData widget = new WWidgetData();
    public final EBrowserView view = new EBrowserView(widget);
    /**
     * Keeps PLUGINS order and holds only the classes that loaded, so the printed key set lists the
     * plug-ins actually present in table order.
     */
    public final Map<String, EUExBase> plugins = new LinkedHashMap<String, EUExBase>();
    public EngineEventListener listener;
    /** What came back while the engine started. */
    public final List<String> started = new ArrayList<String>();
    /**
     * One controller per service class name, reused for later start requests until that service
     * has stopped itself.
     */
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Lines waiting to be reported; run and the constructor hand them out and clear the list.
     */
    private final List<String> out = new ArrayList<String>();
    /**
     * The first five count how many entries of each corresponding list were already reported, so
     * collect emits only the new tail; startId numbers startCommand calls across all services,
     * starting at 1.
     */
    private int scripts, toasts, dialogs, logs, served, startId;

    public Engine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Grants every permission the manifest requests, so the plug-ins' permission checks pass.
        shadowOf(app).grantPermissions(permissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Holds one entry per PLUGINS row, null for an absent class, so index i still matches
        // PLUGINS[i] in the loop below.
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String[] plugin : PLUGINS) {
            classes.add(load(plugin[1]));
        }
        // Application hooks run before the activity exists and activity hooks right after it is
        // set up, in the same order as a real start.
        callStatic(classes, "onApplicationCreate", app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        callStatic(classes, "onActivityCreate", activity);
        widget.m_appId = "11210956";
        widget.m_wgtType = 0;
        widget.m_ver = "1.0";
        // Always ends in "/", for example <filesDir>/widget/.
        widget.m_widgetPath = new File(app.getFilesDir(), "widget").getPath() + "/";
        for (int i = 0; i < PLUGINS.length; i++) {
            if (classes.get(i) != null) {
                // Each plug-in needs a public (Context, EBrowserView) constructor; otherwise the
                // exception leaves the constructor and no Engine is built.
                plugins.put(PLUGINS[i][0], (EUExBase) classes.get(i)
                        .getConstructor(Context.class, EBrowserView.class).newInstance(activity, view));
            }
        }
        Class<?> listenerClass = load(LISTENER);
        if (listenerClass != null) {
            listener = (EngineEventListener) listenerClass.getConstructor().newInstance();
        }
        // Requests made before this point are treated as already reported.
        served = ServerStandIn.requests().size();
        // Startup output is gathered here and moved into started, so the first run call reports
        // only its own effects.
        settle();
        started.addAll(out);
        out.clear();
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Calls the public static name(Context) method of each loaded class; a class without it is
     * skipped, but an exception thrown by a hook propagates and aborts startup.
     */
    private static void callStatic(List<Class<?>> classes, String name, Context context) throws Exception {
        for (Class<?> c : classes) {
            if (c != null) {
                try {
                    c.getMethod(name, Context.class).invoke(null, context);
                } catch (NoSuchMethodException e) {
                    // this plug-in has no such hook
                }
            }
        }
    }

    /** Runs one line of a calls file (tab-separated) and returns what came back. */
    public List<String> run(String line) {
        // The -1 limit keeps trailing empty fields, so "x\t" yields one empty word, which invoke
        // turns into an empty array or list. For "uexLocating.openLocation\t1\t2", parts[0] names
        // the call and args is ["1","2"].
        String[] parts = line.split("\t", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            switch (parts[0]) {
                case "@event":
                    // args[0] names the listener method; the remaining words are converted to its
                    // parameter types by invoke.
                    invoke(listener, method(EngineEventListener.class, args[0]), rest(args));
                    break;
                case "@gps":
                    // Only the exact word "on" enables GPS; any other word disables it.
                    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, "on".equals(args[0]));
                    break;
                case "@location":
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(args[0]));
                    fix.setLongitude(Double.parseDouble(args[1]));
                    // Wall-clock and elapsed-realtime stamps are set to now so the fix reads as
                    // fresh.
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(locationManager()).simulateLocation(fix);
                    break;
                case "@wait":
                    // Runs in 100 ms steps, rounding up: 250 gives steps at 250, 150 and 50, three
                    // steps of 100 ms; zero or a negative value runs none.
                    for (long t = Long.parseLong(args[0]); t > 0; t -= 100) {
                        step(100);
                    }
                    break;
                case "@invoke":
                    invokeStatic(args);
                    break;
                case "@autocomplete":
                    autocomplete(args[0], args[1].split(","));
                    break;
                case "@click":
                    find(top(), View.class, args[0]).performClick();
                    break;
                case "@server":
                    ServerStandIn.start(new File(args[0]));
                    served = 0;
                    break;
                case "@input":
                    // Writes into the first shown EditText of the top dialog, or of the activity
                    // when no dialog shows.
                    find(top(), EditText.class, null).setText(args[0]);
                    break;
                case "@look":
                    List<String> words = new ArrayList<String>();
                    texts(top(), words);
                    out.add("dialog now: " + String.join(" | ", words));
                    break;
                default:
                    // A call without a dot leaves call[1] missing; the exception is caught below
                    // and reported as an error line.
                    String[] call = parts[0].split("\\.");
                    EUExBase plugin = plugins.get(call[0]);
                    if (plugin == null) {
                        out.add("no plug-in " + call[0]);
                    } else {
                        // The method must take exactly String[]; casting to Object passes args as
                        // that one array instead of spreading it as varargs.
                        plugin.getClass().getMethod(call[1], String[].class).invoke(plugin, (Object) args);
                    }
            }
        } catch (InvocationTargetException e) {
            // Reports the exception thrown inside the called method instead of the reflection
            // wrapper.
            out.add("error: " + e.getCause());
        } catch (Exception e) {
            out.add("error: " + e);
        }
        // Settling after every line attaches asynchronous results to the line that caused them.
        settle();
        List<String> result = new ArrayList<String>(out);
        out.clear();
        return result;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String[] rest(String[] args) {
        return Arrays.copyOfRange(args, 1, args.length);
    }

    /**
     * Returns the first public method, inherited ones included, with that name; for overloads the
     * pick follows getMethods order, which Java leaves unspecified.
     */
    private static Method method(Class<?> type, String name) throws NoSuchMethodException {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /** Calls a method with words for its arguments; contexts and widget data are handed in. */
    private Object invoke(Object target, Method m, String[] words) throws Exception {
        // Words are consumed left to right only for non-Context parameters; Context parameters get
        // the activity without using a word. For (Context, String, int) and words ["a","5"] the
        // values are [activity, "a", 5]; unused extra words are ignored.
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        int w = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (Context.class.isAssignableFrom(t)) {
                values[i] = activity;
            } else if (t == int.class) {
                values[i] = Integer.parseInt(words[w++]);
            } else if (t == long.class) {
                values[i] = Long.parseLong(words[w++]);
            } else if (t == boolean.class) {
                values[i] = Boolean.parseBoolean(words[w++]);
            } else if (t == float.class || t == Float.class) {
                values[i] = Float.parseFloat(words[w++]);
            } else if (t == String[].class) {
                String word = words[w++];
                // An empty word gives an empty array rather than [""].
                values[i] = word.isEmpty() ? new String[0] : word.split(",");
            } else if (t == List.class) {
                String word = words[w++];
                // Arrays.asList gives a fixed-size list backed by the split array.
                values[i] = word.isEmpty() ? new ArrayList<String>() : Arrays.asList(word.split(","));
            } else if (t == WWidgetData.class) {
                values[i] = widget(words[w++]);
            } else {
                values[i] = words[w++];
            }
        }
        return m.invoke(target, values);
    }

    /** "main" is the main widget; "appId:appKey" a sub widget. */
    private WWidgetData widget(String word) {
        if ("main".equals(word)) {
            return widget;
        }
        // The limit of 2 keeps later colons in the key: "abc:k1" gives appId "abc", key "k1" and
        // path <filesDir>/widget/abc/, "a:b:c" gives key "b:c", and "abc" gives an empty key.
        String[] idKey = word.split(":", 2);
        WWidgetData sub = new WWidgetData();
        sub.m_appId = idKey[0];
        sub.m_appkey = idKey.length > 1 ? idKey[1] : "";
        sub.m_wgtType = 1;
        sub.m_ver = "1.0";
        sub.m_widgetPath = new File(app.getFilesDir(), "widget/" + idKey[0]).getPath() + "/";
        return sub;
    }

    /** A public call of a class: static, or on the instance its getInstance hands out. */
    private void invokeStatic(String[] args) throws Exception {
        // args[0] is a class name, args[1] a method name, and the rest are words for invoke.
        Class<?> c = Class.forName(args[0]);
        Method m = method(c, args[1]);
        Object target = null;
        if (!Modifier.isStatic(m.getModifiers())) {
            // getInstance gets no words, so only parameters filled without words, such as a
            // Context, can be satisfied.
            target = invoke(null, method(c, "getInstance"), new String[0]);
        }
        Object result = invoke(target, m, Arrays.copyOfRange(args, 2, args.length));
        if (m.getReturnType() != void.class) {
            // A null result prints as "=> null"; void methods print nothing.
            out.add("=> " + result);
        }
    }

    /** Types into a MyAutoCompleteTextView, opens its drop-down and completes. */
    private void autocomplete(String typed, String[] items) {
        MyAutoCompleteTextView text = new MyAutoCompleteTextView(activity);
        // A threshold of 1 lets a single typed character start filtering.
        text.setThreshold(1);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(text);
        text.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, items));
        text.requestFocus();
        text.setText(typed);
        // Filtering finishes asynchronously, so settling first lets the adapter hold the filtered
        // items before the drop-down opens.
        settle();
        text.showDropDown();
        List<Object> offered = new ArrayList<Object>();
        for (int i = 0; i < text.getAdapter().getCount(); i++) {
            offered.add(text.getAdapter().getItem(i));
        }
        out.add("drop-down: " + offered + ", open: " + text.isPopupShowing());
        text.performCompletion();
        out.add("text: " + text.getText() + ", open: " + text.isPopupShowing());
    }

    /** The dialog on top, or the activity's window when no dialog shows. */
    private View top() {
        // Scans from the end so the most recently shown dialog that is still showing wins;
        // dismissed ones are skipped.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * Depth-first, root before children; the match must be shown, and a null text matches any
     * view, while otherwise only a TextView with exactly that text does. Returns null when nothing
     * matches, so the caller's call fails and run reports an error.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && root.isShown()
                && (text == null || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View root, List<String> into) {
        // Stops at any view that is not VISIBLE, so texts inside hidden or gone containers are
        // left out.
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            into.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), into);
            }
        }
    }

    /** Lets the main looper, background threads and started services run until all is quiet. */
    public void settle() {
        long quiet = 0;
        // Stops after 500 ms of quiet, that is ten 50 ms steps in a row with no new output, or
        // after 300 steps. Output at a step resets quiet to 0, so ten more quiet steps are needed
        // after it.
        for (int i = 0; i < 300 && quiet < 500; i++) {
            quiet = step(50) ? 0 : quiet + 50;
        }
    }

    private boolean step(long millis) {
        // Advances the looper clock so delayed tasks come due, sleeps for real so background
        // threads progress, then runs whatever they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return collect();
    }

    /** Adds what came back since the last look to the output; true when there was something. */
    private boolean collect() {
        int before = out.size();
        Intent intent;
        // Services run first, and synchronously, so their output joins this same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            out.add("activity: " + intent);
        }
        List<String> js = view.scripts;
        synchronized (view) {
            for (; scripts < js.size(); scripts++) {
                out.add("js: " + js.get(scripts));
            }
        }
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            // Toast text is read by reflection from the shadow's "text" field.
            out.add("toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++) {
            List<String> words = new ArrayList<String>();
            texts(shownDialogs.get(dialogs).getWindow().getDecorView(), words);
            out.add("dialog: " + String.join(" | ", words));
        }
        List<String> requests = ServerStandIn.requests();
        for (; served < requests.size(); served++) {
            String request = requests.get(served);
            // Requests over 300 characters are cut to their first 300 and marked with "...".
            out.add("server: " + (request.length() > 300 ? request.substring(0, 300) + "..." : request));
        }
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            // Clearing the record reports each kill only once.
            ShadowProcess.clearKilledProcesses();
            out.add("process: killed");
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            // Only INFO and higher levels are reported, but the cursor still moves past
            // lower-level entries.
            if (item.type >= Log.INFO) {
                out.add("log: " + item.tag + ": " + item.msg);
            }
        }
        return out.size() > before;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // Needs an explicit intent; one without a component cannot be resolved to a class here.
        String name = intent.getComponent().getClassName();
        out.add("service: " + name);
        ServiceController<? extends Service> controller = services.get(name);
        try {
            // A fresh controller, and so a fresh onCreate, is built only when none exists or the
            // previous instance stopped itself.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // Flags are 0; the start id grows across every service started by this engine.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            out.add("error: " + e);
        }
    }
}
