/*
 * Bridges a React Native JavaScript layer to a background SIP service. Bridge methods pack their
 * arguments into a Bundle and send them as numbered messages through a shared SIPServiceConnector.
 * Replies from the service arrive in handleMessage and are passed to JavaScript callbacks stored
 * earlier. Host lifecycle drives the connection: resuming starts the service, creates the
 * connector on first use and binds it, and pausing unbinds it. Each stored callback fires at most
 * once and is then cleared, so JavaScript must register it again before each event it wants to
 * hear about.
 */
package com.raltebex.portsiplib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RNPortsipLibModule extends ReactContextBaseJavaModule implements SIPServiceConnector.ServiceCallback, LifecycleEventListener {
    private String TAG = "RNPortsipLib";
    /**
     * Stays null until the first onHostResume; registerClient and unRegisterClient check for null,
     * but the other bridge methods use it directly and so need a resume to have happened first.
     */
    private SIPServiceConnector connector = null;
    private final ReactApplicationContext reactContext;
    /**
     * Callbacks handed in by the bridge method of the same name; each is null until set and is set
     * back to null by handleMessage after it fires once.
     */
    private Callback onRegisterSuccess;
    private Callback onRegisterFailed;
    private Callback onInviteTrying;
    private Callback onInviteFailed;
    private Callback onInviteAnswered;
    private Callback onInviteClosed;
    private Callback onInviteIncoming;
    private Callback onStatusChecked;

    @Override
    public String getName() {
        return "RNPortsipLib";
    }

    public void onServiceConnected() {
        Log.d(TAG, "Service connected");
    }

    public void onServiceDisconnected() {
        Log.d(TAG, "Service disconnected");
    }

    public RNPortsipLibModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering here is what makes onHostResume and onHostPause below run, and only
        // onHostResume creates the connector.
        this.reactContext.addLifecycleEventListener(this);

        // Initialize the SIP Callbacks
        onRegisterSuccess = null;
        onRegisterFailed = null;
        onInviteTrying = null;
        onInviteFailed = null;
        onInviteAnswered = null;
        onInviteClosed = null;
        onInviteIncoming = null;
        onStatusChecked = null;
    }

    /**
     * Runs for every message the service sends back; it maps each reply code to one stored
     * callback and a fixed text or boolean argument.
     */
    public void handleMessage(Message msg) {
        Log.v(TAG, "handleMessage " + msg);

        switch (msg.what) {
            case SIPService.MSG_REGISTER_SUCCESS:
                if(onRegisterSuccess == null) break;
                onRegisterSuccess.invoke("Register success");
                // Cleared after use because a React Native Callback may be invoked only once; a
                // second success message with no newly stored callback is dropped by the null
                // check above.
                onRegisterSuccess = null;
                break;
            case SIPService.MSG_REGISTER_FAILED:
                if(onRegisterFailed == null) break;
                onRegisterFailed.invoke("Error to register");
                onRegisterFailed = null;
                break;
            case SIPService.MSG_INVITE_FAILED:
                if( onInviteFailed == null) break;
                onInviteFailed.invoke("Call failed");
                onInviteFailed = null;
                break;
            case SIPService.MSG_INVITE_RINGING:
                if( onInviteTrying == null) break;
                // The ringing reply goes to the callback stored by onInviteTrying, with the text
                // "Ringing".
                onInviteTrying.invoke("Ringing");
                onInviteTrying = null;
                break;
            case SIPService.MSG_INVITE_ANSWERED:
                if(onInviteAnswered == null) break;
                onInviteAnswered.invoke("Call connected");
                onInviteAnswered = null;
                break;
            case SIPService.MSG_INVITE_CLOSED:
                if(onInviteClosed == null) break;
                onInviteClosed.invoke("Disconnected");
                onInviteClosed = null;
                break;
            case SIPService.MSG_INVITE_INCOMING:
                if(onInviteIncoming == null) break;
                onInviteIncoming.invoke("Incoming call");
                onInviteIncoming = null;
                break;
            case SIPService.MSG_STATUS_CONNECTED:
                Log.d("SIPService", "case SIPService.MSG_STATUS_CONNECTED");
                Log.d("SIPService", "onStatusChecked " + onStatusChecked);
                if(onStatusChecked == null) break;
                Log.d("SIPService", "case SIPService.MSG_STATUS_CONNECTED INVOCADO!");
                // Reply to checkStatus: connected passes true, disconnected passes false, both to
                // the same callback.
                onStatusChecked.invoke(true);
                onStatusChecked = null;
                break;
            case SIPService.MSG_STATUS_DISCONNECTED:
                Log.d("SIPService", "case SIPService.MSG_STATUS_DISCONNECTED");
                Log.d("SIPService", "onStatusChecked " + onStatusChecked);
                if(onStatusChecked == null) break;
                Log.d("SIPService", "case SIPService.MSG_STATUS_DISCONNECTED INVOCADO!");
                onStatusChecked.invoke(false);
                onStatusChecked = null;
                break;
            // These codes are accepted and dropped without the log line the default branch writes.
            case 100:
            case 103:
            case 105:
            case 110:
            case 111:

                break;
            default:
                Log.v(TAG, "Unhandled message: " + msg.what);
        }
    }

    @Override
    public void onHostResume() {
        Log.d(TAG, "onHostResume");
        // Must come before binding, because on the first resume it is what creates the connector
        // that doBindService is called on.
        this.initializeSIPService();
        connector.doBindService();
    }

    @Override
    public void onHostPause() {
        Log.d(TAG, "onHostPause");
        // Only unbinds; the service was started with startService, so on Android it keeps running
        // after unbinding, and the next resume binds again.
        connector.doUnbindService();
    }

    @Override
    public void onHostDestroy() {}

    public void initializeSIPService(){
        Log.d(TAG, "initializeSIPService");
        // Sent on every resume; if the service is already running, Android delivers the intent to
        // the running instance instead of creating a second one.
        Intent intent = new Intent(this.reactContext, SIPService.class);
        intent.setAction("com.evvitix.denwaphone.sipservice.start");
        this.reactContext.startService(intent);
        // Connect to the SIP Service
        if(connector == null) {
            // Only the first call creates the connector; later resumes reuse it, with this module
            // as the receiver of service messages.
            connector = SIPServiceConnector.getInstance(this.reactContext, this, "rnModule");
        }
    }

    @ReactMethod
    public void registerClient(ReadableMap config){
        // Reads seven keys from the JavaScript config; the port is read as an int, for example
        // 5060, while the rest are strings, and all are copied under the same keys into the
        // bundle.
        String userName = config.getString("userName");
        String displayName = config.getString("displayName");
        String authName = config.getString("authName");
        String password = config.getString("password");
        String userDomain = config.getString("userDomain");
        String SIPServer = config.getString("SIPServer");
        int SIPServerPort = config.getInt("SIPServerPort");

        Bundle bundle = new Bundle();
        bundle.putString("userName", userName);
        bundle.putString("displayName", displayName);
        bundle.putString("authName", authName);
        bundle.putString("password", password);
        bundle.putString("userDomain", userDomain);
        bundle.putString("SIPServer", SIPServer);
        bundle.putInt("SIPServerPort", SIPServerPort);
        // If called before the first resume, no message is sent and neither register callback will
        // fire.
        if (connector != null) {connector.sendMessage(SIPService.MSG_REGISTER_ACCOUNT, bundle);}
    }

    @ReactMethod
    public void unRegisterClient(){
        if (connector != null) {connector.sendMessage(SIPService.MSG_UNREGISTER_ACCOUNT, null);}
    }

    @ReactMethod
    public void getCdrs(Callback errorCallback, Callback successCallback){
        // Reads history directly from the local data source, using the current activity as the
        // context.
        CallHistoryDataSource callHistoryDataSource = new CallHistoryDataSource(this.getCurrentActivity());
        callHistoryDataSource.open();

        List<CallHistoryEntry> calls = callHistoryDataSource.getAllEntries();
        // Closed before building the JSON, since only the returned list is used afterwards.
        callHistoryDataSource.close();
        JSONArray CDRS = new JSONArray();
        
        for (CallHistoryEntry call : calls){
            Log.d(TAG, "CDRS >>>>>>" + call.getNumber() + "       ," + call.getType() + "       ," + call.getTimestamp());
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("number", call.getNumber());
                jsonObject.put("type",   call.getType());
                // The timestamp is sent as decimal text, so 12345 becomes "12345" in the output.
                jsonObject.put("ts",     Long.toString(call.getTimestamp()));
                CDRS.put(jsonObject);
            }
            catch(Exception e)
            {
                Log.d(TAG, "Error to get CDRS");
                // An entry that fails here is left out of the array; the loop continues and the
                // success callback still fires afterwards.
                errorCallback.invoke(e);
            }
        }

        // JavaScript receives a JSON string, not an array, and has to parse it.
        successCallback.invoke(CDRS.toString());
    }

    @ReactMethod
    public void placeCall(String destination, boolean videocall){
        Bundle bundle = new Bundle();
        bundle.putString("destination", destination);
        bundle.putBoolean("videocall", videocall);
        connector.sendMessage(SIPService.MSG_PLACE_CALL, bundle);
    }

    @ReactMethod
    public void answerCall(Boolean videoCall){
        Bundle bundle = new Bundle();
        // The bundle key is videoEnabled, not the videocall key placeCall uses.
        bundle.putBoolean("videoEnabled", videoCall);
        connector.sendMessage(SIPService.MSG_ANSWER_CALL, bundle);
    }

    @ReactMethod
    public void setSpeaker(Boolean status){
        Bundle bundle = new Bundle();
        // Each toggle below picks one of two message codes and sends an empty bundle, with the
        // code alone carrying the state.
        if(status){
            connector.sendMessage(SIPService.MSG_SPEAKER_ON, bundle);
        }else{
            connector.sendMessage(SIPService.MSG_SPEAKER_OFF, bundle);
        }
    }

    @ReactMethod
    public void setMute(Boolean status){
        Bundle bundle = new Bundle();
        if(status){
            connector.sendMessage(SIPService.MSG_MUTE, bundle);
        }else{
            connector.sendMessage(SIPService.MSG_UNMUTE, bundle);
        }
    }

    @ReactMethod
    public void setHold(Boolean status){
        Bundle bundle = new Bundle();
        if(status){
            connector.sendMessage(SIPService.MSG_HOLD, bundle);
        }else{
            connector.sendMessage(SIPService.MSG_UNHOLD, bundle);
        }
    }

    @ReactMethod
    public void rejectCall(){
        Bundle bundle = new Bundle();
        connector.sendMessage(SIPService.MSG_HANG_UP, bundle);
    }

    @ReactMethod
    public void hangUp(){
        Bundle bundle = new Bundle();
        connector.sendMessage(SIPService.MSG_HANG_UP, bundle);
    }

    @ReactMethod
    public void transferCall(String destination){
        Bundle bundle = new Bundle();
        bundle.putString("destination", destination);
        connector.sendMessage(SIPService.MSG_TRANSFER, bundle);
    }

    @ReactMethod
    public void sendDtmf(String dtmf){
        Log.v(TAG, "dialpad fragment: sendDtmf " + dtmf);
        Bundle bundle = new Bundle();
        bundle.putString("dtmf", dtmf);
        connector.sendMessage(SIPService.MSG_SEND_DTMF, bundle);
    }

    @ReactMethod
    public void setDND(boolean status){
        Log.v(TAG, "Set DND: " + status);
        Bundle bundle = new Bundle();
        if(status){
            connector.sendMessage(SIPService.MSG_DND_ON, bundle);
        }else{
            connector.sendMessage(SIPService.MSG_DND_OFF, bundle);
        }
    }

    @ReactMethod
    public void setCodecStatus(String codecName, boolean status){
        // Turns the codec name into the integer code the service message carries, alongside the on
        // or off flag.
        int code = PhoneConfigurationManager.defineAudioCodec(codecName);
        Log.v(TAG, "settings fragment: setCodecStatus");
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putBoolean("enabled", status);
        connector.sendMessage(SIPService.MSG_SET_CODEC, bundle);
    }

    @ReactMethod
    public void switchCamera(){
        Log.v(TAG, "Switch camera");
        Bundle bundle = new Bundle();
        connector.sendMessage(SIPService.MSG_SWITCH_CAMERA, bundle);
    }

    @ReactMethod
    public void checkStatus(){
        Log.v(TAG, "Check status");
        Bundle bundle = new Bundle();
        // The answer comes back as a status-connected or status-disconnected message, which
        // handleMessage hands to the callback stored by onStatusChecked.
        connector.sendMessage(SIPService.MSG_CHECK_STATUS, bundle);
    }

    /**
     * Each of these setters replaces any earlier callback of the same kind that has not fired yet.
     */
    @ReactMethod
    public void onRegisterSuccess(Callback callback){
        onRegisterSuccess = callback;
    }

    @ReactMethod
    public void onRegisterFailed(Callback callback){
        onRegisterFailed = callback;
    }

    @ReactMethod
    public void onInviteTrying(Callback callback){
        onInviteTrying = callback;
    }

    @ReactMethod
    public void onInviteFailed(Callback callback){
        onInviteFailed = callback;
    }

    @ReactMethod
    public void onInviteAnswered(Callback callback){
        onInviteAnswered = callback;
    }

    @ReactMethod
    public void onInviteClosed(Callback callback){
        onInviteClosed = callback;
    }

    @ReactMethod
    public void onInviteIncoming(Callback callback){
        onInviteIncoming = callback;
    }

    @ReactMethod
    public void onStatusChecked(Callback callback){
        onStatusChecked = callback;
    }
}
