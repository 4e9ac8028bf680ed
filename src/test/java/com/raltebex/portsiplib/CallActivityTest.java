/*
 * Drives the call screen through its life under Robolectric with the shared phone harness. A
 * service event or a module call opens the screen by starting an intent, and the test builds the
 * activity from that intent. It then clicks buttons and checks both which views are visible and
 * what reached the spied SDK. After each step that posts work to the main thread, phone.idle()
 * must run before asserting, or messages and broadcasts would not yet have arrived. Each test
 * builds a fresh harness, which resets the singletons, so call state does not carry over between
 * tests.
 */
package com.raltebex.portsiplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private PhoneHarness phone;
    /**
     * Kept so a test can drive the activity's lifecycle after the screen opens, as the proximity
     * test does when it pauses it.
     */
    private ActivityController<CallActivity> screen;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness();
    }

    /** The call screen as Android opens it from the SIP service's intent. */
    private CallActivity screen() {
        // Uses the intent the app started last, so the step before must have opened the screen;
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(CallActivity.class, shadowOf(phone.app).getNextStartedActivity()).setup();
        // Lets main-thread work posted while the screen started run before anything is inspected.
        phone.idle();
        return screen.get();
    }

    private CallActivity connectedOutgoingScreen() {
        // An outgoing call that the remote side answers once the screen is up, so the screen ends
        // in its connected layout.
        phone.module.placeCall("1002", false);
        phone.idle();
        CallActivity activity = screen();
        // The answer is sent for the session the placed call got, read back from the shared call.
        phone.service.onInviteAnswered(phone.call.getSessionId());
        phone.idle();
        return activity;
    }

    private static boolean shown(CallActivity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(CallActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int icon(CallActivity activity, int id) {
        // Returns the resource id the view's background was created from, so a toggle can be
        // checked by the drawable it switched to.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void incomingScreenAcceptsOrRejects() {
        // Session 40 from Bob at 1003, audio only; the screen shows the display name, not the
        // number.
        phone.service.onInviteIncoming(40, "Bob", "1003", false);
        phone.idle();
        CallActivity activity = screen();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.txtCallerDisplayName)).getText().toString());
        assertTrue(shown(activity, R.id.btnAccept) && shown(activity, R.id.btnReject));
        // Before answering, neither the hang-up button, the call timer nor the first row of
        // in-call buttons is shown.
        assertFalse(shown(activity, R.id.btnHangUp) || shown(activity, R.id.duration)
                || shown(activity, R.id.linearLayout1ActionButtons));

        click(activity, R.id.btnAccept);
        phone.idle();
        // Accepting answers that session with video off, as the invite carried none.
        verify(phone.sdk).answerCall(40, false);
        assertTrue(shown(activity, R.id.duration) && shown(activity, R.id.linearLayout1ActionButtons)
                && shown(activity, R.id.linearLayout2ActionButtons) && shown(activity, R.id.btnHangUp));
        assertFalse(shown(activity, R.id.btnAccept) || shown(activity, R.id.btnReject));
        // The remote end closing the session finishes the screen.
        phone.service.onInviteClosed(40);
        phone.idle();
        assertTrue(activity.isFinishing());

        // A second call on a new session opens a new screen; the first activity has already
        // finished.
        phone.service.onInviteIncoming(41, "Carol", "1004", false);
        phone.idle();
        activity = screen();
        click(activity, R.id.btnReject);
        phone.idle();
        // Only the session is pinned; any reject status code is accepted.
        verify(phone.sdk).rejectCall(eq(41L), anyInt());
        assertTrue(activity.isFinishing());
        // Rejecting also returns the shared call to idle.
        assertTrue(phone.call.isIdle());
    }

    @Test
    public void outgoingScreenConnectsAndHangsUp() {
        phone.module.placeCall("1002", false);
        phone.idle();
        CallActivity activity = screen();
        assertTrue(shown(activity, R.id.btnHangUp));
        // While the outgoing call is unanswered, only hang-up is shown.
        assertFalse(shown(activity, R.id.btnAccept) || shown(activity, R.id.btnReject)
                || shown(activity, R.id.linearLayout1ActionButtons) || shown(activity, R.id.duration));

        phone.service.onInviteAnswered(phone.call.getSessionId());
        phone.idle();
        assertTrue(shown(activity, R.id.duration) && shown(activity, R.id.linearLayout1ActionButtons)
                && shown(activity, R.id.linearLayout2ActionButtons));

        // Read while the call still holds its session, before hanging up ends it.
        long sessionId = phone.call.getSessionId();
        click(activity, R.id.btnHangUp);
        phone.idle();
        verify(phone.sdk).hangUp(sessionId);
        assertTrue(activity.isFinishing());
        assertTrue(phone.call.isIdle());
    }

    @Test
    public void dialpadShowsHidesAndSendsTones() {
        CallActivity activity = connectedOutgoingScreen();
        long sessionId = phone.call.getSessionId();
        // The dialpad takes the place of the action buttons and shows the hide link.
        click(activity, R.id.btnDialpad);
        assertTrue(shown(activity, R.id.linearLayoutDialpad) && shown(activity, R.id.txtHide));
        assertFalse(shown(activity, R.id.linearLayoutActionButtons));

        int[] keys = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive,
                R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine, R.id.btnAsterisk, R.id.btnPoundKey};
        // The keys are listed in DTMF code order: digits 0 to 9 as codes 0 to 9, asterisk as 10
        // and pound as 11, so the loop below uses the index as the code.
        for (int key : keys) click(activity, key);
        phone.idle();
        // Each tone must have gone to the connected session with the key's code, once.
        for (int code = 0; code < keys.length; code++) verify(phone.sdk).sendDtmf(sessionId, false, code);

        click(activity, R.id.txtHide);
        assertTrue(shown(activity, R.id.linearLayoutActionButtons));
        assertFalse(shown(activity, R.id.linearLayoutDialpad) || shown(activity, R.id.txtHide));
    }

    @Test
    public void togglesReachTheServiceAndSwapTheirIcons() {
        CallActivity activity = connectedOutgoingScreen();
        // Three clicks are queued before one idle; afterwards the call's state and each button's
        // icon must have switched on.
        click(activity, R.id.btnSpeaker);
        click(activity, R.id.btnMute);
        click(activity, R.id.btnHold);
        phone.idle();
        assertTrue(phone.call.isOnSpeaker() && phone.call.isMuted() && phone.call.isOnHold());
        assertEquals(R.drawable.speaker_on, icon(activity, R.id.btnSpeaker));
        assertEquals(R.drawable.mute_on, icon(activity, R.id.btnMute));
        assertEquals(R.drawable.hold_on, icon(activity, R.id.btnHold));

        // A second click of each toggle switches it back, both icon and call state.
        click(activity, R.id.btnSpeaker);
        click(activity, R.id.btnMute);
        click(activity, R.id.btnHold);
        phone.idle();
        assertEquals(R.drawable.speaker_off, icon(activity, R.id.btnSpeaker));
        assertEquals(R.drawable.mute_off, icon(activity, R.id.btnMute));
        assertEquals(R.drawable.hold_off, icon(activity, R.id.btnHold));
        assertFalse(phone.call.isOnSpeaker() || phone.call.isMuted() || phone.call.isOnHold());
    }

    @Test
    public void videoAddsTheRenderersAndItsControlsReachTheSdk() {
        CallActivity activity = connectedOutgoingScreen();
        long sessionId = phone.call.getSessionId();
        // The PhoneApp instance owns the two surface views that the screen attaches and detaches.
        PhoneApp app = PhoneApp.getInstance(phone.app);
        ViewGroup remote = activity.findViewById(R.id.remote_video);
        ViewGroup local = activity.findViewById(R.id.local_video);

        // Turning video on sends video for the session, gives both surface views to the SDK,
        // places them in the screen's containers and turns the speaker on; the speaker button
        // hides while the mute-video and switch-camera buttons appear.
        click(activity, R.id.btnVideo);
        phone.idle();
        verify(phone.sdk).sendVideo(sessionId, true);
        verify(phone.sdk).setRemoteVideoWindow(sessionId, app.getRemoteSurfaceView());
        verify(phone.sdk).setLocalVideoWindow(app.getLocalSurfaceView());
        assertEquals(remote, app.getRemoteSurfaceView().getParent());
        assertEquals(local, app.getLocalSurfaceView().getParent());
        assertTrue(phone.call.isSendingVideo() && phone.call.isOnSpeaker());
        assertEquals(R.drawable.video_on, icon(activity, R.id.btnVideo));
        assertTrue(shown(activity, R.id.btnMuteVideo) && shown(activity, R.id.btnSwitchCamera));
        assertFalse(shown(activity, R.id.btnSpeaker));

        click(activity, R.id.btnMuteVideo);
        // Muting video passes true only as the last muteSession argument and swaps the button's
        // icon.
        verify(phone.sdk).muteSession(sessionId, false, false, false, true);
        assertEquals(R.drawable.disable_video_on, icon(activity, R.id.btnMuteVideo));
        click(activity, R.id.btnSwitchCamera);
        // The first switch selects device id 0.
        verify(phone.sdk).setVideoDeviceId(0);

        // Turning video off takes both surfaces out of their containers, so their parents are
        // null, and brings the speaker button back.
        click(activity, R.id.btnVideo);
        phone.idle();
        verify(phone.sdk).sendVideo(sessionId, false);
        assertNull(app.getRemoteSurfaceView().getParent());
        assertNull(app.getLocalSurfaceView().getParent());
        assertFalse(phone.call.isSendingVideo());
        assertTrue(shown(activity, R.id.btnSpeaker));
        assertFalse(shown(activity, R.id.btnMuteVideo) || shown(activity, R.id.btnSwitchCamera));
    }

    @Test
    public void gsmCallPutsTheCallOnHold() {
        CallActivity activity = connectedOutgoingScreen();
        long sessionId = phone.call.getSessionId();
        // A ringing cellular call, announced by the phone-state broadcast with state RINGING, puts
        // the SIP session on hold.
        phone.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
        phone.idle();
        verify(phone.sdk).hold(sessionId);
        assertTrue(phone.call.isOnHold());

        // Clicking hold on a held call calls unHold; the outgoing cellular call broadcast after it
        // leaves the call on hold again.
        click(activity, R.id.btnHold);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        phone.idle();
        verify(phone.sdk).unHold(sessionId);
        assertTrue(phone.call.isOnHold());
    }

    @Test
    public void proximitySensorHoldsTheWakeLockWhileNear() {
        SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
        // Added before the screen is built, so the sensor is already there when the screen starts.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        connectedOutgoingScreen();

        // A reading of 0 counts as near and takes the wake lock; 5 counts as far and releases it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Near again, so the lock is held when the call ends; the pause that follows must release
        // it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        phone.service.onInviteClosed(phone.call.getSessionId()); // the remote party ends the call at the ear
        phone.idle();
        screen.pause(); // as Android pauses the screen that finishes
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
