/*
 * Loads the station settings into ConfigSingleton before asking PlayerService to start, then wires
 * the buttons. Play chooses between Play and Pause from the shared isPlaying flag and leaves the
 * actual work to the service. The sleep and history buttons swap a fragment into the container.
 * The button label is set once from the shared state and afterwards changed only by the service's
 * local broadcasts, which are received between onCreate and onDestroy. Notification actions are
 * read both when the activity is created and when the running activity receives a new intent.
 */
package com.calteto.m638506fda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The app's start: it hands ConfigSingleton its context and starts PlayerService. Its screen has
 * the play button, whose label follows the service's broadcasts, and opens the sleep timer and the
 * song history, also when the notification's Alarm and Song History actions ask for them.
 */
public class MainActivity extends AppCompatActivity {

    Button playButton;

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the three player broadcasts, so the else branch covers
            // BROADCAST_AUDIO_BUFFERING.
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playButton.setText("Play");
            } else {
                playButton.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ConfigSingleton config = ConfigSingleton.getInstance();
        // The singleton's getters return null until this runs.
        config.setParentContext(this);
        startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));

        playButton = findViewById(R.id.playButton);
        // The singleton outlives the activity, so a re-created screen shows Pause while the stream
        // is playing.
        playButton.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying stays true through reconnects, so a press at that point sends Pause.
                // During the first buffering the flag is still false, so a press sends Play.
                String action = config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY;
                startService(new Intent(MainActivity.this, PlayerService.class).setAction(action));
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Local broadcasts stay inside the app's process; this receiver is removed again in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        // A launch from the notification's Alarm or Song History action opens that screen at once.
        openScreenOf(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openScreenOf(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void openScreenOf(Intent intent) {
        // Any other action, including the launcher's MAIN, opens nothing.
        if (PlayerService.INTENT_ALARM.equals(intent.getAction())) {
            showScreen(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(intent.getAction())) {
            showScreen(new SongHistoryContentFragment());
        }
    }

    private void showScreen(Fragment fragment) {
        // replace leaves one fragment in the container, and without addToBackStack the Back key
        // does not return to the previous one.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
