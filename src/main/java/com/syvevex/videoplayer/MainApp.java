/*
 * Application subclass that registers itself as MoonApp's context and instance. It also provides
 * this app's purchase dialog and the navigation to the video title page.
 */
package com.syvevex.videoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.LargeBackground;
import com.syvevex.bbkextra.utils.MoonApp;

public class MainApp extends MoonApp {

    public void onCreate() {
        // Both are set before super.onCreate, so the base class's startup code sees this
        // application.
        context         = this;
        instance        = this;
        super.onCreate();
    }

    /**
     * Builds a three-button alert. Log In calls requestLogin with a null second argument, Buy
     * opens BBKStore, and the negative button only dismisses the dialog.
     */
    public void purchaseDialog(final Activity activity) {
        String message = "If you've already signed up, Log In. If not, click buy the video rights.";
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Access Video Content");
        alert.setMessage(message);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
                requestLogin(activity, null);
            }
        });
        alert.setNeutralButton("Buy", new DialogInterface.OnClickListener(){
            public void onClick(final DialogInterface dialog, int which) {
                Intent myIntent = new Intent(activity, BBKStore.class);
                activity.startActivity(myIntent);
            }
        });

        alert.setNegativeButton(android.R.string.no, null);
        alert.create().show();
    }

    public void track_action(String screen,String action ,String label){
    }
    /**
     * Records appP as the current app and calls LargeBackground.clearAll before opening anything.
     * The title page opens only when the app has an appdef, with its appid passed as the "video"
     * extra.
     */
    public void showApp(Activity current, BBKApp appP) {
        app = appP;
        LargeBackground.clearAll();
        if(app.appdef != null) {
            Intent myIntent = new Intent(current, BBKVideoTitle.class);
            myIntent.putExtra("video", app.appid);
            current.startActivity(myIntent);
        }
    }

}
