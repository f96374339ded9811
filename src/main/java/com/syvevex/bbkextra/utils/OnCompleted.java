package com.syvevex.bbkextra.utils;

/**
 * Receives one message string when a request finishes.
 */
public interface OnCompleted {
	// Post request callback
	void onCompleted(String msg);
};
