/*
 * Each stage waits on a condition through AppHost.runUntil instead of a fixed delay. The
 * screenshot is therefore taken only once playback, the notification title and the history list
 * are all in place.
 */
package com.calteto.m638506fda;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import station.StationServer;

/**
 * The app's start under Robolectric, outside the default test run (mvn test -Dtest=AppStart):
 * the station's stand-in plays stubs/playlist.txt, the launcher opens MainActivity, Play is
 * pressed, and after a few seconds the screen is saved to target/start.png and the notification
 * is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StationServer station = new StationServer(Files.readAllLines(new File("stubs/playlist.txt").toPath()), 60000,
                System.currentTimeMillis() - 90000, new File("stubs/images"), 8638);
        // A stream of 3600000 ms, one hour, does not end within the run, so no cut or reconnect
        // disturbs the capture.
        AppHost host = new AppHost(3600000);
        MainActivity activity = host.launch();
        host.play();
        // Advances in steps of one second of looper time until the service has set a non-empty
        // title.
        host.runUntil(1000, () -> host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).length() > 0);
        activity.findViewById(R.id.historyButton).performClick();
        // Waits until the history list has laid out at least one row.
        host.runUntil(100, () -> ((android.widget.ListView) activity.findViewById(R.id.lvMain)).getChildCount() > 0);
        // Half a second more lets work already posted to the main looper, such as bitmaps handed
        // back by ImageLoader, reach the views before drawing.
        host.run(500);

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give 360x640 dp at xhdpi, which is twice the baseline density, so the
        // screen is 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Notification notification = host.notification();
        System.out.println("Notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("Notification text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Notification info: " + host.info());
        for (Notification.Action action : notification.actions) {
            System.out.println("Notification action: " + action.title);
        }
        station.stop();
    }
}
