package com.syvevex.bbkextra.utils;

// a globally unique way of referring to what we are buying, the same on all stores
public interface SKU {
	String getAmazon();
	String getGoogle();
	/**
	 * MoonApp.skuFromString matches this text against the Google ids.
	 */
	String toString();    // for JSON serialization
}
