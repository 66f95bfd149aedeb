// Stand-in for the User Messaging Platform's ConsentInformation (UMP is not served here).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);
    boolean isConsentFormAvailable();

    interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError formError); }
}
