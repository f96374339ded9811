/*
 * Adapts an Amazon Product to the app's BBKProductBase interface and pairs it with the app SKU it
 * maps to; onProductDataResponse builds one for each product Amazon returns. Type, title,
 * description and price are read from the wrapped Product on each call, and the price string is
 * formatted from its currency and value.
 */
package com.syvevex.bbkextra.purchasing.amazon;

import com.amazon.device.iap.model.Product;
import com.syvevex.bbkextra.purchasing.BBKProductBase;
import com.syvevex.bbkextra.utils.SKU;

import java.math.BigDecimal;
import java.util.Currency;

public class AmazonProduct implements BBKProductBase {
    Product mProduct;
    SKU mSku;



    public AmazonProduct(Product product, SKU sku) {
        mProduct = product;
        mSku = sku;
    }

    /**
     * Amazon's own SKU string, unlike getSku, which returns the app SKU.
     */
    public String getStoreSku() {
            return mProduct.getSku();
    }

    @Override
    public ProductType getType() {
        return typeOf(mProduct.getProductType());
    }

    // the app's product type for an Amazon product type
    static ProductType typeOf(com.amazon.device.iap.model.ProductType type) {
        // Starts as UnKnownProduct, so an Amazon type with no case below keeps that value;
        // ENTITLED maps to NonConsumableProduct.
        ProductType t = ProductType.UnKnownProduct;
        switch (type) {
            case CONSUMABLE:
                t = ProductType.ConsumableProduct;
                break;
            case SUBSCRIPTION:
                t = ProductType.SubscriptionProduct;
                break;
            case ENTITLED:
                t = ProductType.NonConsumableProduct;
                break;

        }
        return t;
    }

    @Override
    public SKU getSku() {
        return mSku;
    }

    @Override
    public String getDescription() {
        return mProduct.getDescription();
    }

    public BigDecimal getValue() {
        return this.mProduct.getPrice().getValue();
    }

    public Currency getCurrency() {
        return this.mProduct.getPrice().getCurrency();
    }


    /**
     * Joins the currency symbol and the decimal value with a space; a USD price of 0.99 gives "$
     * 0.99" where the default locale shows USD as $.
     */
    @Override
    public String getPrice() {
        return getCurrency().getSymbol() + " " + getValue();
    }

    @Override
    public String getTitle() {
        return mProduct.getTitle();
    }
}
