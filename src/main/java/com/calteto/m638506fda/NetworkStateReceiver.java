package com.calteto.m638506fda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Connectivity changes: losing the network while playing stops the player through the
 * connection error path.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && config.isPlaying) {
            config.connectionError();
        }
    }
}
