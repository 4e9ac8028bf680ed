// Stand-in for the PortSIP VoIP SDK, which is not served by any registry. The real one is a VoIP
// engine (SIP signalling, audio and video devices, codecs); this one only accepts each request
// (0 for a request accepted, a new session id for each call) and decides no outcome: results reach
// the app through OnPortSIPEvent, played here by the example and the tests.
package com.portsip;

public class PortSipSdk
{
    private long lastSessionId = 0;

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
    }

    public int initialize(String localIP, int localSIPPort) {
        return 0;
    }

    public void unInitialize() {
    }

    public int setUser(String userName, String displayName, String authName, String password,
                       String userDomain, String sipServer, int sipServerPort) {
        return 0;
    }

    public int registerServer(int expires) {
        return 0;
    }

    public int unRegisterServer() {
        return 0;
    }

    public void clearAudioCodec() {
    }

    public int addAudioCodec(int codec) {
        return 0;
    }

    public void clearVideoCodec() {
    }

    public int addVideoCodec(int codec) {
        return 0;
    }

    public void enableVAD(boolean state) {
    }

    public void enableAEC(boolean state) {
    }

    public void enableANS(boolean state) {
    }

    public void enableAGC(boolean state) {
    }

    public void enableCNG(boolean state) {
    }

    public long call(String callee, boolean videoCall) {
        return ++lastSessionId;
    }

    public int answerCall(long sessionId, boolean videoCall) {
        return 0;
    }

    public int rejectCall(long sessionId, int code) {
        return 0;
    }

    public int hangUp(long sessionId) {
        return 0;
    }

    public int hold(long sessionId) {
        return 0;
    }

    public int unHold(long sessionId) {
        return 0;
    }

    public int refer(long sessionId, String referTo) {
        return 0;
    }

    public int sendDtmf(long sessionId, boolean sipInfo, int code) {
        return 0;
    }

    public void setLoudspeakerStatus(boolean enable) {
    }

    public int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                           boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        return 0;
    }

    public int sendVideo(long sessionId, boolean send) {
        return 0;
    }

    public int setLocalVideoWindow(PortSIPVideoRenderer renderer) {
        return 0;
    }

    public int setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer renderer) {
        return 0;
    }

    public int displayLocalVideo(boolean state) {
        return 0;
    }

    public int setVideoDeviceId(int deviceId) {
        return 0;
    }
}
