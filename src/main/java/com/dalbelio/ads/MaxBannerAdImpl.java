/*
 * Owns one MAX banner view pinned to the bottom of the activity content view and hidden until
 * asked to show. m_isVisible records the requested visibility, and m_hasLoadedBanner records
 * whether an ad is loaded. A successful load reapplies the request, so a banner asked to show
 * before loading appears once the ad arrives. setBannerVisible needs createBannerAd to have run
 * first, since adView is set there.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxBannerAdImpl implements MaxAdViewAdListener {

    private MaxAdView adView;
    String bannerAdUnit;
    boolean m_hasLoadedBanner, m_isVisible;
    private Activity m_context;

    public MaxBannerAdImpl(Activity context, String adUnit) {
        bannerAdUnit = adUnit;
        m_context =    context;
    }

    public void createBannerAd() {
        m_isVisible = false;

        adView = new MaxAdView( bannerAdUnit, m_context );
        adView.setListener( this );

        // Banner height on phones and tablets is 50 and 90, respectively
        boolean isTablet = AppLovinSdkUtils.isTablet( m_context );
        // For example, 50 dp on a phone is converted to pixels for the current screen density.
        int heightPx = AppLovinSdkUtils.dpToPx( m_context, isTablet ? 90 : 50 );

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        params.gravity = Gravity.BOTTOM;

        adView.setLayoutParams(params);
        // The view is added on top of the existing content of the activity's content root and sits
        // at the bottom by gravity.
        ViewGroup rootView = m_context.findViewById(android.R.id.content);
        rootView.addView(adView);
        adView.setVisibility(View.GONE); ///set hidden as default

        // Load the ad
        adView.loadAd();
    }

    public void setBannerVisible(boolean val) {
        m_isVisible = val;

        // GONE rather than INVISIBLE, so the hidden banner takes no layout space.
        if ( m_isVisible )
            adView.setVisibility(View.VISIBLE);
        else
            adView.setVisibility(View.GONE);
    }

    public boolean hasLoadedBanner() {
        return m_hasLoadedBanner;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {

        // Reapplying the stored request shows the banner now if it was asked for while the ad was
        // loading.
        m_hasLoadedBanner=true;
        setBannerVisible(m_isVisible);
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final int errorCode) {
        m_hasLoadedBanner=false;
        // The view is hidden on failure; m_isVisible keeps the request, so a later successful load
        // applies it.
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onAdClicked(final MaxAd ad) { }

    @Override
    public void onAdExpanded(final MaxAd ad) { }

    @Override
    public void onAdCollapsed(final MaxAd ad) { }

    @Override
    public void onAdDisplayed(final MaxAd ad) { }

    @Override
    public void onAdHidden(final MaxAd ad) { }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {}
}
