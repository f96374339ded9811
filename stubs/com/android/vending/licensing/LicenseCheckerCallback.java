// Stand-in for com.android.vending.licensing.LicenseCheckerCallback (Google Play License Verification
// Library, old package name, served by no registry): the three callbacks BBKVideoTitle implements.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    public void allow(int policyReason);

    public void dontAllow(int policyReason);

    public void applicationError(int errorCode);
}
