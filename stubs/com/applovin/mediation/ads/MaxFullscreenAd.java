// Stand-in for AppLovin MAX (an ad service, not rebuilt here): what the interstitial and rewarded
// ads share. An ad unit fills on the main looper unless its id is null or empty; nothing is
// fetched and nothing is drawn.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

abstract class MaxFullscreenAd {
    static final int NO_FILL = 204;
    static final int AD_NOT_READY = -24;

    final String adUnitId;
    MaxAdListener listener;
    boolean ready;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** Fills on the main looper (filled, a full-screen ad, turns ready) or fails for a missing id. */
    static void load(final String adUnitId, final MaxAdListener listener, final MaxFullscreenAd filled) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onAdLoadFailed(adUnitId, NO_FILL);
                } else {
                    if (filled != null) filled.ready = true;
                    listener.onAdLoaded(new MaxAd() {});
                }
            }
        });
    }

    public void loadAd() {
        load(adUnitId, listener, this);
    }

    public boolean isReady() {
        return ready;
    }

    /** A ready ad is displayed, plays and is hidden; it is not ready again until it loads. */
    public void showAd() {
        final MaxAd ad = new MaxAd() {};
        if (!ready) {
            listener.onAdDisplayFailed(ad, AD_NOT_READY);
            return;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDisplayed(ad);
                play(ad);
                listener.onAdHidden(ad);
            }
        });
    }

    void play(MaxAd ad) {
    }
}
