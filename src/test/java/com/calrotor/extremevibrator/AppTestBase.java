package com.calrotor.extremevibrator;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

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
import java.time.Duration;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

// What the tests share: the host's frames run only as time passes (the ripple pulses for ever),
// Remote Config values published as the console would, and the Dashboard started as Splash starts it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    // publishes the values, flags the config stale and runs the app's start-up init, as Splash does
    protected void publish(String... keysAndValues) throws IOException {
        Properties values = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            values.store(writer, null);
        }
        System.setProperty("remote.config.file", file.getPath());
        prefs().edit().putBoolean("CONFIG_STALE", true).commit();
        new FirebaseRemoteConfigRepository().init(app);
        idle();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);
    }

    protected Dashboard startDashboard() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        idle();
        return dashboard;
    }

    protected View screen(Dashboard dashboard, int index) {
        return dashboard.getSupportFragmentManager().getFragments().get(index).getView();
    }

    // lets a few frames pass: a frame's sync barrier holds posted work back until the frame runs
    protected void idle() {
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
