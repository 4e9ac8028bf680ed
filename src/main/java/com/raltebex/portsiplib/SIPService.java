/*
 * Runs the SIP phone as a bound, sticky service that clients reach only through Messenger
 * messages. IncomingHandler turns each request into PortSipSdk calls and records the outcome in
 * the CallSession taken from PhoneApp. The SDK's callbacks come back to this class as its
 * OnPortSIPEvent listener; they move that session on and are relayed by send to every registered
 * client, with extra broadcasts when a call connects or closes. A client hears nothing until it
 * has sent MSG_REGISTER_CLIENT with a replyTo Messenger. One call is tracked at a time, and
 * callbacks carrying any other session id are ignored.
 */
package com.raltebex.portsiplib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

import java.util.ArrayList;
import java.util.HashMap;

public class SIPService extends Service implements OnPortSIPEvent
{
    private static final String TAG = ".SIPService";

    // Service to clients
    public static final int MSG_REGISTER_SUCCESS = 101;
    /**
     * Each of these goes out as the what of a bare Message with no data, so clients can tell
     * events apart only by the code.
     */
    public static final int MSG_REGISTER_FAILED = 102;
    public static final int MSG_INVITE_FAILED = 104;
    public static final int MSG_INVITE_RINGING = 106;
    public static final int MSG_INVITE_ANSWERED = 107;
    public static final int MSG_INVITE_CLOSED = 108;
    public static final int MSG_INVITE_INCOMING = 109;
    public static final int MSG_STATUS_CONNECTED = 113;
    public static final int MSG_STATUS_DISCONNECTED = 114;

    // Clients to service
    public static final int MSG_REGISTER_CLIENT = 201;
    /**
     * Requests that need arguments read them from the Message's Bundle under fixed keys, such as
     * destination and videocall for MSG_PLACE_CALL.
     */
    public static final int MSG_UNREGISTER_CLIENT = 202;
    public static final int MSG_REGISTER_ACCOUNT = 203;
    public static final int MSG_UNREGISTER_ACCOUNT = 204;
    public static final int MSG_PLACE_CALL = 205;
    public static final int MSG_HANG_UP = 206;
    public static final int MSG_ANSWER_CALL = 207;
    public static final int MSG_HOLD = 208;
    public static final int MSG_UNHOLD = 209;
    public static final int MSG_SPEAKER_ON = 210;
    public static final int MSG_SPEAKER_OFF = 211;
    public static final int MSG_MUTE = 212;
    public static final int MSG_UNMUTE = 213;
    public static final int MSG_SET_CODEC = 215;
    public static final int MSG_SEND_DTMF = 216;
    public static final int MSG_TRANSFER = 217;
    public static final int MSG_SWITCH_CAMERA = 218;
    public static final int MSG_CHECK_STATUS = 219;
    public static final int MSG_DND_ON = 220;
    public static final int MSG_DND_OFF = 221;
    public static final int MSG_SEND_VIDEO_ON = 222;
    public static final int MSG_SEND_VIDEO_OFF = 223;

    /**
     * Only stored through the configuration. It takes effect in onInviteIncoming, where DND
     * rejects every new call.
     */
    public static final int USER_STATUS_AVAILABLE = 301;
    public static final int USER_STATUS_DND = 302;

    private static final int LOCAL_SIP_PORT = 5060;
    private static final int REGISTER_EXPIRES = 3600;
    /**
     * SIP status 486 Busy Here, sent whenever an incoming call is refused.
     */
    private static final int SIP_BUSY_HERE = 486;

    /**
     * Changed only by the register and unregister messages. A Messenger registered twice is held
     * twice and receives each event twice, and one unregister message removes only one of those
     * entries.
     */
    private final ArrayList<Messenger> clients = new ArrayList<>();
    private final Messenger messenger = new Messenger(new IncomingHandler());
    private PortSipSdk sdk;
    private CallSession currentCall;
    private PhoneConfigurationManager configuration;
    private RingbacktonePlayer ringbacktonePlayer;
    private boolean registered = false;
    /**
     * Set only by applySettings from the DTMF-info setting, then passed to sendDtmf as its sipInfo
     * flag.
     */
    private boolean dtmfInfo = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
        PhoneApp app = PhoneApp.getInstance(getApplicationContext());
        sdk = app.getSDK();
        currentCall = app.getCurrentCall();
        // Makes this service the receiver of every SDK callback. Without it, the overridden
        // onRegister and onInvite methods below would never run.
        sdk.setOnPortSIPEvent(this);
        configuration = PhoneConfigurationManager.getInstance(this);
        // Loaded before any message can arrive, because applySettings, registerAccount and
        // onInviteIncoming all read this configuration.
        configuration.loadConfiguration();
        ringbacktonePlayer = new RingbacktonePlayer(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. The intent itself is never
        // read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage: " + msg.what);
            Bundle data = msg.getData();
            // Read once before the switch, so the hold, mute, DTMF, transfer and video cases all
            // act on whichever call is current when the message is handled.
            long sessionId = currentCall.getSessionId();
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    clients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    clients.remove(msg.replyTo);
                    break;
                case MSG_REGISTER_ACCOUNT:
                    registerAccount(data);
                    break;
                case MSG_UNREGISTER_ACCOUNT:
                    sdk.unRegisterServer();
                    sdk.unInitialize();
                    registered = false;
                    break;
                case MSG_PLACE_CALL:
                    placeCall(data.getString("destination"), data.getBoolean("videocall"));
                    break;
                case MSG_HANG_UP:
                    hangUp();
                    break;
                case MSG_ANSWER_CALL:
                    answerCall(data.getBoolean("videoEnabled"));
                    break;
                case MSG_HOLD:
                    sdk.hold(sessionId);
                    currentCall.setHold(true);
                    break;
                case MSG_UNHOLD:
                    sdk.unHold(sessionId);
                    currentCall.setHold(false);
                    break;
                case MSG_SPEAKER_ON:
                case MSG_SPEAKER_OFF:
                    sdk.setLoudspeakerStatus(msg.what == MSG_SPEAKER_ON);
                    currentCall.setSpeaker(msg.what == MSG_SPEAKER_ON);
                    break;
                case MSG_MUTE:
                case MSG_UNMUTE:
                    // Toggles only the outgoing audio. The last flag passes on the session's
                    // current video mute, so muting or unmuting the microphone leaves video as it
                    // was.
                    sdk.muteSession(sessionId, false, msg.what == MSG_MUTE, false, currentCall.isVideoMuted());
                    currentCall.setMute(msg.what == MSG_MUTE);
                    break;
                case MSG_SET_CODEC:
                    configuration.updateSettingItem(data.getInt("code"), data.getBoolean("enabled"));
                    // Re-applies every setting, not just the one changed, because applySettings
                    // first empties both codec lists and rebuilds them.
                    applySettings();
                    break;
                case MSG_SEND_DTMF:
                    sdk.sendDtmf(sessionId, dtmfInfo, dtmfCode(data.getString("dtmf")));
                    break;
                case MSG_TRANSFER:
                    sdk.refer(sessionId, data.getString("destination"));
                    break;
                case MSG_SWITCH_CAMERA:
                    // Flips the camera. For example, if the front camera is on, front becomes
                    // false, device 0 is selected and the session records the back camera.
                    boolean front = !currentCall.isFrontCameraOn();
                    sdk.setVideoDeviceId(front ? 1 : 0); // 1: front camera, 0: back camera
                    currentCall.setFrontCamera(front);
                    break;
                case MSG_CHECK_STATUS:
                    send(registered ? MSG_STATUS_CONNECTED : MSG_STATUS_DISCONNECTED);
                    break;
                case MSG_DND_ON:
                case MSG_DND_OFF:
                    configuration.updateUserStatus(msg.what == MSG_DND_ON ? USER_STATUS_DND : USER_STATUS_AVAILABLE);
                    break;
                case MSG_SEND_VIDEO_ON:
                case MSG_SEND_VIDEO_OFF:
                    sdk.sendVideo(sessionId, msg.what == MSG_SEND_VIDEO_ON);
                    currentCall.sendVideo(msg.what == MSG_SEND_VIDEO_ON);
                    break;
                default:
                    Log.v(TAG, "Unhandled message: " + msg.what);
            }
        }
    }

    /**
     * Sends to each registered client in turn. A RemoteException from one client is printed and
     * the loop goes on to the next.
     */
    private void send(int what) {
        Log.v(TAG, "send " + what);
        for (Messenger client : clients) {
            try {
                client.send(Message.obtain(null, what));
            } catch (RemoteException e) {
                // The client has died: there is nothing to send it
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the account in the configuration, reads it back through getConfiguredUser, and
     * registers with whatever values that returns. The display name is never stored and comes
     * straight from the Bundle. A missing SIPServerPort reads as 0 from getInt and is stored as
     * "0".
     */
    private void registerAccount(Bundle data) {
        HashMap<String, String> user = new HashMap<>();
        user.put(PhoneConfigurationManager.SIP_USERNAME, data.getString("userName"));
        user.put(PhoneConfigurationManager.SIP_AUTHNAME, data.getString("authName"));
        user.put(PhoneConfigurationManager.SIP_PASSWORD, data.getString("password"));
        user.put(PhoneConfigurationManager.SIP_DOMAIN, data.getString("userDomain"));
        user.put(PhoneConfigurationManager.SIP_SERVER, data.getString("SIPServer"));
        user.put(PhoneConfigurationManager.SIP_PORT, String.valueOf(data.getInt("SIPServerPort")));
        configuration.updateUserConfiguration(user);
        user = configuration.getConfiguredUser();

        // Clears any earlier SDK setup so that initialize always starts fresh, including when an
        // account is registered a second time.
        sdk.unInitialize();
        String localIP = PhoneNetworkManager.getInstance(this).getLocalIP(false);
        Log.v(TAG, "local IP: " + localIP);
        int result = sdk.initialize(localIP, LOCAL_SIP_PORT);
        // Each step runs only if the one before returned 0, and the first non-zero code skips the
        // rest. Success is not reported here; it arrives later through the onRegisterSuccess
        // callback.
        if (result == 0) {
            result = sdk.setUser(user.get(PhoneConfigurationManager.SIP_USERNAME), data.getString("displayName"),
                    user.get(PhoneConfigurationManager.SIP_AUTHNAME), user.get(PhoneConfigurationManager.SIP_PASSWORD),
                    user.get(PhoneConfigurationManager.SIP_DOMAIN), user.get(PhoneConfigurationManager.SIP_SERVER),
                    Integer.parseInt(user.get(PhoneConfigurationManager.SIP_PORT)));
        }
        if (result == 0) {
            applySettings();
            result = sdk.registerServer(REGISTER_EXPIRES);
        }
        if (result != 0) {
            // Reuses the callback path, so a local refusal also clears the registered flag and
            // sends MSG_REGISTER_FAILED to clients.
            onRegisterFailure("the SDK refused the account", result);
        }
    }

    /**
     * Feature switches map to SDK toggles. Any other item is treated as a codec and added only if
     * it is enabled and its type is exactly "audio" or "video", in the order getConfiguredSettings
     * returns them. Disabled codecs simply stay out of the freshly cleared lists.
     */
    private void applySettings() {
        sdk.clearAudioCodec();
        sdk.clearVideoCodec();
        for (SettingItem settingItem : configuration.getConfiguredSettings()) {
            boolean enabled = settingItem.enabled;
            switch (settingItem.prefName) {
                case PhoneConfigurationManager.FEATURE_VAD: sdk.enableVAD(enabled); break;
                case PhoneConfigurationManager.FEATURE_AEC: sdk.enableAEC(enabled); break;
                case PhoneConfigurationManager.FEATURE_ANS: sdk.enableANS(enabled); break;
                case PhoneConfigurationManager.FEATURE_AGC: sdk.enableAGC(enabled); break;
                case PhoneConfigurationManager.FEATURE_CNG: sdk.enableCNG(enabled); break;
                case PhoneConfigurationManager.FEATURE_DTMFINFO: dtmfInfo = enabled; break;
                default:
                    if (enabled && settingItem.type.equals("audio")) {
                        sdk.addAudioCodec(settingItem.code);
                    } else if (enabled && settingItem.type.equals("video")) {
                        sdk.addVideoCodec(settingItem.code);
                    }
            }
        }
    }

    /**
     * Maps "*" to 10 and "#" to 11, and parses any other tone as a decimal, so "5" gives 5. A
     * non-numeric tone makes parseInt throw NumberFormatException, and a null tone throws
     * NullPointerException at the switch.
     */
    private static int dtmfCode(String tone) {
        switch (tone) {
            case "*": return 10;
            case "#": return 11;
            default: return Integer.parseInt(tone);
        }
    }

    private void placeCall(String destination, boolean videoCall) {
        // The SDK is asked only when no call is active; otherwise the id is forced to -1. Any id
        // of 0 or less counts as a failure, so a busy phone or an SDK refusal both end in
        // MSG_INVITE_FAILED.
        long sessionId = currentCall.isIdle() ? sdk.call(destination, videoCall) : -1;
        if (sessionId <= 0) {
            Log.v(TAG, "call failed: " + sessionId);
            send(MSG_INVITE_FAILED);
            return;
        }
        // The destination fills both the number and the name, since an outgoing call has no
        // separate display name.
        currentCall.start(CallSession.CALL_STATUS_PROGRESS, sessionId, CallSession.CALL_TYPE_OUTGOING,
                destination, destination);
        currentCall.sendVideo(videoCall);
        showCallScreen(destination, "outgoing", videoCall);
    }

    private void answerCall(boolean videoCall) {
        // Ignored unless the current call is incoming and still ringing, so a second answer, or an
        // answer on an outgoing call, does nothing.
        if (currentCall.getType() != CallSession.CALL_TYPE_INCOMING
                || currentCall.getStatus() != CallSession.CALL_STATUS_RINGING) {
            return;
        }
        sdk.answerCall(currentCall.getSessionId(), videoCall);
        currentCall.sendVideo(videoCall);
        connectCall();
    }

    private void hangUp() {
        if (currentCall.isIdle()) {
            return;
        }
        // An incoming call that was never connected is refused with 486. Every other call,
        // including one of ours still in progress, is hung up normally.
        if (currentCall.getType() == CallSession.CALL_TYPE_INCOMING
                && currentCall.getStatus() != CallSession.CALL_STATUS_CONNECTED) {
            sdk.rejectCall(currentCall.getSessionId(), SIP_BUSY_HERE);
        } else {
            sdk.hangUp(currentCall.getSessionId());
        }
        // Closed locally straight away, without waiting for the SDK's onInviteClosed callback.
        endCall(MSG_INVITE_CLOSED);
    }

    /**
     * Shared by a local answer and the remote onInviteAnswered callback. The ringback is stopped
     * first, so it cannot keep playing once the call is up.
     */
    private void connectCall() {
        ringbacktonePlayer.stopRing();
        currentCall.connect();
        send(MSG_INVITE_ANSWERED);
        sendBroadcast(new Intent("onInviteConnected"));
    }

    /**
     * The code passed in decides whether clients see the call as closed or failed. The ringback is
     * stopped and the session is reset in either case.
     */
    private void endCall(int message) {
        ringbacktonePlayer.stopRing();
        currentCall.disconnect();
        send(message);
        sendBroadcast(new Intent("onInviteClosed"));
    }

    private void showCallScreen(String displayName, String type, boolean videoCall) {
        Intent intent = new Intent(this, CallActivity.class);
        // Required when an activity is started from a Service context rather than from another
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("displayName", displayName);
        intent.putExtra("type", type);
        intent.putExtra("videocall", videoCall);
        startActivity(intent);
    }

    @Override
    public void onRegisterSuccess(String reason, int code) {
        Log.v(TAG, "onRegisterSuccess: " + reason);
        registered = true;
        send(MSG_REGISTER_SUCCESS);
    }

    @Override
    public void onRegisterFailure(String reason, int code) {
        Log.v(TAG, "onRegisterFailure: " + code + " " + reason);
        registered = false;
        send(MSG_REGISTER_FAILED);
    }

    @Override
    public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, boolean existsVideo) {
        Log.v(TAG, "onInviteIncoming: " + caller);
        if (!currentCall.isIdle() || configuration.getUserStatus() == USER_STATUS_DND) {
            sdk.rejectCall(sessionId, SIP_BUSY_HERE);
            return;
        }
        currentCall.start(CallSession.CALL_STATUS_RINGING, sessionId, CallSession.CALL_TYPE_INCOMING,
                caller, callerDisplayName);
        send(MSG_INVITE_INCOMING);
        showCallScreen(callerDisplayName, "incoming", existsVideo);
    }

    @Override
    public void onInviteRinging(long sessionId) {
        // Plays the local ringback while the far end rings. It keeps playing until connectCall or
        // endCall stops it.
        if (sessionId != currentCall.getSessionId()) return;
        currentCall.ringing();
        ringbacktonePlayer.ring();
        send(MSG_INVITE_RINGING);
    }

    @Override
    public void onInviteAnswered(long sessionId) {
        if (sessionId != currentCall.getSessionId()) return;
        connectCall();
    }

    @Override
    public void onInviteFailure(long sessionId, String reason, int code) {
        Log.v(TAG, "onInviteFailure: " + code + " " + reason);
        if (sessionId != currentCall.getSessionId()) return;
        endCall(MSG_INVITE_FAILED);
    }

    @Override
    public void onInviteClosed(long sessionId) {
        if (sessionId != currentCall.getSessionId()) return;
        endCall(MSG_INVITE_CLOSED);
    }

    @Override
    public void onRemoteVideoSizeChanged(long sessionId, int width, int height) {
        // Only records the size on the session; the service does not resize any view itself.
        if (sessionId != currentCall.getSessionId()) return;
        currentCall.setRemoteVideoSize(width, height);
    }
}
