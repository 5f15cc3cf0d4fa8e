/*
 * main hands its first argument to the nested Run test through a system property, because
 * JUnitCore gives a test no arguments. Run reads the property back, starts the app or the widget's
 * configuration, writes the screenshot and prints the texts. The traces of failures go to stderr,
 * and the exit code is 0 only when the run succeeds.
 */
package com.pelronex.google.cutememo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: runs the app in its host, Robolectric. With no argument it starts the app as
 * the launcher does; with "small" or "large" it adds that widget as the home screen does and starts
 * its configuration. It writes a PNG of the screen under target/ and prints the texts on it.
 */
public class Start {
    public static void main(String[] args) {
        // With no argument it stores an empty string, so Run can test isEmpty without a null
        // check.
        System.setProperty("cutememo.start", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            String widget = System.getProperty("cutememo.start");
            // The added widget is given id 1.
            Activity activity = widget.isEmpty() ? Host.launch() : Host.start(Host.addWidget(widget, 1));
            // Gives start.png with no argument, or for example start-small.png.
            File png = Host.screenshot(activity, new File("target", "start" + (widget.isEmpty() ? "" : "-" + widget) + ".png"));
            System.out.println("Screen: " + png.getAbsolutePath());
            for (String text : Host.texts(activity)) {
                // Newlines become " / " so that each text prints on one line.
                System.out.println("  " + text.replace("\n", " / "));
            }
        }
    }
}
