/*
 * Wraps the Firebase Remote Config singleton so the app reads its feature switches, ad settings,
 * rating triggers and offer texts through typed getters. Call init once first: it opens the
 * private preferences, picks how long a cached config may be reused, registers the XML defaults
 * and starts a fetch whose result is activated only on success. Every getter reads the currently
 * active value on each access, so results can change once a later activation completes. The only
 * shared state outside Firebase is the CONFIG_STALE flag in preferences.
 */
package com.calrotor.extremevibrator

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseRemoteConfigRepository {

    /**
     * Taken once per repository object; all getters and init read through this same instance.
     */
    private val instance = FirebaseRemoteConfig.getInstance()
    /**
     * Assigned only in init, which is also its only reader.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Must run before the getters are meaningful; until a fetch activates, they return the
     * registered defaults.
     */
    fun init(context: Context) {

        preferences = context.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE)

        // Fetch without caching once the config was flagged as stale, otherwise cache for 12 hours
        var cacheExpiration: Long = 43200

        // The flag defaults to false, so a missing key keeps the normal 43200-second interval.
        if (preferences.getBoolean("CONFIG_STALE", false)) {
            // A zero interval makes the fetch go to the server instead of reusing a cached result.
            cacheExpiration = 0
            // Cleared before the fetch outcome is known, so one flag yields one forced fetch even
            // if that fetch fails.
            preferences.edit { it.putBoolean("CONFIG_STALE", false) }
        }

        // This call returns a Task that is not awaited, so the fetch below can start before the
        // defaults are in place.
        instance.setDefaultsAsync(R.xml.remote_config_defaults)
        // The argument is a minimum interval in seconds: with 43200, a config fetched less than
        // that long ago is served from cache.
        instance.fetch(cacheExpiration)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Fetched values reach the getters only after this activation; a failed
                        // fetch leaves the previously active or default values in place.
                        instance.activate()
                    }
                }
    }

    /**
     * For keys found neither in the active config nor in the defaults, Firebase returns 0, false
     * or an empty string.
     */
    val adSwitch: Long
        get() = instance.getLong("ad_switch")

    val purchaseMode: Long
        get() = instance.getLong("purchaseMode")

    val iapUpsellTrigger: Long
        get() = instance.getLong("iapUpsellTrigger")

    val altOfferHeader: String
        get() = instance.getString("altOfferHeader")

    val mainOfferHeader: String
        get() = instance.getString("mainOfferHeader")

    val rate_trigger_activated: Boolean
        get() = instance.getBoolean("rate_trigger_activated")

    val mode_change_rate_trigger: Long
        get() = instance.getLong("mode_change_rate_trigger")

    val preset_rate_trigger: Long
        get() = instance.getLong("preset_rate_trigger")

    val music_play_rate_trigger: Long
        get() = instance.getLong("music_play_rate_trigger")

    val app_open_rate_trigger: Long
        get() = instance.getLong("app_open_rate_trigger")

    val start_btn_rate_trigger: Long
        get() = instance.getLong("start_btn_rate_trigger")

    val appMode: Long
        get() = instance.getLong("app_mode")

    val ratingThreshold: Long
        get() = instance.getLong("rating_threshold")

    val subscriptionMode: String
        get() = instance.getString("subscription_mode")

    val rewardedAdLoadCount: Long
        get() = instance.getLong("rewarded_ad_load_count")

    val adLoadCount: Long
        get() = instance.getLong("ad_load_count")

    val moderatedStatus: Boolean
        get() = instance.getBoolean("moderated")

    val interstitialsEnabled: Boolean
        get() = instance.getBoolean("interstitials_enabled")

    val subscriptionStatus: Boolean
        get() = instance.getBoolean("subscription_enabled")

    val defaultRatingEnabled: Boolean
        get() = instance.getBoolean("default_rating_enabled")

    /**
     * Written as a function rather than a property, but it reads the active value on each call
     * just like the getters.
     */
    fun getloadUnityInterstitialOnStart(): Boolean =
            instance.getBoolean("loadUnityInterstitialOnStart")

    fun getunityAdLoadDelayTime(): Long =
            instance.getLong("unityAdLoadDelayTime")

    val feedBannerEnabled: Boolean
        get() = instance.getBoolean("feed_banner_enabled")

    val vibeSyncSubscriptionEnabled: Boolean
        get() = instance.getBoolean("vibe_sync_subscription_enabled")

    val vibeSyncPurchaseEnabled: Boolean
        get() = instance.getBoolean("vibe_sync_purchase_enabled")

    val hideVibeSyncFeature: Boolean
        get() = instance.getBoolean("hide_vibe_sync")

    val appStripClickable: Boolean
        get() = instance.getBoolean("app_strip_clickable")

    val appStripEnabled: Boolean
        get() = instance.getBoolean("app_strip_enabled")

    val inappPurchaseStatus: Boolean
        get() = instance.getBoolean("inapp_purchase_status")

    val rateSwitch: Boolean
        get() = instance.getBoolean("rate_switch")

    val iapUpsell: Boolean
        get() = instance.getBoolean("iap_upsell")

    val showSubscriptionDialog: Boolean
        get() = instance.getBoolean("showSubscriptionDialog")

    val showTimeInFeed: Boolean
        get() = instance.getBoolean("show_time_in_feed")

    val storyBanner: String
        get() = instance.getString("story_banner")

    val homeDashboardInterstitial: String
        get() = instance.getString("home_dashboard_interstitial")

    val freeTrialHeader: String
        get() = instance.getString("free_trial_header")

    val freeTrialDescription: String
        get() = instance.getString("free_trial_description")

    val freeTrialDisclaimer: String
        get() = instance.getString("free_trial_disclaimer")

    val freeTrialCTA: String
        get() = instance.getString("free_trial_call_to_action")

    val freeTrialImageURL: String
        get() = instance.getString("free_trial_image")

    val vibeSyncFreeTrialHeader: String
        get() = instance.getString("vibe_sync_free_trial_header")

    val vibeSyncFreeTrialDescription: String
        get() = instance.getString("vibe_sync_free_trial_description")

    val insaneModeHeader: String
        get() = instance.getString("insane_mode_header")

    val wildModeHeader: String
        get() = instance.getString("wild_mode_header")

    val insaneModeBody: String
        get() = instance.getString("insane_mode_body")

    val wildModeBody: String
        get() = instance.getString("wild_mode_body")

    val purchaseCTA: String
        get() = instance.getString("purchase_cta")

    val rewardedAds: String
        get() = instance.getString("rewarded_ads")

    val discussionBanner: String
        get() = instance.getString("discussion_banner")

    val feedBanner: String
        get() = instance.getString("feed_banner")

    val homeDashboardBanner: String
        get() = instance.getString("home_dashboard_banner")

    val admobAppId: String
        get() = instance.getString("admob_app_id")

    /**
     * Like the other getters, this is read on each call, so the text can differ before and after
     * activation.
     */
    fun GetAppStripText(): String =
            instance.getString("app_strip_text")

    val iapUpsellText: String
        get() = instance.getString("iap_upsell_text")

    val inappropriateWords: String
        get() = instance.getString("inappropriate_words")

    val customAdsImageUrl: String
        get() = instance.getString("custom_ads_image_url")

    val customAdsUrl: String
        get() = instance.getString("custom_ads_url")

    /**
     * The no-argument edit() inside resolves to the member that returns a new Editor, not to this
     * extension.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        // apply writes asynchronously, so a crash right after init could leave the stale flag
        // still set on disk.
        editor.apply()
    }
}
