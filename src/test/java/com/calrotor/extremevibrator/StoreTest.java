/*
 * Checks the store tab: which offer layout each purchase mode shows and which remote texts fill
 * it, and that each button logs an analytics event and asks billing for its product. It also
 * checks that prices stay empty when no store answers, and what each purchase callback stores and
 * toasts. Each case publishes config, starts a new Dashboard and works on fragment 1, the store.
 */
package com.calrotor.extremevibrator;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StoreTest extends AppTestBase {

    private String text(View store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    private boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void purchaseModePicksTheLayoutAndRemoteTextsFillIt() throws Exception {
        // One row per purchase mode, with columns for the main offer panel, the alt offer panel
        // and altLayout3. Mode 1 shows only the main panel, mode 2 only the alt panel and mode 3
        // only altLayout3.
        int[][] visibleByMode = {{View.VISIBLE, View.GONE, View.GONE}, {View.GONE, View.VISIBLE, View.GONE},
                {View.GONE, View.GONE, View.VISIBLE}};
        for (int mode = 1; mode <= 3; mode++) {
            publish("purchaseMode", String.valueOf(mode), "inapp_purchase_status", "true",
                    "mainOfferHeader", "Main " + mode, "altOfferHeader", "Alt " + mode);
            View store = screen(startDashboard(), 1);
            assertEquals(visibleByMode[mode - 1][0], store.findViewById(R.id.mainOfferPanel).getVisibility());
            assertEquals(visibleByMode[mode - 1][1], store.findViewById(R.id.altOfferPanel).getVisibility());
            assertEquals(visibleByMode[mode - 1][2], store.findViewById(R.id.altLayout3).getVisibility());
            assertEquals("Main " + mode, text(store, R.id.mainOfferHeader));
            assertEquals("Alt " + mode, text(store, R.id.altOfferHeader));
            // Without subscription_enabled, the free trial label stays hidden in every mode.
            assertEquals(View.GONE, store.findViewById(R.id.free_trial_label).getVisibility());
        }

        publish("subscription_enabled", "true", "free_trial_header", "Free week",
                "free_trial_call_to_action", "Start free", "free_trial_disclaimer", "Cancel any time");
        View store = screen(startDashboard(), 1);
        // With subscriptions on, the main header takes free_trial_header instead of
        // mainOfferHeader, and the button takes the call to action.
        assertEquals("Free week", text(store, R.id.mainOfferHeader));
        assertEquals("Start free", text(store, R.id.purchase_button));
        assertEquals(View.VISIBLE, store.findViewById(R.id.free_trial_label).getVisibility());
        assertEquals("Cancel any time", text(store, R.id.free_trial_label));
    }

    @Test
    public void buttonsLogTheirEventAndAskForTheirProductWhichStaysUnbought() throws Exception {
        publish("subscription_enabled", "false");
        Dashboard dashboard = startDashboard();
        View store = screen(dashboard, 1);
        List<String> asked = billingRequests(fragment(dashboard, 1));
        // The buttons are clicked in this order, so the recorded products must come back in the
        // same order; both purchase buttons ask for the same unlock.
        int[] buttons = {R.id.altOffer1, R.id.altOffer2, R.id.altOffer3, R.id.purchase_button, R.id.purchase_button3};
        for (int button : buttons) {
            click(store.findViewById(button));
        }
        assertEquals(Arrays.asList("offer1", "offer2", "offer3", "global_unlock_purchase", "global_unlock_purchase"), asked);
        for (String event : new String[]{"offer_1_click", "offer_2_click", "offer_3_click",
                "store_fragment_purchase", "store_fragment_purchase_alt_layout"}) {
            // The event name is the assertion message, so a failure names the missing event.
            assertTrue(event, logged("FirebaseAnalytics", "event " + event));
        }
        // The requests alone leave the unlock flag unset.
        assertFalse(prefs().getBoolean("global_unlock_purchase", false));

        for (String mode : new String[]{"monthly", "weekly"}) {
            publish("subscription_enabled", "true", "subscription_mode", mode);
            dashboard = startDashboard();
            asked = billingRequests(fragment(dashboard, 1));
            click(screen(dashboard, 1).findViewById(R.id.purchase_button));
            click(screen(dashboard, 1).findViewById(R.id.purchase_button3));
            // With subscriptions on, both purchase buttons subscribe to the mode's product instead
            // of asking for the unlock.
            String product = mode.equals("monthly") ? "vibe_sub" : "vibe_sub_2";
            assertEquals(Arrays.asList(product, product), asked);
        }
    }

    @Test
    public void withoutAStorePricesStayEmpty() throws Exception {
        publish("inapp_purchase_status", "true");
        View store = screen(startDashboard(), 1);
        // No store answers in this host, so the button keeps its plain text and every price stays
        // empty.
        assertEquals("Unlock", text(store, R.id.purchase_button));
        for (int price : new int[]{R.id.offerPrice1, R.id.offerPrice2, R.id.offerPrice3}) {
            assertEquals("", text(store, price));
        }
    }

    @Test
    public void purchaseCallbackUnlocksOrThanksAndNoSubscriptionKeepsTheTab() throws Exception {
        publish("subscription_enabled", "true");
        Dashboard dashboard = startDashboard();
        FragmentStore store = fragment(dashboard, 1);
        // With subscriptions on and no purchases found, the fragment logs this and leaves the
        // store tab visible.
        assertTrue(logged("vibrator-debug", "purchase list is empty"));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.tab_store).getVisibility());

        // offer2 grants the global unlock and records the sale under the global unlock's name, not
        // under its own.
        store.onProductPurchased("offer2", null);
        assertTrue(prefs().getBoolean("global_unlock_purchase", false));
        assertTrue(prefs().getBoolean("sale_global_unlock_purchase", false));
        assertEquals("All features unlocked, enjoy the app!", toast());
        // Each of these products is checked only for its thank-you toast.
        String[][] thanks = {{"insane_mode_unlocked", "Insane mode unlocked"}, {"wild_mode_unlocked", "Wild mode unlocked"},
                {"vibe_sub_2", "Payment successful"}};
        for (String[] product : thanks) {
            store.onProductPurchased(product[0], null);
            assertEquals(product[1], toast());
        }
    }
}
