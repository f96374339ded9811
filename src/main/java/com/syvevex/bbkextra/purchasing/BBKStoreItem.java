/*
 * Pairs a product with a local purchased flag. The title, description, price, SKU and type are all
 * read from the wrapped product, and the flag changes only through set_purchase.
 */
package com.syvevex.bbkextra.purchasing;

import com.syvevex.bbkextra.utils.SKU;

public class BBKStoreItem {
	BBKProductBase product;
	boolean is_purchased;
	
	/**
	 * A null product is stored as is, and each getter then throws a NullPointerException.
	 */
	public BBKStoreItem(BBKProductBase _product) {
		product = _product;
		is_purchased = false;
	}
	
	public void set_purchase(boolean purchased) {
		is_purchased = purchased;
	}
	
	public String getTitle() {
		return product.getTitle();
	}
	public String getDescription() {
		return product.getDescription();
	}
	public String getPrice() {
		return product.getPrice();
	}
	public boolean isPurchased() {
		return is_purchased;
	}
	public SKU getSKU() {
		return product.getSku();
	}
	public BBKProductBase.ProductType getType() {
		return product.getType();
	}
}
