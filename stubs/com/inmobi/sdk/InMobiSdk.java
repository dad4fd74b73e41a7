// Plain stand-in for the InMobi SDK, which the registry does not serve: no ad network behind it.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    public enum LogLevel { NONE, ERROR, DEBUG }

    public enum AgeGroup { BELOW_18, BETWEEN_18_AND_24, ABOVE_25 }

    public interface SdkInitializationListener {
        void onInitializationComplete(Error error);
    }

    private static LogLevel logLevel = LogLevel.NONE;
    private static AgeGroup ageGroup;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setAgeGroup(AgeGroup group) {
        ageGroup = group;
    }

    /**
     * Ignores account and consent and reports success at once, whereas the real SDK initializes
     * first.
     */
    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        listener.onInitializationComplete(null);
    }
}
