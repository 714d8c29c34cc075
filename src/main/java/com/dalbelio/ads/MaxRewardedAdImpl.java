/*
 * Wraps one MAX rewarded ad for MAXImpl. createRewardedAd obtains and loads the ad, and the
 * listener keeps it loaded: it retries three seconds after a failed load and reloads after a
 * failed display or once the ad is hidden. A granted reward is passed to the owning MAXImpl, whose
 * __callback_end_video notifies the listener with the point stored by AdBase.show.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

public class MaxRewardedAdImpl implements MaxRewardedAdListener {

    String rewardedAdUnit;
    private MaxRewardedAd rewardedAd;
    private Activity m_context;
    MAXImpl m_maxImpl;


    public MaxRewardedAdImpl(Activity context, String adUnit, MAXImpl maxImpl) {
        rewardedAdUnit = adUnit;
        m_context =    context;
        m_maxImpl = maxImpl;
    }

    public void createRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance( rewardedAdUnit, m_context );
        rewardedAd.setListener( this );
        rewardedAd.loadAd();
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {}

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        // Rewarded ad is hidden. Pre-load the next ad
        rewardedAd.loadAd();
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
        // Rewarded ad failed to load. Retry after a short delay.

        final long delayMillis = TimeUnit.SECONDS.toMillis( 3 );
        // Handler() binds to the looper of the thread delivering this callback; the retry reloads
        // the same ad object.
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                rewardedAd.loadAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final int errorCode)
    {
        // Rewarded ad failed to display. Load the next ad
        rewardedAd.loadAd();
    }



    /**
     * Only this callback grants the reward; onRewardedVideoCompleted alone does nothing.
     */
    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
        // Rewarded ad was displayed and user should receive the reward
        m_maxImpl.__callback_end_video(true);
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd ad) {}

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {}

    public boolean hasRewarded() {
        // Requires createRewardedAd to have run, since rewardedAd is set there.
        return rewardedAd.isReady();
    }

    public void showRewarded() {
        rewardedAd.showAd();
    }

}
