/*
 * Tests the path from the React Native module through SIPService to the SDK and back. Module calls
 * must reach the spied SDK, and service events played by the test must reach the module's
 * JavaScript callbacks, the broadcasts, the call screen's intents, the ringback tone and the
 * stored history. React Native callbacks may be invoked only once, so tests call phone.listen() to
 * set them again before a second event of the same kind. phone.idle() delivers queued main-thread
 * messages before each check.
 */
package com.raltebex.portsiplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.react.bridge.JavaOnlyMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SIPServiceTest {
    private PhoneHarness phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness();
    }

    private void register() {
        // Every account field differs, so the setUser check can tell them apart; the port is
        // passed as a number.
        phone.module.registerClient(JavaOnlyMap.of("userName", "alice", "displayName", "Alice",
                "authName", "alice-auth", "password", "secret", "userDomain", "example.org",
                "SIPServer", "sip.example.org", "SIPServerPort", 5080));
        phone.idle();
    }

    private Intent nextScreen() {
        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        // Every screen the service opens must be CallActivity and carry FLAG_ACTIVITY_NEW_TASK,
        // which Android requires when an activity is started from a context that is not an
        // activity.
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    private long placeCall(String destination) {
        phone.module.placeCall(destination, false);
        phone.idle();
        // Read back from the shared call once the messages have been delivered.
        return phone.call.getSessionId();
    }

    private long incomingCall(long sessionId, String name, String number) {
        // The last argument marks the invite as a video call, which the screen's intent carries as
        // videocall true.
        phone.service.onInviteIncoming(sessionId, name, number, true);
        phone.idle();
        return sessionId;
    }

    @Test
    public void serviceIsStartedAndBoundOnResumeAndUnboundOnPause() {
        // Resuming the host in the harness started the service with this action and bound to it
        // once.
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals("com.evvitix.denwaphone.sipservice.start", started.getAction());
        assertEquals(SIPService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(phone.app).getBoundServiceConnections().size());
        phone.module.checkStatus();
        phone.idle();
        // Before any registration the reported status is false.
        assertEquals(Arrays.asList("onStatusChecked:false"), phone.callbacks);

        // Pausing the host unbinds; a checkStatus afterwards gets no answer, so only the first
        // callback remains.
        phone.reactContext.onHostPause();
        phone.idle();
        assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
        phone.listen();
        phone.module.checkStatus();
        phone.idle();
        assertEquals(1, phone.callbacks.size()); // the module is no longer a client
    }

    @Test
    public void registerClientStoresTheAccountAndSetsUpTheSdk() {
        register();

        HashMap<String, String> user = PhoneConfigurationManager.getInstance(phone.app).getConfiguredUser();
        assertEquals("alice", user.get(PhoneConfigurationManager.SIP_USERNAME));
        assertEquals("5080", user.get(PhoneConfigurationManager.SIP_PORT));
        String localIP = PhoneNetworkManager.getInstance(phone.app).getLocalIP(false);
        // initialize must receive the address getLocalIP(false) returns, with any port.
        verify(phone.sdk).initialize(eq(localIP), anyInt());
        assertNotEquals("0.0.0.0", localIP); // Wi-Fi is on with no address
        verify(phone.sdk).setUser("alice", "Alice", "alice-auth", "secret", "example.org", "sip.example.org", 5080);
        // Audio codecs 8, 0 and 18 are added by default and 3 is not; the codec test below shows 3
        // is added once GSM is switched on.
        for (int codec : new int[] {8, 0, 18}) verify(phone.sdk).addAudioCodec(codec);
        verify(phone.sdk, never()).addAudioCodec(3);
        verify(phone.sdk).addVideoCodec(125);
        verify(phone.sdk).enableAEC(true);
        verify(phone.sdk).enableVAD(false);
        verify(phone.sdk).registerServer(anyInt());
        // Nothing is reported until the server answers.
        assertTrue(phone.callbacks.isEmpty());

        phone.service.onRegisterSuccess("OK", 200);
        phone.idle();
        // The server's reason text is not passed on; the module sends its own fixed message.
        assertEquals(Arrays.asList("onRegisterSuccess:Register success"), phone.callbacks);

        // A second registration answered with 403 reports the fixed failure message as the second
        // callback.
        register();
        phone.service.onRegisterFailure("Forbidden", 403);
        phone.idle();
        assertEquals("onRegisterFailed:Error to register", phone.callbacks.get(1));
    }

    @Test
    public void checkStatusFollowsRegistrationAndUnregistration() {
        // Before registering the status is false, after success true and after unregistering
        // false, each read through a fresh set of callbacks.
        phone.module.checkStatus();
        phone.idle();
        register();
        phone.service.onRegisterSuccess("OK", 200);
        phone.idle();
        phone.listen();
        phone.module.checkStatus();
        phone.idle();

        // Unregistering must call the SDK's unRegisterServer and reset the status checkStatus
        // reports.
        phone.module.unRegisterClient();
        phone.idle();
        verify(phone.sdk).unRegisterServer();
        phone.listen();
        phone.module.checkStatus();
        phone.idle();

        assertEquals(Arrays.asList("onStatusChecked:false", "onRegisterSuccess:Register success",
                "onStatusChecked:true", "onStatusChecked:false"), phone.callbacks);
    }

    @Test
    public void outgoingCallRingsIsAnsweredAndClosed() throws Exception {
        long sessionId = placeCall("1002");

        verify(phone.sdk).call("1002", false);
        assertEquals(CallSession.CALL_TYPE_OUTGOING, phone.call.getType());
        Intent screen = nextScreen();
        assertEquals("outgoing", screen.getStringExtra("type"));
        assertEquals("1002", screen.getStringExtra("displayName"));
        assertFalse(screen.getBooleanExtra("videocall", true));

        // Ringing starts the ringback tone; the harness lets the ringer thread run and reads the
        // last media player's state.
        phone.service.onInviteRinging(sessionId);
        phone.idle();
        assertEquals("STARTED", phone.ringbackTone());
        // The sound reaches its one-second end while the ringer thread is held, so the ringer's
        // next tick meets a finished player and must start it again.
        phone.playToneToItsEnd();
        assertEquals("STARTED", phone.ringbackTone()); // and it plays again
        phone.service.onInviteAnswered(sessionId);
        phone.idle();
        // Answering stops the tone, leaving the player released, in its END state.
        assertEquals("END", phone.ringbackTone());
        // Connecting sends the onInviteConnected broadcast; closing adds onInviteClosed after it.
        assertEquals(Collections.singletonList("onInviteConnected"), phone.broadcasts());
        assertEquals(CallSession.CALL_STATUS_CONNECTED, phone.call.getStatus());

        phone.service.onInviteClosed(sessionId);
        phone.idle();
        assertEquals(Arrays.asList("onInviteTrying:Ringing", "onInviteAnswered:Call connected",
                "onInviteClosed:Disconnected"), phone.callbacks);
        assertEquals(Arrays.asList("onInviteConnected", "onInviteClosed"), phone.broadcasts());
        assertTrue(phone.call.isIdle());
        // The history keeps number and type; cdrs() has removed the timestamp.
        assertEquals("[{\"number\":\"1002\",\"type\":\"outgoing\"}]", cdrs());
    }

    @Test
    public void failedCallClosesTheScreenStopsTheToneAndIsKept() throws Exception {
        long sessionId = placeCall("1002");
        phone.service.onInviteRinging(sessionId);
        // Ringing and the 486 failure arrive before one idle, which delivers both in order; the
        // failed call still closes the screen, stops the tone and is stored as outgoing.
        phone.service.onInviteFailure(sessionId, "Busy Here", 486);
        phone.idle();

        assertEquals(Arrays.asList("onInviteTrying:Ringing", "onInviteFailed:Call failed"), phone.callbacks);
        assertEquals(Collections.singletonList("onInviteClosed"), phone.broadcasts());
        assertEquals("END", phone.ringbackTone());
        assertEquals("[{\"number\":\"1002\",\"type\":\"outgoing\"}]", cdrs());
    }

    @Test
    public void incomingCallOpensTheScreenAndIsAnsweredThenHungUp() throws Exception {
        long sessionId = incomingCall(77, "Bob", "1003");

        Intent screen = nextScreen();
        assertEquals("incoming", screen.getStringExtra("type"));
        assertEquals("Bob", screen.getStringExtra("displayName"));
        assertTrue(screen.getBooleanExtra("videocall", false));
        assertEquals(CallSession.CALL_TYPE_INCOMING, phone.call.getType());

        // The video flag reaches the SDK and marks the call as sending video.
        phone.module.answerCall(true);
        phone.idle();
        verify(phone.sdk).answerCall(sessionId, true);
        assertEquals(CallSession.CALL_STATUS_CONNECTED, phone.call.getStatus());
        assertTrue(phone.call.isSendingVideo());
        phone.module.hangUp();
        phone.idle();
        verify(phone.sdk).hangUp(sessionId);

        assertEquals(Arrays.asList("onInviteIncoming:Incoming call", "onInviteAnswered:Call connected",
                "onInviteClosed:Disconnected"), phone.callbacks);
        assertEquals(Arrays.asList("onInviteConnected", "onInviteClosed"), phone.broadcasts());
    }

    @Test
    public void rejectedAndUnansweredIncomingCallsAreMissedNewestFirst() throws Exception {
        // The outgoing call is stored first, so it comes last in the newest-first history.
        placeCall("1002");
        phone.module.hangUp();
        phone.idle();
        Thread.sleep(2);
        long sessionId = incomingCall(78, "Carol", "1004");
        // Rejecting uses rejectCall only, never hangUp, and the call is stored as missed.
        phone.module.rejectCall();
        phone.idle();
        verify(phone.sdk).rejectCall(eq(sessionId), anyInt());
        verify(phone.sdk, never()).hangUp(sessionId);
        Thread.sleep(2);
        incomingCall(79, "Dave", "1005");
        phone.service.onInviteClosed(79); // the caller gave up
        phone.idle();

        // Both the rejected and the abandoned incoming calls are stored as missed, newest first.
        assertEquals("[{\"number\":\"1005\",\"type\":\"missed\"},{\"number\":\"1004\",\"type\":\"missed\"},"
                + "{\"number\":\"1002\",\"type\":\"outgoing\"}]", cdrs());
    }

    @Test
    public void incomingCallIsRejectedWhileBusyOrInDoNotDisturb() {
        // With a call active, a new incoming invite is rejected and the active session stays
        // current.
        long active = placeCall("1002");
        incomingCall(90, "Eve", "1006");
        verify(phone.sdk).rejectCall(eq(90L), anyInt());
        assertEquals(active, phone.call.getSessionId());
        phone.service.onInviteClosed(90); // the rejected call's end leaves the active one alone
        // A second outgoing call while busy is refused: the active session stays and the module
        // reports onInviteFailed.
        phone.module.placeCall("1007", false);
        phone.idle();
        assertEquals(active, phone.call.getSessionId());
        assertEquals(Collections.singletonList("onInviteFailed:Call failed"), phone.callbacks);
        phone.module.hangUp();

        // DND stores USER_STATUS_DND as the user status; any invite is then rejected, leaving the
        // call idle.
        phone.module.setDND(true);
        phone.idle();
        assertEquals(SIPService.USER_STATUS_DND, PhoneConfigurationManager.getInstance(phone.app).getUserStatus());
        incomingCall(91, "Eve", "1006");
        verify(phone.sdk).rejectCall(eq(91L), anyInt());
        assertTrue(phone.call.isIdle());

        phone.module.setDND(false);
        phone.idle();
        // Turning DND off stores 301 again, and the next invite is taken as the current call.
        assertEquals(301, PhoneConfigurationManager.getInstance(phone.app).getUserStatus());
        incomingCall(92, "Eve", "1006");
        verify(phone.sdk, never()).rejectCall(eq(92L), anyInt());
        assertEquals(92, phone.call.getSessionId());
    }

    @Test
    public void inCallControlsReachTheSdkAndAreKeptOnTheCall() {
        long sessionId = placeCall("1002");
        phone.service.onInviteAnswered(sessionId);
        // The controls are issued with no idle between them and checked after one.
        phone.module.setSpeaker(true);
        phone.module.setMute(true);
        phone.module.setHold(true);
        phone.module.switchCamera();
        phone.idle();
        verify(phone.sdk).setLoudspeakerStatus(true);
        // Muting passes true as the third flag only; the first camera switch selects device 0 and
        // leaves the front camera off.
        verify(phone.sdk).muteSession(sessionId, false, true, false, false);
        verify(phone.sdk).hold(sessionId);
        verify(phone.sdk).setVideoDeviceId(0);
        assertTrue(phone.call.isOnSpeaker() && phone.call.isMuted() && phone.call.isOnHold());
        assertFalse(phone.call.isFrontCameraOn());

        phone.module.setSpeaker(false);
        phone.module.setMute(false);
        phone.module.setHold(false);
        // The second switch selects device 1 and turns the front camera back on.
        phone.module.switchCamera();
        phone.module.sendDtmf("#");
        phone.module.transferCall("1009");
        phone.idle();
        verify(phone.sdk).setLoudspeakerStatus(false);
        verify(phone.sdk).muteSession(sessionId, false, false, false, false);
        verify(phone.sdk).unHold(sessionId);
        verify(phone.sdk).setVideoDeviceId(1);
        // "#" is sent as code 11, as the pound key is in the dialpad test.
        verify(phone.sdk).sendDtmf(sessionId, false, 11);
        verify(phone.sdk).refer(sessionId, "1009");
        assertFalse(phone.call.isOnSpeaker() || phone.call.isMuted() || phone.call.isOnHold());
        assertTrue(phone.call.isFrontCameraOn());

        // Handled at once, with no idle; the call keeps the remote size as a map read by key.
        phone.service.onRemoteVideoSizeChanged(sessionId, 640, 480);
        assertEquals(640f, phone.call.getRemoteVideoSize().get("width"), 0);
    }

    @Test
    public void codecSwitchIsStoredAndApplied() {
        // Clears the calls made during setup so only those of the switch are checked.
        clearInvocations(phone.sdk);
        phone.module.setCodecStatus(PhoneConfigurationManager.AUDIOCODEC_GSM, true);
        phone.idle();
        // A switch clears the SDK's audio codecs and adds the enabled ones again, so 3 now
        // appears.
        verify(phone.sdk).clearAudioCodec();
        verify(phone.sdk).addAudioCodec(3);

        clearInvocations(phone.sdk);
        phone.module.setCodecStatus(PhoneConfigurationManager.AUDIOCODEC_PCMA, false);
        phone.idle();
        // With PCMA switched off, the re-added list still has 3 but no longer 8.
        verify(phone.sdk).addAudioCodec(3);
        verify(phone.sdk, never()).addAudioCodec(8);

        // Mode 0 is MODE_PRIVATE; each switch is stored under the codec's preference name.
        SharedPreferences stored = phone.app.getSharedPreferences("com.raltebex.portsiplib.configuration", 0);
        assertTrue(stored.getBoolean(PhoneConfigurationManager.AUDIOCODEC_GSM, false));
        assertFalse(stored.getBoolean(PhoneConfigurationManager.AUDIOCODEC_PCMA, true));
    }

    /** The module's getCdrs, each entry's "ts" checked to be newest first, then dropped. */
    private String cdrs() throws Exception {
        // A one-element array so the lambda can hand the result out.
        String[] result = new String[1];
        // The error callback fails the test; the success callback receives the history as a JSON
        // string.
        phone.module.getCdrs(args -> { throw new AssertionError(args[0]); }, args -> result[0] = (String) args[0]);
        JSONArray cdrs = new JSONArray(result[0]);
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < cdrs.length(); i++) {
            // Removing "ts" lets the returned string be compared exactly; each timestamp must be
            // positive and no later than the one before.
            long ts = Long.parseLong((String) cdrs.getJSONObject(i).remove("ts"));
            assertTrue(ts > 0 && ts <= previous);
            previous = ts;
        }
        return cdrs.toString();
    }
}
