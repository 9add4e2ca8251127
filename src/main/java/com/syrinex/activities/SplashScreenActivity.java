/*
 * Runs the startup sequence. On Android 6 and later it first asks for the location, storage,
 * phone-state and accounts permissions, and runs doOnCreate only when none is missing or all four
 * are granted. doOnCreate starts user activation and polls through the shared handler until
 * activation is idle and the "firstTime" preference reads false, with a waiting dialog shown
 * meanwhile. It then registers for push messages if the device is not yet registered, and opens
 * either the main screen or, once, the tutorial. A refusal at either permission dialog closes the
 * activity.
 */
package com.syrinex.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.syrinex.R;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.utils.CheckReservations;
import com.facebook.FacebookSdk;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashScreenActivity extends FragmentActivity {
	private ProgressDialog progDialog;
	private SharedPreferences mPrefs;
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	private GoogleCloudMessaging mGcm;
	private String mRegId;
	/**
	 * True while a permission request is pending. It stops onCreate from running doOnCreate, which
	 * onRequestPermissionsResult calls instead once all four permissions are granted.
	 */
	private boolean waitingForPermissions = false;
	/**
	 * Created on the main thread, so the polling runnable runs there and may show dialogs and
	 * start activities.
	 */
	private final Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		FacebookSdk.sdkInitialize(getApplicationContext());

		setContentView(R.layout.activity_splashscreen);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermissions();
		}
		if(!waitingForPermissions)
			doOnCreate();
	}

	// The checks below repost themselves until the app is activated; they end with the screen.
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	private void doOnCreate(){
		CheckReservations.sCurrentActivity = this;
		mPrefs = getSharedPreferences("SyriNex", MODE_PRIVATE);
		// Activation starts at once only while "firstInternetCheck" is true or unset; the polling
		// below calls it again either way.
		if(mPrefs.getBoolean("firstInternetCheck", true))
			MethodsJSON.activateUser(this);
		// The first check comes 1.5 s after start, then one every 50 ms while an activation
		// attempt is still running.
		handler.postDelayed(new Runnable() {
			public void run() {
				if(MethodsJSON.isTryActivate){
					handler.postDelayed(this, 50);
				}
				else{
					if(mPrefs.getBoolean("firstTime", true)){
						// progDialog stays set once created, so the waiting dialog is built only
						// once even though this branch repeats every 500 ms.
						if(progDialog==null){
							createInternetErrorDialog();
						}
						MethodsJSON.activateUser(SplashScreenActivity.this);
						handler.postDelayed(this, 500);
					}
					else{
						if(progDialog!=null){
							progDialog.dismiss();
						}
						
						if(!mPrefs.getBoolean("isDeviceRegistered", false)){
							getRegIdFromGCM();
						}
						
						// Ends the polling: this branch does not repost itself, and any queued
						// copy is dropped before the screen is left.
						handler.removeCallbacks(this);
	
						if (mPrefs.getBoolean("TutorialActive", true)==false) {
	
							Intent myintent = new Intent(getBaseContext(), MainActivity.class);
							startActivity(myintent);
							finish();
						} else
						  try{createTutorialDialog();
						  }catch (WindowManager.BadTokenException e) {
							  e.printStackTrace();
						  }
					}
				}
			}
		}, 1500);
	}

	// Generating Push Notification
	private void getRegIdFromGCM() {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Stays null when registration throws IOException, so onPostExecute then passes
				// nothing on.
				String msg = null;
				try {
					if (mGcm == null) {
						Context context = getApplicationContext();
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					// Runs off the main thread. The id is then saved in its own preferences file,
					// apart from the "SyriNex" file that holds the other flags.
					mRegId = mGcm.register("YOUR_GCM_SENDER_ID");

					// saving the pushID if succeed
					getApplicationContext()
							.getSharedPreferences(
									"com.syrinex.REGISTRATION",
									Context.MODE_PRIVATE)
							.edit()
							.putString("com.syrinex.REGISTRATION.PUSH_KEY",
									mRegId).commit();
					msg = mRegId;

				} catch (IOException ex) {

				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

				// Runs on the main thread after doInBackground, and hands the id to MethodsJSON
				// only when registration succeeded.
				if (msg != null)
					MethodsJSON.generatePushNotificationRegistration(msg,
							getBaseContext());
			}
		}.execute(null, null, null);
	}

	// tutorial dialog
	private void createTutorialDialog() {

		Intent myintent = new Intent(getBaseContext(), TutorialActivity.class);
		startActivity(myintent);

		SharedPreferences.Editor e = mPrefs.edit();
		// Cleared so later launches skip the tutorial and go straight to MainActivity.
		e.putBoolean("TutorialActive", false);
		e.commit();
	}
	@TargetApi(Build.VERSION_CODES.M)
	private boolean addPermission(List<String> permissionsList, String permission) {
		// Adds each permission not yet granted. It returns false when such a permission needs no
		// rationale, which is the usual case on a first request, so the explanation dialog appears
		// before the system prompt.
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}

	private void showMessageOKCancel(DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.grant_introduction)
				.setPositiveButton(android.R.string.ok, okListener)
				.setInverseBackgroundForced(true)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}
	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermissions() {
		List<String> permissionsNeeded = new ArrayList<String>();

		final List<String> permissionsList = new ArrayList<String>();
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
			permissionsNeeded.add(getString(R.string.gps));
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add(getString(R.string.write_external_storage));
		if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
			permissionsNeeded.add(getString(R.string.read_phone_state));
		if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS))
			permissionsNeeded.add(getString(R.string.read_phone_state));

		// When nothing is missing, waitingForPermissions stays false and onCreate goes straight on
		// to doOnCreate.
		if (permissionsList.size() > 0) {
			waitingForPermissions = true;
			if (permissionsNeeded.size() > 0) {
				// Need Rationale
				showMessageOKCancel(
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
								REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
					}
				});
			} else
				requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
				Map<String, Integer> perms = new HashMap<String, Integer>();
				// Each permission starts as granted, so one left out of the request because it was
				// already granted still passes; the request's results then overwrite these.
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
				// Fill with results
				 for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check that all permissions were granted
				if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
					waitingForPermissions = false;
					doOnCreate();
				} else {
					// Any denial shows a notice that cannot be cancelled, and its OK button closes
					// the activity.
					new AlertDialog.Builder(this).setMessage(R.string.not_granted_permissions)
							.setInverseBackgroundForced(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
						}).setCancelable(false).create().show();
				}
            break;
            default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
    }



	// Error dialog while no internet conn
	private void createInternetErrorDialog() {

			// A spinner the user cannot dismiss; the polling runnable dismisses it once the
			// "firstTime" preference reads false.
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMax(100);
			progDialog.setMessage(getString(R.string.waiting_internet_conn));
			progDialog.setCancelable(false);
			progDialog.setCanceledOnTouchOutside(false);
			progDialog.show();
	}

}
