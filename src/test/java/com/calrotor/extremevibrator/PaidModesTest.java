/*
 * Exercises the paid gates on the VibeSync screen: a subscription or one-off purchase dialog shown
 * when the power switch is pressed. It also covers the purchase callback, which records sales and
 * either unlocks features or starts a session. Each case publishes the gate's config, signs a user
 * in and swaps the billing recorder into the VibeSync fragment. It then presses or clicks and
 * checks dialogs, product ids and stored flags.
 */
package com.calrotor.extremevibrator;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PaidModesTest extends AppTestBase {

    private Dashboard signedIn(String name) {
        prefs().edit().putString("user_registered", name).commit();
        return startDashboard();
    }

    private void press(View screen) {
        // A bare ACTION_DOWN at the origin, with zero time and coordinates, is enough to trigger
        // the switch's press handling.
        screen.findViewById(R.id.power_on).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void subscriptionGateShowsTheGetStartedDialogAndSubscribesByMode() throws Exception {
        // Both modes run the same steps; only the product asked for differs, vibe_sub for monthly
        // and vibe_sub_2 for weekly.
        for (String mode : new String[]{"monthly", "weekly"}) {
            publish("vibe_sync_subscription_enabled", "true", "subscription_mode", mode,
                    "vibe_sync_free_trial_header", "Sync free", "vibe_sync_free_trial_description", "Seven days",
                    "free_trial_call_to_action", "Try it", "free_trial_disclaimer", "Then paid");
            Dashboard dashboard = signedIn("sub_user");
            View screen = screen(dashboard, 0);
            List<String> asked = billingRequests(fragment(dashboard, 0));

            press(screen);
            Dialog dialog = dialog();
            assertTrue(dialog.isShowing());
            assertEquals("Sync free", text(dialog, R.id.label_post_header));
            assertEquals("Seven days", text(dialog, R.id.label_post));
            assertEquals("Try it", text(dialog, R.id.purchase_button));
            assertEquals("Then paid", text(dialog, R.id.free_trial_label));
            // Clicking purchase both closes the dialog and asks for exactly one subscription.
            click(dialog.findViewById(R.id.purchase_button));
            assertFalse(dialog.isShowing());
            assertEquals(Collections.singletonList(mode.equals("monthly") ? "vibe_sub" : "vibe_sub_2"), asked);

            // dialog() is read again each time because the session button opens a new dialog, and
            // dialog() returns the latest one shown.
            click(screen.findViewById(R.id.session_btn));
            assertTrue(dialog().findViewById(R.id.step_view) != null);
            click(dialog().findViewById(R.id.close_button));
            assertFalse(dialog().isShowing());
        }
    }

    @Test
    public void oneOffGateShowsTheStepViewAndAsksForTheUnlock() throws Exception {
        publish("vibe_sync_purchase_enabled", "true");
        Dashboard dashboard = signedIn("oneoff_user");
        List<String> asked = billingRequests(fragment(dashboard, 0));
        press(screen(dashboard, 0));
        Dialog dialog = dialog();
        ViewGroup steps = dialog.findViewById(R.id.step_view);
        assertEquals("Get started", ((TextView) steps.getChildAt(0)).getText().toString());
        // The step view marks the second step as current, not the first, Get started, step.
        assertFalse(steps.getChildAt(0).isSelected());
        assertTrue(steps.getChildAt(1).isSelected());
        click(dialog.findViewById(R.id.purchase_button));
        assertEquals(Arrays.asList("global_unlock_purchase"), asked);
        // Asking for the unlock does not grant it; only the purchase callback sets the flag.
        assertFalse(prefs().getBoolean("global_unlock_purchase", false));
    }

    @Test
    public void purchaseCallbackRecordsTheSaleAndStartsTheOneOffSession() throws Exception {
        // Default config, so no purchase gate stands in front of the session flow.
        publish();
        Map<String, Object> peer = new HashMap<>();
        peer.put("vibe_id", "paid_peer");
        peer.put("vibe_switch", false);
        // A peer with its switch off, written straight to the collection the app reads, so the app
        // can connect to it by name.
        FirebaseFirestore.getInstance().collection("vibesync").add(peer);
        Dashboard dashboard = signedIn("paid_user");
        FragmentVibesync vibesync = fragment(dashboard, 0);
        View screen = screen(dashboard, 0);

        // The callback is called directly with no purchase details, so only the product id drives
        // what happens.
        vibesync.onProductPurchased("global_unlock_purchase", null);
        assertTrue(prefs().getBoolean("sale_global_unlock_purchase", false));
        assertTrue(prefs().getBoolean("global_unlock_purchase", false));
        assertEquals("All features unlocked, enjoy the app!", toast());

        // A one-off session payment records its sale and opens the connect dialog, which is filled
        // in and used below.
        vibesync.onProductPurchased("vibe_sync_oneoff_session", null);
        assertTrue(prefs().getBoolean("sale_vibe_sync_oneoff_session", false));
        assertEquals("Vibe sync session payment successful", toast());
        ((EditText) dialog().findViewById(R.id.peer_username)).setText("paid_peer");
        click(dialog().findViewById(R.id.connect_button));
        assertEquals("You're connected with paid_peer",
                ((TextView) screen.findViewById(R.id.connect_to)).getText().toString());

        // A second one-off payment while connected starts the massage, which sets the peer's
        // switch in Firestore.
        vibesync.onProductPurchased("vibe_sync_oneoff_session", null);
        idle();
        assertEquals(app.getString(R.string.stop_massage_text),
                ((TextView) screen.findViewById(R.id.powerMassageTxt)).getText().toString());
        assertTrue(FirebaseFirestore.getInstance().collection("vibesync").whereEqualTo("vibe_id", "paid_peer")
                .get().getResult().iterator().next().getBoolean("vibe_switch"));
    }
}
