package com.calteto.m638506fda;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls reconnectMedia every 5 s, at most 5 times. It stops retrying once the player reports
 * playing. If still silent on the sixth tick, it stops media for good. Either way the thread then
 * ends.
 */
public class ReconnectThread extends Thread{

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();

        // A one-element array lets the anonymous Runnable update the count.
        final int[] timesTried = {0};

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                if(config.getMediaPlayerPlaying()){
                    Thread.currentThread().interrupt();
                }

                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4){
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0] = timesTried[0] + 1;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                } else {
                    // No more tries: the looper quits and the thread ends.
                    Looper.myLooper().quit();
                }
            }
        }, 5000);

        Looper.loop();
    }
}
