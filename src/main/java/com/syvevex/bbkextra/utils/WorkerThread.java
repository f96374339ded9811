/*
 * Extends HandlerThread with a handler field that stays null until waitUntilReady creates it on
 * the thread's looper.
 */
package com.syvevex.bbkextra.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkerThread extends HandlerThread 
{
    private static final String LOG_TAG = "WorkerThread";

	/**
	 * Volatile so a handler set by waitUntilReady is seen by other threads calling getHandler.
	 */
	volatile Handler handler;
	
	public WorkerThread(String name)  { 
		super(name);
	}
	
	public Handler getHandler() { return handler; } 

	public synchronized void waitUntilReady() 
	{
		// getLooper waits until the started thread has prepared its looper, so this must be called
		// after start().
		handler = new Handler(getLooper());
	}		
}
