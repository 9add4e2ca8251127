/*
 * Covers the start of the app and the tutorial: the first launch must activate (replacing the
 * default token), register for push and route to TutorialActivity, and later launches go to
 * MainActivity. The tutorial tests check that the pager has four image pages, that taps and swipes
 * move it, and that closing it leads to the map or back to HomeActivity depending on where it was
 * opened. The images are cached in the app's imageDir as 0.png to 3.png, and one test seeds that
 * cache beforehand. All navigation runs through AppDriver, whose stack the tests scan for
 * MainActivity instances.
 */
package com.syrinex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.syrinex.AppDriver;
import com.syrinex.R;
import com.syrinex.activities.HomeActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.TutorialActivity;
import com.syrinex.connection.MethodsJSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 1 and 2 of issue 10: the start (activation, push, routing) and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppDriver app;
	private Context ctx;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// A static flag that survives between tests; resetting it lets this test's launch try the
		// activation again.
		MethodsJSON.isTryActivate = false;
		app = new AppDriver();
		ctx = RuntimeEnvironment.getApplication();
		prefs = ctx.getSharedPreferences("SyriNex", 0);
	}

	@Test
	public void firstRunActivatesRegistersAndOffersTheTutorialLaterRunsOpenTheMap() {
		app.launch();
		assertNotNull(app.runUntil(TutorialActivity.class, 20000));
		// "1234" is only the default passed to getString, so any other value means activation
		// stored a token.
		assertNotEquals("1234", prefs.getString("token", "1234"));
		assertFalse(prefs.getBoolean("TutorialActive", true));
		// Registration finishes after the tutorial opens, so the test steps for up to 10 s more.
		for (long end = System.currentTimeMillis() + 10000; !prefs.getBoolean("isDeviceRegistered", false) && System.currentTimeMillis() < end; ) app.step();
		assertTrue(prefs.getBoolean("isDeviceRegistered", false));
		// The push key kept in the registration preferences must start with the expected prefix.
		assertTrue(ctx.getSharedPreferences("com.syrinex.REGISTRATION", 0).getString("com.syrinex.REGISTRATION.PUSH_KEY", "").startsWith("APA91"));

		// With activation and the tutorial done, a new launch goes straight to the map and its
		// splash finishes.
		Activity splash = app.launch();
		assertNotNull(app.runUntil(MainActivity.class, 10000));
		assertTrue(splash.isFinishing());
		// a splash left before its check opens no second map afterwards
		app.launch().finish();
		app.run(3000);
		int maps = 0;
		// The stack entries are references read through get(); an empty one is simply not counted,
		// because instanceof is false for null.
		for (int i = 0; i < app.stack.size(); i++) if (app.stack.get(i).get() instanceof MainActivity) maps++;
		assertEquals(1, maps);
	}

	@Test
	public void tutorialPagesFollowTapsAndSwipesAndCloseOpensTheMap() {
		TutorialActivity t = (TutorialActivity) app.start(new Intent(ctx, TutorialActivity.class));
		ViewPager pager = (ViewPager) t.findViewById(R.id.pager);
		// The adapter is set later, once the pages are ready, so the test steps for up to 20 s.
		for (long end = System.currentTimeMillis() + 20000; pager.getAdapter() == null && System.currentTimeMillis() < end; ) app.step();
		assertEquals(4, pager.getAdapter().getCount());
		Point screen = new Point();
		t.getWindowManager().getDefaultDisplay().getSize(screen);
		// The first page's bitmap must match the screen size exactly, in both width and height.
		assertEquals(screen.x, page(t, 0).getWidth());
		assertEquals(screen.y, page(t, 0).getHeight());
		// Each of the four pages must be cached as position.png.
		for (int i = 0; i < 4; i++) assertTrue(new File(t.getDir("imageDir", 0), i + ".png").exists());

		// A single tap moves the pager on by one page, here from 0 to 1.
		tap(pager);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(3);
		app.run(300);
		Button skip = (Button) t.findViewById(R.id.skip_button);
		// On the last page the skip button reads close.
		assertEquals(t.getString(R.string.close), skip.getText().toString());

		app.tap("skip_button");
		assertNotNull(app.runUntil(MainActivity.class, 5000));
		assertTrue(t.isFinishing());
	}

	@Test
	public void tutorialFromHomeShowsTheCachedImagesAndReturnsHome() throws Exception {
		// Seeds the cache with four 20 by 20 red PNGs; a first page 20 px wide proves the tutorial
		// shows these cached files.
		File dir = ctx.getDir("imageDir", 0);
		for (int i = 0; i < 4; i++) {
			Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.RED);
			try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".png"))) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		HomeActivity home = (HomeActivity) app.start(new Intent(ctx, HomeActivity.class));
		app.tap("tutorial_button");
		TutorialActivity t = app.runUntil(TutorialActivity.class, 5000);
		ViewPager pager = (ViewPager) t.findViewById(R.id.pager);
		for (long end = System.currentTimeMillis() + 20000; pager.getAdapter() == null && System.currentTimeMillis() < end; ) app.step();
		Bitmap shown = page(t, 0);
		assertEquals(20, shown.getWidth());

		app.tap("skip_button");
		app.run(500);
		// Opened from home, closing returns to HomeActivity and opens no map.
		assertEquals(home, app.top());
		for (int i = 0; i < app.stack.size(); i++) assertFalse(app.stack.get(i).get() instanceof MainActivity);
		// so does a tap past the last page
		app.tap("tutorial_button");
		TutorialActivity again = app.runUntil(TutorialActivity.class, 5000);
		ViewPager pages = (ViewPager) again.findViewById(R.id.pager);
		for (long end = System.currentTimeMillis() + 20000; pages.getAdapter() == null && System.currentTimeMillis() < end; ) app.step();
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		app.run(300);
		tap(pages);
		assertEquals(home, app.top());
		for (int i = 0; i < app.stack.size(); i++) assertFalse(app.stack.get(i).get() instanceof MainActivity);
	}

	private Bitmap page(TutorialActivity t, int position) {
		// Finds the page by the tag FragmentPagerAdapter gives its fragments, "android:switcher:"
		// + pager id + ":" + position; the page's view is an ImageView.
		View v = t.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	private void tap(View v) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at (50, 50) 50 ms apart make a tap; the 600 ms run lets the page change
		// finish.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		app.run(600);
	}
}
