/*
 * Presents the in-app store: a full-screen activity with a background image, a web view showing
 * store information for the current app id, and a list of purchasable items backed by
 * BBKStoreItemArrayAdapter. When a billing helper exists, the activity forwards its start, resume,
 * pause, stop and destroy events to it. It also listens for inventory changes and closes itself as
 * soon as any purchase is recorded. Activity results go to the purchasing manager first and reach
 * the superclass only when the manager declines them.
 */
package com.syvevex.videoplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.ScalableLayout;
import com.syvevex.bbkextra.purchasing.BBKPurchase;
import com.syvevex.bbkextra.purchasing.BBKPurchasingManagerBase;
import com.syvevex.bbkextra.purchasing.BBKStoreItem;
import com.syvevex.bbkextra.purchasing.BillingServiceHelper;
import com.syvevex.bbkextra.purchasing.IabResult;
import com.syvevex.bbkextra.purchasing.Inventory;
import com.syvevex.bbkextra.purchasing.OnInventoryListener;
import com.syvevex.bbkextra.purchasing.google.GooglePlayManager;
import com.syvevex.bbkextra.utils.AppInfoBase;
import com.syvevex.bbkextra.utils.BBKAudioManager;
import com.syvevex.bbkextra.utils.BBKMirror;
import com.syvevex.bbkextra.utils.BBKVideoPlayer;
import com.syvevex.bbkextra.utils.LargeBackground;
import com.syvevex.bbkextra.utils.MoonApp;

import java.util.ArrayList;

public class BBKStore extends ActivityWHelper{
	private static final String LOG_TAG = "BBKStore";
	private static final boolean AUTO_HIDE = true;
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	private Handler mHandler = new Handler();
	private BBKAudioManager audioManager;
    private BBKVideoPlayer videoPlayer;
	private int mProgressStatus = 0;
	private String topic;
	private int topic_index;
	private TextView topicText;
	private ImageButton largeImageButton;
    private BBKMirror mirror;

	private Thread progressThread;
	private VideoView videoView;
   	BBKStoreItemArrayAdapter adapter;
   	BillingServiceHelper helper;

   	/**
   	 * Registered with the helper in onCreate and removed in onDestroy; any recorded purchase at
   	 * all, not only one made from this screen, finishes the store.
   	 */
   	private OnInventoryListener onInventoryChanged = new OnInventoryListener() {
		@Override
		public void onInventoryChanged() {
			Inventory inventory = Inventory.getInstance();
			if (inventory.anyPurchased()){
				BBKStore.this.finish();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
   		AppInfoBase appInfo = MoonApp.getAppInfo();

   		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		audioManager = BBKAudioManager.getInstance();
        try {
        	setContentView(R.layout.activity_bbkstore);
		} catch (OutOfMemoryError e) {
			MoonApp.notify("out of memory could not load view");
			throw e;
		} catch (RuntimeException e){
			MoonApp.notify("runtime error could not load view");
			throw e;
		} catch (Throwable e) {		
			MoonApp.notify("unknown error could not load view"+e.toString());
			throw e;
		}

        final ImageView background = (ImageView)findViewById(R.id.background);
        if (background != null){
			// The callback receives null when the bitmap could not be made; that case is reported
			// as a memory failure and leaves the view without the image.
			LargeBackground.fromResource(this, R.drawable.video_title_background, new LargeBackground.OnSet(){
				@Override
				public void onSet(BitmapDrawable backgroundDrawable) {
					if (backgroundDrawable != null) {
						background.setImageDrawable(backgroundDrawable);
					}
					else {
						MoonApp.notify("out of memory could not load background");
					}
				}
			});
        }
        
			final WebView myWebView = (WebView) findViewById(R.id.webview);
			myWebView.loadUrl("https://media.example/videos/storeinfo/" + appInfo.appid + "/?embed");
			// Any load error replaces the remote page with the bundled info page, and links open
			// inside the same view rather than in another app.
			myWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					myWebView.loadUrl("file:///android_asset/infopage.html");
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});

        Display display = getWindowManager().getDefaultDisplay(); 
	    Point size = new Point();
	    display.getSize(size);
	    float scHeight = 1536;
	    // Same sizing rule as the info page: the height is fixed at 1536 units and the width is
	    // scaled by the display's aspect ratio, so a 2560x1600 display gives 1536 / 1600 * 2560 =
	    // 2457.6.
	    float scWidth = scHeight/size.y*size.x;
		ScalableLayout scalableView = (ScalableLayout)findViewById(R.id.scalableView);
		scalableView.setScaleWidth(scWidth);
   		scalableView.setScaleHeight(scHeight);
   		scalableView.getChildLayoutParams(background);

   		View goback = findViewById(R.id.backButton);
   		ListView listView = (ListView) findViewById(R.id.listView);

		// The adapter starts empty, fills itself from the inventory in its own constructor, and
		// registers its own inventory and product listeners on the billing helper.
		adapter = new BBKStoreItemArrayAdapter(this, new ArrayList<BBKStoreItem>());
		listView.setAdapter(adapter);
		helper = MoonApp.getBillingServiceHelper();
		// Without a helper, no purchase or inventory callbacks are attached, and every lifecycle
		// forward below is skipped.
		if (helper != null){
			helper.setOnIabPurchaseFinishedListener(new GooglePlayManager.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, BBKPurchase p) {
					setWaitScreen(false);
				}
			});
			helper.addOnInventoryListener(this.onInventoryChanged);
		}
		
		goback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				BBKStore.this.finish();
			}
		});
	}
	
   	public void onBackPressed() {
    	super.onBackPressed();
    }

	public void startActivityForResult(Intent intent, int requestCode) {
		// Only logs before the normal start, so each started activity and its request code appear
		// in the log.
		Log.d(LOG_TAG, "startActivityForResult() intent: "+intent+ " requestCode: "+requestCode);
		super.startActivityForResult(intent, requestCode);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult() requestCode: "+requestCode+" resultCode: "+resultCode+" data: "+data);
    	BBKPurchasingManagerBase manager = MoonApp.getPurchasingManager();
        // A null manager counts as not handled, so the result goes to the superclass; otherwise
        // the manager's return value decides.
        if (manager == null || !manager.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to purchase/billing
        	super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        }
    }
   	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "in onResume");
		if (helper != null) helper.onResume();
	}
    @Override
    protected void onPause() {
        super.onPause();
    	Log.d(LOG_TAG, "onPause");
		if (helper != null) helper.onPause();
    }

    @Override
    protected void onStart(){
    	super.onStart();
    	Log.d(LOG_TAG, "onStart");
    	if (helper != null) helper.onStart();
    }
   	
    @Override
    protected void onStop() {
        super.onStop();
    	Log.d(LOG_TAG, "onStop");
		if (helper != null) helper.onStop();
    }
	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		Log.d(LOG_TAG, "Destroying helper.");
		// The adapter drops its listeners first; then the activity's own inventory listener is
		// removed before the helper is disposed and the field is cleared.
		adapter.removeListeners();
		if (helper != null) {
			helper.removeOnInventoryListener(onInventoryChanged);
			helper.onDestroy();
			helper = null;
		}
	}

	void setWaitScreen(boolean set) {
	}
	
	/**
	 * Logs the message at error level and shows it to the user with an "Error: " prefix.
	 */
	void complain(String message) {
		Log.e(LOG_TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener makes OK simply dismiss the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(LOG_TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
}
