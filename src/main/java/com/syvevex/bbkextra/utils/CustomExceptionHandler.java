/*
 * Saves each uncaught exception's stack trace as a file in localPath, then passes the exception
 * on. The handler held is the default found at construction, so the object must be built before it
 * is installed as the default.
 */
package com.syvevex.bbkextra.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// writes the stack trace of an uncaught exception to <localPath>/<timestamp>.stacktrace,
// then hands the exception on to the handler that was there before
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = "CustomExceptionHandler";

    private final Thread.UncaughtExceptionHandler defaultUEH;
    private final String localPath;

    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The pattern goes down to milliseconds, so only two crashes in the same millisecond share
        // a file name.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        printWriter.close();
        writeToFile(result.toString(), timestamp + ".stacktrace");

        // Passing the exception on lets the earlier handler still act on the crash.
        if (defaultUEH != null)
            defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            // Throws IOException when localPath cannot be written; the trace is then only logged,
            // and the exception is still passed on.
            FileWriter writer = new FileWriter(new File(localPath, filename));
            writer.write(stacktrace);
            writer.close();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "could not write stack trace " + filename, ex);
        }
    }
}
