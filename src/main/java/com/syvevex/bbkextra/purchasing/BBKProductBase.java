/*
 * Defines the product contract that the purchasing code reads: title, description, price, SKU and
 * a ProductType that turns into an integer code and back.
 */
package com.syvevex.bbkextra.purchasing;

import com.syvevex.bbkextra.utils.SKU;

public interface BBKProductBase {

	public enum ProductType
	{
		UnKnownProduct (0),
		ConsumableProduct (1),
		NonConsumableProduct (2),
		SubscriptionProduct (3);

		private final int mValue; 
		/**
		 * Filled lazily by fromInt so that values(), which builds a new array on each call, runs
		 * only once.
		 */
		static ProductType[] l_values = null;
		
		ProductType (int value) {
			mValue = value;
		}
	
	    public int toInt() {
	    	return mValue;
	    }
	    public static ProductType fromInt(int value) {
	    	if (l_values == null) {
	    		l_values = ProductType.values();	    		
	    	}
	    	// Indexes by ordinal, so it agrees with toInt only while each constant's value equals
	    	// its position; for example, 2 gives NonConsumableProduct, while -1 or 7 give
	    	// UnKnownProduct.
	    	if (value < 0 || value >= l_values.length) {
	    		return UnKnownProduct;
	    	}
	    	ProductType retval = l_values[value];
	    	if (retval == null) {
	    		retval = UnKnownProduct;
	    	}
	        return retval;
	    }
	}
	
	public String getDescription(); 
	
	public String getTitle(); 
	
	public String getPrice();
	
	public SKU getSku();
	
	public ProductType getType();	
}
