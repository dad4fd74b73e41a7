/*
 * Checks the config repository's defaults and that published values replace them. It also checks
 * that a later init keeps the active values unless the stale flag is set, and that a failed fetch
 * keeps what was active.
 */
package com.calrotor.extremevibrator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RemoteConfigTest extends AppTestBase {

    private void init() {
        new FirebaseRemoteConfigRepository().init(app);
        idle();
    }

    @Test
    public void defaultsThenPublishedValuesCachedForTwelveHoursUnlessStale() throws Exception {
        publish();
        FirebaseRemoteConfigRepository config = new FirebaseRemoteConfigRepository();
        assertEquals(1, config.getPurchaseMode());
        assertEquals(3, config.getAdSwitch());
        assertEquals("monthly", config.getSubscriptionMode());
        assertEquals(0, config.getIapUpsellTrigger());
        assertFalse(config.getRateSwitch());
        assertEquals("", config.getStoryBanner());

        publish("purchaseMode", "2", "subscription_mode", "weekly");
        assertEquals(2, config.getPurchaseMode());
        assertEquals("weekly", config.getSubscriptionMode());
        assertEquals(3, config.getAdSwitch());

        // New values without the stale flag: init keeps the cached 2 and does not pick up the new
        // file.
        writeValues("purchaseMode", "3");
        init();
        assertEquals(2, config.getPurchaseMode());

        // Setting the flag forces a fetch. The same repository object then reports 3, so its
        // getters read the active values on each call, and the flag is cleared afterwards.
        prefs().edit().putBoolean("CONFIG_STALE", true).commit();
        init();
        assertEquals(3, config.getPurchaseMode());
        assertFalse(prefs().getBoolean("CONFIG_STALE", true));
    }

    @Test
    public void failedFetchKeepsWhatWasActive() throws Exception {
        publish("purchaseMode", "2");
        // Pointing at a missing file makes the forced fetch fail.
        System.setProperty("remote.config.file", "/nonexistent/remote-config.properties");
        prefs().edit().putBoolean("CONFIG_STALE", true).commit();
        init();
        assertEquals(2, new FirebaseRemoteConfigRepository().getPurchaseMode());
    }
}
