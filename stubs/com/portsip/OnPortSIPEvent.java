// Stand-in for the PortSIP VoIP SDK's event interface, which is not served by any registry: the
// SDK calls it back with the results of the requests it was given and with incoming calls.
package com.portsip;

public interface OnPortSIPEvent
{
    void onRegisterSuccess(String reason, int code);

    void onRegisterFailure(String reason, int code);

    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, boolean existsVideo);

    void onInviteRinging(long sessionId);

    void onInviteAnswered(long sessionId);

    void onInviteFailure(long sessionId, String reason, int code);

    void onInviteClosed(long sessionId);

    void onRemoteVideoSizeChanged(long sessionId, int width, int height);
}
