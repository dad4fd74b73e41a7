/*
 * Wraps the system vibrator in static state: init must run first, or stop and playPattern do
 * nothing. A pattern collects beat lengths and plays them once with no repeat.
 */
package com.calrotor.extremevibrator;

import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

public class Rumble {
    private static Vibrator vibrator;

    public static void init(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void stop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public static Pattern makePattern() {
        return new Pattern();
    }

    public static class Pattern {
        private final List<Long> beats = new ArrayList<>();

        public Pattern beat(long ms) {
            beats.add(ms);
            return this;
        }

        // plays the beats back to back, the whole pattern that many times in a row
        public void playPattern(int times) {
            // Even slots stay 0 as the off gaps, and odd slots take the beats in turn: beats of
            // 300 ms played twice give {0, 300, 0, 300}. An empty pattern gives an empty array,
            // and then nothing plays.
            long[] timings = new long[beats.size() * times * 2];
            for (int i = 0; i < timings.length; i += 2) {
                timings[i + 1] = beats.get(i / 2 % beats.size());
            }
            if (vibrator != null && timings.length > 0) {
                vibrator.vibrate(timings, -1);
            }
        }
    }
}
