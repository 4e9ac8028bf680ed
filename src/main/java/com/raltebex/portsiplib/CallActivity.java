/*
 * Runs the screen for one SIP call, incoming or outgoing, and turns taps into requests to a bound
 * SIP service through SIPServiceConnector. Media changes that need a view or a session id go
 * straight to the PortSipSdk, using the session of the app's current call. The call state lives in
 * boolean toggle fields, and changeAction is the one place that flips them, swaps the button icon
 * and sends the matching message. A broadcast receiver reacts to the call connecting or closing
 * and to phone events. A proximity sensor drives a wake lock that turns the screen off while the
 * phone is held to the ear.
 */
package com.raltebex.portsiplib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.LifecycleEventListener;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipSdk;

import java.lang.reflect.Field;
import java.util.HashMap;

public class CallActivity extends AppCompatActivity
        implements LifecycleEventListener,
                    SIPServiceConnector.ServiceCallback,
                    SurfaceHolder.Callback,
                    SensorEventListener
{
    private final String TAG = "CallActivity";

    private SIPServiceConnector connector = null;

    private Chronometer     duration;

    private Button btnAnswer;
    private Button btnReject;
    private Button btnHangUp;
    private Button btnSpeaker;
    private Button btnMute;
    private Button btnHold;
    private Button btnVideo;
    private Button btnZero;
    private Button btnOne;
    private Button btnTwo;
    private Button btnThree;
    private Button btnFour;
    private Button btnFive;
    private Button btnSix;
    private Button btnSeven;
    private Button btnEight;
    private Button btnNine;
    private Button btnPoundKey;
    private Button btnAsterisk;
    private Button btnSwitchCamera;
    private Button btnMuteVideo;
    private Button btnDialpad;

    private TextView txtHide;

    private PortSipSdk sdk;
    private CallSession currentCall;

    private PortSIPVideoRenderer localSurfaceView = null;
    private LinearLayout localVideoLayout = null;
    private PortSIPVideoRenderer remoteSurfaceView = null;
    private LinearLayout remoteVideoLayout = null;

    private LinearLayout linearBottomButtons;
    private LinearLayout linearLayout1ActionButtons;
    private LinearLayout linearLayout2ActionButtons;
    private LinearLayout linearLayoutDialpad;
    private LinearLayout linearLayoutActionButtons;

    private View viewHU;

    private boolean speakerOn = false;
    private boolean muteOn = false;
    private boolean holdOn = false;
    private boolean videoOn = false;
    private boolean frontCamera = true;
    private boolean videoMuted = false;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Default proximity wake lock flag; onCreate may overwrite it and passes the result to
     * newWakeLock.
     */
    private int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private SensorManager mSensorManager;
    private Sensor mProximity;

    /**
     * Last remote video size applied to the layout, so updateRemoteVideo can skip work when the
     * size has not changed; surfaceDestroyed resets both to 0 so the next size is always applied.
     */
    private float remoteVideoWidth = 0;
    private float remoteVideoHeight = 0;

    /**
     * One receiver serves all four actions registered in onCreate and onHostResume; a single
     * unregisterReceiver call removes it for every action.
     */
    private final BroadcastReceiver bcReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // The remote side ended the call: leave hold and video first so their off messages
            // reach the service and the video views are detached before the activity closes.
            if (action.equals("onInviteClosed")) {
                if (holdOn) { // if call is on hold
                    changeAction("hold"); // take it off hold
                }
                if (videoOn) {
                    changeAction("video");
                }
                finish();
            }
            else if(action.equals("onInviteConnected")) {
                // An outgoing call shows its timer and action rows only once connected, because
                // onCreate hid them for that case.
                duration.setBase(SystemClock.elapsedRealtime());
                duration.start();
                duration.setVisibility(View.VISIBLE);
                linearLayout1ActionButtons.setVisibility(View.VISIBLE);
                linearLayout2ActionButtons.setVisibility(View.VISIBLE);
            }
            else if(action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                if(!holdOn) {
                    changeAction("hold");
                }
            }
            else if(action.equals("android.intent.action.PHONE_STATE")) {
                String state = intent.getExtras().getString("state");

                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    if(!holdOn) {
                        changeAction("hold");
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: the wake lock, sensor, SDK and connector are set up before any
        // view handler or the video start at the end can use them.
        setContentView(R.layout.activitty_call);

        try {
            Field field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockFlag = field.getInt(null);
        } catch (Throwable ignored) {}

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // With the proximity flag this lock turns the screen off while held; onSensorChanged
        // acquires and releases it and onPause releases it.
        wakeLock = powerManager.newWakeLock(wakeLockFlag, this.getLocalClassName());

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity =  mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // The SDK and the current call come from the shared app object, so changeAction,
        // handleVideo and the surface callbacks all act on the same session id.
        PhoneApp app = PhoneApp.getInstance(this.getApplicationContext()); // Retrieve app with sdk
        sdk = app.getSDK();
        currentCall = app.getCurrentCall();

        if (connector == null) {
            connector = SIPServiceConnector.getInstance(this.getApplicationContext(), null, "callActivity");
        }
        connector.doBindService(); // we might have unbinded in onPause -> bind again

        // Lets the call screen show over the lock screen, wake the display and stay on during the
        // call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        btnAnswer = findViewById(R.id.btnAccept);
        btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.answerCallOnClick();
            }
        });

        btnReject = findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.rejectCallOnClick();
            }
        });

        btnHangUp = findViewById(R.id.btnHangUp);
        btnHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.hangUpCallOnClick();
            }
        });

        txtHide = findViewById(R.id.txtHide);
        txtHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.hideDialpad();
            }
        });

        btnDialpad = findViewById(R.id.btnDialpad);
        btnDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.showDialpad();
            }
        });

        btnSpeaker = findViewById(R.id.btnSpeaker);
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.changeAction("speaker");
            }
        });

        btnMute = findViewById(R.id.btnMute);
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { CallActivity.this.changeAction("mute"); }
        });

        btnHold = findViewById(R.id.btnHold);
        btnHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.changeAction("hold");
            }
        });

        btnVideo = findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.changeAction("video");
            }
        });

        btnZero = findViewById(R.id.btnZero);
        btnZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("0");
            }
        });

        btnOne = findViewById(R.id.btnOne);
        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("1");
            }
        });

        btnTwo = findViewById(R.id.btnTwo);
        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("2");
            }
        });

        btnThree = findViewById(R.id.btnThree);
        btnThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("3");
            }
        });

        btnFour = findViewById(R.id.btnFour);
        btnFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("4");
            }
        });

        btnFive = findViewById(R.id.btnFive);
        btnFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("5");
            }
        });

        btnSix = findViewById(R.id.btnSix);
        btnSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("6");
            }
        });

        btnSeven = findViewById(R.id.btnSeven);
        btnSeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("7");
            }
        });

        btnEight = findViewById(R.id.btnEight);
        btnEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("8");
            }
        });

        btnNine = findViewById(R.id.btnNine);
        btnNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("9");
            }
        });

        btnPoundKey = findViewById(R.id.btnPoundKey);
        btnPoundKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("#");
            }
        });

        btnAsterisk = findViewById(R.id.btnAsterisk);
        btnAsterisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.sendDTMF("*");
            }
        });

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.switchCamera();
            }
        });

        btnMuteVideo = findViewById(R.id.btnMuteVideo);
        btnMuteVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            CallActivity.this.changeAction("mute_video");
            }
        });

        // The timer stays hidden until the call is answered or connected.
        duration = findViewById(R.id.duration);
        duration.setVisibility(View.GONE);

        linearBottomButtons = findViewById(R.id.linearBottomButtons);

        linearLayout1ActionButtons = findViewById(R.id.linearLayout1ActionButtons);

        linearLayout2ActionButtons = findViewById(R.id.linearLayout2ActionButtons);

        linearLayoutDialpad = findViewById(R.id.linearLayoutDialpad);
        linearLayoutActionButtons = findViewById(R.id.linearLayoutActionButtons);
        viewHU = findViewById(R.id.viewHU);

        // For outgoing calls accept and reject are hidden, only hang up shows, and the action rows
        // wait for onInviteConnected; incoming calls keep the layout defaults.
        Intent i = getIntent();
        String displayName = i.getStringExtra("displayName");
        String type = i.getStringExtra("type");
        if (type.equals("outgoing")) {
            TextView txtAccept = findViewById(R.id.btnAccept);
            txtAccept.setVisibility(View.GONE);
            TextView txtReject = findViewById(R.id.btnReject);
            txtReject.setVisibility(View.GONE);
            TextView txtHangUp = findViewById(R.id.btnHangUp);
            txtHangUp.setVisibility(View.VISIBLE);
            viewHU.setVisibility(View.GONE);
            linearLayout1ActionButtons.setVisibility(View.GONE);
            linearLayout2ActionButtons.setVisibility(View.GONE);
        }

        TextView txtCallerDisplayName = findViewById(R.id.txtCallerDisplayName);
        txtCallerDisplayName.setText(displayName);

        remoteVideoLayout = findViewById(R.id.remote_video);
        localVideoLayout = findViewById(R.id.local_video);

        // Each call adds one action to the same receiver.
        registerReceiver(bcReceiver, new IntentFilter("onInviteClosed"));
        registerReceiver(bcReceiver, new IntentFilter("onInviteConnected"));
        registerReceiver(bcReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        registerReceiver(bcReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));

        // A call that starts as video turns video on at once, which also forces the speaker on
        // through handleVideo.
        boolean videoCall = i.getBooleanExtra("videocall",false);
        if (videoCall) {
            changeAction("video");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sensor is listened to only while the activity is in front; onPause stops it.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        // Once unregistered, no sensor event will arrive to release the lock, so it is released
        // here to avoid the screen staying off.
        if (wakeLock.isHeld()) { // no sensor event will release it now
            wakeLock.release();
        }
    }

    /**
     * Called by the React host lifecycle: rebinds the service and registers the receiver again for
     * all four actions after onHostPause removed it.
     */
    @Override
    public void onHostResume() {
        connector.doBindService();

        registerReceiver(bcReceiver, new IntentFilter("onInviteClosed"));
        registerReceiver(bcReceiver, new IntentFilter("onInviteConnected"));
        registerReceiver(bcReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        registerReceiver(bcReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
    }

    @Override
    public void onHostPause() {
        connector.doUnbindService();

        unregisterReceiver(bcReceiver);
    }

    /**
     * Host teardown: unbinds, stops listening, closes the activity and detaches the remote video
     * view and its surface callback.
     */
    @Override
    public void onHostDestroy() {
        connector.doUnbindService();

        unregisterReceiver(bcReceiver);
        finish();

        mSensorManager.unregisterListener(this);

        removeRemoteSurfaceView();
    }

    @Override
    public void onServiceConnected() {
        Log.d(TAG, "Service connected");
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onServiceDisconnected() {
        Log.d(TAG, "Service disconnected");
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d(TAG, "Handle message " + msg.toString());
    }

    /**
     * The service answers using its own record of the call, so the bundle carries no data.
     */
    private void answerCall() {
        Bundle data = new Bundle();
        connector.sendMessage(SIPService.MSG_ANSWER_CALL, data);
    }

    /**
     * Hold and video are undone through changeAction, so the service receives UNHOLD and
     * SEND_VIDEO_OFF before HANG_UP and the video views are removed first.
     */
    private void disconnectCall() {
        if (holdOn) { // if call is on hold
            changeAction("hold"); // take it off hold
        }
        if (videoOn) {
            changeAction("video");
        }
        Bundle data = new Bundle();
        connector.sendMessage(SIPService.MSG_HANG_UP, data);
    }

    /**
     * The timer for an incoming call starts at the tap, before the service confirms the answer;
     * the layout then matches the outgoing case, with the action rows shown.
     */
    private void answerCallOnClick() {
        Log.v(TAG,"answerCall");
        answerCall();
        duration.setBase(SystemClock.elapsedRealtime());
        duration.start();
        duration.setVisibility(View.VISIBLE);
        TextView txtAccept = findViewById(R.id.btnAccept);
        txtAccept.setVisibility(View.GONE);
        TextView txtReject = findViewById(R.id.btnReject);
        txtReject.setVisibility(View.GONE);
        TextView txtHangUp = findViewById(R.id.btnHangUp);
        txtHangUp.setVisibility(View.VISIBLE);
        viewHU.setVisibility(View.GONE);
        linearLayout1ActionButtons.setVisibility(View.VISIBLE);
        linearLayout2ActionButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Reject and hang up do the same work: stop the timer, end the call with cleanup, close and
     * stop proximity listening.
     */
    private void rejectCallOnClick() {
        Log.v(TAG,"rejectCall");
        duration.stop();
        disconnectCall();
        finish();
        mSensorManager.unregisterListener(this);
    }

    private void hangUpCallOnClick() {
        Log.v(TAG,"rejectCall");
        duration.stop();
        disconnectCall();
        finish();
        mSensorManager.unregisterListener(this);
    }

    /**
     * hideDialpad and showDialpad swap the action buttons and the keypad; the hide label and
     * viewHU show only with the keypad.
     */
    private void hideDialpad() {
        linearLayoutActionButtons.setVisibility(View.VISIBLE);
        linearLayoutDialpad.setVisibility(View.GONE);
        txtHide.setVisibility(View.GONE);
        viewHU.setVisibility(View.GONE);
    }

    private void showDialpad() {
        linearLayoutActionButtons.setVisibility(View.GONE);
        linearLayoutDialpad.setVisibility(View.VISIBLE);
        txtHide.setVisibility(View.VISIBLE);
        viewHU.setVisibility(View.VISIBLE);
    }

    /**
     * Each case reads the current flag to pick the icon and message, then flips it, so calling
     * twice returns to the first state; an unknown type does nothing. Example: with speakerOn
     * false, "speaker" sets the speaker_on icon, sends MSG_SPEAKER_ON and leaves speakerOn true.
     */
    private void changeAction(String type) {
        Bundle data = new Bundle();
        int iconInt = -1;
        int messageType = -1;
        switch (type) {
            case "speaker":
                iconInt = speakerOn ? R.drawable.speaker_off : R.drawable.speaker_on;
                messageType = speakerOn ? SIPService.MSG_SPEAKER_OFF : SIPService.MSG_SPEAKER_ON;
                speakerOn = !speakerOn;

                btnSpeaker.setBackground(ContextCompat.getDrawable(this, iconInt));

                connector.sendMessage(messageType, data);
                break;
            case "mute":
                iconInt = muteOn ? R.drawable.mute_off : R.drawable.mute_on;
                messageType = muteOn ? SIPService.MSG_UNMUTE : SIPService.MSG_MUTE;
                muteOn = !muteOn;

                btnMute.setBackground(ContextCompat.getDrawable(this, iconInt));

                connector.sendMessage(messageType, data);
                break;
            case "hold":
                iconInt = holdOn ? R.drawable.hold_off : R.drawable.hold_on;
                messageType = holdOn ? SIPService.MSG_UNHOLD : SIPService.MSG_HOLD;
                holdOn = !holdOn;

                // On hold with video, the remote window is detached by passing null; leaving hold
                // attaches the current remoteSurfaceView again. Without video nothing changes.
                if (holdOn) {
                    if (videoOn) {
                        sdk.setRemoteVideoWindow(currentCall.getSessionId(), null);
                    }
                } else if (videoOn) {
                    sdk.setRemoteVideoWindow(currentCall.getSessionId(), remoteSurfaceView);
                }

                btnHold.setBackground(ContextCompat.getDrawable(this, iconInt));

                connector.sendMessage(messageType, data);
                break;
            case "video":
                // handleVideo runs before videoOn flips, so inside it videoOn still holds the old
                // state.
                if(videoOn) {
                    iconInt = R.drawable.video_off;
                    messageType = SIPService.MSG_SEND_VIDEO_OFF;
                    handleVideo(false);
                } else {
                    iconInt = R.drawable.video_on;
                    messageType = SIPService.MSG_SEND_VIDEO_ON;
                    handleVideo(true);
                }
                videoOn = !videoOn;

                btnVideo.setBackground(ContextCompat.getDrawable(this, iconInt));

                connector.sendMessage(messageType, data);
                // bringToFront moves the local container to the top of its parent's child order;
                // hiding and reshowing the remote container around it makes the layout redraw.
                remoteVideoLayout.setVisibility(View.GONE);
                localVideoLayout.bringToFront();
                localVideoLayout.invalidate();
                remoteVideoLayout.setVisibility(View.VISIBLE);
                break;
            case "mute_video":
                // Video muting goes straight to the SDK and sends no service message; only the
                // last flag follows videoMuted, the other three are passed false each time.
                Log.v(TAG, "muteVideo");
                iconInt = videoMuted ? R.drawable.disable_video_off : R.drawable.disable_video_on;
                videoMuted = !videoMuted;
                sdk.muteSession(currentCall.getSessionId(),false,false,false,videoMuted);

                btnMuteVideo.setBackground(ContextCompat.getDrawable(this, iconInt));
                break;
        }
    }

    /**
     * Each keypad tap sends one tone as the "dtmf" string in the bundle, for example "#" from the
     * pound key.
     */
    private void sendDTMF(String tone) {
        Bundle data = new Bundle();
        data.putString("dtmf", tone);
        connector.sendMessage(SIPService.MSG_SEND_DTMF, data);
    }

    /**
     * show true adds the remote and local views and sets them as the SDK render windows; false
     * removes both views and brings back the speaker button.
     */
    private void handleVideo(Boolean show) {
        PhoneApp app = PhoneApp.getInstance(this.getApplicationContext()); //Retrieve app

        if (show) {
            // The remote renderer comes from the app only when none is held; this activity
            // registers as its surface callback so surfaceChanged and surfaceDestroyed track it.
            if (remoteSurfaceView == null) {
                Log.v(TAG, "creating remoteSurfaceView");
                remoteSurfaceView = app.getRemoteSurfaceView();
                remoteSurfaceView.getHolder().addCallback(this);
                remoteSurfaceView.setZOrderMediaOverlay(true);
            }
            // A view can have only one parent, so it is detached from any earlier one before
            // addView.
            if (remoteSurfaceView != null && remoteSurfaceView.getParent() != null) {
                ((ViewGroup) remoteSurfaceView.getParent()).removeView(remoteSurfaceView);
            }
            remoteVideoLayout.addView(remoteSurfaceView);
            sdk.setRemoteVideoWindow(currentCall.getSessionId(), remoteSurfaceView);

            // First-time local setup picks the front camera, sets the local window and turns local
            // display off; the steps after this block add the view again and turn display on.
            if (localSurfaceView == null) {
                localSurfaceView = app.getLocalSurfaceView();
                localSurfaceView.setZOrderMediaOverlay(true);
                if (localSurfaceView.getParent() != null) {
                    ((ViewGroup) localSurfaceView.getParent()).removeView(localSurfaceView);
                }
                localVideoLayout.addView(localSurfaceView);

                // use front facing camera
                sdk.setVideoDeviceId(1);
                sdk.setLocalVideoWindow(localSurfaceView);
                sdk.displayLocalVideo(false);
            }

            // This detach covers both paths: the view just added in the block above, and a view
            // kept from an earlier video session.
            if (localSurfaceView != null && localSurfaceView.getParent() != null) {
                ((ViewGroup) localSurfaceView.getParent()).removeView(localSurfaceView);
            }
            localVideoLayout.addView(localSurfaceView);
            sdk.displayLocalVideo(true);

            // Video always runs on the speaker; the speaker button is hidden so it cannot be
            // turned off while video is on.
            if (!speakerOn) {
                changeAction("speaker");
            }
            btnSpeaker.setVisibility(View.GONE);
            btnMuteVideo.setVisibility(View.VISIBLE);
            btnSwitchCamera.setVisibility(View.VISIBLE);
        } else {
            // The local renderer is kept in its field, so the next show skips first-time setup;
            // the remote one is cleared and fetched again.
            localVideoLayout.removeView(localSurfaceView);
            removeRemoteSurfaceView();
            btnSpeaker.setVisibility(View.VISIBLE);
            btnMuteVideo.setVisibility(View.GONE);
            btnSwitchCamera.setVisibility(View.GONE);
        }
    }

    /**
     * Removes this activity as the surface callback before dropping the view, so no later surface
     * event reaches a cleared field.
     */
    private void removeRemoteSurfaceView() {
        if (remoteSurfaceView != null) {
            Log.v(TAG, "removing remoteSurfaceView");
            remoteSurfaceView.getHolder().removeCallback(this);
            remoteVideoLayout.removeView(remoteSurfaceView);
            remoteSurfaceView = null;
        }
    }

    /**
     * Resizes the remote view to fit inside the remote layout while keeping the video's aspect
     * ratio, and only when the remote size has changed.
     */
    private void updateRemoteVideo() {
        Log.v(TAG, "updateRemoteVideo");

        if (!videoOn) {
            Log.v(TAG, "not sending video");
            return;
        }

        if (remoteSurfaceView == null) {
            Log.v(TAG, "remoteSurfaceView is null");
            return;
        }

        HashMap<String, Float> vSize = currentCall.getRemoteVideoSize();
        if (remoteVideoWidth == vSize.get("width") && remoteVideoHeight == vSize.get("height")) {
            Log.v(TAG, "remoteVideSize did not change!");
            return;
        }
        remoteVideoWidth = vSize.get("width");
        remoteVideoHeight = vSize.get("height");

        Log.v(TAG, "remoteVideoWidth: " + remoteVideoWidth);
        Log.v(TAG, "remoteVideoHeight: " + remoteVideoHeight);

        // A zero size is cached but not applied, and also guards the divisions below.
        if (remoteVideoWidth == 0 || remoteVideoHeight == 0) {
            Log.v(TAG, "remoteVideoWidth == 0 || remoteVideoHeight == 0");
            return;
        }

        float surfaceWidth = remoteVideoLayout.getWidth();
        float surfaceHeight = remoteVideoLayout.getHeight();

        Log.v(TAG, "surfaceWidth: " + surfaceWidth);
        Log.v(TAG, "surfaceHeight: " + surfaceHeight);

        // fit the remote video into the layout, keeping its aspect ratio
        int width = (int) surfaceWidth;
        int height = (int) surfaceHeight;

        // Compares aspect ratios to choose which side of the layout limits the fit. Example:
        // 640x480 video in a 1080x1920 layout gives 1.333 > 0.5625, so width stays 1080 and height
        // becomes (1080 / 640) * 480 = 810.
        if (remoteVideoWidth / remoteVideoHeight > surfaceWidth / surfaceHeight) {
            height = (int) ((surfaceWidth / remoteVideoWidth) * remoteVideoHeight);
        } else {
            width = (int) ((surfaceHeight / remoteVideoHeight) * remoteVideoWidth);
        }

        // The layout params are cast to LinearLayout params, so the remote view's parent has to be
        // a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) remoteSurfaceView.getLayoutParams();
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        remoteSurfaceView.setLayoutParams(params);
    }

    /**
     * Swaps between device 1, set as the front camera when video first starts, and device 0;
     * frontCamera starts true to match.
     */
    private void switchCamera() {
        Log.v(TAG, "switchCamera");
        if (frontCamera) {
            sdk.setVideoDeviceId(0);
        } else {
            sdk.setVideoDeviceId(1);
        }
        frontCamera = !frontCamera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "remoteSurfaceView created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TAG, "remoteSurfaceView changed");
        sdk.setRemoteVideoWindow(currentCall.getSessionId(), remoteSurfaceView);
        updateRemoteVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "remoteSurfaceView destroyed");
        if (remoteSurfaceView != null) {
            Log.v(TAG, "removing remoteSurfaceView");
            remoteSurfaceView.getHolder().removeCallback(this);
            remoteVideoLayout.removeView(remoteSurfaceView);
            remoteSurfaceView = null;
            remoteVideoWidth = 0;
            remoteVideoHeight = 0;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] <= 1.0f) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
