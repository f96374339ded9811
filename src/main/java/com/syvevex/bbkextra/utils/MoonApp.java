/*
 * Holds process-wide state for the app: a map of BBKApp records keyed by app id, three observables
 * that announce changes to those records, the current activity, and lazily built helpers reached
 * through static getters. onCreate sets the static context and instance, loads cached apps and
 * their asset zips, starts the MoonWorker, rechecks a stored login and queues downloads, then
 * fires every observable. The worker later calls back into setAppIds, setAppIdOrder, saveApps and
 * setAppFreeCode, which update the map and notify observers. Static getters only work after
 * onCreate has set instance and context.
 */
package com.syvevex.bbkextra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.syvevex.bbkextra.BBKLayoutBuilder;
import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.purchasing.BBKPurchasingManagerBase;
import com.syvevex.bbkextra.purchasing.BillingServiceHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoonApp extends Application
{
	/**
	 * Returned by getApp and read by getAppInfo; onCreate resets it to null.
	 */
	protected BBKApp app;
	protected static MoonApp instance;
	protected Thread appThread;
	protected Handler handler = new Handler();  // the default Handler on the app thread
	/**
	 * Set in onCreate and cleared in onTerminate; getAppContext, notify, getBillingServiceHelper
	 * and ParseJSON.fromRes all read it, so they need onCreate to have run.
	 */
	protected static Context context;
	private static BBKAudioManager pBBKAudioManager = null;
	private static BBKLayoutBuilder pBBKLayoutBuilder = null; 
	protected MoonWorker moonWorker;
	private static final String LOG_TAG = "MoonApp";
	/**
	 * Set by activities through setCurrentActivity; alert needs it as the dialog's owner and drops
	 * the message when it is null.
	 */
	private static Activity currentActivity = null;

	public Thread getAppThread() { return appThread; }
	public BBKApp getApp() { return app; }

	public static Context getAppContext() { 
		return MoonApp.context;
	}
	
	/**
	 * Built on first call and kept until onTerminate clears it, after which the next call builds a
	 * fresh one.
	 */
	public static BBKAudioManager getBBKAudioManager() {

		if (pBBKAudioManager == null ) {
			pBBKAudioManager = new BBKAudioManager();
		}
		return pBBKAudioManager;
		}

	/**
	 * java.util.Observable only notifies when its changed flag is set, so setChanged must come
	 * before notifyObservers, which then clears the flag again.
	 */
	public class AppIDsChangedObservable extends Observable
	{
		void changed() { setChanged(); notifyObservers(); }
	}

	private AppIDsChangedObservable appIDsChangedObservable;
	public AppIDsChangedObservable getAppIDsChangedObservable() 
	{
		return appIDsChangedObservable;
	}
	
	public class AppsChangedObservable extends Observable
	{
		// the object might be the changing BBKApp or null, in which case everything may have changed
		void changed(BBKApp bbkApp) { setChanged(); notifyObservers(bbkApp); }
		/**
		 * With no argument observers receive null, the case meaning every app may have changed.
		 */
		void changed() { setChanged(); notifyObservers(); }
	}

	private AppsChangedObservable appsChangedObservable;
	public AppsChangedObservable getAppsChangedObservable()
	{
		return appsChangedObservable;
	}

	public class PurchaseChangedObservable extends Observable
	{
		void changed() { setChanged(); notifyObservers(); }
	}
	
	private PurchaseChangedObservable purchasedChangedObservable;
	public PurchaseChangedObservable getPurchaseChangedObservable()
	{
		return purchasedChangedObservable;
	}
	
	
	public MoonWorker getMoonWorker() { return moonWorker; }

	
	/**
	 * Order matters: context and instance come first because loadApp and the static getters read
	 * them, the observables must exist before loadApp fires them, and startWorker must run before
	 * moonWorker is used for the login recheck and downloads.
	 */
	public void onCreate() 
	{
		super.onCreate();
		appThread = Thread.currentThread(); // hopefully "UI thread"
		context = this;
		instance = this;
		
		app = null;
		apps = new HashMap<String, BBKApp> ();

		// This directory is created before it is handed to CustomExceptionHandler below.
		String bbkkids = "/mnt/sdcard/bbkkids";
		File bbkkidsd = new File(bbkkids);
		if (!bbkkidsd.exists()) 
			bbkkidsd.mkdirs();
		
		// Installs the handler only when the current default is not already a
		// CustomExceptionHandler, so it is not installed twice.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(bbkkids, null));
		}

		appIDsChangedObservable = new AppIDsChangedObservable();
		appsChangedObservable = new AppsChangedObservable();
		purchasedChangedObservable = new PurchaseChangedObservable();
		
		// we may have old loose bbkapp files from before (json) load these
		ArrayList<BBKApp> bbkapps = BBKApp.loadFromCache();
		// Each cached app goes into the map before loadApp, because loadApp finds the record by id
		// through apps.get.
		Iterator<BBKApp> bbkappss = bbkapps.iterator();
		while (bbkappss.hasNext()) {
			BBKApp bbkapp = bbkappss.next();
			apps.put(bbkapp.appid, bbkapp);
			loadApp(bbkapp.appid);
		}
		// Called for its side effect of creating the download manager early.
		BBKDownloadManager.getInstance();
		Log.w(LOG_TAG,"resource name "+getString(R.string.check_resource_name) );
		
		String device_info = String.format("%s %s %s %s %s", 
				android.os.Build.BRAND, 
				android.os.Build.MODEL, 
				android.os.Build.DEVICE, 
				android.os.Build.PRODUCT, 
				android.os.Build.VERSION.RELEASE);
		// Minute-resolution timestamp with zone offset, logged next to the device fields.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
		String currentDateandTime = sdf.format(new Date());
		Log.e(LOG_TAG,"device_info: " + device_info + " " + currentDateandTime);
		

		startWorker();
		// previously logged in user? recheck right away
		if (moonWorker.getUserAccessCode() != null)
			recheckUserAccessCode(null, true);

		//try to download any stored apps
		Iterator<BBKApp> bbkappl = apps.values().iterator();
		// Only apps whose download flag is set are queued on the worker.
		while (bbkappl.hasNext()) {
			BBKApp appp = bbkappl.next();
			if (appp.download) {
				moonWorker.downloadApp(appp);
			}
		}
		// Fires all three once more after loading, in addition to whatever each loadApp call
		// already fired.
		appIDsChangedObservable.changed();
		appsChangedObservable.changed();	
		purchasedChangedObservable.changed();
	}
	
	/**
	 * Clears the static context and helpers, so getAppContext returns null afterwards and the lazy
	 * getters rebuild on their next call.
	 */
	public void onTerminate()
	{
		super.onTerminate();
		context = null;
		BBKDownloadManager.stop();
		pBBKLayoutBuilder = null;
		pBBKAudioManager = null;
		

	}
	
		
	// can be subclassed for alternate assets directories
	public String getAssetsPath()
	{
		// Resolves to an "assets" folder under the app's external files directory; the path is
		// returned even when mkdirs fails, which is only logged.
		File af = new File(getExternalFilesDir(null), "assets");	// /mnt/sdcard/Android/data/<package_name>/files
		String ret = null;
		if (af != null) {
			{
				if (!af.exists()) {
					boolean created = af.mkdirs();
					if (!created)
						Log.e(LOG_TAG, "could not create assets folder");
				}
				ret = af.toString();
			}
		}
		return ret;
	}
	
	/**
	 * Built on first use from the raw layouts resource and cleared in onTerminate.
	 */
	public static BBKLayoutBuilder getBBKLayoutBuilder() {
		
		if (pBBKLayoutBuilder == null )
			pBBKLayoutBuilder = new BBKLayoutBuilder(R.raw.layouts);

		return pBBKLayoutBuilder;
	}
	
	// index into apps
	private HashMap<String, BBKApp> apps;  // apps used across these methods

	/**
	 * Returns null when no current app is set; needs onCreate to have set instance.
	 */
	public static AppInfoBase getAppInfo() 
	{
		BBKApp a = MoonApp.getInstance().getApp();
		return (a == null ) ? null : a.appdef;
	}
	

    static BBKPurchasingManagerBase mPurchasingManager = null;
    private static BBKDownloadManager mDownloadManager = null;
    private static BillingServiceHelper pBillingServiceHelper = null;
	/**
	 * Calling getBillingServiceHelper makes sure the helper exists; mPurchasingManager is only set
	 * when MoonAppClosure.onSetupBillingService runs, so this returns null until then.
	 */
	public static BBKPurchasingManagerBase getPurchasingManager(){
    	getBillingServiceHelper();
    	return mPurchasingManager;
	}    
	
	
	public static BBKDownloadManager getBBKDownloadManager(){
		if (mDownloadManager == null) {
			mDownloadManager = BBKDownloadManager.getInstance();
		}
		return mDownloadManager;
	}
	
	public static MoonApp getInstance() { return instance; }

	// parse from serialization
	public SKU skuFromString(String sku_id)
	{
		return skuFromGoogle(sku_id);
	}
	
	/**
	 * Linear search returning the first app whose Google id matches; TextUtils.equals counts two
	 * nulls as equal, and HashMap order is unspecified, so which app wins among duplicates is not
	 * fixed.
	 */
	public SKU skuFromGoogle(String sku_google)
	{
		SKU ret = null;
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) {
			BBKApp bbkapp = bbkappss.next();
			if (TextUtils.equals(bbkapp.getSKU().getGoogle(), sku_google)) {
				ret = bbkapp.getSKU();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Same search as skuFromGoogle, matching on the Amazon id instead.
	 */
	public SKU skuFromAmazon(String sku_amazon)
	{
		SKU ret = null;
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) {
			BBKApp bbkapp = bbkappss.next();
			if (TextUtils.equals(bbkapp.getSKU().getAmazon(), sku_amazon)) {
				ret = bbkapp.getSKU();
				break;
			}
		}
		return ret;
	}

	public SKU skuFromAmazonReply(String sku_amazon)
	{
		SKU ret = null;
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) {
			BBKApp bbkapp = bbkappss.next();
			if (TextUtils.equals(bbkapp.getSKU().getAmazon(), sku_amazon)) {
				ret = bbkapp.getSKU();
				break;
			}
		}
		return ret;
	}

	private HashMap<String, String> storeKeys;

	/**
	 * Built once; later calls return the same mutable map.
	 */
	public Map<String, String> getStoreKeys() {
		// Maps store names (those used with PurchasingService.registerListener) to license keys.
		if (storeKeys == null) {
			storeKeys = new HashMap<String, String>();
			storeKeys.put("com.google.play", EmbedString.getGoogleKey());
		}
		return storeKeys;
	}

	/**
	 * The HashSet relies on SKU equals and hashCode, so apps with equal SKUs add one entry.
	 */
	public Set<SKU> getAllSkus()
	{
		Set<SKU> ret = new HashSet<SKU>();
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) {
			BBKApp bbkapp = bbkappss.next();
			ret.add(bbkapp.getSKU());
		}
		return ret;
	}

    /**
     * Built once with MoonAppClosure as the setup listener, which fills mPurchasingManager;
     * requires the app context.
     */
    public static BillingServiceHelper getBillingServiceHelper() {
    	if (pBillingServiceHelper == null)
    		pBillingServiceHelper = new BillingServiceHelper(getAppContext(), new MoonAppClosure());
    	return pBillingServiceHelper;
	}

	
	public static void notify(String info) {
		Toast.makeText(MoonApp.getAppContext(), info, Toast.LENGTH_LONG).show();
	}
	
	public static void alert(String message)
	{
		alert(null, message);
	}

	/**
	 * A title is set only when non-empty; with no current activity the message is logged and
	 * dropped.
	 */
	public static void alert(String title, String message)
	{
		Activity a = MoonApp.getCurrentActivity();
		Log.d(LOG_TAG,"Showing alert dialog: " + message);
		if (a == null) {
			Log.e(LOG_TAG,"no activity for alert");
			return;
		}
		AlertDialog.Builder bld = new AlertDialog.Builder(a);
		bld.setMessage(message);
		if ((title != null) && !title.equals(""))
			bld.setTitle(title);
		bld.setNeutralButton("OK", null);
		bld.create().show();	
	}

	/**
	 * Returns the worker's handler, not the handler field above.
	 */
	public Handler getHandler() { return moonWorker.getHandler(); }
	
	public static void setCurrentActivity(Activity activity)
	{
		currentActivity = activity;
	}
	
	/**
	 * Clears only if the given activity is still the current one, so a stale activity tearing down
	 * after a newer one registered does not wipe the newer one.
	 */
	public static void removeCurrentActivity(Activity activity)	{
		if ( (currentActivity != null) && currentActivity.equals(activity)) 
			currentActivity = null;		
		}
	public static Activity getCurrentActivity() { return currentActivity; }

	public void purchaseDialog(Activity act) { ; }
	
	public void track_action(String category, String action, String label) { ; } 
	
	public void checkWithLogin(Context c, String email, String password) {
		moonWorker.checkWithLogin(email, password);
	}

	public void recheckUserAccessCode(Context c, boolean automated) {
		moonWorker.recheckUserAccessCode(automated);
	}

	public void requestLogin(final Context c, String message) {
		
		// A null message falls back to the default prompt, and the email field is prefilled from
		// the worker.
		final LoginDialog login = new LoginDialog(c, "Log In", message!=null ? message : "Enter your email and password.");
		login.setUsername(moonWorker.getUserEmail());
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = login.getUsername();
				String password = login.getPassword();
					// as soon as these are entered, save in preference key chain
				moonWorker.storePrivateKeys(email, password);  // before recheckUserAccessCode will read from there
				checkWithLogin(c, email, password);
			}
		});		
		login.show();
	}

	// called from Worker -- put info into apps, load missing apps into app
	// TODO -- for existing apps, we might want to update the app_order and such
	// this does NOT install
	void setAppIds(ArrayList<String> appids)
	{
		Iterator<String> appidss = appids.iterator();
		while (appidss.hasNext()) {
			String appid = appidss.next();
			// Only unknown ids are added and loaded; existing records are kept as they are, and
			// all three observables fire even when nothing was added.
			if (!apps.containsKey(appid)) {
				BBKApp appp = new BBKApp(appid);
				apps.put(appid,  appp);
				loadApp(appid);
			}
		}
		appsChangedObservable.changed();
		appIDsChangedObservable.changed();	
		purchasedChangedObservable.changed();	
		}


	// called from above or Worker when details on app changed (access_code, free_code update)
	// maybe belongs in BBKApp
	public void appChanged(BBKApp bbkapp)
	{
		// Passes the changed app so observers can update just that one.
		appsChangedObservable.changed(bbkapp);
		purchasedChangedObservable.changed();
	}
	
	void setAppIdOrder(JSONArray orders)
	{
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			String appid = order.optString("appid");
			// Missing app_order defaults to 0. Example: an entry with appid a and app_order 3 sets
			// a.app_order to 3, which getAppsInOrder then sorts on; unknown ids are created and
			// loaded first.
			int app_order = order.optInt("app_order", 0);
			BBKApp appp = apps.get(appid);
			if (appp == null) {
				appp = new BBKApp(appid);
				apps.put(appid, appp);
				loadApp(appid);
			}
			appp.app_order = app_order;
		}
		appsChangedObservable.changed();
		appIDsChangedObservable.changed();	
		purchasedChangedObservable.changed();	
	}

	
	/**
	 * Three passes: non-free apps have access_code cleared directly, codes from the server list
	 * are applied through setAccessCode, then any app still without a code gets
	 * setAccessCode(null). Example: paid a and b, free c, server lists only a: a gets its code via
	 * the setter, b ends with setAccessCode(null), c keeps its code.
	 */
	void saveApps(JSONArray appsJ)
	{
		// reset keys missing
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) {
			BBKApp appp = bbkappss.next();
			if (!appp.free_app)
				appp.access_code = null;
		}

		// save keys
		for (int i = 0; i < appsJ.length(); i++) {
			JSONObject appd = appsJ.optJSONObject(i);
			String appid = appd.optString("app_id");
			String access_code = appd.optString("access_code");
			
			if (apps.containsKey(appid)) {
				BBKApp appp = apps.get(appid);
				appp.setAccessCode(access_code);
			} else {
				BBKApp appp = new BBKApp(appid, access_code);
				apps.put(appid, appp);
				loadApp(appid);
			}
		}
		
		// remove keys from items missing in server list
		bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) {
			BBKApp appp = bbkappss.next();
			if (appp.access_code == null)
				appp.setAccessCode(null);
		}

		appsChangedObservable.changed();
		purchasedChangedObservable.changed(); // BUG would like to know which one
	}

	/**
	 * Free apps are left alone; unlike saveApps this fires no observable.
	 */
	void unsubscribeAll()
	{
		// the access code should no longer have anything
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) {
			BBKApp appp = bbkappss.next();
			
			// only change it if we think there might be a fee involved
			if (!appp.free_app)
				appp.setAccessCode(null);		
		}
	}

	public ArrayList<BBKApp> getAppsInOrder()
	{
		// Sorts a copy of the values, so the map itself is not reordered.
		ArrayList<BBKApp> bbkapps = new ArrayList<BBKApp>(apps.values());
		BBKApp.ComparatorByAppOrder comparator = new BBKApp.ComparatorByAppOrder();
		Collections.sort(bbkapps, comparator);
		return bbkapps;
	}
	
	// ---- Hanlder thread kicks things off, then we hit the handler ----------------------

	void startWorker() 
	{ 
		// Does nothing while a worker exists, so repeated calls start only one thread.
		if (moonWorker == null) {
			moonWorker = new MoonWorker(this, "cows");
			moonWorker.start();
		}
	}

	void stopWorker() 
	{ 
		if (moonWorker != null) {
			// Cleared after quitting so a later startWorker can create a new worker.
			moonWorker.quit();
			moonWorker = null;
		}
	}

	
	void reload() { }
	
	public void showApp(Activity activity, BBKApp bbkapp) { }
	
	void removeApp(BBKApp bbkapp) { bbkapp.removeApp(); }

	/**
	 * The appid must already be in apps. Looks for <assets>/<id>_Assets/<id>_Assets.zip; for appid
	 * x that is <assets>/x_Assets/x_Assets.zip. A missing zip returns silently; an IOException
	 * leaves stm null and is logged; a parsed app_info.json is loaded into the record and every
	 * observable fires.
	 */
	void loadApp(String appid)
	{
		BBKApp bbkapp = apps.get(appid);
		String assets = getAssetsPath();
		String zipfilename = String.format("%s/%s_Assets/%s_Assets.zip", assets, bbkapp.appid, bbkapp.appid);
		File zipf = new File(zipfilename);
		if (zipf.exists()) {
    		ZipResourceFile zip = null;
    		InputStream stm = null;
			try {
				zip = new ZipResourceFile(zipfilename);
				stm = zip.getInputStream("app_info.json");
			} catch (IOException e1) {
			}
			if (stm != null) {
        		ParseJSON parseJSON = new ParseJSON(stm);
        		JSONObject jo = parseJSON.asJSONObject();
        		if (jo != null) {
        			bbkapp.loadAppDef(jo, zip); // needs zip for assets
        			appsChangedObservable.changed();
        			appIDsChangedObservable.changed();
        			purchasedChangedObservable.changed();
        		} else {
        			Log.e(LOG_TAG, String.format("failed to parse app_info.json %s, %s", "", appid));
        		}
			} else {
				Log.e(LOG_TAG, String.format("failed to read app_info.json from %s", zipfilename));
			}
		}
	}

	void setPurchased(String productid, String access_key)
	{
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) {
			BBKApp appp = bbkappss.next();
		}
	}
	
	// from our free app codes
	void setAppFreeCode(String appid, String access_code)
	{
		// Looks the app up by comparing appid on each record; an unknown appid changes nothing and
		// fires nothing.
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		BBKApp tapp = null;
		while (bbkappss.hasNext()) {
			BBKApp appp = bbkappss.next();
			if (appp.appid.equals(appid)) {
				tapp = appp;
				break;
			}
		}
		if (tapp != null) {
			// inform of authorized access_code just like the others, not a different subscription level
			if (access_code != null)
				Log.d(LOG_TAG, String.format("set access_code from setAppFreeCode for %s", tapp.appid));
			tapp.setAccessCode(access_code, true);
			// Only the apps observable fires here, not the purchase one.
			appsChangedObservable.changed();
		}
	}
	
	public static void recursiveDelete(File f)
	{
		// Children are deleted before their directory because File.delete fails on a non-empty
		// directory.
		if (f.isDirectory()) {
			File[] list = f.listFiles();
			for (File ff : list)
				recursiveDelete(ff);
		}
		f.delete();
	}
	
	/**
	 * A logged-in account code takes precedence; otherwise the first app with a non-null
	 * access_key makes this true.
	 */
	public boolean hasPurchase()
	{
		// a logged in account with an access code counts as a purchase
		if (moonWorker.getUserAccessCode() != null) {
			Log.e(LOG_TAG, "True getUserAccessCode hasPurchase");
			return true;
		}
		
		// otherwise any app with an individual access key counts
		Iterator<BBKApp> bbkappss = apps.values().iterator();
		while (bbkappss.hasNext()) { 
			BBKApp appp = bbkappss.next();
			if (appp.access_key != null) { 
				Log.e(LOG_TAG, "True access_key hasPurchase " + appp.appid);
				return true;
			}
		}
		
        Log.e(LOG_TAG, "Not hasPurchase");
		return false;
	}
}
