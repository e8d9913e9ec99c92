/*
 * Drives the app through AppHost with a stream that ends after 10 s of playing. Tests that must
 * not be cut switch to an hour-long stream with mediaInfo before launch. Each test acts through
 * the UI, broadcasts or the player's media info, then checks the notification's info text, the
 * button labels, the shared isPlaying flag and the player's own state, which differ during
 * buffering and reconnects. tearDown drops the singleton so that one test's player, listeners and
 * timer do not reach the next.
 */
package com.calteto.m638506fda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Sleep timer, reconnect, network lost, phone call. */
@RunWith(RobolectricTestRunner.class)
public class InterruptionsTest {

    // The stream is cut after 10 s of playing.
    private final AppHost host = new AppHost(10000);
    /**
     * Set by launchAndPlay or by launch in each test.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        ConfigSingleton.resetInstance();
    }

    private void launchAndPlay() throws InterruptedException {
        activity = host.launch();
        host.play();
    }

    private void startSleepTimerOfOneMinute() {
        activity.findViewById(R.id.sleepButton).performClick();
        // Lets the fragment transaction commit, so the picker and the button exist before they are
        // used.
        host.run(0);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
    }

    private String sleepText(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sleepTimerCountsDownAcrossReopeningAndStopsPlaybackAtZero() throws InterruptedException {
        // Replaces the 10 s media info for the same URL, so the stream is not cut within the 60 s
        // timer.
        host.mediaInfo(3600000);
        launchAndPlay();
        startSleepTimerOfOneMinute();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.dismiss();
        // Twenty seconds into a 60 s timer leaves about 40 s, and the pattern accepts anything
        // from 30 to 49 seconds.
        host.run(20000);
        assertTrue(sleepText(R.id.sleepTimerView).matches("00:00:[34]\\d"));

        // Leaving for the history screen and coming back builds a new SleepFragment, which must
        // take the remaining time and the Stop label from the shared timer.
        activity.findViewById(R.id.historyButton).performClick();
        host.run(0);
        activity.findViewById(R.id.sleepButton).performClick();
        host.run(0);
        assertTrue(sleepText(R.id.sleepTimerView).matches("00:00:[34]\\d"));
        assertEquals("Stop", sleepText(R.id.sleepTimerBtn));

        // Another 40 s passes the 60 s deadline; onFinish sends INTENT_PAUSE, and run delivers it
        // to the service.
        host.run(40000);
        assertEquals("Stopped", host.info());
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Start", sleepText(R.id.sleepTimerBtn));
    }

    @Test
    public void sleepTimerStoppedBeforeZeroLeavesPlaybackOn() throws InterruptedException {
        host.mediaInfo(3600000);
        launchAndPlay();
        startSleepTimerOfOneMinute();
        // A second press while the timer is running cancels it.
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        // 120 s is well past the minute at which the cancelled timer would have paused playback.
        host.run(120000);
        assertEquals("Now Playing", host.info());
    }

    /** Waits for each reconnect thread, which ends once it stops retrying. */
    private static void joinReconnectThreads() throws InterruptedException {
        // getAllStackTraces lists only live threads, so threads that have already ended are
        // skipped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReconnectThread) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void cutStreamReconnectsUntilItPlaysAgain() throws InterruptedException {
        launchAndPlay();
        // play() returned as soon as isPlaying was set, so 10 s more reaches the stream's end. The
        // completion callback then reports a cut while isPlaying stays true.
        host.run(10000);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Buffering...", activity.playButton.getText().toString());
        // The media info still plays for 10 s, so a reconnect's prepare succeeds and the stream
        // plays again.
        host.runUntil(1000, () -> ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Now Playing", host.info());
        host.run(5000);
        // Joining ensures no reconnect thread outlives the test.
        joinReconnectThreads();
    }

    @Test
    public void cutStreamStillSilentAfterFiveReconnectsStops() throws InterruptedException {
        launchAndPlay();
        // From here on, every setDataSource on the stream URL throws, so each reconnect's
        // prepareStream fails and leaves the player idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app.getString(R.string.stream_url)), new IOException("no stream"));
        host.run(10000);
        // Waits in 1 s steps until the retries give up and isPlaying turns false.
        host.runUntil(1000, () -> !ConfigSingleton.getInstance().isPlaying);
        joinReconnectThreads();
        // Delivers anything the ended reconnect thread posted or started before the labels are
        // read.
        host.run(0);
        assertEquals("Stopped", host.info());
        assertEquals("Play", activity.playButton.getText().toString());
    }

    private void networkLost() {
        // NetworkStateReceiver acts only when EXTRA_NO_CONNECTIVITY is true and isPlaying is set.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.run(0);
    }

    @Test
    public void networkLostWhilePlayingLeavesForegroundWithPlay() throws InterruptedException {
        host.mediaInfo(3600000);
        activity = host.launch();
        // Before Play is pressed isPlaying is false, so the loss is ignored and the service stays
        // in the foreground.
        networkLost();
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());

        host.play();
        networkLost();
        // Index 1 is the middle action, between Alarm and Song History.
        assertEquals("Play", host.notification().actions[1].title.toString());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    private void phoneState(String state) {
        // The literal is the platform's phone-state action, which PhoneStateReceiver handles.
        host.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
        host.run(0);
    }

    @Test
    public void ringingPhoneStopsPlaybackAndIdleDoesNot() throws InterruptedException {
        host.mediaInfo(3600000);
        launchAndPlay();
        // IDLE is neither ringing nor off-hook, so playback continues.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", host.info());
    }
}
