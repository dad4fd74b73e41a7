/*
 * Runs the app's start as a test and prints the visible texts of each screen to standard output
 * instead of asserting anything. It launches Splash with the launcher's intent and polls real time
 * until Splash queues its next activity. It then builds that activity from the same intent and
 * gives it one second of looper time. Finally it prints the Dashboard and every dialog still
 * showing.
 */
package com.calrotor.extremevibrator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// The app's start under Robolectric, its host: `mvn -q test -Dtest=StartApp`. It launches Splash as
// the launcher does, lets its 4 seconds pass, starts what Splash asked for and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true); // frames run as time passes: the ripple pulses for ever
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), Splash.class);
        Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        print("Splash", splash.getWindow().getDecorView());
        // Polls in 100 ms steps for at most ten seconds.
        for (int waited = 0; shadowOf(splash).peekNextStartedActivity() == null && waited < 10000; waited += 100) {
            Thread.sleep(100); // Splash's own thread waits its 4 seconds
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(Dashboard.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(shown.getClass().getSimpleName(), shown.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                print("Dialog", dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped along with its whole subtree, so hidden tabs and
        // panels print nothing.
        if (!view.isShown()) {
            return;
        }
        // An empty field prints its hint in brackets, so inputs still appear. EditText is checked
        // first because it is also a TextView.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are printed depth first, in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
