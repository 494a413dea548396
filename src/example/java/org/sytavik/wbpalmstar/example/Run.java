package org.sytavik.wbpalmstar.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The example's start: runs one calls file (the first argument) in Robolectric. */
public class Run {

    public static void main(String[] args) {
        // The first argument is required. Without it, main fails before any test runs.
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Flushed before exit so no output is lost. Exits with 1 on any failure.
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
