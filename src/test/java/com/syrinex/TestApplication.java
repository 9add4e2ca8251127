package com.syrinex;

import com.syrinex.stubs.LocalServers;

/** Robolectric's application for the tests: the app itself, with the local servers up before it starts. */
public class TestApplication extends Application {
	@Override
	public void onCreate() {
		LocalServers.start();
		super.onCreate();
	}
}
