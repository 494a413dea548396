/*
 * Drives the locating plugin through the engine's text commands: "@gps" turns GPS on or off,
 * "@location" feeds a fix, and each uexLocating call returns the lines the engine emitted.
 * startLocate must report the last known fix at once and then each new fix until stopLocate; after
 * that, fixes give no output and no GPS status listener is left. getGPStatus must answer 1 or 0
 * with the GPS state, and the location settings screen and its toast must appear only while GPS is
 * off.
 */
package com.obradex.gps.enter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.example.Engine;

@RunWith(RobolectricTestRunner.class)
public class EUExLocatingTest {

    /**
     * The cbStartLocate payload, filled with latitude then longitude; for 31.2 and 121.4 it holds
     * {"lat":31.2,"lon":121.4} as an escaped string.
     */
    private static final String FIX = "uexLocating.cbStartLocate(0,0,\"{\\\"lat\\\":%s,\\\"lon\\\":%s}\")";
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = new Engine();
        // Every test starts with GPS on.
        engine.run("@gps\ton");
    }

    @Test
    public void startLocateSendsCachedFixThenEachNewFixUntilStopped() {
        // This fix arrives before startLocate, so the first callback must come from the cached
        // fix.
        engine.run("@location\t31.2\t121.4");
        assertTrue(has(engine.run("uexLocating.startLocate"), String.format(FIX, "31.2", "121.4")));
        assertTrue(has(engine.run("@location\t31.3\t121.5"), String.format(FIX, "31.3", "121.5")));
        engine.run("uexLocating.stopLocate");
        assertEquals(Collections.emptyList(), engine.run("@location\t31.4\t121.6"));
        // Reads the shadow LocationManager's private gpsStatusListeners set by reflection;
        // stopLocate must leave it empty.
        assertTrue(((Set<?>) ReflectionHelpers.getField(Shadow.extract(locationManager()), "gpsStatusListeners")).isEmpty());
    }

    @Test
    public void getGPStatusAnswersOneWhileGpsIsOnAndZeroWhenOff() {
        assertTrue(has(engine.run("uexLocating.getGPStatus"), "uexLocating.cbGPSStatus(0,0,1)"));
        engine.run("@gps\toff");
        assertTrue(has(engine.run("uexLocating.getGPStatus"), "uexLocating.cbGPSStatus(0,0,0)"));
    }

    @Test
    public void gpsSettingsOpenOnlyWhileGpsIsOff() {
        // With GPS on, openGPSSettings emits nothing at all.
        assertEquals(Collections.emptyList(), engine.run("uexLocating.openGPSSettings"));
        engine.run("@gps\toff");
        List<String> out = engine.run("uexLocating.openGPSSettings");
        assertTrue(has(out, "act=android.settings.LOCATION_SOURCE_SETTINGS"));
        assertTrue(has(out, "toast: 请开启GPS导航..."));
        // openSettings opens the general settings screen whatever the GPS state.
        assertTrue(has(engine.run("uexLocating.openSettings"), "act=android.settings.SETTINGS"));
    }

    private LocationManager locationManager() {
        return (LocationManager) engine.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns true on the first line containing text; rather than returning false it throws with
     * the whole output, so a failing check shows what was emitted.
     */
    static boolean has(List<String> out, String text) {
        for (String line : out) {
            if (line.contains(text)) {
                return true;
            }
        }
        throw new AssertionError(text + " not in " + Arrays.toString(out.toArray()));
    }
}
