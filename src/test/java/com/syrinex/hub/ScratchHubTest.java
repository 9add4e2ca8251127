package com.syrinex.hub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import com.syrinex.AppDriver;
import com.syrinex.R;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchHubTest {
	int n;
	void show(AppDriver app) throws Exception {
		System.out.println("SCREEN " + app.top().getClass().getSimpleName() + ": " + app.texts());
		app.screenshot(new File("/tmp/hub-shots/" + (++n) + "-" + app.top().getClass().getSimpleName() + ".png"));
	}
	@Test public void explore() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("SyriNex", 0).edit().putBoolean("TutorialActive", false).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.syrinex.REGISTRATION", 0).edit().putString("com.syrinex.REGISTRATION.STATE", "SKIPPED").commit();
		AppDriver app = new AppDriver();
		app.launch();
		app.run(6000);
		show(app);
		shadowOf(app.top()).clickMenuItem(android.R.id.home);
		app.run(1000); show(app);
		app.tap("feedback_button"); app.run(500); show(app);
		app.tap("ok_button"); app.run(300); System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((android.widget.EditText) app.top().findViewById(R.id.feedback_text)).setText("Great app");
		((android.widget.EditText) app.top().findViewById(R.id.contact_text)).setText("me@example.com");
		app.tap("ok_button"); app.run(2000); System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		show(app);
		app.top().onBackPressed(); app.run(500);
		show(app);
		shadowOf(app.top()).clickMenuItem(R.id.action_options);
		app.run(1000); show(app);
		app.tap("options_settings"); app.run(1000); show(app);
		app.tap("relative_news"); app.run(3000); show(app);
		app.top().onBackPressed(); app.run(1000); show(app);
		app.tap("options_settings"); app.run(1000);
		app.tap("relative_taxi"); app.run(3000); show(app);
		app.tap("button_message"); app.run(500); System.out.println("NEXT " + shadowOf(app.top()).getNextStartedActivity());
		app.top().onBackPressed(); app.run(1000); show(app);
		app.tap("relative_area"); app.run(3000); show(app);
		app.tap("but_im_notify_done"); app.run(1000); show(app);
		System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
