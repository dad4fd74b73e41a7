// Plain stand-in for AdMob's AdRequest, which the registry does not serve.
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * This builder takes no options, unlike AdMob's.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
