/*
 * Gives the tests a common base: paused frames, a way to publish Remote Config values through the
 * app's own init, and a recorder spliced into a fragment's billing processor. It also has helpers
 * to start the Dashboard and reach its fragments, dialogs and toasts. A typical test publishes
 * values, starts the Dashboard, then clicks and lets the main looper run briefly after each step
 * so posted work finishes.
 */
package com.calrotor.extremevibrator;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

// What the tests share: the host's frames run only as time passes (the ripple pulses for ever),
// Remote Config values published as the console would, and the Dashboard started as Splash starts it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pauseFrames() {
        // With the choreographer paused, frames advance only when the looper's clock is moved, as
        // idle does.
        ShadowChoreographer.setPaused(true);
    }

    // publishes the values, flags the config stale and runs the app's start-up init, as Splash does
    protected void publish(String... keysAndValues) throws IOException {
        writeValues(keysAndValues);
        // Marking the config stale makes init fetch the newly written file instead of keeping the
        // values it has already activated.
        prefs().edit().putBoolean("CONFIG_STALE", true).commit();
        new FirebaseRemoteConfigRepository().init(app);
        idle();
    }

    // what the Remote Config server would serve to the next fetch
    protected void writeValues(String... keysAndValues) throws IOException {
        Properties values = new Properties();
        // Arguments come in key, value pairs, and an odd count throws on the missing value.
        // Passing no arguments writes an empty file, so only the defaults apply.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each call writes a fresh temp file and repoints the system property at it, so the last
        // call wins.
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            values.store(writer, null);
        }
        System.setProperty("remote.config.file", file.getPath());
    }

    // records each product and activity result that BillingProcessor is handed, then hands it to the real one
    protected List<String> billingRequests(Fragment fragment) throws Exception {
        List<String> asked = new ArrayList<>();
        // Each override records first and then calls the real method, so the app still gets the
        // real return value. The fragment must implement the billing handler, or the cast fails.
        BillingProcessor recorder = new BillingProcessor(app, "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID",
                (BillingProcessor.IBillingHandler) fragment) {
            @Override
            public boolean purchase(Activity activity, String productId) {
                asked.add(productId);
                return super.purchase(activity, productId);
            }

            @Override
            public boolean subscribe(Activity activity, String productId) {
                asked.add(productId);
                return super.subscribe(activity, productId);
            }

            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                asked.add("result " + requestCode);
                return super.handleActivityResult(requestCode, resultCode, data);
            }
        };
        // Replaces the fragment's field named bp by reflection, and a fragment without that field
        // throws NoSuchFieldException. The returned list is live and fills up as the fragment
        // makes calls.
        Field bp = fragment.getClass().getDeclaredField("bp");
        bp.setAccessible(true);
        bp.set(fragment, recorder);
        return asked;
    }

    /**
     * Indexes follow the order in which Dashboard adds its fragments: 0 is the VibeSync screen and
     * 1 is the store. The cast is unchecked, so a wrong type fails only where the result is used.
     */
    protected <T extends Fragment> T fragment(Dashboard dashboard, int index) {
        return (T) dashboard.getSupportFragmentManager().getFragments().get(index);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);
    }

    protected Dashboard startDashboard() {
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then lets the work its fragments posted run.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        idle();
        return dashboard;
    }

    protected View screen(Dashboard dashboard, int index) {
        return fragment(dashboard, index).getView();
    }

    // lets a few frames pass: a frame's sync barrier holds posted work back until the frame runs
    protected void idle() {
        // Moves the main looper's clock on by 100 ms, running any tasks and frames that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
