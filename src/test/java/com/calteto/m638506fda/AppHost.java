package com.calteto.m638506fda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric: the launcher, the delivery of started-service intents to the
 * one PlayerService, and the device's audio (the stream's media info for ShadowMediaPlayer).
 */
class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    ServiceController<PlayerService> service;
    private int startId;

    /** The stream prepares in half a second and, unless cut, plays for streamMillis. */
    AppHost(int streamMillis) {
        mediaInfo(streamMillis);
    }

    void mediaInfo(int streamMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(streamMillis, 500));
    }

    /** Opens MainActivity as the launcher does, and lets the service take what it was sent. */
    MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        deliver();
        return activity.get();
    }

    /** Hands the service each intent started for it, as Android would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Presses Play and runs the app until the stream plays. */
    void play() throws InterruptedException {
        activity.get().playButton.performClick();
        runUntil(100, () -> ConfigSingleton.getInstance().isPlaying);
    }

    /** Lets the app's main looper run for millis of its clock, delivering service intents. */
    void run(long millis) {
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    /** Runs the app in steps of stepMillis until done holds, for at most 20 s of real time. */
    void runUntil(long stepMillis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (run(stepMillis); !done.getAsBoolean(); run(stepMillis)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    String info() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }
}
