package com.syrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrinex.stubs.LocalServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs the app's screens as a phone would: real time for the main looper, the activity stack, results. */
public class AppDriver {
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> requests = new ArrayList<>();

	public AppDriver() {
		LocalServers.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
				"android.permission.GET_ACCOUNTS");
	}

	/** Starts the manifest's launcher activity, as a tap on the app's icon does. */
	public Activity launch() {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(i);
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.add(c);
			requests.add(intent);
			// as Android, a screen that finishes while it starts never shows its window
			c.create().start().postCreate(null).resume();
			if (!c.get().isFinishing()) c.visible();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Lets the app run for ms of real time, following the activities it starts and finishes. */
	public Activity run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
		return top();
	}

	/** Runs until the top activity is of the class, or ms pass. */
	public <T extends Activity> T runUntil(Class<T> cls, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cls.isInstance(top()) && System.currentTimeMillis() < end) step();
		return cls.isInstance(top()) ? cls.cast(top()) : null;
	}

	public void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			// as Android, NEW_TASK with CLEAR_TASK finishes every screen of the task: the new one starts alone
			int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
			if ((next.getFlags() & clear) == clear && !stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().stop();
				for (ActivityController<? extends Activity> c : stack) {
					c.get().finish();
					c.destroy();
				}
				stack.clear();
				requests.clear();
			}
			// REORDER_TO_FRONT brings a running screen of that class to the top with the new intent
			int i = stack.size() - 1;
			while (i >= 0 && ((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0 || stack.get(i).get().isFinishing()
					|| !stack.get(i).get().getClass().getName().equals(next.getComponent().getClassName()))) i--;
			if (i < 0) start(next);
			else if (i == stack.size() - 1) stack.get(i).newIntent(next);
			else {
				stack.get(stack.size() - 1).pause().stop();
				stack.add(stack.remove(i));
				requests.add(requests.remove(i));
				stack.get(stack.size() - 1).newIntent(next).restart().resume();
			}
		}
		for (int i = stack.size() - 1; i > 0; i--) {
			Activity a = stack.get(i).get();
			if (!a.isFinishing()) continue;
			Activity below = stack.get(i - 1).get();
			Intent request = requests.get(i);
			stack.remove(i).pause().stop().destroy();
			requests.remove(i);
			if (i == stack.size()) {
				shadowOf(below).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				if (!below.isFinishing()) stack.get(i - 1).restart().resume();
			}
		}
	}

	/** Taps the view with this id name ("android:button1" for a dialog's button) on the top screen. */
	public void tap(String idName) {
		String pkg = idName.startsWith("android:") ? "android" : RuntimeEnvironment.getApplication().getPackageName();
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName.replace("android:", ""), "id", pkg);
		View v = null;
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) v = d.findViewById(id);
		if (v == null) v = top().findViewById(id);
		if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
		v.performClick();
	}

	/** The first WebView in this view's tree (a login dialog's page), or null. */
	public static WebView webIn(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webIn(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	/** The texts the screen shows, dialogs included. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		collect(top().getWindow().getDecorView(), sb);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) collect(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** Saves the screen, with its dialogs on top, as a PNG. */
	public File screenshot(File file) throws Exception {
		View decor = top().getWindow().getDecorView();
		int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
