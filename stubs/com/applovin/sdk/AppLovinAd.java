// Plain stand-in for an AppLovin ad, which the registry does not serve.
package com.applovin.sdk;

/**
 * Declares no methods, unlike AppLovin's AppLovinAd, which exposes details such as the ad's size.
 */
public interface AppLovinAd {
}
