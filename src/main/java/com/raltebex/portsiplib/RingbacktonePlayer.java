/*
 * Plays a repeating ringback tone from a bundled asset on a dedicated background thread. The outer
 * class owns a HandlerThread and forwards ring and stop requests, under its own lock, to an inner
 * Handler that owns the MediaPlayer. Ringing is a self-posting loop: each PROGRESS_RING message
 * starts playback if it is not already playing and schedules another check 100 ms later. Stopping
 * only sets a flag, and the next message releases the player and ends the loop, so the player is
 * freed up to about 100 ms after stopRing returns.
 */
package com.raltebex.portsiplib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class RingbacktonePlayer {
    private static final String TAG = ".RingbacktonePlayer";
    Context context;
    HandlerThread ringerThread;
    private RingWorkerHandler ringerWorker;


    public RingbacktonePlayer(Context context){
        this.context = context;
        ringerThread = new HandlerThread("RingerThread");
        ringerThread.start();
        // getLooper waits until the started thread has its Looper ready, so the handler is bound
        // to the ringer thread from the start.
        ringerWorker = new RingWorkerHandler(ringerThread.getLooper());
    }

    public void ring(){
        synchronized(this){
            Log.v(TAG, "ring");
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ringerWorker.startRinging(audioManager);
        }
    }

    public boolean isRinging() {
        // True only once ring has created a player and no stop has been asked for since.
        return !ringerWorker.isStopped();
    }

    public void stopRing(){
        synchronized(this) {
            Log.v(TAG, "stopRing");
            stopRinger();
        }
    }

    private void stopRinger() {
        // stop ringer
        ringerWorker.askStop();
    }

    private class RingWorkerHandler extends Handler {

        public static final int PROGRESS_RING = 0;
        public static final int PLAYBACK_ENDED = 1;

        private MediaPlayer ringbacktonePlayer = null;

        /**
         * Read and written under the handler's lock from both the caller's thread and the ringer
         * thread.
         */
        private Boolean askedStopped = false;
        /**
         * Tracks whether prepare has run on the current player; it is reset on release so a newly
         * created player is prepared again.
         */
        private boolean prepared = false;

        public RingWorkerHandler(Looper looper) {
            super(looper);
        }

        public synchronized void startRinging(AudioManager audioManager) {
            // Clearing the flag first lets a ring soon after stopRing keep the loop going, and if
            // the old player has not been released yet it is reused.
            askedStopped = false;

            // The player is created lazily and kept until a stop request is processed on the
            // ringer thread.
            if (ringbacktonePlayer == null) {
                ringbacktonePlayer = new MediaPlayer();
                AssetFileDescriptor afd;
                try {
                    afd = context.getAssets().openFd("sounds/phone-calling-1.mp3");
                    ringbacktonePlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    // The voice-call stream, together with the mode set below, plays the tone
                    // through the call audio path instead of the media stream.
                    ringbacktonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    ringbacktonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The completion message brings the loop back into handleMessage,
                            // which finds the player stopped and starts it again, so the tone
                            // repeats.
                            Message msg = ringerWorker.obtainMessage(PROGRESS_RING);
                            msg.arg1 = PROGRESS_RING;
                            msg.arg2 = PLAYBACK_ENDED;
                            ringerWorker.sendMessage(msg);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // start progress ring straight away
            Message msg = ringerWorker.obtainMessage(PROGRESS_RING);
            msg.arg1 = PROGRESS_RING;

            // Communication mode with the speakerphone off routes the tone to the earpiece.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            Log.v(TAG, "isSpeakerphoneOn? " + audioManager.isSpeakerphoneOn());
            Log.v(TAG, "AudioManager MODE? " + audioManager.getMode());
            ringerWorker.sendMessage(msg);
        }

        public synchronized void askStop() {
            askedStopped = true;
        }

        public synchronized boolean isStopped()
        {
            return askedStopped || ringbacktonePlayer == null;
        }

        @Override
        public void handleMessage(Message msg) {
            // handle ringer
            if (msg.arg1 == PROGRESS_RING) {
                // If we flag our thread that we are stopped,
                // no need to process further messages.
                synchronized (this) {
                    // Tested under the lock so askStop cannot change the flag between the check
                    // and the release.
                    if (askedStopped) {
                        // do some cleanup before stopping
                        if (ringbacktonePlayer != null) {
                            Log.v(TAG, "ringbacktonePlayer.release");
                            if (ringbacktonePlayer.isPlaying()) ringbacktonePlayer.stop();
                            ringbacktonePlayer.release();
                            ringbacktonePlayer = null;
                            prepared = false;
                        }
                        return;
                    }
                }

                // The 100 ms ticks arrive while the tone is still playing, and this check keeps
                // them from restarting it mid-tone.
                if (!ringbacktonePlayer.isPlaying()) {
                    try {
                        // play progress ring
                        Log.v(TAG, "ringbacktonePlayer.start");
                        if (!prepared) { // once: a completed player starts again without it
                            ringbacktonePlayer.prepare();
                            prepared = true;
                        }
                        ringbacktonePlayer.start();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reschedules the loop; a freshly obtained message has arg1 0, which equals
                // PROGRESS_RING, so the next pass takes the same branch.
                Message msg2 = ringerWorker.obtainMessage(PROGRESS_RING);
                msg.arg1 = PROGRESS_RING;
                ringerWorker.sendMessageDelayed(msg2, 100);
            }

        }
    }
}
