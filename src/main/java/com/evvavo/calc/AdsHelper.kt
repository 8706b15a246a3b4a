/*
 * Keeps one process-wide interstitial ad in a companion object and runs a caller's follow-up work
 * either after that ad closes or at once when no ad is loaded. A separate flag lets the
 * back-navigation interstitial be offered only once per process.
 */
package com.evvavo.calc

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class AdsHelper {
    companion object {
        /**
         * Cleared by the first call to showBackInterstitial and never set again, so only that
         * first call returns true while the process lives.
         */
        private var showBackInterstitial = true
        var ad: InterstitialAd? = null

        fun loadInterstitial(context: Context) {
            // Creates and starts loading the ad only once; ad is never reset to null, so later
            // calls do nothing.
            if (ad == null) {
                ad = InterstitialAd(context).apply {
                    adUnitId = "ca-app-pub-0000000000000000/0000000000"
                    loadAd(AdRequest.Builder().build())
                }
            }
        }

        /**
         * Returns true when the ad is shown, and then onContinueWork runs only after it closes.
         * Otherwise onContinueWork runs before this returns and the result is false.
         */
        fun showInterstitial(listener: AdHelperListener, obj: Any?): Boolean {
            if (ad != null && ad?.isLoaded == true) {
                ad?.adListener = object : AdListener() {
                    override fun onAdClosed() {
                        // The ad outlives the screen: it keeps no listener that holds it.
                        ad?.adListener = null
                        // Requests the next ad right away so a later call can find it loaded.
                        ad?.loadAd(AdRequest.Builder().build())
                        listener.onContinueWork(obj)
                    }
                }

                ad?.show()

                return true
            } else listener.onContinueWork(obj)

            return false
        }

        fun showBackInterstitial(): Boolean {
            if (showBackInterstitial) {
                showBackInterstitial = false
                return true
            }

            return false
        }
    }

    interface AdHelperListener {
        fun onContinueWork(obj: Any?)
    }
}
