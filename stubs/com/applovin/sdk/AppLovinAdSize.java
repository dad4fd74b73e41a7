// Plain stand-in for AppLovin's ad sizes, which the registry does not serve.
package com.applovin.sdk;

/**
 * Only BANNER here; AppLovin's AppLovinAdSize is a class with more sizes, such as MREC.
 */
public enum AppLovinAdSize {
    BANNER
}
