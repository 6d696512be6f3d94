package com.soldanex.mobile.astroclock;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    @Test
    public void startsWithFourTabsAndTheBookOnFirstLaunch() throws Exception {
        controller = AppHost.launch(50.08, 14.42);
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Clock", "Search", "Alarm", "Book"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals(3, tabs.getSelectedTabPosition());
        AppHost.openTab(controller.get(), 0);
        AppHost.idleUntil(() -> AppHost.hoursShown(controller.get()), 60000);
        assertEquals("Prague, Czechia", AppHost.text(controller.get(), R.id.city_text));
    }
}
