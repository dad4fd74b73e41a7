/*
 * Checks how each value of the remote ad switch lays out the ads area on the VibeSync screen.
 * Every case republishes the config with a chosen switch value and starts a fresh Dashboard signed
 * in as a known user. It then inspects the first fragment's view, the log and the started intents.
 * The cases run one after another in a single test, so the log and intent queues carry over
 * between them.
 */
package com.calrotor.extremevibrator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.applovin.adview.AppLovinAdView;
import com.inmobi.ads.InMobiBanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTestBase {

    /**
     * Puts ad_switch and its value in front, so the extra arguments must come in key, value order.
     */
    private View screenWithAds(int adSwitch, String... more) throws Exception {
        String[] values = new String[more.length + 2];
        values[0] = "ad_switch";
        values[1] = String.valueOf(adSwitch);
        System.arraycopy(more, 0, values, 2, more.length);
        publish(values);
        // A stored username makes the screen start signed in instead of asking for a name.
        prefs().edit().putString("user_registered", "ads_user").commit();
        return screen(startDashboard(), 0);
    }

    private int visibility(View screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private boolean logged(String tag, String message) {
        // Matches by prefix, so a message with more text after the given start still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void remoteAdSwitchPicksTheProvider() throws Exception {
        View screen = screenWithAds(1);
        assertEquals(View.VISIBLE, visibility(screen, R.id.adView));
        assertEquals(View.GONE, visibility(screen, R.id.custom_image));
        assertTrue(logged("AdView", "ad requested"));

        File image = File.createTempFile("custom-ad", ".png");
        image.deleteOnExit();
        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Switch value 2 serves the custom ad from a local PNG path and sends clicks to the given
        // page.
        screen = screenWithAds(2, "custom_ads_image_url", image.getPath(), "custom_ads_url", "https://example.com/offer");
        ImageView custom = screen.findViewById(R.id.custom_image);
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertEquals(View.GONE, visibility(screen, R.id.adView));
        // The image arrives asynchronously, so this polls in real time, at most 100 rounds of 50
        // ms or about five seconds, and lets posted work run after each round.
        for (int i = 0; i < 100 && custom.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(custom.getDrawable() != null);
        click(custom);
        assertTrue(logged("FirebaseAnalytics", "event custom_ad_click"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/offer", open.getDataString());

        screen = screenWithAds(3);
        assertEquals(View.GONE, visibility(screen, R.id.ads_panel));
        assertEquals(View.GONE, visibility(screen, R.id.custom_image));
        assertEquals(View.GONE, visibility(screen, R.id.adView));

        screen = screenWithAds(4);
        assertEquals(View.VISIBLE, visibility(screen, R.id.ads_panel));
        assertEquals(View.GONE, visibility(screen, R.id.adView));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.applovin_panel)).getChildCount());

        // Clearing the log first means the 204 failure checked below can only come from the value
        // 5 screen.
        ShadowLog.clear();
        screen = screenWithAds(5);
        assertTrue(((ViewGroup) screen.findViewById(R.id.applovin_panel)).getChildAt(0) instanceof AppLovinAdView);
        assertTrue(logged("dope", "ad failed to receive - 204"));

        screen = screenWithAds(6);
        ViewGroup container = screen.findViewById(R.id.adContainer);
        assertEquals(0, container.getChildCount());
        // The InMobi banner appears only after time passes: the container stays empty until five
        // seconds of main-looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(container.getChildAt(0) instanceof InMobiBanner);
        assertEquals(View.GONE, visibility(screen, R.id.custom_image));
        assertEquals(View.GONE, visibility(screen, R.id.adView));
    }
}
