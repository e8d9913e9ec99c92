/*
 * Robolectric tests that run the app against a local StationServer on port 8638 and check what the
 * notification and the song history list show. Each test starts the server with its clock shifted
 * so that a chosen track is half-way through its minute, then launches the app and polls the host
 * with runUntil until the expected state appears. The one test that starts no server checks that
 * nothing changes. tearDown stops the server and resets ConfigSingleton so that no test sees
 * another's port or settings.
 */
package com.calteto.m638506fda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/** Now playing and song history, against the station's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {

    private final AppHost host = new AppHost(3600000);
    private StationServer station;

    @After
    public void tearDown() {
        // station stays null in tests that never call startStation, such as
        // silentServerChangesNothing.
        if (station != null) {
            station.stop();
        }
        // Without this, the artwork set to "none" in one test would carry into the tests after it.
        ConfigSingleton.resetInstance();
    }

    /** The stand-in, tracks of a minute each, the current one being track index. */
    private void startStation(int index, String... playlist) throws Exception {
        // For index 2 the start is now minus 150000 ms, so the server's currentIndex is 150000 /
        // 60000 = 2, with 30 s left before track 3 begins.
        station = new StationServer(Arrays.asList(playlist), 60000, System.currentTimeMillis() - index * 60000L - 30000,
                new File("stubs/images"), 8638);
    }

    private String title() {
        // String.valueOf turns a missing extra into "null", so the isEmpty checks pass only when
        // the extra is set and empty.
        return String.valueOf(host.notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String text() {
        return String.valueOf(host.notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private int largeIconWidth() {
        return host.notification().getLargeIcon().getBitmap().getWidth();
    }

    @Test
    public void nowPlayingShowsTrackWithArtworkThenLogoWhenStopped() throws Exception {
        startStation(0, "Nina Vale - Harbour Lights");
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
        host.launch();
        host.play();
        host.runUntil(1000, () -> title().equals("Harbour Lights"));
        assertEquals("Nina Vale", text());
        // 24 is the width the test expects of a track's artwork, and 40 is the width it expects of
        // the logo.
        assertEquals(24, largeIconWidth());
        // At least one BROADCAST_UPDATE must have reached the local receiver by the time the
        // notification shows the track.
        host.runUntil(0, () -> updates[0] > 0);

        // Clicking play while playing stops playback, and the notification then falls back to an
        // empty title and the logo.
        host.activity.get().playButton.performClick();
        host.runUntil(1000, () -> title().isEmpty());
        assertEquals("", text());
        assertEquals(40, largeIconWidth());
    }

    @Test
    public void plainTitleIsTheSongAndArtworkNoneShowsTheLogo() throws Exception {
        startStation(0, "Morning Signal");
        host.launch();
        host.play();
        ConfigSingleton.getInstance().artwork = "none";
        host.runUntil(1000, () -> title().equals("Morning Signal"));
        assertEquals("", text());
        assertEquals(40, largeIconWidth());
    }

    @Test
    public void titleEndingInTheSeparatorShowsTheArtistAndAnEmptySong() throws Exception {
        // With nothing after the " - " separator, the artist is still split off and the song stays
        // empty.
        startStation(0, "Nina Vale - ");
        host.launch();
        host.play();
        host.runUntil(1000, () -> text().equals("Nina Vale"));
        assertEquals("", title());
    }

    @Test
    public void silentServerChangesNothing() throws Exception {
        host.launch();
        host.play();
        // No server was started, so the request yields null instead of a response.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
        host.run(5000);
        Thread.sleep(500);
        assertEquals("", title());
        assertEquals("Now Playing", host.info());
    }

    @Test
    public void historyActionListsPlayedTracksWithArtwork() throws Exception {
        // At index 2 the History endpoint returns indices 1 then 0, newest first, which is two
        // rows.
        startStation(2, "Nina Vale - Harbour Lights", "Morning Signal", "Ada Quill - Paper Moons");
        host.launch();
        PendingIntent history = host.notification().actions[2].actionIntent;
        history.send();
        host.activity.newIntent(shadowOf(host.app).getNextStartedActivity());
        host.run(0);
        final ListView list = (ListView) host.activity.get().findViewById(R.id.lvMain);
        host.runUntil(100, () -> list.getChildCount() == 2);
        // A plain title fills the song and leaves the artist empty.
        assertRow(list.getChildAt(0), "Morning Signal", "");
        assertRow(list.getChildAt(1), "Harbour Lights", "Nina Vale");
        final ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.songImage);
        host.runUntil(100, () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 24);

        // A reload on resume changes the list only on the UI thread, with the list view told of it.
        station.stop();
        // With index 3, the History loop runs i from 2 down to 0, so three rows come back and the
        // last is "Nina Vale - ".
        startStation(3, "Nina Vale - ", "Morning Signal", "Ada Quill - Paper Moons");
        host.activity.pause().resume();
        // This waits up to 5 s for each thread whose class is nested in
        // SongHistoryContentFragment, so that the reload has finished before the counts are
        // compared.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == SongHistoryContentFragment.class) {
                thread.join(5000);
            }
        }
        // A list count that differs from the adapter's count would mean the data changed without
        // the list view being told.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        host.runUntil(100, () -> list.getChildCount() == 3);
        assertRow(list.getChildAt(2), "", "Nina Vale");
    }

    private static void assertRow(View row, String song, String artist) {
        assertEquals(song, ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(artist, ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
    }
}
