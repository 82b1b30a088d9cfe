/*
 * Reloads the shared interstitial ad in TVSharelist whenever the user closes it, so another is
 * ready.
 */
package simon.kaelae.tvrecommendation

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

class AdClosedListener : AdListener() {

    override fun onAdClosed() {
        // Load the next interstitial.
        TVSharelist.mInterstitialAd.loadAd(AdRequest.Builder().build())

    }
}
