/*
 * A React Native module that owns the PlayerWrapper and gives JS control of playback, seeking, a
 * sleep timer, orientation and volume. It also sends player events back through the device event
 * emitter. At construction it stores itself and the wrapper in AppState, where the notification
 * service and the view manager find them. As the wrapper's PlaybackCallback it turns playback
 * callbacks into onChangeState and onUpdateInfo events. A parse failure is sent after a one-second
 * delay and dropped if a playVideo call arrives in between.
 */
package com.beldemex.mopartyla;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class TECPlayerBridgeManager
        extends ReactContextBaseJavaModule
        implements PlaybackCallback {

    private final String LOG_TAG = "TECPlayerBridgeManager";

    /**
     * Values sent under the "state" key of onChangeState.
     */
    private final String STATUS_ENDED = "ended";
    private final String STATUS_PLAYING = "playing";
    private final String STATUS_PAUSED = "paused";

    private final String COMMAND_PLAY = "play";
    private final String COMMAND_PAUSE = "pause";
    /**
     * Sent to JS by the sleep timer when it expires.
     */
    private final String COMMAND_STOP = "stop";

    private PlayerWrapper player;

    /**
     * Created on first use in cancelSleepTimer, bound to the looper of the thread that calls it.
     */
    private Handler sleepTimerHandler;

    /**
     * playVideo sets it to true and sendParseFailedEvent sets it to false; a delayed failure event
     * is sent only if it is still false.
     */
    private Boolean shouldParseFailedEventCancel = false;

    @Override
    public String getName() {
        return "TECPlayerBridgeManager";
    }

    TECPlayerBridgeManager(ReactApplicationContext reactContext) {
        super(reactContext);
        initPlayer(reactContext);
    }

    private void initPlayer(ReactApplicationContext reactContext) {
        // A new wrapper releases any earlier shared player, so the latest bridge takes it over.
        player = new PlayerWrapper(reactContext);
        player.setCallback(this);

        // 存起來 供別的類別呼叫
        AppState.instance.setPlayer(player);
        AppState.instance.setPlayerBridge(this);
    }

    private void stopPlayer() {
        if (player == null) {
            return;
        }

        // Pauses and removes the notification, then clears any pending sleep timer.
        player.stop();
        cancelSleepTimer();
        Log.d(LOG_TAG, "stop");
    }

    @Override
    public void updatePlayingStatus(PlayerWrapper player, Boolean isPlaying) {
        sendChangeStateEvent(isPlaying ? STATUS_PLAYING : STATUS_PAUSED);
    }

    @Override
    public void onPlayCurrentItemFailed(PlayerWrapper player, String videoUrl) {
        sendParseFailedEvent(videoUrl);
    }

    // 完成緩衝
    @Override
    public void didStartCurrentItemPlay(PlayerWrapper player, long duration) {
        // An update with the duration only; the currentTime key is left out.
        sendUpdateInfoEvent((int)duration, null);
    }

    // 完成播放
    @Override
    public void didFinishedCurrentItemPlay(PlayerWrapper player) {
        sendChangeStateEvent(STATUS_ENDED);
    }

    @Override
    public void updateCurrentTime(PlayerWrapper player, long time) {
        // Position in whole seconds, cast to int.
        sendUpdateInfoEvent(null, (int)time);
    }

    @ReactMethod
    public void play(Boolean playWhenReady) {
        if (player == null) {
            return;
        }

        if (playWhenReady) {
            player.play();
        } else {
            player.pause();
        }
    }

    @ReactMethod
    public void playVideo(String videoUrl, ReadableMap metadataMap) {
        if (player == null) {
            return;
        }

        // Set before posting, so a failure event still pending from an earlier item is dropped.
        // For example, if A fails at 0 s and B is requested at 0.5 s, A's event due at 1 s is not
        // sent.
        shouldParseFailedEventCancel = true;

        Log.d(LOG_TAG, "收到 播放事件 " + videoUrl);

        // A null or empty URL stops the player instead of loading anything.
        AppState.instance.getActivity().runOnUiThread(() -> {
            if (videoUrl != null && !videoUrl.isEmpty()) {
                player.playUrl(videoUrl, metadataMap);
                return;
            }

            stopPlayer();
        });
    }

    @ReactMethod
    public void seekTo(int second) {
        if (player == null) {
            return;
        }

        player.seekTo(second);
    }

    @ReactMethod
    public void cancelSleepTimer() {
        if (sleepTimerHandler == null) {
            sleepTimerHandler = new Handler();
        }

        Log.d(LOG_TAG, "取消");
        // Removes every pending runnable on this handler, including a scheduled stop command.
        sleepTimerHandler.removeCallbacksAndMessages(null);
    }

    @ReactMethod
    public void setSleepTimer(int after) {
        cancelSleepTimer();

        Runnable runnable = () -> sendCommandEvent(COMMAND_STOP);
        // The delay is given in seconds, for example 1800 means 1800000 ms. When it expires, a
        // stop command goes to JS; the player is not stopped directly.
        sleepTimerHandler.postDelayed(runnable, after * 1000);

        Log.e(LOG_TAG, "晚安:" + after);
    }

    @ReactMethod
    public void sendChangeStateEvent(String state) {
        WritableMap event = Arguments.createMap();
        event.putString("state", state);
        ReactApplicationContext context = getReactApplicationContext();
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onChangeState", event);
    }

    /**
     * A null argument leaves its key out, so JS receives only the field that changed.
     */
    @ReactMethod
    public void sendUpdateInfoEvent(Integer duration, Integer currentTime) {
        WritableMap event = Arguments.createMap();
        if (duration != null) {
            event.putInt("duration", duration);
        }

        if (currentTime != null) {
            event.putInt("currentTime", currentTime);
        }

        ReactApplicationContext context = getReactApplicationContext();
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onUpdateInfo", event);
    }

    @ReactMethod
    public void sendParseFailedEvent(String videoUrl) {
        shouldParseFailedEventCancel = false;

        // The handler runs on the looper of the calling thread; one second later the event is sent
        // only if no playVideo has arrived meanwhile.
        new Handler().postDelayed(() -> {
            if (shouldParseFailedEventCancel) {
                return;
            }

            WritableMap event = Arguments.createMap();
            event.putString("videoID", videoUrl);
            ReactApplicationContext context = getReactApplicationContext();
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onParseFailed", event);
        }, 1000);
    }

    @ReactMethod
    public void sendOrientationChangedEvent(String orientation) {
        WritableMap event = Arguments.createMap();
        event.putString("orientation", orientation);
        ReactApplicationContext context = getReactApplicationContext();
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onOrientationChanged", event);
    }

    @ReactMethod
    public void sendCommandEvent(String command) {
        WritableMap event = Arguments.createMap();
        event.putString("command", command);
        // "prev" also carries the current position in whole seconds as a string, for example "12";
        // with no player, no prev event is sent.
        if ("prev".equals(command)) {
            if (player == null) {
                return;
            }
            event.putString("currentTime", player.getCurrentTime() + "");
        }
        ReactApplicationContext context = getReactApplicationContext();
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onCommand", event);
    }

    @ReactMethod
    public void rotate(String orientation) {
        // Any other orientation value is ignored.
        switch (orientation){
            case "landscapeLeft":
                AppState.instance.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case "portrait":
                AppState.instance.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @ReactMethod
    public void getVolume(Callback callback) {
        AudioManager audioManager = ((AudioManager)AppState.instance.getActivity().getSystemService(Context.AUDIO_SERVICE));
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sends a fraction from 0 to 1, for example 7 of 15 gives about 0.467.
        callback.invoke(volume / maxVolume);
    }

    @ReactMethod
    public void setVolume(float volumePercent) {
        if (this.player == null) {
            return;
        }

        AudioManager audioManager = ((AudioManager)AppState.instance.getActivity().getSystemService(Context.AUDIO_SERVICE));
        // While playing, the volume is capped at 70% of the maximum. With a maximum of 15 the cap
        // is 10 (10.5 truncated), so a request of 0.9 (13) becomes 10; when not playing, 13 is
        // set. Flag 0 shows no system volume UI.
        int limitVolume = (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7);
        int volume = (int)(volumePercent * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        if (volume > limitVolume && this.player.getPlaying()) {
            volume = limitVolume;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @ReactMethod
    public void waitForParseUrl() {
        if (player == null) {
            return;
        }

        // Only pauses; the current item stays loaded.
        player.pause();
    }
}
