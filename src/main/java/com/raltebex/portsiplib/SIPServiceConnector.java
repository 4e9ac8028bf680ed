package com.raltebex.portsiplib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Process-wide singleton with up to two listeners, chosen by the binder string "callActivity" or
 * "rnModule"; any other binder string sets no listener.
 */
public class SIPServiceConnector {

    private static ServiceCallback mCallback;
    private static ServiceCallback caCallback;
    private static SIPServiceConnector instance = null;
    private Context mContext;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the first instance, so
     * replies are handled on that thread.
     */
    private final Messenger mMessenger = new Messenger(new SIPServiceConnector.IncomingHandler());
    private Messenger mService = null;
    private static final String TAG = ".SipServiceConnector";
    private boolean mIsBound;
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder iservice) {
            Log.v(TAG, "serviceConnected");
            mService = new Messenger(iservice);
            try {
                Message msg = Message.obtain(null, SIPService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;

                if(mService != null)
                    mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                e.printStackTrace();
            }
            // These run after the register message is sent, so the service already has the reply
            // messenger.
            if(mCallback != null) mCallback.onServiceConnected();
            if(caCallback != null) caCallback.onServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v(TAG, "serviceDisconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            if(mCallback != null) mCallback.onServiceDisconnected();
            if(caCallback != null) caCallback.onServiceDisconnected();
        }
    };

    /**
     * The listeners are static and are kept when a later call asks for the singleton again.
     */
    private SIPServiceConnector(Context context, ServiceCallback callback, String binder) {
        Log.v(TAG, "New instance");
        mContext = context;
        if("callActivity".equals(binder)) { //Send to CallActivity
            caCallback = callback;
        }
        else if ("rnModule".equals(binder)) { //Send to React Native Module
            mCallback = callback;
        }
    }

    void doBindService() {
        // Establish a connection with the service using an explicit class name.
        Log.v(TAG, "doBindService");
        mContext.bindService(new Intent(mContext,
                SIPService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        Log.v(TAG, "doUnbindService");
        // Calls made while not bound do nothing, so repeated calls are harmless.
        if (mIsBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (mService != null) {
                try {
                    // Unregister before unbinding so the service stops replying to this messenger.
                    Message msg = Message.obtain(null, SIPService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    e.printStackTrace();
                }
            }
            // Detach our existing connection.
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }

    void sendMessage(int type, Bundle data) {
        Log.v(TAG, "sendMessage");
        try {
            Message msg = Message.obtain(null, type);
            if(data != null)
                msg.setData(data);
            msg.replyTo = mMessenger;
            // Messages sent before the connection exists, or after a disconnect, are dropped.
            if(mService != null)
                mService.send(msg);
        } catch (RemoteException e) {
            // There is nothing special we need to do if the service has crashed.
            e.printStackTrace();
        }
    }

    /**
     * Handler of incoming messages from the service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            Log.v(TAG, "handleMessage: " + msg.what);
            // Each message goes to both listeners when both are set.
            if(mCallback != null)
                mCallback.handleMessage(msg);
            if(caCallback != null)
                caCallback.handleMessage(msg);
        }
    }

    interface ServiceCallback {
        public void onServiceConnected();
        public void onServiceDisconnected();
        public void handleMessage(Message msg);
    }

    private static void setServiceConnectorCallback(ServiceCallback cb, String binder) {
        Log.v(TAG, "setServiceConnectorCallback para el binder " + binder);
        if("callActivity".equals(binder)) { //Send to CallActivity
            caCallback = cb;
        }
        else if ("rnModule".equals(binder)) { //Send to React Native Module
            mCallback = cb;
        }
    }

    /**
     * The context is used only on the first call; later calls just replace the listener for that
     * binder.
     */
    public static SIPServiceConnector getInstance(Context context, ServiceCallback cb, String binder) {
        if (instance == null) {
            instance = new SIPServiceConnector(context, cb, binder);
        }
        else {
            setServiceConnectorCallback(cb, binder);
        }
        return instance;
    }
}
