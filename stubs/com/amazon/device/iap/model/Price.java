// Stand-in for Amazon's Appstore SDK (com.amazon.device.iap; the served 3.0.3 lacks IS_SANDBOX_MODE, Price.getValue()):
// a product's price.
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public final class Price {
    private final BigDecimal value;
    private final Currency currency;

    public Price(BigDecimal value, Currency currency) {
        this.value = value;
        this.currency = currency;
    }

    public BigDecimal getValue() {
        return value;
    }

    public Currency getCurrency() {
        return currency;
    }
}
