// Stand-in for AppLovin MAX (an ad service, not rebuilt here): the ad handed to listeners.
package com.applovin.mediation;

/**
 * Unlike AppLovin's, this MaxAd declares no methods.
 */
public interface MaxAd {
}
