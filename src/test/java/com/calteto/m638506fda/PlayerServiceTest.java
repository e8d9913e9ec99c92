/*
 * Checks PlayerService as Android would run it, using AppHost and an hour-long stream that is
 * never cut. The service's private fields, the media session and the now-playing thread, are read
 * by reflection. Notification 1337 is checked for its info text, its action titles in order, its
 * channel and its session token. The start, play, pause, quit and recents-removal paths are each
 * expected to leave the player, the foreground state, the registered receivers and the singleton
 * in a set state. tearDown resets the singleton between tests.
 */
package com.calteto.m638506fda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/** Start, play, pause, quit, and the app swiped from recents. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final AppHost host = new AppHost(3600000);

    @After
    public void tearDown() {
        ConfigSingleton.resetInstance();
    }

    /**
     * Needs a launched service, because host.service is null before that; a wrong name throws
     * NoSuchFieldException.
     */
    private Object field(String name) throws ReflectiveOperationException {
        Field field = PlayerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host.service.get());
    }

    private int sessionState() throws ReflectiveOperationException {
        // Reads the state through the session's controller, as a media client would see it.
        return ((MediaSessionCompat) field("mSession")).getController().getPlaybackState().getState();
    }

    private String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : host.notification().actions) {
            // For example, the actions Alarm, Play and Song History give "Alarm;Play;Song
            // History;".
            titles.append(action.title).append(';');
        }
        return titles.toString();
    }

    @Test
    public void startPostsStoppedMediaNotificationInForeground() {
        host.launch();
        assertEquals("Stopped", host.info());
        assertEquals("Alarm;Play;Song History;", actions());
        assertEquals("media_playback_channel", host.notification().getChannelId());
        assertTrue(host.notification().extras.containsKey(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(1337, shadowOf(host.service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void playBuffersThenPlaysAndPauseStops() throws ReflectiveOperationException {
        MainActivity activity = host.launch();
        activity.playButton.performClick();
        // run(0) delivers the PLAY intent, but the 500 ms prepare has not yet elapsed, so every
        // indicator still shows buffering.
        host.run(0);
        assertEquals("Buffering...", host.info());
        assertEquals("Buffering...", activity.playButton.getText().toString());
        assertEquals(PlaybackState.STATE_BUFFERING, sessionState());

        // 1000 ms is past the 500 ms prepare, so onPrepared has started playback.
        host.run(1000);
        assertEquals("Now Playing", host.info());
        assertEquals("Alarm;Pause;Song History;", actions());
        assertEquals("Pause", activity.playButton.getText().toString());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        activity.playButton.performClick();
        host.run(0);
        assertEquals("Stopped", host.info());
        assertEquals("Alarm;Play;Song History;", actions());
        assertEquals("Play", activity.playButton.getText().toString());
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // Pausing leaves the foreground while the Stopped notification stays posted.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void quitStopsPlaybackAndTheService() throws Exception {
        host.launch();
        host.play();
        host.app.startService(new Intent(host.app, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        host.run(0);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());

        // Android destroys a service that has stopped itself; the now-playing poller ends unheard.
        host.service.destroy();
        // Five seconds of looper time pass before the join, which waits up to 5 s of real time;
        // the test expects the thread to have ended by then.
        host.run(5000);
        Thread updater = (Thread) field("thread");
        updater.join(5000);
        assertFalse(updater.isAlive());
        assertNull(host.notification());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void swipedFromRecentsTearsEverythingDown() throws InterruptedException {
        host.launch();
        host.play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly, with a null intent.
        host.service.get().onTaskRemoved(null);
        assertFalse(config.getMediaPlayerPlaying());
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337));
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
        // A different instance shows that resetInstance ran during the teardown.
        assertNotSame(config, ConfigSingleton.getInstance());
        // ShadowProcess records the kill instead of ending the test's JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void nullIntentIsIgnored() {
        // Built without a launch, so no activity exists and no settings are loaded.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        // A null intent, which Android passes when it restarts a sticky service, must be answered
        // with START_STICKY and must post no foreground notification.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playBeforeStartPlaysWithoutListeners() {
        // Settings are loaded directly, with no MainActivity to send INTENT_START first.
        ConfigSingleton.getInstance().setParentContext(host.app);
        host.app.startService(new Intent(host.app, PlayerService.class).setAction(PlayerService.INTENT_PLAY));
        host.run(1000);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // The player is playing, yet the info text stays at Buffering..., which shows that no play
        // listener updated the notification.
        assertEquals("Buffering...", host.info());
    }
}
