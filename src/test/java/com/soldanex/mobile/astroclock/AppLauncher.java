package com.soldanex.mobile.astroclock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here (README): Robolectric is the host, the web stand-in answers its calls. The
 * place comes from -Dlat and -Dlng (default Prague).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        double lat = Double.parseDouble(System.getProperty("lat", "50.08"));
        double lng = Double.parseDouble(System.getProperty("lng", "14.42"));
        MainActivity activity = AppHost.launch(lat, lng).get();
        AppHost.openTab(activity, 0);
        AppHost.idleUntil(() -> AppHost.hoursShown(activity), 120000);
        // one tick of the clock, for the local time and the countdown
        AppHost.idleUntil(() -> !AppHost.text(activity, R.id.time_to_next_hour_text).equals("00:00:00"), 10000);
        System.out.println(AppHost.clockScreen(activity));
    }
}
