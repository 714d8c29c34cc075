/*
 * Wraps one MAX interstitial. createInterstitialAd builds and loads it, and the listener keeps an
 * ad loading: it retries three seconds after a failed load and reloads right after a failed
 * display or after the shown ad is hidden. hasInterstitial and showInterstitial need
 * createInterstitialAd to have run first.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

public class MaxInterstitialAdImpl implements MaxAdListener {

    String interstitialAdUnit;
    private MaxInterstitialAd interstitialAd;
    private Activity m_context;

    public MaxInterstitialAdImpl(Activity context, String adUnit) {
        interstitialAdUnit = adUnit;
        m_context =    context;
    }

    public void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd( interstitialAdUnit, m_context );
        interstitialAd.setListener( this );
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {}

    @Override
    public void onAdLoaded(final MaxAd ad)
    {
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final int errorCode)
    {
        // Interstitial ad failed to load. Retry after a short delay.

        final long delayMillis = TimeUnit.SECONDS.toMillis( 3 );
        // Handler() binds to the looper of the thread delivering this callback, and that thread
        // then runs the retry.
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                interstitialAd.loadAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final int errorCode)
    {
        // Interstitial ad failed to display. Load the next ad.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {}

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        // Interstitial ad is hidden. Pre-load the next ad.
        interstitialAd.loadAd();
    }

    public boolean hasInterstitial() {
        // True only while a loaded ad is ready; after the ad is shown, the reload in onAdHidden
        // makes it ready again.
        return interstitialAd.isReady();
    }

    public void showInterstitial() {
        interstitialAd.showAd();
    }


}
