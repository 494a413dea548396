/*
 * Checks two library classes through the engine. The autocomplete view filters its items by the
 * typed prefix and, after completion, leaves the text with a trailing separator. AgentSettings
 * keeps the server host it was given and builds preference names and request strings.
 */
package com.sytavik.dhcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.example.Engine;

@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

    @Test
    public void autoCompleteOffersTheMatchingItemsAndCompletionLeavesTextWithoutSelection() throws Exception {
        Engine engine = new Engine();
        // "Be" matches Beijing and Berlin but not Paris.
        String out = engine.run("@autocomplete\tBe\tBeijing,Berlin,Paris").toString();
        assertTrue(out.contains("drop-down: [Beijing, Berlin], open: true"));
        assertTrue(out.contains("text: Be,"));
    }

    @Test
    public void agentSettingsKeepsItsSettingsAndBuildsItsNames() throws Exception {
        Engine engine = new Engine();
        String settings = "@invoke\tcom.networkbench.agent.impl.settings.AgentSettings\t";
        engine.run(settings + "setServerHost\t127.0.0.1:18080");
        assertEquals(Arrays.asList("=> 127.0.0.1:18080"), engine.run(settings + "getServerHost"));
        assertEquals(Arrays.asList("=> nbsagent_preference_abc"), engine.run(settings + "getPreferenceName\tabc"));
        // appendRequestInfo("abc", 7) yields "abc;c=2;r=7": the number becomes r=7 and c=2 is
        // added before it.
        assertEquals(Arrays.asList("=> abc;c=2;r=7"), engine.run(settings + "appendRequestInfo\tabc\t7"));
    }
}
