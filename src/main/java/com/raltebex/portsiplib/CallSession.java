/*
 * Tracks the state of one call and writes it to call history when it ends. start fills in the
 * remote party and type, and progress, ringing and connect move the status forward. disconnect
 * computes the duration, saves a record through CallHistoryDataSource and resets every field, so
 * the same object serves the next call. callHistoryEntry is filled in step by step as a pending
 * record and is persisted only by saveCallRecord. The hold, mute, speaker, video and camera flags
 * are plain state for callers and return to their defaults on reset.
 */
package com.raltebex.portsiplib;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

public class CallSession
{
    private static final String TAG = ".CallSession";

    /**
     * Status and type codes are plain ints; getStatusString and getTypeString map them to text,
     * and the type text matches the strings stored in history records.
     */
    public static final int CALL_STATUS_IDLE = 100;
    public static final int CALL_STATUS_PROGRESS = 101;
    public static final int CALL_STATUS_RINGING = 102;
    public static final int CALL_STATUS_CONNECTED = 103;
    public static final int CALL_TYPE_OUTGOING = 201;
    public static final int CALL_TYPE_INCOMING = 202;
    public static final int CALL_TYPE_MISSED = 203;

    private int status;
    private long sessionId;
    private int type;
    private String remoteNumber;
    private String remoteDisplayName;
    private long createTimestamp;
    private long connectTimestamp;
    private long disconnectTimestamp;
    private long duration;
    private Boolean hold;
    private Boolean mute;
    private Boolean speaker;
    private Boolean sendingVideo;
    private Boolean videoMuted;
    private Boolean frontCamera;
    private float remoteVideoWidth = 0;
    private float remoteVideoHeight = 0;
    private CallHistoryDataSource callHistorySource;
    private CallHistoryEntry callHistoryEntry;

    public CallSession(Context context) {
        callHistorySource = new CallHistoryDataSource(context.getApplicationContext());
        callHistoryEntry = new CallHistoryEntry();
        reset();
    }

    /**
     * Defaults for a new or finished call: idle, outgoing, session id -1, front camera on and
     * every other flag off.
     */
    private void reset() {
        status = CALL_STATUS_IDLE;
        sessionId = -1;
        type = CALL_TYPE_OUTGOING;
        remoteNumber = "";
        remoteDisplayName = "";
        createTimestamp = 0;
        connectTimestamp = 0;
        disconnectTimestamp = 0;
        duration = 0;
        hold = false;
        mute = false;
        speaker = false;
        sendingVideo = false;
        videoMuted = false;
        frontCamera = true;
        remoteVideoWidth = 0;
        remoteVideoHeight = 0;
        callHistoryEntry.setType("outgoing");
        callHistoryEntry.setNumber("");
        callHistoryEntry.setName("");
        callHistoryEntry.setTimestamp(0);
        callHistoryEntry.setDuration(0);
    }

    /**
     * The creation time is taken now. The connect time is also set here only when the call starts
     * already connected; otherwise connect() sets it later.
     */
    public void start(final int status, final long sessionId, final int type, final String remoteNumber, final String remoteDisplayName) {
        this.status = status;
        this.sessionId = sessionId;
        this.type = type;
        this.remoteNumber = remoteNumber;
        this.remoteDisplayName = remoteDisplayName;
        this.createTimestamp = (new Date()).getTime();
        if (status == CALL_STATUS_CONNECTED) {
            this.connectTimestamp = (new Date()).getTime();
        }
        // CALL_TYPE_INCOMING and CALL_TYPE_MISSED are both recorded as incoming here; missed is
        // decided in disconnect.
        if (type == CALL_TYPE_OUTGOING) {
            callHistoryEntry.setType("outgoing");
        } else {
            callHistoryEntry.setType("incoming");
        }
        callHistoryEntry.setNumber(remoteNumber);
        callHistoryEntry.setName(remoteDisplayName);
        callHistoryEntry.setTimestamp(createTimestamp);
    }

    public void progress() {
        status = CALL_STATUS_PROGRESS;
    }

    public void ringing() {
        status = CALL_STATUS_RINGING;
    }

    /**
     * Calling connect again overwrites the connect time, so the duration is measured from the last
     * call to it.
     */
    public void connect() {
        status = CALL_STATUS_CONNECTED;
        this.connectTimestamp = (new Date()).getTime();
    }

    /**
     * Returns the call's length in milliseconds and leaves the session idle.
     */
    public long disconnect() {

        Log.d("DESCONECTANDO","");
        // Duration is measured only for connected calls: connected at 1000 and disconnected at
        // 61000 gives 60000 ms. Any other status keeps duration at 0.
        if (status == CALL_STATUS_CONNECTED) {
            Log.v(TAG, "Call disconnected");
            this.disconnectTimestamp = (new Date()).getTime();
            this.duration = this.disconnectTimestamp - this.connectTimestamp;
            Log.v(TAG, "duration: " + this.duration + " ms");
        }
        // An incoming call that never connected has duration 0 and is therefore stored as missed.
        if (type == CALL_TYPE_INCOMING && duration == 0)
        {
            type = CALL_TYPE_MISSED;
            callHistoryEntry.setType("missed");
        }
        // A session that never left idle writes no record. Any other status saves one, including
        // an unanswered outgoing call with duration 0.
        if (status != CALL_STATUS_IDLE) {
            callHistoryEntry.setDuration(this.duration);
            saveCallRecord();
        }
        // The duration is copied before reset, which clears it to 0.
        long callDuration = duration;
        reset();
        return callDuration;
    }

    public boolean isIdle() {
        return status == CALL_STATUS_IDLE;
    }

    public int getStatus() {
        return status;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getType() {
        return type;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public String getRemoteDisplayName() {
        return remoteDisplayName;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public long getConnectTimestamp() {
        return connectTimestamp;
    }

    public long getDisconnectTimestamp() {
        return disconnectTimestamp;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Opens and closes the data source around each insert, so no database handle stays open
     * between calls.
     */
    private void saveCallRecord() {
        this.callHistorySource.open();
        this.callHistorySource.createEntry(callHistoryEntry.getType(), callHistoryEntry.getNumber(),
                callHistoryEntry.getName(), callHistoryEntry.getTimestamp(), callHistoryEntry.getDuration());
        this.callHistorySource.close();
    }

    public Boolean isOnHold() {
        return hold;
    }

    public void setHold(Boolean onHold) {
        hold = onHold;
    }

    public Boolean isMuted() {
        return mute;
    }

    public void setMute(Boolean muted) {
        mute = muted;
    }

    public Boolean isOnSpeaker() {
        return speaker;
    }

    public void setSpeaker(Boolean speakerOn) {
        speaker = speakerOn;
    }

    public Boolean isSendingVideo() {
        return sendingVideo;
    }

    public void sendVideo(Boolean send) {
        sendingVideo = send;
    }

    public Boolean isVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(Boolean muted) {
        videoMuted = muted;
    }

    public Boolean isFrontCameraOn() {
        return frontCamera;
    }

    public void setFrontCamera(Boolean usingFront) {
        frontCamera = usingFront;
    }

    /**
     * Builds a new map on each call, with the keys width and height.
     */
    public HashMap<String, Float> getRemoteVideoSize() {
        HashMap<String, Float> size = new HashMap<>();
        size.put("width", remoteVideoWidth);
        size.put("height", remoteVideoHeight);
        return size;
    }

    public Boolean setRemoteVideoSize(int width, int height) {
        // The int arguments are compared with the stored floats. The method stores the new size
        // and returns true only when either dimension differs.
        Boolean changed = (width != remoteVideoWidth || height != remoteVideoHeight);
        if (changed) {
            remoteVideoWidth = width;
            remoteVideoHeight = height;
        }
        return changed;
    }

    /**
     * Any value other than progress, ringing or connected, including unknown codes, maps to idle.
     */
    public static String getStatusString(final int status) {
        String statusText = "idle";
        switch (status) {
            case CALL_STATUS_PROGRESS:
                statusText = "progress";
                break;
            case CALL_STATUS_RINGING:
                statusText = "ringing";
                break;
            case CALL_STATUS_CONNECTED:
                statusText = "connected";
                break;
        }
        return statusText;
    }

    public static String getTypeString(final int type) {
        // Any value other than incoming or missed, including unknown codes, maps to outgoing.
        String typeText = "outgoing";
        switch (type) {
            case CALL_TYPE_INCOMING:
                typeText = "incoming";
                break;
            case CALL_TYPE_MISSED:
                typeText = "missed";
                break;
        }
        return typeText;
    }
}
