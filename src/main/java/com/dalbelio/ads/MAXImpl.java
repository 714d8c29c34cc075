/*
 * Connects AdBase to AppLovin MAX. The constructor reads ad unit ids and a user id from the
 * parameter map, grants consent and starts SDK initialization. The initialization callback builds
 * a wrapper for each ad kind whose unit id passes valid. Until that callback runs, and for any
 * kind without a valid id, the wrapper field stays null, so the matching has method returns false
 * and show does nothing. The rewarded wrapper holds this instance so a granted reward reaches
 * __callback_end_video.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.os.Build;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.dalbelio.iad.IAdsManager;

import java.util.Map;

public class MAXImpl extends AdBase {

    private static final String TAG = "MAXImpl";

    // Instance variables
    Boolean mBannerVisible = false;
    private MaxInterstitialAdImpl interstitialAd;
    private MaxRewardedAdImpl rewardedAd;
    private MaxBannerAdImpl bannerAd;
    FrameLayout mBannerPlaceholder;

    private String userId;
    String rewarderAdUnit;
    String interstitialAdUnit;
    String bannerAdUnit;


    public MAXImpl(final Activity context, IAdsManager listener, final Map<String, String> prams) {
        super(context,listener,"MAXImpl");

        log("*** MAXImpl ***");
        // Construction fails with an Error on API level 14 or lower, before any SDK call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new Error("Peak not supposted current android sdk");
        }

        //*** max settings ***
        rewarderAdUnit = prams.get("maxRewarderAdUnit");
        // Missing keys give null ids, which valid rejects in the initialization callback.
        interstitialAdUnit = prams.get("maxInterstitialAdUnit");
        bannerAdUnit =  prams.get("maxBannerAdUnit");
        userId =  prams.get("userId");

        // Consent is set to true unconditionally before the SDK starts.
        AppLovinPrivacySettings.setHasUserConsent(true, context); //gdpr

        AppLovinSdk.getInstance( m_context ).setMediationProvider( "max" );
        // This listener runs after initialization finishes, so the ad fields may be assigned well
        // after the constructor returns.
        AppLovinSdk.initializeSdk( m_context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                // A unit id that is not valid (null, empty or "null") skips that ad kind.
                if (valid(interstitialAdUnit)) {
                    interstitialAd = new MaxInterstitialAdImpl(context, interstitialAdUnit);
                    interstitialAd.createInterstitialAd();
                }
                if (valid(rewarderAdUnit)) {
                    rewardedAd = new MaxRewardedAdImpl(context, rewarderAdUnit, MAXImpl.this);
                    rewardedAd.createRewardedAd();
                }
                if (valid(bannerAdUnit)) {
                    bannerAd = new MaxBannerAdImpl(context, bannerAdUnit);
                    bannerAd.createBannerAd();
                }

                // SDK is initialized, set the user identifier
                if(userId != null) {
                    // The user identifier is applied only when the map supplied one.
                    log("*** MaxImpl: " + userId);
                    AppLovinSdk.getInstance( m_context ).setUserIdentifier( userId );
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean hasVideo() {
        if (rewardedAd != null)
            return rewardedAd.hasRewarded();
        else
            return false;
    }

    @Override
    public void showVideo() {
        if (rewardedAd != null){
            // The listener is told with code 4 before the video is shown; the reward itself
            // arrives later through MaxRewardedAdImpl.
            m_listener.notify(4, "peak");
            rewardedAd.showRewarded();
        }
    }

    @Override
    public boolean hasInterstitial() {
        if (interstitialAd != null)
            return interstitialAd.hasInterstitial();
        else
            return false;

    }

    @Override
    public void showInterstitial() {
        if (interstitialAd != null)
            interstitialAd.showInterstitial();
    }

    @Override
    public boolean hasOffer() {
            // Offers are never available from this network.
            return false;

    }

    @Override
    public void showOffer() {
    }

    @Override
    public boolean hasLoadedBanner() {
        if (bannerAd != null)
            return bannerAd.hasLoadedBanner();
        else
            return false;
    }

    @Override
    public void setVisibleBanner(boolean val) {
        log("MAXImpl:setVisibleBanner: " + val);

        if (bannerAd != null) {
            // Visibility changes are made while holding the monitor of the object in
            // mBannerVisible.
            synchronized (mBannerVisible) {
            log("*** setVisibleBanner2 ***" + val);
            bannerAd.setBannerVisible(val);
            }
        }
    }

}
