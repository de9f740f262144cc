/*
 * Runs a service that shows a media-style notification with previous, play/pause and next buttons,
 * and moves the service into or out of the foreground. Each button sends an intent back to this
 * same service. onStartCommand builds a media session and controller when none exists, then
 * handleAction passes the action to the shared player in AppState, to the player bridge as a
 * command event, and to the session's transport controls, whose callback redraws the notification.
 * The player also calls in through NowPlayingListener: play shows the notification with the pause
 * button, pause shows it with the play button, and stop removes it. The fields notification,
 * notificationBuilder and isForeground carry that state between calls.
 */
package com.beldemex.mopartyla;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class MediaPlayerService extends Service implements NowPlayingListener {

    private String title = "No Name";
    /**
     * Passed to the builder and also used to create and delete the channel, so on Android 8 and
     * above each removeNotification forces the next show to create the channel again.
     */
    private String channelId = "PartyTu";
    /**
     * Ensures startForeground and stopForeground are called only once per foreground period;
     * cleared by stopForegroundNotification and removeNotification.
     */
    private Boolean isForeground = false;
    /**
     * The last notification built; null means none is showing, which turns showPlayNotification
     * and removeNotification into no-ops and blocks startForegroundNotification.
     */
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;

    /**
     * Hands bound clients in the same process this very instance, so they call its public methods
     * directly.
     */
    IBinder binder = new LocalBinder();
    String logTag = "LOG";

    class LocalBinder extends Binder {
        MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(logTag, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(logTag, "Service onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        Log.e(logTag, "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(logTag, "onUnbind");
        // A client may bind and unbind before any start command has built the session.
        if (mediaSession != null) {
            mediaSession.release();
        }
        // With the controller null, the next start command builds a new session and controller.
        mediaSession = null;
        mediaController = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.e(logTag, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("LOG", "onStartCommand");

        // The session is built on the first start command, and again after an unbind has cleared
        // it.
        if (mediaController == null) {
            try {
                initMediaSession();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Runs after the session setup so the action can reach the transport controls.
        handleAction(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removes the notification before stopping, which also drops the foreground state and the
     * channel.
     */
    public void closeService() {
        Log.e(logTag, "closeService");
        removeNotification();
        stopSelf();
    }

    private void initMediaSession() throws RemoteException {
        // The controller is bound to this session's token, so transport-control calls from
        // handleAction arrive in the callback set below.
        mediaSession = new MediaSessionCompat(getApplicationContext(), "player session");
        mediaController = new MediaControllerCompat(getApplicationContext(), mediaSession.getSessionToken());

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
            }

            @Override
            public void onPause() {
                Log.e("LOG", "onPause");

                // While AppState asks to ignore the session, pause and play leave the notification
                // as it is.
                if (AppState.instance.shouldIgnoreMediaSession()) {
                    return;
                }

                super.onPause();
                // The play-button notification is not ongoing, so showing it can take the service
                // out of the foreground.
                showPlayNotification();
            }

            @Override
            public void onPlay() {
                Log.e("LOG", "onPlay");

                if (AppState.instance.shouldIgnoreMediaSession()) {
                    return;
                }

                super.onPlay();
                // The pause-button notification is ongoing, which puts the service in the
                // foreground.
                showPauseNotification();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
            }

            @Override
            public void onStop() {
                super.onStop();
                removeNotification();
            }
        });
    }

    private void startForegroundNotification() {
        // Needs both "not yet in the foreground" and a built notification; id 1 is the same id
        // that notify uses, so the posted notification is the one promoted.
        if (!isForeground && notification != null) {
            isForeground = true;
            this.startForeground(1, notification);
            Log.e("LOG", "start foreground");
        }
    }

    private void stopForegroundNotification() {
        if (isForeground) {
            isForeground = false;
            // False keeps the notification visible, so its play button can still resume playback.
            stopForeground(false);
            Log.e("LOG", "stop foreground");
        }
        return;
    }

    private void updateForeground(boolean show) {
        // Foreground changes happen only on Android 8 and above; on older versions the
        // notification is only posted through notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("LOG", "Android 8以上");
            if (show) {
                startForegroundNotification();
            } else {
                // On a request to leave the foreground, nothing happens while the session is
                // ignored or while AppState says the foreground cannot be stopped yet.
                if (!AppState.instance.shouldIgnoreMediaSession()) {
                    if (!AppState.instance.canStopForeground()) {
                        return;
                    }
                    this.stopForegroundNotification();
                }
            }
        }
    }

    private void handleAction(Intent intent) {
        // An intent with no action only makes sure the session exists.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // got event from notification buttons
        String action = intent.getAction();
        // The player is told directly first; the transport call then reaches onPlay, which redraws
        // the notification unless the session is ignored.
        if (action.equalsIgnoreCase("action_play")) {
            startPlayer();
            mediaController.getTransportControls().play();
        } else if (action.equalsIgnoreCase("action_pause")) {
            pausePlayer();
            mediaController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase("action_fast_forward")) {
            mediaController.getTransportControls().fastForward();
        } else if (action.equalsIgnoreCase("action_rewind")) {
            mediaController.getTransportControls().rewind();
        } else if (action.equalsIgnoreCase("action_previous")) {
            // Previous and next go to the JS side as command events; the session callbacks for
            // them only call super.
            AppState.instance.getPlayerBridge().sendCommandEvent("prev");
            mediaController.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase("action_next")) {
            AppState.instance.getPlayerBridge().sendCommandEvent("next");
            mediaController.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase("action_stop")) {
            // Stop goes through the session callback, which removes the notification, and then the
            // service stops itself.
            mediaController.getTransportControls().stop();
            stopService(new Intent(getApplicationContext(), MediaPlayerService.class));
        }

    }

    /**
     * A missing player is only logged; the transport call after it still goes ahead.
     */
    private void pausePlayer() {
        PlayerWrapper wrapper = AppState.instance.getPlayer();
        if (wrapper != null) {
            wrapper.pause();
        } else {
            Log.e(logTag, "BravePlayer null");
        }
    }

    private void startPlayer() {
        PlayerWrapper wrapper = AppState.instance.getPlayer();
        if (wrapper != null) {
            wrapper.play();
        } else {
            Log.e(logTag, "BravePlayer null on PlayAudio");
        }
    }

    /**
     * Builds a new builder on every call from the current title. The first two arguments are the
     * middle button's icon and label, actionName is the intent action that button sends, and
     * isOngoing both sets the ongoing flag and decides whether to enter or leave the foreground.
     */
    private void showNotification(
            int mediaSessionPlayAction,
            String playActionName,
            String actionName,
            Boolean isOngoing) {

        // The same stop action is used as the delete intent, so swiping away a notification that
        // is not ongoing stops playback and the service.
        final String iconClickAction = "action_stop";

        Intent stopIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        stopIntent.setAction(iconClickAction);
        PendingIntent stopPendingIntent = createServiceIntent(stopIntent);
        Intent activityIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity to the front instead
        // of stacking a new one.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = createContentIntent(activityIntent);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentText("PartyTu")
                .setContentTitle(title)
                .setDeleteIntent(stopPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle())
                .setColor(Color.parseColor("#e00002"))
                .setOngoing(isOngoing)
                .setContentIntent(contentIntent)
                .setShowWhen(false);

        // Buttons are added in the order previous, play or pause, then next.
        notificationBuilder.addAction(createAction(
                android.R.drawable.ic_media_previous,
                "Previous",
                "action_previous"));

        notificationBuilder.addAction(createAction(
                mediaSessionPlayAction,
                playActionName,
                actionName));

        notificationBuilder.addAction(createAction(
                android.R.drawable.ic_media_next,
                "Next",
                "action_next"));

        // Stored before the channel is created and notify is called, so updateForeground at the
        // end finds it.
        notification = notificationBuilder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Obtain the NotificationManager system service.
            NotificationManager mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel =
                    mNotificationManager.getNotificationChannel(channelId);

            // The channel is created only when it is absent, which happens the first time and
            // after each removeNotification deletes it.
            if (notificationChannel == null) {
                CharSequence channelName = "派對兔控制器";
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        channelName,
                        importance);

                mNotificationManager.createNotificationChannel(channel);
            }
        }

        // Id 1 is shared with startForeground and setTitle, so each post replaces the same
        // notification.
        notificationManager.notify(1, notification);

        // True enters the foreground and false may leave it.
        updateForeground(isOngoing);

        Log.e("LOG", "build notification");
    }

    public void showPlayNotification() {
        // Shows the play button only in place of an existing notification; before the first play,
        // or after a removal, a pause shows nothing.
        if (notification == null) {
            return;
        }
        showNotification(
                android.R.drawable.ic_media_play,
                "Play",
                "action_play",
                false);
    }

    public void showPauseNotification() {
        showNotification(
                android.R.drawable.ic_media_pause,
                "Pause",
                "action_pause",
                true);
    }

    public void removeNotification() {
        if (notification == null) {
            return;
        }

        // On Android 8 and above the notification goes away with stopForeground(true) and with its
        // deleted channel; below that, cancelAll clears every notification this app has posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isForeground = false;
            stopForeground(true);

            notificationManager.deleteNotificationChannel(channelId);

            Log.e(logTag, "removeNotification");
        } else {
            notificationManager.cancelAll();
        }


        // With this null, play-button and remove calls do nothing until showPauseNotification
        // builds a notification again.
        notification = null;
        // setTitle reposts nothing until the next show builds the notification again.
        notificationBuilder = null;
    }

    /**
     * The title is always stored for the next build, but it is reposted only while a builder
     * exists. Rebuilding from that builder keeps the buttons and the ongoing flag unchanged.
     */
    public void setTitle(String title) {
        this.title = title;

        if (notificationManager == null || notificationBuilder == null) {
            return;
        }

        notificationBuilder.setContentTitle(title);
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Called by the player when playback starts, so the pause button is shown.
     */
    @Override
    public void onPlay() {
        showPauseNotification();
    }

    @Override
    public void onPause() {
        showPlayNotification();
    }

    @Override
    public void onStop() {
        removeNotification();
    }

    @Override
    public void onReset() {
        // The title and the play or pause that follow update the notification.
    }

    /**
     * Reports this service's own flag, not a state queried from the system.
     */
    public boolean isForegroundActive() {
        return isForeground;
    }

    /**
     * Each button sends an explicit intent with its own action string to this service, which
     * handles it in onStartCommand.
     */
    private NotificationCompat.Action createAction(int icon, String title, String action) {
        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = createServiceIntent( intent);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * On Android 12 and above the flags are UPDATE_CURRENT and IMMUTABLE; below that they are 0.
     * Request code 1.
     */
    public PendingIntent createContentIntent(Intent intent) {
        int flags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_UPDATE_CURRENT;
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getActivity(this, 1, intent, flags);
    }

    /**
     * Every service PendingIntent uses request code 1, but intents with different actions do not
     * compare equal, so each button and the delete intent stay distinct. Android 12 and above adds
     * IMMUTABLE.
     */
    public PendingIntent createServiceIntent(Intent intent) {
        int flags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;

            return PendingIntent.getService(
                    getApplicationContext(),
                    1,
                    intent,
                    flags);
        }

        return PendingIntent.getService(getApplicationContext(), 1, intent, flags);
    }
}
