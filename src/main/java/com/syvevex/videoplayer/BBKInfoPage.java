/*
 * Shows an information screen: a full-screen activity whose web view loads a remote page keyed by
 * the current app's id, and falls back to a bundled asset page when loading fails. onCreate
 * inflates the layout and sizes a ScalableLayout to a fixed 1536-unit height, with a width that
 * keeps the display's aspect ratio. It then has the layout builder fill the "info_page" layout
 * with this activity as delegate, and wires the back button to finish. onPostCreate schedules the
 * hide callback and swaps in a large background bitmap once the app definition delivers it.
 */
package com.syvevex.videoplayer;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.syvevex.bbkextra.BBKLayoutBuilder;
import com.syvevex.bbkextra.BBKLayoutBuilder.BBKLayoutGroup;
import com.syvevex.bbkextra.BBKLayoutBuilder.BBKLayoutItem;
import com.syvevex.bbkextra.BBKLayoutBuilder.LayoutBuilderDelegate;
import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.ScalableLayout;
import com.syvevex.bbkextra.utils.AppInfoBase;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.LargeBackground;
import com.syvevex.bbkextra.utils.MoonApp;

import java.util.ArrayList;
import java.util.HashMap;

public class BBKInfoPage extends ActivityWHelper implements BBKLayoutBuilder.LayoutBuilderDelegate {
	private static final boolean AUTO_HIDE = true;

	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

	private static final String LOG_TAG = "BBKInfoPage";

	private static final boolean TOGGLE_ON_CLICK = true;

	
	/**
	 * Touch listener that postpones the pending hide callback while the
	 * user interacts with the page.
	 */
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (AUTO_HIDE) {
				delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
			// Returning false leaves the touch unconsumed, so the view still handles it normally;
			// the listener only restarts the hide timer.
			return false;
		}
	};
	
	/**
	 * Removing the pending callback first keeps at most one hide queued, so each call restarts the
	 * countdown instead of stacking runs.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
		}
	};

	/**
	 * Keeps link navigation inside this page's web view and substitutes the bundled page for any
	 * load error.
	 */
	class BBKInfoWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			myWebView.loadUrl("file:///android_asset/infopage.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true after loading the URL in the same view stops the system from handing
			// the link to another app.
			return true;
		}
	}

	private WebView myWebView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Each failure is reported through MoonApp.notify and then rethrown, so the activity still
        // fails to start; OutOfMemoryError is caught first because it is an Error, not a
        // RuntimeException.
        try {
        	setContentView(R.layout.activity_bbkinfo_page);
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
        ImageView background = (ImageView)findViewById(R.id.background);
        View goback = findViewById(R.id.backButton);
        ScalableLayout scalableView = (ScalableLayout)findViewById(R.id.scalableView);
    	AppInfoBase appInfo = MoonApp.getAppInfo();

		myWebView = (WebView) findViewById(R.id.webview);
		myWebView.loadUrl("https://media.example/videos/info/"+appInfo.appid+"/?embed");
		myWebView.setWebViewClient(new BBKInfoWebViewClient());
		
		Display display = getWindowManager().getDefaultDisplay(); 
	    Point size = new Point();
	    display.getSize(size);
	    
	    float scHeight = 1536;
	    // The scaled width keeps the screen's aspect ratio at a 1536-unit height; for example, a
	    // 1280x800 display gives 1536 / 800 * 1280 = 2457.6.
	    float scWidth = scHeight/size.y*size.x;
	    scalableView.setScaleWidth(scWidth);
		scalableView.setScaleHeight(scHeight);
		scalableView.getChildLayoutParams(background);
		// This activity is the delegate, and its delegate methods return empty maps and null
		// items, so the builder gets no string values, arrays or listeners from it.
		MoonApp.getBBKLayoutBuilder().buildLayout("info_page", scalableView, this);
		
		goback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				BBKInfoPage.this.finish();
			}
		});

	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		delayedHide(100);
		ImageView background = (ImageView)findViewById(R.id.background);
		if (background != null){
			BBKApp bbkApp = MoonApp.getInstance().getApp();
			// Either the app or its definition may be absent; then no bitmap is requested and the
			// image keeps what the layout gave it.
			if ((bbkApp != null) && (bbkApp.appdef != null)) {
				bbkApp.appdef.getLargeBitmap(this, "backgrounds/" + "AndroidVideoTitlePageLandscape.png", new LargeBackground.OnSet(){
					@Override
					public void onSet(BitmapDrawable backgroundDrawable) {
						// A null drawable leaves the current image unchanged.
						if (backgroundDrawable != null)
							background.setImageDrawable(backgroundDrawable);
					}
				});
			}
		}
	}

	@Override
	public HashMap<String, String> getStringValues() {
		return new HashMap<String, String>();
	}

	@Override
	public HashMap<String, ArrayList<LayoutBuilderDelegate>> getArrayValues() {
		return new HashMap<String, ArrayList<LayoutBuilderDelegate>>();
	}

	@Override
	public void addGroup(BBKLayoutGroup group) {
	}

	@Override
	public void addItem(BBKLayoutItem item) {
	}

	@Override
	public HashMap<String, Object> getListeners() {
		return new HashMap<String, Object>();
	}

	@Override
	public BBKLayoutItem itemFromView(View view) {
		return null;
	}

	@Override
	public Object dataFromView(View view) {
		return null;
	}
}
