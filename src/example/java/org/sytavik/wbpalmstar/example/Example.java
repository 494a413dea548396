/*
 * Builds one Engine, prints the loaded plug-in names and the startup output, then passes each line
 * of the calls file to Engine.run and prints the reported lines indented under it.
 */
package org.sytavik.wbpalmstar.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the calls file named by the system property "calls" through the engine and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Engine engine = new Engine();
        System.out.println("plug-ins: " + engine.plugins.keySet());
        for (String s : engine.started) {
            System.out.println("    " + s);
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Whitespace-only lines are skipped, but "#" marks a comment only in the first column.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Tabs are echoed as spaces to keep the printed call on one readable line.
            System.out.println("> " + line.replace('\t', ' '));
            for (String s : engine.run(line)) {
                System.out.println("    " + s);
            }
        }
    }
}
