package com.syrinex.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import com.syrinex.AppDriver;
import com.syrinex.activities.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void firstLaunchActivatesTheDeviceAndOffersTheTutorial() {
		AppDriver app = new AppDriver();
		app.launch();
		assertNotNull(app.runUntil(TutorialActivity.class, 20000));
		String token = app.top().getSharedPreferences("SyriNex", 0).getString("token", "1234");
		assertNotEquals("1234", token);
	}
}
