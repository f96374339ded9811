/*
 * Shows short toast messages, which may be requested from any thread, and a modal alert with a
 * single OK button. Calls made off the main thread are handed to the main looper, since toasts are
 * shown from there.
 */
package com.syvevex.bbkextra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class BBKNotify {
    private Context appContext;
    private Handler mHandler;

    public BBKNotify() {
        mHandler = new Handler(Looper.getMainLooper());
        appContext = MoonApp.getAppContext();
    }

    public static void notify(String format, Object... arguments) {
        // String.format throws if the arguments do not match the format, and then nothing is
        // shown.
        notify(String.format(format, arguments));
    }

    public static void notify(final String message) {
        // On the main looper the toast is shown directly. From any other thread the call is posted
        // to the main looper, where the recursive call takes this first branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MoonApp.getAppContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    BBKNotify.notify(message);
                }
            });
        }
    }


    public static void alert(Activity activity, String format, Object... arguments) {
        alert(activity, String.format(format, arguments));
    }

    /**
     * Must be called on the UI thread with a running activity. The OK handler is empty; the dialog
     * closes because a button click dismisses it by default.
     */
    public static void alert(Activity activity, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
