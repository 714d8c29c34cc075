// Stand-in for AppLovin MAX (an ad service, not rebuilt here): what the interstitial and rewarded
// ads share. An ad unit id must be given; a load fills on the main looper unless the device is
// offline; nothing is fetched and nothing is drawn.
package com.applovin.mediation.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

abstract class MaxFullscreenAd {
    static final int NO_NETWORK = -1009;
    static final int AD_NOT_READY = -24;

    final String adUnitId;
    Context context;
    MaxAdListener listener;
    boolean ready;

    MaxFullscreenAd(String adUnitId, Context context) {
        this.adUnitId = checkedId(adUnitId);
        this.context = context;
    }

    static String checkedId(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) throw new IllegalArgumentException("No ad unit ID specified");
        return adUnitId;
    }

    static boolean online(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** Fills on the main looper (filled, a full-screen ad, turns ready) or fails when offline. */
    static void load(final Context context, final String adUnitId, final MaxAdListener listener, final MaxFullscreenAd filled) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!online(context)) {
                    listener.onAdLoadFailed(adUnitId, NO_NETWORK);
                } else {
                    if (filled != null) filled.ready = true;
                    // Every online load fills, unlike AppLovin, which can report no fill.
                    listener.onAdLoaded(new MaxAd() {});
                }
            }
        });
    }

    public void loadAd() {
        load(context, adUnitId, listener, this);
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

    /**
     * Empty here, so an interstitial goes from displayed to hidden at once.
     */
    void play(MaxAd ad) {
    }
}
