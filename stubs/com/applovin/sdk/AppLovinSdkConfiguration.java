// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): what initializeSdk hands on.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
