/*
 * Runs radio playback as a started service that owns one media-style notification, a media session
 * and two dynamically registered receivers. Intents sent to onStartCommand drive it. The start
 * action puts the service in the foreground, launches the now-playing updater thread and binds
 * listeners on ConfigSingleton, while play, pause and quit forward to ConfigSingleton's media
 * calls. The listeners swap the notification's button set and the session's playback state as
 * media plays, stops or fails, and an audio cut hands off to a ReconnectThread. Every notification
 * is built from one shared builder, so rewrites of its buttons and content are synchronized
 * between the main thread and the updater thread.
 */
package com.calteto.m638506fda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    // Interface Actions
    public static final String ACTION_MAIN  = "com.calteto.m638506fda.player.action.main";
    /**
     * Actions handled by onStartCommand are start, play, pause and quit; the alarm and history
     * actions are set on MainActivity intents behind two of the notification's buttons.
     */
    public static final String INTENT_START = "com.calteto.m638506fda.player.intent.start";
    public static final String INTENT_PLAY  = "com.calteto.m638506fda.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m638506fda.player.intent.pause";
    public static final String INTENT_QUIT  = "com.calteto.m638506fda.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m638506fda.player.intent.alarm";
    public static final String INTENT_HISTORY  = "com.calteto.m638506fda.player.intent.history";

    // Broadcasts Actions
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m638506fda.player.broadcast.audio.play";
    /**
     * Sent through LocalBroadcastManager: play and stop from the ConfigSingleton listeners,
     * buffering on a play request or an audio cut, and update after each now-playing refresh.
     */
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m638506fda.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m638506fda.player.broadcast.audio.buffering";
    public static final String BROADCAST_UPDATE = "com.calteto.m638506fda.player.broadcast.update";

    //Network receiver
    private NetworkStateReceiver networkStateReceiver;

    //Phone State receiver
    private PhoneStateReceiver phoneSateReceiver;

    //Singleton
    private ConfigSingleton configSingleton;

    // MediaSession
    private MediaSessionCompat mSession;

    /**
     * Posts every notification under NOTIFICATION_ID after startForeground, so each post replaces
     * the current one rather than adding another.
     */
    private NotificationManager notificationManager;

    //Notification Builder
    private NotificationCompat.Builder builder;

    //Now playing updater thread
    private Thread thread = null;

    //cache
    private MemoryCache cache = new MemoryCache();

    //Notification ID
    private static final int NOTIFICATION_ID = 1337;

    //Intents
    private PendingIntent alarmIntent;
    /**
     * Created once in onCreate and reused by every get*Notification call as the first and third
     * buttons.
     */
    private PendingIntent historyIntent;

    /**
     * Runs when the app's task is removed: playback stops, the notification is cancelled, the
     * updater is interrupted and both receivers are unregistered before the service stops itself
     * and the singleton is reset. killProcess comes last, so the steps before it run first.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //on close application
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if(thread !=null){
            thread.interrupt();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; any exception here is logged and shutdown continues.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneSateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Kills this app's own process, so every thread in it, the updater included, ends here.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Builds everything later start commands rely on: the receivers, the singleton, the pending
     * intents behind the buttons, the channel, the media session and the shared builder.
     */
    @Override
    public void onCreate() {
        // manager instance
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // init network receiver instance
        networkStateReceiver = new NetworkStateReceiver();
        // Both receivers are registered in code, so they are active only while the service exists
        // and are unregistered in onDestroy or onTaskRemoved.
        phoneSateReceiver = new PhoneStateReceiver();
        //Register network receiver
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneSateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        //init configSingleton instance
        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body opens MainActivity in a new, cleared task.
        final Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(ACTION_MAIN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        // The quit intent routes back to this service's onStartCommand with INTENT_QUIT; it is the
        // MediaStyle cancel button's intent.
        final Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        final PendingIntent cancelIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent alarmActivityIntent = new Intent(this, MainActivity.class);
        alarmActivityIntent.setAction(INTENT_ALARM);
        alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Alarm and history both use request code 0 on MainActivity but remain separate
        // PendingIntents, because the action is part of intent matching; FLAG_UPDATE_CURRENT
        // reuses an existing match and updates its extras.
        alarmIntent = PendingIntent.getActivity (this, 0, alarmActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent historyActivityIntent = new Intent(this, MainActivity.class);
        historyActivityIntent.setAction(INTENT_HISTORY);
        historyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity (this, 0, historyActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        String CHANNEL_ID = "media_playback_channel";

        // Notification channels exist from API 26; on older releases the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= 26){
            // Low importance makes the notification post without sound, and public lockscreen
            // visibility shows its full content on the lock screen.
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The session's token is given to the MediaStyle below, which ties the notification to
        // this session; the flags declare that it handles media buttons and transport controls.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // One builder serves the whole lifetime of the service. The get*Notification methods
        // replace its buttons and content info, and getUpdatedNotification replaces its title,
        // text and icon, so each post shows the latest values of both. Compact view indices 0, 1
        // and 2 refer to the three buttons each get*Notification method adds, so that count must
        // stay at three or more.
        builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setStyle(
                                new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                        .setCancelButtonIntent(cancelIntent)
                                        .setShowCancelButton(true)
                                        .setCancelButtonIntent(cancelIntent)
                                        .setShowActionsInCompactView(0,1,2)
                                        .setMediaSession(mSession.getSessionToken()))
                        .setContentInfo("Stopped")
                        .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Runs once the service has stopped, after the quit action or a stop by the system: the
     * updater ends, and the receivers and the media session are let go.
     */
    @Override
    public void onDestroy() {
        if(thread !=null){
            thread.interrupt();
        }
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneSateReceiver);
        mSession.release();
        super.onDestroy();
    }

    /**
     * Sets the stopped state's button row: alarm, play and history in that order, matching compact
     * view indices 0 to 2. Clearing mActions first keeps the builder at three buttons instead of
     * appending three more on each call.
     */
    private synchronized NotificationCompat.Builder getPlayNotification()
    {
        final Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        // This targets the service itself, so pressing Play returns to onStartCommand with
        // INTENT_PLAY.
        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);

        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent);

        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);

        return builder.setContentInfo("Stopped");
    }

    /**
     * Uses the same button row as the stopped state; only the content info changes, to a bold
     * label parsed from HTML.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification(){

        final Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);

        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent);

        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);

        return builder.setContentInfo(Html.fromHtml("<b>Buffering...</b>"));

    }

    /**
     * Sets the playing state's button row: the middle button becomes Pause, which sends
     * INTENT_PAUSE to onStartCommand.
     */
    private synchronized NotificationCompat.Builder getPauseNotification()
    {
        final Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        final PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();

        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);

        builder.addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent);

        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);

        return builder.setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself; its one caller, updateNowPlaying, holds the lock. A null image,
     * which getBitmapFromURL returns on an I/O error, leaves the notification without a large
     * icon.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String text, Bitmap image){
        return builder.setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(image);
    }

    // Synchronized with the get*Notification methods, which change the shared builder's actions on
    // the main thread while this builds on the updater thread. Once the updater is ended, nothing
    // is posted.
    private synchronized void updateNowPlaying(String title, String text, Bitmap image)
    {
        if (!thread.isInterrupted())
            notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, text, image).build());
    }

    /**
     * Dispatches on the intent's action. A null intent or action, as when the system restarts a
     * sticky service, does nothing except return START_STICKY. The four checks are separate ifs,
     * but a given action string can match only one of them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {

            //set context
            configSingleton.setParentContext(getBaseContext());

            //Register on first start music
            if (intent.getAction().equals(PlayerService.INTENT_START)) {
                // Entering the foreground with the play-state notification gives the later posts
                // under the same id a notification to replace.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());

                // Starts the 5 s now-playing loop and sets the thread field that updateNowPlaying,
                // onDestroy and onTaskRemoved check.
                startUpdaterThread();

                // Registers the ConfigSingleton callbacks that switch the notification and session
                // state after play, stop, connection error or audio cut.
                bindAudioEvents();
            }

            //Media Play
            if (intent.getAction().equals(PlayerService.INTENT_PLAY)) {

                final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
                //set buffering
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));


                // The session reports buffering at position 0 and speed 0 until the onPlay
                // listener sets the playing state.
                final PlaybackStateCompat state = PlaybackStateCompat.fromPlaybackState(
                        playbackStateBuilder
                                .setState(PlaybackState.STATE_BUFFERING, 0, 0.0f)
                                .build());
                mSession.setPlaybackState(state);

                configSingleton.startMedia();

                // The buffering notification appears right after the start request; the onPlay or
                // onError listener later replaces it.
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            //Media Pause
            if (intent.getAction().equals(PlayerService.INTENT_PAUSE)) {
                // Pause calls stopMedia; the notification changes only through the listeners bound
                // in bindAudioEvents.
                configSingleton.stopMedia();
            }

            //Quit Service
            if (intent.getAction().equals(PlayerService.INTENT_QUIT)) {
                configSingleton.stopMedia();
                // stopForeground(true) removes the notification, and stopSelf then leads to
                // onDestroy, which interrupts the updater and releases the session.
                stopForeground(true);
                stopSelf();
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again with a null intent.
        return START_STICKY;
    }

    /**
     * The stop and play listeners share one PlaybackState.Builder; each sets its own state on it
     * right before building.
     */
    private void bindAudioEvents(){
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // The service leaves the foreground, but the play-state notification posted above
                // stays on screen.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                final PlaybackStateCompat state = PlaybackStateCompat.fromPlaybackState(
                        playbackStateBuilder
                                .setState(PlaybackState.STATE_STOPPED, 0, 0.0f)
                                .build());
                mSession.setPlaybackState(state);
            }
        });

        //Play Event listener
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                final PlaybackStateCompat state = PlaybackStateCompat.fromPlaybackState(
                        playbackStateBuilder
                                .setState(PlaybackState.STATE_PLAYING, 0, 0.0f)
                                .build());
                mSession.setPlaybackState(state);
            }
        });

        //Network connection error listener
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // On a connection error the notification returns to the play state, as on stop,
                // but no broadcast is sent and the session state does not change.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        //Audio cut listener: show buffering and try to reconnect
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                // A new ReconnectThread starts on each cut and tries reconnectMedia every 5 s, up
                // to five times.
                final ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });
    }

    /**
     * Runs a Looper on a private thread so that a Handler can repeat a tick every 5 s away from
     * the main thread, keeping the network fetch and the bitmap downloads off the UI thread.
     */
    private void startUpdaterThread(){
        thread = new Thread() {
            @Override
            public void run() {
                // prepare must run before new Handler() on this thread, because the Handler binds
                // to the looper of the thread that creates it.
                Looper.prepare();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(configSingleton.isPlaying){

                            // A null result skips this tick's update, but the tick below still
                            // reschedules the next one.
                            JSONObject obj = APIManager.getDataFromServer("NowPlaying");

                            if(obj != null){
                                try {
                                    JSONObject currTrack = obj.getJSONObject("current_track");
                                    String songName;
                                    String artist;
                                    Bitmap albumCover;


                                    // A title such as "A - B" gives artist "A" and song "B", and
                                    // "A - " an empty song. "A - B - C" keeps only the first two
                                    // parts. A title without " - " becomes the song, with an empty
                                    // artist.
                                    if(!(currTrack.getString("title").contains(" - "))){
                                        songName = currTrack.getString("title");
                                        artist = "";
                                    }else{
                                        // Limit -1 keeps trailing empty strings, so "A - " splits
                                        // into ["A", ""] and index 1 exists.
                                        String[] title = currTrack.getString("title").split(" - ", -1);
                                        songName = title[1];
                                        artist = title[0];
                                    }

                                    // Track artwork is used only when the station is live, artwork
                                    // is set and it is not "none"; otherwise the logo URL is used.
                                    // Both go through the bitmap cache.
                                    if(configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")){
                                        albumCover = getBitmapFromURL(currTrack.getString("artwork_url_large"));
                                    }else{
                                        albumCover = getBitmapFromURL(configSingleton.getLogoImage());
                                    }

                                    updateNowPlaying(songName, artist, albumCover);

                                    // Receivers are told to refresh only after the notification
                                    // has been posted with the new track.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }else{
                            // While not playing, each tick clears the title and text and shows the
                            // logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // An interrupt from onTaskRemoved or onDestroy stops the 5 s rescheduling
                        // at the next tick, and the thread ends.
                        if (!thread.isInterrupted())
                            handler.postDelayed(this, 5000);
                        else
                            Looper.myLooper().quit();
                    }
                }, 5000);

                // Blocks until the tick calls quit after an interrupt; run then returns and the
                // thread ends.
                Looper.loop();

            }
        };

        thread.start();
    }

    /**
     * Returns the cached bitmap for a URL when there is one; otherwise it downloads and decodes
     * the image and stores it in the cache. Any IOException, including a malformed URL, returns
     * null and stores nothing. Every caller runs on the updater thread, which keeps this network
     * work off the main thread.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Bitmap cached = cache.get(src);
            if(cached != null){
                return cached;
            }else{
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the data is not an image; that null is passed to
                // cache.put and returned.
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                cache.put(src, myBitmap);
                return myBitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
