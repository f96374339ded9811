/*
 * Checks that the app's startup installs CustomExceptionHandler as the default uncaught-exception
 * handler. It also checks that an exception escaping a thread is written as a new file in
 * /mnt/sdcard/bbkkids and then passed on to the handler that was in place before. The class setup
 * installs that earlier handler, which only records the throwable, and the class teardown restores
 * the original default.
 */
package com.syvevex.videoplayer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvevex.bbkextra.utils.CustomExceptionHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    static Thread.UncaughtExceptionHandler before;
    static Throwable handedOn;

    // the handler that is in place before MainApp starts
    @BeforeClass
    public static void previousHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn = e);
    }

    @AfterClass
    public static void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void uncaughtExceptionIsWrittenUnderMoonAppsFolderAndHandedOn() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        File folder = new File("/mnt/sdcard/bbkkids");
        // The names already present, so that the report can be found as the only new file.
        Set<String> old = new HashSet<>(Set.of(folder.list()));

        RuntimeException crash = new IllegalStateException("crash in a worker");
        Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        // join returns once the thread has died, and by then its exception has gone through the
        // handler chain.
        thread.join();

        assertSame(crash, handedOn);
        File report = null;
        for (File f : folder.listFiles()) {
            if (!old.contains(f.getName())) {
                report = f;
            }
        }
        String text = new String(Files.readAllBytes(report.toPath()));
        assertTrue(text.contains("IllegalStateException: crash in a worker"));
        // The report holds the stack trace, whose frames include this test class's lambda.
        assertTrue(text.contains("CrashReportTest"));
        report.delete();
    }
}
