/*
 * Drives the analytics module directly and checks the lines it leaves under the FirebaseAnalytics
 * log tag, with the activity alive and after it is destroyed.
 */
package com.beldemex.mopartyla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ReactNativeBridgeManager's calls reach the activity's analytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final AppHost host = new AppHost().start();
    private final ReactNativeBridgeManager analytics =
            (ReactNativeBridgeManager) host.modules.get("ReactNativeBridgeManager");

    @After
    public void close() {
        host.close();
    }

    private static List<String> logged() {
        return AppHost.logs("FirebaseAnalytics");
    }

    @Test
    public void firebaseEventIsLoggedAsSelectContentOnlyWithAnActivity() {
        // The id gains an id- prefix in item_id while item_name keeps it raw.
        analytics.sendFirebaseEvent("42", "video");
        assertEquals(1, logged().size());
        String event = logged().get(0);
        assertTrue(event, event.startsWith("logEvent select_content "));
        assertTrue(event, event.contains("item_id=id-42") && event.contains("item_name=42")
                && event.contains("content_type=video"));

        // onDestroy clears the activity from AppState, after which the event is dropped and the
        // count stays at 1.
        host.activity.destroy();
        analytics.sendFirebaseEvent("43", "video");
        assertEquals(1, logged().size());
    }

    @Test
    public void screenNameIsSet() {
        analytics.sendScreenName("Home");
        assertEquals("[setCurrentScreen Home null]", logged().toString());
    }

    @Test
    public void userPropertyIsSetUnderItsName() {
        analytics.sendUserProperty("plan", "free");
        assertEquals("[setUserProperty plan=free]", logged().toString());
    }
}
