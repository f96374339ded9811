/*
 * Pairs a billing status with a message. The two tagged constructors also log: the Throwable form
 * sets RESULT_THROW_ERROR and uses the exception's text as the message.
 */
package com.syvevex.bbkextra.purchasing;

import android.util.Log;

/**
 * Outcome of a billing operation: a status and a message.
 */
public class IabResult {
    private final BillingServiceHelper.ResultStatus mStatus;
    private final String mMessage;

    public IabResult(BillingServiceHelper.ResultStatus status, String message) {
        mStatus = status;
        mMessage = message;
    }

    public IabResult(String tag, Throwable t) {
        this(BillingServiceHelper.ResultStatus.RESULT_THROW_ERROR, t.toString());
        Log.e(tag, "billing error", t);
    }

    public IabResult(String tag, BillingServiceHelper.ResultStatus status, String message) {
        this(status, message);
        Log.d(tag, status + ": " + message);
    }

    /**
     * A cancel, an already-owned item and every other status count as failure.
     */
    public boolean isSuccess() {
        return mStatus == BillingServiceHelper.ResultStatus.RESULT_OK;
    }

    public String getMessage() {
        return mMessage;
    }
}
