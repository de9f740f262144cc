/*
 * Plays each URL in turn and, while waiting for it to end, prints new log events and the
 * notification whenever its description changes.
 */
package com.beldemex.mopartyla;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): starts the app as Android and React Native would, then plays the JS side
 * for each URL of -Durls (space separated) and prints each event and notification as they change.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void run() throws Exception {
        try (AppHost host = new AppHost().start()) {
            // One-element arrays let the lambda below update the counters.
            int[] printed = {0};
            String[] shown = {""};
            // With urls unset, the split yields one empty string, which is skipped.
            for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
                if (url.isEmpty()) {
                    continue;
                }
                System.out.println("playVideo " + url);
                // Counting ended first makes the wait stop at this item's end, not an earlier one.
                int ended = Collections.frequency(AppHost.events(), AppHost.ENDED);
                host.playVideo(url, Uri.parse(url).getLastPathSegment(), url);
                // The result is ignored, so after 20 s without an end the next URL starts.
                host.idleUntil(() -> {
                    List<String> events = AppHost.events();
                    for (; printed[0] < events.size(); printed[0]++) {
                        System.out.println("event " + events.get(printed[0]));
                    }
                    String now = host.describeNotification();
                    if (!now.equals(shown[0])) {
                        System.out.println("notification " + now);
                        shown[0] = now;
                    }
                    return Collections.frequency(events, AppHost.ENDED) > ended;
                });
            }
        }
    }
}
