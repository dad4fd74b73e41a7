/*
 * Covers the launch path and the Dashboard shell: Splash initialising Remote Config and handing
 * over to the Dashboard after its wait, and a single Dashboard when Splash is recreated. It also
 * covers tab switching, result forwarding, state restore and the signing-key logging. Splash waits
 * in real time on its own thread, so these tests poll the wall clock rather than advancing the
 * looper.
 */
package com.calrotor.extremevibrator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashStartsRemoteConfigThenOpensDashboardAfterFourSeconds() throws Exception {
        publish("purchaseMode", "2");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The published value is active as soon as setup returns, while no activity has been
        // started yet.
        assertEquals(2, new FirebaseRemoteConfigRepository().getPurchaseMode());
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());

        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 100 ms, for up to ten seconds of real time, until Splash finishes itself.
        while (!splash.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(android.R.anim.fade_in, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void splashRotatedDuringItsFourSecondsOpensOneDashboard() throws Exception {
        Robolectric.buildActivity(Splash.class).setup().pause().stop().destroy(); // rotation ends this splash
        Splash rotated = Robolectric.buildActivity(Splash.class).setup().get();      // and starts a new one

        long deadline = System.currentTimeMillis() + 10000;
        while (!rotated.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // A further half second gives a late start time to reach the queue, so the final check
        // would catch a second Dashboard intent.
        Thread.sleep(500);
        assertEquals(Dashboard.class.getName(), shadowOf(rotated).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(rotated).getNextStartedActivity());
    }

    @Test
    public void dashboardShowsVibeSyncFirstSwitchesTabsHandsOnResultsAndHidesStoreTab() throws Exception {
        Dashboard dashboard = startDashboard();
        View vibesync = screen(dashboard, 0);
        View store = screen(dashboard, 1);
        assertTrue(vibesync.isShown());
        assertFalse(store.isShown());

        click(dashboard.findViewById(R.id.tab_store));
        assertTrue(store.isShown());
        assertFalse(vibesync.isShown());
        click(dashboard.findViewById(R.id.tab_vibesync));
        assertTrue(vibesync.isShown());

        // The recorder sits on the VibeSync fragment, so Dashboard's forwarding must reach it; the
        // single entry shows the result was handled once.
        List<String> handed = billingRequests(fragment(dashboard, 0));
        dashboard.onActivityResult(32459, Activity.RESULT_CANCELED, new Intent());
        assertEquals(Collections.singletonList("result 32459"), handed);

        dashboard.hideStoreTab();
        assertEquals(View.GONE, dashboard.findViewById(R.id.tab_store).getVisibility());
    }

    @Test
    public void dashboardStopsAndComesBackWithItsTwoTabs() {
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        Bundle saved = new Bundle();
        // Saving state before destroying mirrors a recreation, so the new Dashboard takes the
        // branch that gets its fragments back from the manager.
        controller.pause().saveInstanceState(saved).stop().destroy();

        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup(saved).get();
        idle();
        // Exactly two fragments shows that none were added again on restore.
        assertEquals(2, dashboard.getSupportFragmentManager().getFragments().size());
        click(dashboard.findViewById(R.id.tab_store));
        assertTrue(screen(dashboard, 1).isShown());
    }

    @Test
    public void printHashKeyLogsEachSignatureAndSwallowsErrors() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).create().get();
        Signature signature = new Signature(new byte[]{1, 2, 3, 4});
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{signature};
        // The expected key is the Base64 of the SHA digest of the signature bytes, and the log
        // line must match it exactly.
        String expected = new String(Base64.encode(MessageDigest.getInstance("SHA").digest(signature.toByteArray()), 0));

        splash.printHashKey(splash);
        assertTrue(ShadowLog.getLogsForTag("Splash").stream()
                .anyMatch(log -> log.msg.equals("printHashKey() Hash Key: " + expected)));

        // With the package gone, the signature lookup fails. The test passes only if that error is
        // logged with its throwable instead of being thrown.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        splash.printHashKey(splash);
        assertTrue(ShadowLog.getLogsForTag("Splash").stream().anyMatch(log -> log.throwable != null));
    }
}
