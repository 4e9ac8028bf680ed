/*
 * Holds the app's single PortSipSdk, the shared CallSession and the local and remote video
 * renderers. getInstance creates all of them on first use with the context passed at that time.
 * Later calls return the same objects whatever context they pass.
 */
package com.raltebex.portsiplib;

import android.content.Context;
import android.util.Log;

import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipSdk;

public class PhoneApp
{
    private static final String TAG = "PhoneApp";

    public static final boolean VIDEO_ENABLED = true;

    private static PhoneApp instance = null;
    private PortSipSdk	 sdk = null;
    private Context context;
    private CallSession currentCall = null;

    //SURFACEVIEW
    private PortSIPVideoRenderer localSurfaceView = null;
    private PortSIPVideoRenderer remoteSurfaceView = null;

    private PhoneApp(Context context)
    {
        Log.v(TAG, "Initializing PhoneApp");

        sdk = new PortSipSdk();
        this.context =  context;
        currentCall = new CallSession(this.context);

        localSurfaceView = new PortSIPVideoRenderer(this.context);
        remoteSurfaceView = new PortSIPVideoRenderer(this.context, null);
    }

    /**
     * Creates the instance lazily; once it exists, the context argument has no effect.
     */
    public static PhoneApp getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PhoneApp(context);
        }

        return instance;
    }



    public PortSipSdk getSDK()
    {
        return sdk;
    }

    public CallSession getCurrentCall() {return currentCall;}

    public PortSIPVideoRenderer getLocalSurfaceView() {
        return localSurfaceView;
    }

    public PortSIPVideoRenderer getRemoteSurfaceView() {
        return remoteSurfaceView;
    }
}
