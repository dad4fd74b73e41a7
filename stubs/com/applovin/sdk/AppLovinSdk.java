// Plain stand-in for the AppLovin SDK, which the registry does not serve: no ad network behind it.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
        // Only logs; nothing is set up.
        Log.i("AppLovinSdk", "initialized without an ad network");
    }
}
