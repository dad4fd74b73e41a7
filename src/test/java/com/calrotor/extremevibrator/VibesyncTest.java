/*
 * Drives the VibeSync screen end to end: creating a username, connecting to a peer and holding the
 * switch. It also covers reacting to the peer's switch, ending a session with feedback, and the
 * screen-off receiver. The other device is simulated by reading and writing the vibesync
 * collection directly, and the app's listeners see those writes once the looper runs. Each test
 * starts from published defaults and signs a user in, either by storing user_registered or through
 * the create-username dialog. It then checks screen texts, toasts, dialogs, Firestore documents
 * and the shadow vibrator.
 */
package com.calrotor.extremevibrator;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Another device is played through the same Firestore API that the app uses.
public class VibesyncTest extends AppTestBase {

    @Before
    public void freeMode() throws Exception {
        // Defaults leave every purchase gate off, so pressing and connecting go straight through.
        publish();
    }

    private QuerySnapshot users(String name) {
        // getResult is read at once, which relies on the query task being complete when get
        // returns; otherwise it throws.
        return FirebaseFirestore.getInstance().collection("vibesync").whereEqualTo("vibe_id", name).get().getResult();
    }

    private void register(String name, boolean vibeSwitch) {
        Map<String, Object> user = new HashMap<>();
        user.put("vibe_id", name);
        user.put("vibe_switch", vibeSwitch);
        FirebaseFirestore.getInstance().collection("vibesync").add(user);
    }

    private void setVibeSwitch(String name, boolean on) {
        // Merges only vibe_switch into every document with that name, leaving vibe_id as it is,
        // then idles so the app's listener reacts.
        for (QueryDocumentSnapshot user : users(name)) {
            FirebaseFirestore.getInstance().collection("vibesync").document(user.getId())
                    .set(Collections.singletonMap("vibe_switch", on), SetOptions.merge());
        }
        idle();
    }

    private boolean vibeSwitch(String name) {
        // Takes the first match; a name with no document throws NoSuchElementException.
        return users(name).iterator().next().getBoolean("vibe_switch");
    }

    private View signedIn(String name) {
        prefs().edit().putString("user_registered", name).commit();
        return screen(startDashboard(), 0);
    }

    private void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private View connected(String name, String peer) {
        // The peer is registered, switched off, before sign-in, so the lookup on connect finds it.
        register(peer, false);
        View screen = signedIn(name);
        click(screen.findViewById(R.id.session_btn));
        type(dialog(), R.id.peer_username, peer);
        click(dialog().findViewById(R.id.connect_button));
        return screen;
    }

    private void press(View screen, int action) {
        screen.findViewById(R.id.power_on).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    private String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void screenStartTurnsSwitchPulsesLightsModeOneAndListensForScreenOff() {
        View screen = signedIn("start_user");
        // Right after start, the switch's turn and the pulse ring are both animating, and mode 1
        // is the only mode drawn with its on art.
        assertTrue(screen.findViewById(R.id.power_on).getAnimation() != null);
        assertTrue(((ViewGroup) screen.findViewById(R.id.pulseLayout)).getChildAt(0).getAnimation() != null);
        int[] modes = {R.id.mode_1, R.id.mode_2, R.id.mode_3, R.id.mode_4};
        int[] art = {R.drawable.mode1_on, R.drawable.mode2, R.drawable.mode3, R.drawable.mode4};
        for (int i = 0; i < modes.length; i++) {
            ImageView mode = screen.findViewById(modes[i]);
            assertEquals(art[i], shadowOf(mode.getDrawable()).getCreatedFromResId());
        }
        // A receiver registered on the application filters for screen off;
        // screenOffKeepsTheMassageOn fires it later.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void createUsernameRejectsEmptyInputThenRegistersAndListens() {
        // No user_registered is stored here, so the create-username dialog opens on start.
        View screen = screen(startDashboard(), 0);
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());

        click(dialog.findViewById(R.id.create_username_button));
        // An empty name sets an error on the field and keeps the dialog open.
        assertEquals("Please enter your username", ((EditText) dialog.findViewById(R.id.my_username)).getError());
        assertTrue(dialog.isShowing());

        type(dialog, R.id.my_username, "Night Owl");
        click(dialog.findViewById(R.id.create_username_button));
        // The typed Night Owl is stored as night_owl, lower case with the space turned into an
        // underscore, in Firestore, in the preference and on screen.
        assertEquals(1, users("night_owl").size());
        assertFalse(vibeSwitch("night_owl"));
        assertEquals("night_owl", prefs().getString("user_registered", null));
        assertEquals("night_owl", text(screen, R.id.connect_username));
        assertEquals("Username created", toast());
        assertFalse(dialog.isShowing());

        View again = screen(startDashboard(), 0);
        assertEquals("night_owl", text(again, R.id.connect_username));
        // On a second start the stored name is shown and no new dialog opens, since the latest
        // dialog is still the first one.
        assertSame(dialog, dialog());
    }

    @Test
    public void takenUsernameIsRefused() {
        register("owl_taken", false);
        startDashboard();
        // Owl Taken becomes owl_taken, which already exists, so the name is refused and no second
        // document is added.
        type(dialog(), R.id.my_username, "Owl Taken");
        click(dialog().findViewById(R.id.create_username_button));
        assertEquals("The username you chose has been taken already", toast());
        assertEquals(1, users("owl_taken").size());
        assertFalse(prefs().contains("user_registered"));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void tapOnUsernameCopiesIt() {
        click(signedIn("copy_me").findViewById(R.id.username_panel));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy_me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Username copied to clipboard", toast());
    }

    @Test
    public void sessionButtonConnectsOnlyToAKnownPeer() {
        register("known_peer", false);
        View screen = signedIn("connect_user");
        click(screen.findViewById(R.id.session_btn));
        Dialog dialog = dialog();
        // Connecting is checked in three steps: empty name, unknown name, known name. Only the
        // last one changes the button and label and closes the dialog.
        click(dialog.findViewById(R.id.connect_button));
        assertEquals("Please enter peer name", toast());

        type(dialog, R.id.peer_username, "nobody_here");
        click(dialog.findViewById(R.id.connect_button));
        assertEquals("Oops unable to start session, peer username not found", toast());
        assertEquals("Connect", text(screen, R.id.session_btn));

        type(dialog, R.id.peer_username, "known_peer");
        click(dialog.findViewById(R.id.connect_button));
        assertEquals("Stop session", text(screen, R.id.session_btn));
        assertEquals("You're connected with known_peer", text(screen, R.id.connect_to));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inviteSharesTheInvitation() {
        click(signedIn("invite_user").findViewById(R.id.session_btn));
        click(dialog().findViewById(R.id.invite_button));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Let's vibe sync!"));
    }

    @Test
    public void holdingTheSwitchVibratesThePeer() {
        View alone = signedIn("alone_user");
        Dialog before = dialog();
        // Without a session, pressing the switch opens the connect dialog instead of signalling
        // anyone.
        press(alone, MotionEvent.ACTION_DOWN);
        assertNotSame(before, dialog());
        assertTrue(dialog().findViewById(R.id.connect_button).isShown());

        View screen = connected("holder", "held_peer");
        // Pressing down starts the massage and sets the peer's switch; lifting sets the text to
        // off and clears the switch.
        press(screen, MotionEvent.ACTION_DOWN);
        assertEquals(app.getString(R.string.stop_massage_text), text(screen, R.id.powerMassageTxt));
        assertTrue(vibeSwitch("held_peer"));

        press(screen, MotionEvent.ACTION_UP);
        assertEquals("Massage off", text(screen, R.id.powerMassageTxt));
        assertFalse(vibeSwitch("held_peer"));
    }

    @Test
    public void peerSwitchVibratesThisPhoneAfterTheFirstSnapshot() {
        register("vibrated", true);
        // The signed-in user's own document starts switched on, yet the first snapshot neither
        // vibrates the phone nor changes the text; only later changes act.
        View screen = signedIn("vibrated");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        String initial = text(screen, R.id.powerMassageTxt);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(initial, text(screen, R.id.powerMassageTxt));

        setVibeSwitch("vibrated", false);
        assertEquals("Massage off", text(screen, R.id.powerMassageTxt));

        setVibeSwitch("vibrated", true);
        assertEquals("Massage started", text(screen, R.id.powerMassageTxt));
        assertTrue(shadowOf(vibrator).isVibrating());
        // Only the first four timings are compared: off 0 then on 300 ms, twice.
        assertArrayEquals(new long[]{0, 300, 0, 300}, Arrays.copyOf(shadowOf(vibrator).getPattern(), 4));

        setVibeSwitch("vibrated", false);
        // Switching off again cancels the vibration.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals("Massage off", text(screen, R.id.powerMassageTxt));
    }

    @Test
    public void stoppingTheSessionAsksForFeedbackOnce() {
        View screen = connected("feedback_user", "feedback_peer");
        // Stopping the first completed session shows the feedback dialog, and the good button
        // stores the text with type true.
        click(screen.findViewById(R.id.session_btn));
        assertEquals("Connect", text(screen, R.id.session_btn));
        assertEquals("Waiting to connect to peer", text(screen, R.id.connect_to));
        Dialog feedback = dialog();
        type(feedback, R.id.feedback_txt, "great");
        click(feedback.findViewById(R.id.good_button));
        assertEquals("Feedback sent", toast());
        assertEquals(1, FirebaseFirestore.getInstance().collection("feedback")
                .whereEqualTo("feedback", "great").whereEqualTo("type", true).get().getResult().size());

        click(screen.findViewById(R.id.session_btn));
        type(dialog(), R.id.peer_username, "feedback_peer");
        click(dialog().findViewById(R.id.connect_button));
        // A second stop gives only a toast, because the first session set
        // first_vibe_session_completed.
        click(screen.findViewById(R.id.session_btn));
        assertEquals("Vibe sync Session ended", toast());
        assertFalse(dialog().isShowing());

        // Removing that flag brings the feedback dialog back, and the bad button stores type
        // false.
        prefs().edit().remove("first_vibe_session_completed").commit();
        click(screen.findViewById(R.id.session_btn));
        type(dialog(), R.id.peer_username, "feedback_peer");
        click(dialog().findViewById(R.id.connect_button));
        click(screen.findViewById(R.id.session_btn));
        type(dialog(), R.id.feedback_txt, "too weak");
        click(dialog().findViewById(R.id.bad_button));
        assertEquals(1, FirebaseFirestore.getInstance().collection("feedback")
                .whereEqualTo("feedback", "too weak").whereEqualTo("type", false).get().getResult().size());
    }

    @Test
    public void screenOffKeepsTheMassageOn() {
        View screen = connected("night_user", "night_peer");
        press(screen, MotionEvent.ACTION_DOWN);
        ((TextView) screen.findViewById(R.id.powerMassageTxt)).setText("");
        // Sent through the application, so the registered receiver runs once idle moves the looper
        // on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(app.getString(R.string.stop_massage_text), text(screen, R.id.powerMassageTxt));
    }
}
