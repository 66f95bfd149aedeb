package com.valtavo.esgard

import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * Holds the second (BC) interstitial that the splash loads and the main screen shows on connect.
 */
object AdManager {
    var interstitialAd2: InterstitialAd? = null
}
