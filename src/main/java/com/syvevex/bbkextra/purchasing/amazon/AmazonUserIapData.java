/*
 * Holds an Amazon user id and marketplace, stored as given, null included, and fixed after
 * construction.
 */
package com.syvevex.bbkextra.purchasing.amazon;

/**
 * The Amazon account the purchases are made with.
 */
public class AmazonUserIapData {
    private final String amazonUserId;
    private final String amazonMarketplace;

    public AmazonUserIapData(String amazonUserId, String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getAmazonMarketplace() {
        return amazonMarketplace;
    }
}
