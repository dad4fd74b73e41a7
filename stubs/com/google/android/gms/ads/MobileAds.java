// Plain stand-in for AdMob's MobileAds, which the registry does not serve: it reports at once that
// initialization is complete, with no ad adapters.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Map<String, String> adapterStatus);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Synchronous here; AdMob passes an InitializationStatus, not a map.
        listener.onInitializationComplete(Collections.emptyMap());
    }
}
