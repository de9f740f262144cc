/*
 * Wires the activity into the shared state on create and out on destroy; the service is started
 * before it is bound, so it stays alive past the unbind in onDestroy, and it reaches the player
 * side only as the listener stored on connection.
 */
package com.beldemex.mopartyla;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Launcher activity: registers itself in AppState, and starts and binds the media notification
 * service, which becomes the player's NowPlayingListener.
 */
public class MainActivity extends Activity {

    private FirebaseAnalytics analytics;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be MediaPlayerService's LocalBinder, or the cast throws.
            AppState.instance.setNowPlayingListener(
                    ((MediaPlayerService.LocalBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost, not on unbindService, so a
            // normal onDestroy leaves the listener in AppState.
            AppState.instance.setNowPlayingListener(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.instance.setActivity(this);
        analytics = FirebaseAnalytics.getInstance(this);

        Intent intent = new Intent(this, MediaPlayerService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        AppState.instance.setActivity(null);
        super.onDestroy();
    }

    FirebaseAnalytics getAnalytics() {
        return analytics;
    }
}
