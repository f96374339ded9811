/*
 * Describes a purchase record: the bought SKU, its product type and a BBKApp.
 */
package com.syvevex.bbkextra.purchasing;

import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.SKU;

public interface BBKPurchase {

	public SKU getSku();

	public BBKProductBase.ProductType getProductType();

	public BBKApp getBBKApp();
}
