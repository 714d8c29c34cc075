// Stand-in for AppLovin MAX (an ad service, not rebuilt here): a banner, one solid colour, so a
// shown banner is seen.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends View {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = MaxFullscreenAd.checkedId(adUnitId);
        setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Fetches nothing, unlike AppLovin; it only reports a load or an offline failure.
        MaxFullscreenAd.load(getContext(), adUnitId, listener, null);
    }
}
