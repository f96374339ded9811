/*
 * Runs a background worker thread that keeps the user's access code, account email and purchase
 * flag in a key chain. It talks to a remote service for login, registration, app files, icons,
 * splash content and purchase receipts, and passes the files it is told about to a download
 * manager. Replies arrive through listener callbacks, which write the outcome back to the key
 * chain and the volatile fields and post user-facing messages to the app's handler as a toast, a
 * login request or an alert. A task that reposts itself on this thread's handler compares the
 * next* due times with the clock and fires access rechecks, icon list fetches and splash fetches
 * when they fall due. Finished downloads come back through an observer and either load an app's
 * assets or signal that the app list changed.
 */
package com.syvevex.bbkextra.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.purchasing.BBKPurchase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoonWorker extends WorkerThread {

    private static String LOG_TAG = "MoonWorker";

    /**
     * Key chain keys. The access response key holds the last server verdict string, the
     * last-response key holds the time of that verdict in epoch milliseconds, and the since-last
     * key holds the "7" or "8" marker of the offline warnings already given.
     */
    private static String kUserEmail =  "user_email";
    private static String kUserPassword =  "user_password";
    private static String kUserAccessCode =  "user_access_code";
    private static String kPurchasedItem =  "purchased_item";
    private static String kAccessResponse =  "user_access_response";
    private static String kLastAccessResponse =  "user_access_last_response";
    private static String kSinceLastAccessResponse =  "user_access_last_response_day";


    private MoonApp moonApp;
    /**
     * Volatile because the worker thread writes these while other threads read them, for example
     * through getUserAccessCode and getUserEmail.
     */
    volatile String accessCode = null;
    volatile String username = null;
    volatile boolean purchased;
    private BBKKeyChain keyChain;

    public volatile BBKDownloadManager downloadManager;

    /**
     * Intervals in seconds. Each is turned into a due time by adding rate * 1000 to the current
     * epoch milliseconds.
     */
    volatile long rateIconList;
    volatile long rateSplashContent;
    volatile long rateCheckAccessCode;

    /**
     * Due times in epoch milliseconds, checked by the repeating task. A value of 0 means nothing
     * is scheduled, and a value of 1 means due on the first pass, since any current time is
     * greater.
     */
    volatile long nextIconList;
    volatile long nextSplashContent;
    volatile long nextCheckAccessCode;


    /**
     * Loads the saved access code and email before anything reads them. If a code exists, an
     * automated recheck is sent at once, so a network failure at startup raises no alert.
     */
    public MoonWorker(MoonApp _moonApp, String name)
    {
        super(name);
        moonApp = _moonApp;
        keyChain = new BBKKeyChain(moonApp);
        accessCode = keyChain.stringValueForKey(kUserAccessCode);
        username = keyChain.stringValueForKey(kUserEmail);

        downloadManager = new BBKDownloadManager();

        // Passing true marks the check as automated: a reply equal to the stored response shows no
        // message, and being offline shows no alert.
        if (getUserAccessCode() != null) {
            recheckUserAccessCode(true);
        }

        // Each finished download is routed to fileDownloaded. The cast relies on the observable
        // passing a DownloadItem as its argument.
        downloadManager.getDownloadCompleteObservable().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                fileDownloaded((BBKDownloadManager.DownloadItem) o);
            }
        });

        // start repeat updates
        nextIconList = 1;
        // Setting these to 1 instead of 0 makes the first scheduling pass fetch the icon list and
        // splash content. nextCheckAccessCode stays 0 until an access reply schedules it.
        nextSplashContent = 1;

        // Signals purchase observers once at creation, after the stored code and email are loaded.
        moonApp.getPurchaseChangedObservable().changed();
    }

    /**
     * Picks an action from the download's destination path. For "x/ABC_Assets/ABC_Assets.zip", the
     * regex finds group(2) = "ABC" and that app is loaded. A path starting with "icons/" only
     * signals that the app list changed, and any other path is just logged.
     */
    void fileDownloaded(BBKDownloadManager.DownloadItem item)
    {
        if (item == null) {
            Log.e(LOG_TAG, "downloaded file item is null ");
            return;
        }

        Log.d(LOG_TAG, "downloaded file " + item.destination);

        Pattern p = Pattern.compile("(.+)_Assets/(.+)_Assets.zip");
        Matcher matcher = p.matcher(item.destination);
        if (matcher.find())
        {
            String appid = matcher.group(2);
            Log.d(LOG_TAG, "downloaded zip for " + appid);
            moonApp.loadApp(appid);
        }
        else if (item.destination.startsWith("icons/")) {
            moonApp.getAppsChangedObservable().changed();
        }
    }

    /**
     * Calls the download manager's static stop first, then returns the result of the thread's own
     * quit.
     */
    public boolean quit() {
        BBKDownloadManager.stop();
        return super.quit();
    }

    /**
     * Persists the flag before updating the field. A false value also unsubscribes everything
     * through the app, before the field changes.
     */
    void setPurchased(boolean _purchased)
    {
        keyChain.saveValue(kPurchasedItem, _purchased);
        if (!_purchased) {
            moonApp.unsubscribeAll();
        }
        purchased = _purchased;
    }

    /**
     * Thin pass-throughs to the key chain, used by the response callbacks to read, write and clear
     * the stored keys.
     */
    void saveKeyValue(String key, String value)
    {
        keyChain.saveValue(key, value);
    }
    void saveKeyValue(String key, long value)
    {
        keyChain.saveValue(key, value);
    }

    long longKeyValue(String key)
    {
        return keyChain.longValueForKey(key);
    }

    String stringKeyValue(String key)
    {
        return keyChain.stringValueForKey(key);
    }

    void clearKeyValue(String key)
    {
        keyChain.deleteValueForKey(key);
    }

    public String getUserAccessCode()
    {
        return accessCode;
    }

    public String getUserEmail()
    {
        return username;
    }

    /**
     * Called on the worker thread, it applies the code at once and also posts another scheduling
     * pass through startRunnable. Called from any other thread, it posts the same steps, without
     * startRunnable, to the worker's handler, so the key chain write runs on the worker thread.
     */
    void saveAccessCode(final String access_code)
    {

        if (Thread.currentThread().getId() == this.getId()) {
            accessCode = access_code;
            // A null code removes the stored key instead of saving a value.
            if (accessCode != null) {
                keyChain.saveValue(kUserAccessCode, access_code);
            } else {
                keyChain.deleteValueForKey(kUserAccessCode);
            }
            // After the code changes, purchase observers are notified and the package list is
            // requested, using the credentials that getAccessResp now builds from the new code.
            moonApp.getPurchaseChangedObservable().changed();
            getPackages(null);
            startRunnable();

        }
        else {
            Handler handler = getHandler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    accessCode = access_code;
                    if (accessCode != null) {
                        keyChain.saveValue(kUserAccessCode, access_code);
                    } else {
                        keyChain.deleteValueForKey(kUserAccessCode);
                    }
                    moonApp.getPurchaseChangedObservable().changed();
                    getPackages(null);
                }
            });
        }
    }

    /**
     * The context may be null, as in both calls from saveAccessCode. The credentials come from
     * getAccessResp at the time of the call.
     */
    public void getPackages(Context ctx)
    {
        downloadManager.getPackages(ctx, getAccessResp());
    }

    /**
     * Updates the in-memory email and persists both email and password. The access code is left
     * unchanged.
     */
    public void storePrivateKeys(String email, String password)
    {
        username = email;
        keyChain.saveValue(kUserEmail, email);
        keyChain.saveValue(kUserPassword, password);
    }

    /**
     * Builds the credential map used for automated rechecks and package requests. The username is
     * whatever email is held in memory and may be null if none was stored.
     */
    HashMap<String, String> getAccessResp()
    {
        String OSVersion = System.getProperty("os.version");
        // device_info is a space-separated string of the kernel version followed by build fields.
        String device_info = String.format("%s %s %s %s", OSVersion, android.os.Build.VERSION.SDK, android.os.Build.MODEL, android.os.Build.DEVICE, android.os.Build.PRODUCT);
        String deviceid = android.provider.Settings.Secure.getString(moonApp.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        String access_code = getUserAccessCode();
        String email = getUserEmail();

        HashMap<String, String> request = new HashMap<String, String>();

        // The stored access code goes out under the "password" key, so automated checks send the
        // email plus the code rather than the password the user typed.
        request.put("password", access_code);
        request.put("username", email);
        request.put("deviceid", deviceid);
        request.put("device_info", device_info);
        request.put("app_variation", "bbk");
        // The appid is fixed to "reader". downloadApp copies this map and overrides it.
        request.put("appid", "reader");

        return request;
    }

    /**
     * This two-argument form runs checkWithLoginPriv on the calling thread. Unlike the
     * three-argument form, it does not hand the work to the worker's handler.
     */
    public void checkWithLogin(final String email, final String password)
    {
        checkWithLoginPriv(email, password, false);
    }

    /**
     * Runs the login or registration directly when already on the worker thread. Otherwise it
     * posts the work to the worker's handler.
     */
    public void checkWithLogin(final String email, final String password, final boolean register)
    {

        if (Thread.currentThread().getId() == this.getId()) {
            checkWithLoginPriv(email, password, register);
        }
        else {
            Handler handler = getHandler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkWithLoginPriv(email, password, register);
                }
            });
        }
    }

    /**
     * Builds a request with the password the user typed. With register set it goes to
     * app_register; otherwise it goes to validate_master as a non-automated check, so every
     * outcome produces a message.
     */
    void checkWithLoginPriv(final String email, final String password, final boolean register)
    {
        // Here device_info carries an "Android:" prefix and the brand, model, device, product and
        // release version.
        String device_info = String.format("Android: %s %s %s %s %s",
                Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT, Build.VERSION.RELEASE);
        String deviceid = android.provider.Settings.Secure.getString(moonApp.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);


        HashMap<String, String> request = new HashMap<String, String>();
        request.put("username", email);
        request.put("password", password);
        request.put("deviceid", deviceid);
        request.put("device_info", device_info);
        request.put("appid", "reader");

        if (register) {
            register(request);
        }
        else {
            recheckAccess(false, request);
        }
    }

    void recheckUserAccessCode(boolean automated)
    {
        HashMap<String, String> request = getAccessResp();
        recheckAccess(automated, request);
    }

    /**
     * Sends the registration request. The reply stores the verdict, sets the purchase flag,
     * schedules the next recheck, and then chooses how to show the resulting message.
     */
    void register(HashMap<String, String> request)
    {
        BBKNetwork network = new BBKNetwork(BBKNetwork.Method.GET, "reading/app_register/", request);
        network.fetchObject(new BBKNetwork.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj, String maybeError) {
                Log.i(LOG_TAG, "register response ");

                String msg = null;
                boolean use_toast = false;
                boolean ask_login = false;
                String access_response = stringKeyValue(kAccessResponse);
                if (maybeError == null) {

                    // optString returns an empty string for a missing field, so an absent response
                    // reaches the final else and reads "Access code is invalid."
                    String response = obj.optString("response");
                    String access_code = obj.optString("access_code");

                    // The verdict is stored whatever it is, so a later automated recheck compares
                    // against it.
                    saveKeyValue(kAccessResponse, response);

                    long retry_duration = 0;

                    if (response.equals("valid")) {
                        msg = "You are now logged in.";
                        use_toast = true;
                        // Only a non-empty code is saved. An empty string would otherwise replace
                        // the stored code.
                        if (access_code != null && !access_code.isEmpty()) {
                            saveAccessCode(access_code);
                        }
                        // 86400 seconds is one day. Every other verdict leaves 0, which clears the
                        // recheck schedule below.
                        retry_duration = 86400;
                    } else if (response.equals("wrong_password")) {
                        msg = "The account already exists. Please use Log In.";
                        ask_login = true;
                    } else if (response.equals("inactive")) {
                        msg = "Your account is inactive.";
                    } else if (response.equals("expired")) {
                        msg = "This code has expired, visit your account to renew access.";
                        use_toast = false;
                    } else if (response.equals("cancelled")) {
                        msg = "This code has been cancelled, visit your account to renew access.";
                        use_toast = false;
                    } else if (response.equals("revoked")) {
                        msg = "This code has been revoked, visit your account to check your access.";
                        use_toast = false;
                    }
                    else {
                        msg = "Access code is invalid.";
                    }

                    // A "pending" verdict counts as purchased here, the same as "valid".
                    if (response != null && (response.equals("valid") || response.equals("pending"))) {
                        setPurchased(true);
                    } else {
                        setPurchased(false);
                    }

                    // Clearing the marker and stamping the time restarts the 7- and 8-day offline
                    // countdown that recheckAccess uses.
                    clearKeyValue(kSinceLastAccessResponse);
                    saveKeyValue(kLastAccessResponse, System.currentTimeMillis());

                    // For a valid reply received at time T ms, the next recheck is due at T +
                    // 86,400,000.
                    rateCheckAccessCode = retry_duration;
                    if (rateCheckAccessCode > 0) {
                        nextCheckAccessCode = System.currentTimeMillis() + rateCheckAccessCode * 1000;
                    }
                    else {
                        nextCheckAccessCode = 0;
                    }
                }
                else {
                    // On a network failure no stored state changes. Because use_toast and
                    // ask_login are both false, the message below is shown as an alert.
                    msg = "Could not connect to server to verify access code. Check your internet connection.";
                    Log.e(LOG_TAG, "register: request failed " + maybeError);

                    if (access_response != null && !access_response.equals("valid") && !access_response.equals("pending")) {
                    }
                }


                // UI work is posted to the app's handler. The activity is captured when the reply
                // arrives, not when the posted runnable runs.
                Handler handler = moonApp.getHandler();
                final String msgf = msg;
                final Context ctx =  MoonApp.getCurrentActivity();
                // The message is shown as a toast only for "valid", as a login request for
                // "wrong_password", and as an "Account Sign Up" alert for everything else.
                if (msg != null) {
                    if (use_toast) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, msgf, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else if (ask_login) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                moonApp.requestLogin(ctx, msgf);
                            }
                        });
                    }
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MoonApp.alert("Account Sign Up", msgf);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Each entry needs a "download" object and an "appid". Entries missing either are skipped, so
     * items and appids stay aligned one to one. The id list goes to the app before the downloads
     * are queued.
     */
    void downloadIcons(final JSONArray icons)
    {
        Log.i(LOG_TAG, "downloadIcons");

        ArrayList<BBKDownloadManager.DownloadItem> items = new ArrayList<BBKDownloadManager.DownloadItem>();
        ArrayList<String> appids = new ArrayList<String>();

        for (int i1 = 0; i1 < icons.length(); i1++) {
            try {
                JSONObject icon = icons.getJSONObject(i1);
                JSONObject data = icon.getJSONObject("download");
                String appid = icon.getString("appid");

                BBKDownloadManager.DownloadItem item = new BBKDownloadManager.DownloadItem(data);

                items.add(item);
                appids.add(appid);
            }
            catch (JSONException e) {
            }
        }
        moonApp.setAppIds(appids);
        downloadManager.downloadList(items);
    }


    /**
     * Copies the credential map and adds this app's id plus one credential, preferring access_key
     * over access_code. An app with neither credential is logged and no request is sent.
     */
    public void downloadApp(BBKApp app)
    {
        if (app != null) {
            Log.e(LOG_TAG, "worker downloadApp " + app.appid);
            HashMap<String, String> request = new HashMap<String, String>(getAccessResp());

            request.put("appid", app.appid);
            if (app.access_key != null) {
                request.put("access_key", app.access_key);
            } else if (app.access_code != null) {
                request.put("access_code", app.access_code);
            } else {
                Log.e(LOG_TAG, "no access for app missing access_key and access_code for " + app.appid);
                return;
            }




            BBKNetwork network = new BBKNetwork(BBKNetwork.Method.GET, "videos/getAppFiles/", request);
            network.fetchObject(new BBKNetwork.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject obj, String maybeError) {
                    Log.i(LOG_TAG, "downloadApp response");

                    if (maybeError == null) {
                        // The try block covers only the file list, so a reply without "files" is
                        // logged and still goes through the verdict check below.
                        try {
                            JSONArray files = obj.getJSONArray("files");
                            ArrayList<BBKDownloadManager.DownloadItem> items = BBKDownloadManager.DownloadItem.parse(files);
                            long size = 0;
                            for (BBKDownloadManager.DownloadItem item : items) {
                                size += item.size;
                            }
                            // Files are queued only when their sizes add up to more than 0. For
                            // example, two entries of size 0 queue nothing.
                            if (size > 0) {
                                downloadManager.downloadList(items);
                            }

                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "downloadApp files error " + e);
                        }



                        // A missing response comes back as an empty string, which is not "valid",
                        // so it gets the final "Username/Password is invalid." message.
                        String response = obj.optString("response");

                        String msg = null;
                        boolean use_toast = false;
                        boolean ask_access = false;


                        if (response != null && !response.equals("valid")) {
                            if (response.equals("wrong_password")) {
                                msg = "The account already exists. Please use Log In.";
                            }
                            else if (response.equals("inactive")) {
                                msg = "Your account is inactive.";
                            } else if (response.equals("expired")) {
                                msg = "This title has expired, visit your account to renew.";
                                use_toast = false;
                            } else if (response.equals("cancelled")) {
                                msg = "This title has been cancelled, visit your account to renew.";
                                use_toast = false;
                            } else if (response.equals("revoked")) {
                                msg = "This title has been revoked, visit your account to check your status.";
                                use_toast = false;
                            } else {
                                msg = "Username/Password is invalid.";
                            }
                        }

                        // Messages are shown from the callback itself, not posted to the app
                        // handler as in register and recheckAccess.
                        if (msg != null) {
                            if (use_toast) {
                                MoonApp.notify(msg);
                            } else {
                                if (!ask_access) {
                                    MoonApp.alert("Account Sign Up", msg);
                                }

                            }
                        }
                    }
                    else {
                        Log.e(LOG_TAG,  "downloadApp error " + maybeError);
                    }
                }
            });
        }
    }



    /**
     * Fetches the icon list for the app variation named in resources. The reply's app order and
     * free-app codes are passed to the app before the icon downloads are queued.
     */
    void getIconList()
    {
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("app_variation", moonApp.getResources().getString(R.string.APP_VARIATION));

        BBKNetwork network = new BBKNetwork(BBKNetwork.Method.GET, "videos/getVideoIcons/", request);
        network.fetchObject(new BBKNetwork.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj, String maybeError) {
                Log.i(LOG_TAG, "getIconList response ");

                if (maybeError == null) {
                    JSONArray downloads = obj.optJSONArray("icons");
                    JSONArray app_order = obj.optJSONArray("app_order");
                    JSONArray free_apps = obj.optJSONArray("free_apps");

                    if (app_order != null) {
                        moonApp.setAppIdOrder(app_order);
                    }

                    // A free-app entry missing "appid" or "access_key" throws and is skipped. The
                    // other entries are still processed.
                    if (free_apps != null) {
                        for (int i1 = 0; i1 < free_apps.length(); i1++) {
                            JSONObject free_app = free_apps.optJSONObject(i1);
                            if (free_app != null) {
                                try {
                                    String appid = free_app.getString("appid");
                                    String access_code = free_app.getString("access_key");

                                    moonApp.setAppFreeCode(appid, access_code);

                                } catch (JSONException e) {
                                    // oh well do nothing
                                }
                            }
                        }

                    }

                    // Only a missing "icons" array is skipped. An empty array still reaches
                    // downloadIcons, which passes an empty id list to the app.
                    if (downloads != null) {
                        downloadIcons(downloads);
                    }
                }
            }
        });
    }


    /**
     * POSTs a JSON body of the form {"icons": [ids]} asking only for the named icons. An empty
     * list sends no request, and an empty or missing reply downloads nothing.
     */
    void getIconsFor(ArrayList<String> icons)
    {
        Log.i(LOG_TAG, "getIconsFor");

        if (!icons.isEmpty()) {
            JSONObject request = new JSONObject();


            JSONArray iconArray = new JSONArray(icons);

            try {
                request.put("icons", iconArray);
            }
            catch (JSONException e) {
                return;
            }

            BBKNetwork network = new BBKNetwork(BBKNetwork.Method.POST, "videos/getIconList/", request);
            network.fetchObject(new BBKNetwork.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject obj, String maybeError) {
                    if (maybeError == null) {
                        JSONArray downloads = obj.optJSONArray("icons");
                        if (downloads != null && downloads.length() > 0) {
                            downloadIcons(downloads);
                        }
                    } else {
                        Log.e(LOG_TAG, "getIconList error=" + maybeError);
                    }
                }
            });
        }
    }


    /**
     * Validates credentials with the server. A successful reply saves the app list, requests
     * missing icons, sets the verdict and its message, and schedules the next check. A failed
     * request sets a 15-minute retry and applies the offline grace period.
     */
    void recheckAccess(boolean automated, HashMap<String, String> request)
    {
        BBKNetwork network = new BBKNetwork(BBKNetwork.Method.GET, "videos/validate_master/", request);
        network.fetchObject(new BBKNetwork.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj, String maybeError) {
                Log.i(LOG_TAG, "recheckAccess response");

                String msg = null;
                boolean use_toast = false;
                boolean ask_access = false;
                // The previous verdict is read before anything overwrites it. It is used to
                // suppress repeat messages on automated checks and to decide whether offline grace
                // applies.
                String access_response = stringKeyValue(kAccessResponse);
                if (maybeError == null) {

                    String response = obj.optString("response");
                    String access_code = obj.optString("access_code");
                    JSONArray apps_json = obj.optJSONArray("apps");
                    obj.optString("message");

                    if (apps_json != null) {
                        moonApp.saveApps(apps_json);
                    }

                    // go through the apps and request loading the icon
                    // if missing
                    ArrayList<String> missingIcons = new ArrayList<String>();
                    // For each app, the icon file is looked up under the assets path. For app_id
                    // "42" that is icons/42_icon.png, and any id without its file is collected for
                    // a single getIconsFor request.
                    for (int i1 = 0; apps_json != null && i1 < apps_json.length(); i1++) {
                        JSONObject appData = apps_json.optJSONObject(i1);

                        if (appData != null) {
                            String appid = appData.optString("app_id");

                            File check_icon = new File(moonApp.getAssetsPath(), String.format("icons/%s_icon.png", appid));
                            if (!check_icon.exists()) {
                                missingIcons.add(appid);
                            }
                        }
                    }
                    if (missingIcons.size() > 0) {
                        getIconsFor(missingIcons);
                    }

                    // Manual checks always get a message. Automated checks get one only when there
                    // is no stored verdict or the verdict has changed. For example, an automated
                    // check with "valid" stored that receives "valid" skips this whole block.
                    if (!automated || (access_response == null || !response.equals(access_response))) {
                        saveKeyValue(kAccessResponse, response);
                        if (response.equals("valid")) {
                            msg = "You are now logged in.";
                            use_toast = true;
                            if (access_code != null && !access_code.isEmpty()) {
                                saveAccessCode(access_code);
                            }
                        } else if (response.equals("not_found")) {
                            msg = "The account is could not be found. Please re-enter your email and password.";
                            ask_access = true;
                        } else if (response.equals("wrong_password")) {
                            msg = "The account is incorrect. Please re-enter your email and password.";
                            ask_access = true;
                        } else if (response.equals("inactive")) {
                            msg = "Your account is inactive.";
                            ask_access = true;
                        } else if (response.equals("wrong_app")) {
                            msg = "The subscription is not valid for this app. Visit your account to modify your subscription or subscribe to this app.";
                            ask_access = false;
                        } else if (response.equals("no_licenses")) {
                            msg = "Subscription has already been used on two devices. You can reset your access code by visiting your account.";
                            ask_access = false;
                        } else if (response.equals("pending")) {
                            msg = "Your account is pending. Please wait while the account is verified.";
                            use_toast = true;
                            if (access_code != null && !access_code.isEmpty()) {
                                saveAccessCode(access_code);
                            }
                        } else if (response.equals("expired")) {
                            msg = "This code has expired, visit your account to renew access.";
                            use_toast = false;
                        } else if (response.equals("cancelled")) {
                            msg = "This code has been cancelled, visit your account to renew access.";
                            use_toast = false;
                        } else if (response.equals("revoked")) {
                            msg = "This code has been revoked, visit your account to check your access.";
                            use_toast = false;
                        } else {
                            msg = "Access code is invalid.";
                            if (!(response instanceof String)) {
                                saveKeyValue(kAccessResponse, "not_found");
                            }
                        }

                    }

                    // This block runs for every successful reply, automated or not. A valid reply
                    // schedules a check in one day, marks the purchase and saves the code. Any
                    // other reply clears the purchase and deletes the stored code through
                    // saveAccessCode(null).
                    long retry_duration = 0;
                    if (response != null && response.equals("valid")) {
                        if (response.equals("valid")) {
                            retry_duration = 86400;
                            setPurchased(true);
                            saveAccessCode(access_code);
                        }
                    } else {
                        // A pending account is rechecked after 5 seconds. Because the scheduler
                        // runs every 10 seconds, the actual delay is up to about 15 seconds.
                        if (response.equals("pending")) {
                            retry_duration = 5;
                        }

                        setPurchased(false);
                        saveAccessCode(null);
                    }

                    // A successful reply of any kind resets the offline countdown and records when
                    // it arrived.
                    clearKeyValue(kSinceLastAccessResponse);
                    saveKeyValue(kLastAccessResponse, System.currentTimeMillis());


                    rateCheckAccessCode = retry_duration;
                    if (rateCheckAccessCode > 0) {
                        nextCheckAccessCode = System.currentTimeMillis() + rateCheckAccessCode * 1000;
                    }
                    else {
                        nextCheckAccessCode = 0;
                    }
                }
                else {

                    // offline case
                    long retry_duration = 15 * 60;
                    // Only manual checks alert the user about the failed connection. Automated
                    // checks just log it and retry.
                    if (!automated ) {
                        MoonApp.alert("Account Login",  "Could not connect to server to verify access code. Check your internet connection.");
                    }
                    Log.e(LOG_TAG, "recheckUserAccessCode: request failed " + maybeError);

                    Log.e(LOG_TAG, String.format("retry after %d sec", retry_duration));

                    // The offline retry interval is 15 * 60 = 900 seconds, so the next check is
                    // due at now + 900,000 ms.
                    rateCheckAccessCode = retry_duration;
                    if (rateCheckAccessCode > 0) {
                        nextCheckAccessCode = System.currentTimeMillis() + rateCheckAccessCode * 1000;
                    }
                    else {
                        nextCheckAccessCode = 0;
                    }

                    // Offline grace applies only when the last stored verdict was "valid" or
                    // "pending".
                    if (access_response != null && (access_response.equals("valid") || access_response.equals("pending"))) {

                        long date = longKeyValue(kLastAccessResponse);
                        String day_mesg = stringKeyValue(kSinceLastAccessResponse);
                        // 86,400,000 ms. The int product fits in an int before it widens to long,
                        // and the 7- and 8-day multiples are computed as long.
                        long day = 1000 * 3600 * 24; // one day

                        if (day_mesg != null && day_mesg.equals("8")) {
                            Log.e(LOG_TAG, "----- messages sent");
                        }

                        // A last-response time of 0 skips the check. The "8" marker means access
                        // was already withdrawn, so nothing is repeated.
                        if (date > 0 && (day_mesg == null || !day_mesg.equals("8"))) {

                            long delta = System.currentTimeMillis() - date;

                            Log.e(LOG_TAG, String.format("----- delta %d %s", delta / day, day_mesg));

                            // For example, 7.5 days offline warns once and stores "7", and later
                            // offline checks with "7" stored clear the message. Past 8 days the
                            // stored verdict is cleared, "8" is stored and the purchase is
                            // withdrawn, with an alert because neither toast nor login was chosen.
                            if (delta > 7 * day) {
                                msg = "Please connect to the internet to verify subscription status.";
                                if (delta > 8 * day) {
                                    msg = "Access temporarily revoked. Could not verify account, please connect to the internet to verify";
                                    clearKeyValue(kAccessResponse);
                                    saveKeyValue(kSinceLastAccessResponse, "8");
                                    setPurchased(false);
                                } else {
                                    if (day_mesg == null || !day_mesg.equals("7")) {
                                        saveKeyValue(kSinceLastAccessResponse, "7");
                                    } else {
                                        msg = null;
                                    }
                                }
                            }
                        }
                    }
                }


                // Shown the same way as in register, with toasts for valid and pending, login
                // requests for the ask_access verdicts, and an "Account Log In" alert otherwise.
                Handler handler = moonApp.getHandler();
                final String msgf = msg;
                final Context ctx =  MoonApp.getCurrentActivity();
                if (msg != null) {
                    if (use_toast) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, msgf, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else if (ask_access) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                moonApp.requestLogin(ctx, msgf);
                            }
                        });
                    }
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MoonApp.alert("Account Log In", msgf);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Requests splash content with the device details and, if known, the email. No access code is
     * sent. Each "downloads" entry becomes a DownloadItem, and malformed entries are skipped.
     */
    void getSplashContent()
    {
        Log.i(LOG_TAG, "getSplashCotent");

        String OSVersion = System.getProperty("os.version");
        // Here device_info has five fields: the kernel version, SDK, model, device and product.
        String device_info = String.format("%s %s %s %s %s", OSVersion, android.os.Build.VERSION.SDK, android.os.Build.MODEL, android.os.Build.DEVICE, android.os.Build.PRODUCT);

        String deviceid = android.provider.Settings.Secure.getString(moonApp.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String email = getUserEmail();
        HashMap<String, String> request = new HashMap<String, String>();
        if (email != null) {
            request.put("username", email);
        }
        request.put("deviceid", deviceid);
        request.put("device_info", device_info);
        request.put("app_variation", "bbk");


        BBKNetwork network = new BBKNetwork(BBKNetwork.Method.GET, "videos/getAndroidSplashContent/", request);
        network.fetchObject(new BBKNetwork.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj, String maybeError) {
                if (maybeError == null) {
                    JSONArray downloads = obj.optJSONArray("downloads");

                    if (downloads != null && downloads.length() > 0) {

                        ArrayList<BBKDownloadManager.DownloadItem> items = new ArrayList<BBKDownloadManager.DownloadItem>();

                        for (int i1 = 0; i1 < downloads.length(); i1++) {
                            try {
                                JSONObject data = downloads.getJSONObject(i1);

                                BBKDownloadManager.DownloadItem item = new BBKDownloadManager.DownloadItem(data);
                                items.add(item);
                            }
                            catch (JSONException e) {
                                // oh well do nothing
                            }
                        }

                        downloadManager.downloadList(items);
                    }
                } else {
                    Log.e(LOG_TAG, "getAndroidSplashContent error=" + maybeError);
                }
            }
        });
    }



    /**
     * The thread is started and waitUntilReady is called before startRunnable, which posts to this
     * thread's handler.
     */
    public void start()
    {
        super.start();

        waitUntilReady();
        startRunnable();
    }

    /**
     * Posts a scheduling pass 500 ms from now, and each pass reposts itself every 10,000 ms. A due
     * task has its time reset to 0 before it runs, so it does not fire again until something sets
     * a new due time.
     */
    public void startRunnable() {

        final Handler handler = getHandler();

        handler.postDelayed(new Runnable() {

            public void run() {
                long currentTime = System.currentTimeMillis();

                // Set back to 0 before the request, so no duplicate recheck goes out while one is
                // in flight. The reply sets the next due time.
                if (nextCheckAccessCode > 0 && nextCheckAccessCode < currentTime) {

                    nextCheckAccessCode = 0;
                    Log.e(LOG_TAG, String.format("recheckUserAccessCode %d", rateCheckAccessCode));
                    recheckUserAccessCode(true);
                }

                // Nothing in this pass gives it a new due time, unlike splash content.
                if (nextIconList > 0 && nextIconList < currentTime) {

                    nextIconList = 0;
                    Log.d(LOG_TAG, "getIconList");
                    getIconList();
                }

                if (nextSplashContent > 0 && nextSplashContent < currentTime) {

                    nextSplashContent = 0;
                    Log.d(LOG_TAG, "getSplashContent");
                    getSplashContent();

                    // Splash content is refreshed hourly: 3600 s, so the next fetch is due at now
                    // + 3,600,000 ms.
                    rateSplashContent = 3600;
                    if (rateSplashContent > 0) {
                        nextSplashContent = System.currentTimeMillis() + rateSplashContent * 1000;
                    }
                    else {
                        nextSplashContent = 0;
                    }

                }
                handler.postDelayed(this, 10000);
            }
        }, 500);
    }

    /**
     * Progress and downloading state come straight from the download manager.
     */
    public float getProgress()
    {
        return downloadManager.getProgress();
    }

    public boolean getDownloading() {
        return downloadManager.getDownloading();
    }

    /**
     * Sends the purchase's SKU and app id to the receipt check. A failure is only logged. On
     * success the returned access_key, which is an empty string if the field is absent, is handed
     * to the app through setPurchased.
     */
    public void sendBBKPurchase(BBKPurchase purchase)
    {
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("access_key", "YOUR_ACCESS_KEY");
        request.put("txid", "");
        request.put("prodId", purchase.getSku().toString());
        request.put("appid", purchase.getBBKApp().appid);

        BBKNetwork network = new BBKNetwork(BBKNetwork.Method.GET, "videos/verifyReceiptAndroid/", request);
        network.fetchObject(new BBKNetwork.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj, String maybeError) {
                if (maybeError != null) {
                    Log.e(LOG_TAG, "verifyReceiptAndroid error=" + maybeError);
                    return;
                }
                String access_key = obj.optString("access_key");
                obj.optString("success");

                BBKApp app = purchase.getBBKApp();

                app.setPurchased(access_key);
            }
        });
    }
}
