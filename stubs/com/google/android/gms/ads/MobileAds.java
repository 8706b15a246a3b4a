// Stand-in for the Google Mobile Ads SDK, which is not served here: there is no ad service.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Nothing to set up: no ad is ever served, so initialization never completes. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
