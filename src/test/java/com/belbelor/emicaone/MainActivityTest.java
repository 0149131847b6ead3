/*
 * Launch smoke test: after a full Robolectric setup, MainActivity places the calculate button
 * inside its Container view and shows the support action bar. It also logs the
 * fb_mobile_activate_app event.
 */
package com.belbelor.emicaone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The README's start: the app asks the update server at ApiService.baseUrl. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheFormUnderTheActionBarAndLogsActivation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.Container).findViewById(R.id.btn_ralculate));
        assertTrue(activity.getSupportActionBar().isShowing());
        // The event is found through the "AppEventsLogger" log tag that logEvent writes under.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(log -> log.msg.equals("fb_mobile_activate_app")));
    }
}
