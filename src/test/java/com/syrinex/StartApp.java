package com.syrinex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): launches the app as a tap on its icon does, lets it settle, then saves
 * a screenshot of each screen it reaches into target/screens and prints its class and texts.
 * -Dtaps=id1,id2 taps those views in turn, one screen after another. The geocoder knows the few Places.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Places.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		long settle = Long.getLong("settle", 8000);
		AppDriver app = new AppDriver();
		app.launch();
		app.run(300);
		int n = 0;
		String last = show(app, ++n);
		for (long end = System.currentTimeMillis() + settle; System.currentTimeMillis() < end; ) {
			app.step();
			if (!screen(app).equals(last)) {
				app.run(1500);
				last = show(app, ++n);
				end = System.currentTimeMillis() + settle;
			}
		}
		for (String id : System.getProperty("taps", "").split(",")) {
			if (id.trim().isEmpty()) continue;
			System.out.println("tap " + id.trim());
			app.tap(id.trim());
			app.run(settle);
			show(app, ++n);
		}
	}

	private static String screen(AppDriver app) {
		int dialogs = 0;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) dialogs++;
		return app.top().getClass().getName() + dialogs;
	}

	private static String show(AppDriver app, int n) throws Exception {
		String name = app.top().getClass().getSimpleName();
		File f = app.screenshot(new File(System.getProperty("screens", "target/screens"), String.format("%02d-%s.png", n, name)));
		String texts = app.texts();
		System.out.println("SCREEN " + n + ": " + app.top().getClass().getName() + " -> " + f);
		System.out.println("  " + texts);
		return screen(app);
	}
}
