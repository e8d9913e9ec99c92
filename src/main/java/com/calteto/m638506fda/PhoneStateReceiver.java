/*
 * Stops playback when the phone rings or a call is taken, going through stopMedia so the stop
 * listener hears it, and ignores every other state such as idle.
 */
package com.calteto.m638506fda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Phone state changes: a ringing phone or a call taken stops playback.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null when the extra is missing; the constant-first equals calls below then yield false.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.isPlaying) {
            config.stopMedia();
        }
    }
}
