package com.jalbezo.liuhaizi;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric from a plain main():
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.jalbezo.liuhaizi.ScreenMain
 */
public final class ScreenMain {
    private ScreenMain() {}

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppScreens.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        // Robolectric keeps a non-daemon "SDK 35 Main Thread" alive; exec:java would wait for it
        // forever, so end the JVM here (this also makes the exit code the result).
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
