/*
 * Lets the user pick a circular area on a map plus a duration in minutes, then registers that area
 * through MethodsJSON and saves it in shared preferences. A timer on the main-thread handler keeps
 * reading the on-screen circle image. It turns the circle's left and right edges into map
 * coordinates to get a distance in metres (results), and resizes the circle as the map zooms. The
 * done button registers the area directly, or first asks to replace it when a stored "NotifyTime"
 * is still in the future. The back button offers to cancel an active area. onResume must set up
 * mMap before the timer's first run, because the timer and setNotifyRegion both use it. A separate
 * dialog opens or installs an external app and reports that choice to a server.
 */
package com.syrinex.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.connection.APIConnect;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.constans.DCities;
import com.syrinex.constans.StaticVar;
import com.syrinex.helpers.MySupportMapFragment;
import com.syrinex.helpers.OnMenuItem;
import com.syrinex.helpersJSON.Response;
import com.syrinex.map.MapHelper;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.syrinex.utils.SizeUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.localytics.android.Localytics;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Stores "NotifyTime" (end time in epoch milliseconds, 0 when cancelled), "NotifyLat",
	 * "NotifyLng", "NotifyRadius", plus the "cityID" and "token" read here.
	 */
	private SharedPreferences prefs;

	private LinearLayout iDoneButton;
	private LinearLayout iBackButton;
	private Spinner mSpinner;
	private ImageButton mRefreshPositionButton;
	private ImageButton mMoovitButton;
	private ImageView mCircleImage;
	
	/**
	 * End time computed by setNotifyDone as now plus time minutes; it is saved as "NotifyTime"
	 * only after a successful registration.
	 */
	Long endTime;
	/* Default value */
	private int time = 15;
	/**
	 * Single-element array that timerRunnable fills with the metres between the circle's left and
	 * right edges along its centre row; null until the first tick, which setNotifyRegion checks.
	 */
	float[] results;
	/**
	 * Screen pixel centre of the circle image, recomputed on every tick and used by
	 * setNotifyRegion as the area's centre.
	 */
	double centreX;
	double centreY;
	/**
	 * Created on the main thread, so timerRunnable runs on the UI thread and may read and resize
	 * views.
	 */
	Handler timerHandler = new Handler();
	/**
	 * Map coordinates of the circle's edges from an earlier tick; projecting them at the new zoom
	 * tells how many pixels that same ground span now covers.
	 */
	LatLng prevLL,prevRR;
	/**
	 * Far-edge width of the visible region in metres divided by 1.44; the 2000 threshold selects
	 * which resize rule the timer applies.
	 */
	public float farResults = 0;
	private TextView tTimeNotify;
	/**
	 * Camera zoom on this tick and on the previous one; 0 means not read yet.
	 */
	private float zoomLevel = 0;
	private float beforeZoom = 0;

	private GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_notify);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

	    CheckReservations.sCurrentActivity = this;
		prefs = getSharedPreferences("SyriNex", MODE_PRIVATE);

		// Must come after setContentView because every lookup uses findViewById on the inflated
		// layout.
		setIDs();
	}

	private void setIDs() {

		mSpinner = (Spinner) findViewById(R.id.but_notify_minutes);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.TimeNotify, R.layout.spinner1);
		mSpinner.setAdapter(adapter);

		// Each spinner entry is parsed as whole minutes, so the R.array.TimeNotify strings must be
		// integers or parseInt throws; picking "30" sets time to 30 and updates the label.
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Object item = adapterView.getItemAtPosition(position);
				time = Integer.parseInt((String) item);
				tTimeNotify.setText(getResources().
				getString(R.string.desc_notify_information,time));
			}
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		//Set back button
		iBackButton = (LinearLayout) findViewById(R.id.but_im_notify_back);
		iBackButton.setOnClickListener(this);

		//Set notification button
		iDoneButton = (LinearLayout) findViewById(R.id.but_im_notify_done);
		iDoneButton.setOnClickListener(this);

		tTimeNotify = (TextView) findViewById(R.id.txt_notify_time);


		mCircleImage = (ImageView) findViewById(R.id.image_circle);

		Long timeInMilis = Calendar.getInstance().getTimeInMillis();
		
		// With an active area, the label shows minutes remaining, truncated: an end 10 min 30 s
		// away shows 10.
		if (prefs.getLong("NotifyTime", 0) > timeInMilis) {
		
			tTimeNotify.setText(getResources().getString(R.string.desc_notify_information,
					 TimeUnit.MILLISECONDS.toMinutes(prefs.getLong("NotifyTime", 0) -timeInMilis)));
		}
		
		mRefreshPositionButton = (ImageButton) findViewById(R.id.but_refresh_position);
		mRefreshPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Centres on the shared StaticVar position at zoom 14, or shows a toast when no
				// position is known yet.
				if (StaticVar.mMyPosition != null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							StaticVar.mMyPosition, 14));
				else
					Toast.makeText(getBaseContext(), R.string.unknown_position,
							Toast.LENGTH_LONG).show();
			}
		});
		
		mMoovitButton = (ImageButton) findViewById(R.id.button_moovit);
		mMoovitButton.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  createMoovitDialog();

			}
		  });
	}

	@Override
	protected void onResume() {
		super.onResume();
        AppEventsLogger.activateApp(this);
		// The map must exist before any camera move below.
		setUpMapIfNeeded();
		double lat = 0, lng = 0;
		// Missing extras make getExtras() null, and the exception is swallowed; a missing key
		// gives 0.0. In both cases the fallbacks below apply.
		try {
			lat = this.getIntent().getExtras().getDouble("lat");
			lng = this.getIntent().getExtras().getDouble("lng");
		} catch (Exception e) {
		}

		// Order of precedence: intent coordinates, then the stored area point whenever
		// "NotifyTime" is non-zero (even if already past), then the current location.
		if (prefs.getLong("NotifyTime", 0) > 0 && lat==0 && lng==0 ) {
			lat = prefs.getFloat("NotifyLat", 0);
			lng = prefs.getFloat("NotifyLng", 0);
		} else if (lat==0 && lng==0 && MapHelper.getMyLocation(this)!=null) {
			lat = MapHelper.getMyLocation(this).latitude;
			lng = MapHelper.getMyLocation(this).longitude;
		}

		// Zero on either axis counts as unknown, so a point lying exactly on the equator or
		// meridian also falls back to the city. cityID defaults to 100, and an ID not listed
		// leaves the camera unmoved.
		if (lat!=0 && lng!=0) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(lat, lng)).zoom(16).build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		} else {
			switch (prefs.getInt("cityID", 100)) {
			case 100:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.MilanoLat, 16));
				break;
			case 200:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.RomaLat, 16));
				break;
			case 300:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.RiminiLat, 16));
				break;
			case 400:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.FirenzeLat, 16));
				break;
			case 500:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.TorinoLat, 16));
				break;
			case 600:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.BerlinoLat, 16));
				break;
			case 700:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.MonacoLat, 16));
				break;
			case 800:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.ColoniaLat, 16));
				break;
			case 900:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.DusseldorfLat, 16));
				break;
			case 1000:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.AmburgoLat, 16));
				break;
			case 1100:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.ViennaLat, 16));
				break;
			case 1200:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.FrancoforteLat, 16));
				break;
			case 1300:
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.StoccardaLat, 16));
				break;
			}
		}
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Runs once per activity instance; later calls see mMap set and do nothing.
			mMap = ((MySupportMapFragment) getFragmentManager().findFragmentById(
					R.id.map)).getMap();

				mMap.setMyLocationEnabled(false);
				mMap.getUiSettings().setRotateGesturesEnabled(false);
				mMap.getUiSettings().setMapToolbarEnabled(false);
								
				// First timer tick comes 2 s after setup; until it runs, results is null and
				// setNotifyRegion does nothing.
				timerHandler.postDelayed(timerRunnable, 2000);

			LatLng latLng = MapHelper.getMyLocation(this);
			if (latLng != null) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(latLng).zoom(16).build();
				mMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			}

			// The position marker is added once here and never moved afterwards.
			if (StaticVar.mMyPosition != null) {
				MarkerOptions mo = new MarkerOptions().position(
						StaticVar.mMyPosition).icon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.position));
				mMap.addMarker(mo);
			}
		}
	}

	protected GoogleMap getMap() {
		setUpMapIfNeeded();
		return mMap;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		// Home goes through onBackPressed, which opens SettingsActivity; backToMap just finishes;
		// all other items are passed to OnMenuItem.context.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_backToMap:
			finish();
			break;
		default:
			return OnMenuItem.context(this, item);
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back opens SettingsActivity rather than returning to the previous screen, then closes
		// this one.
		startActivity(new Intent(this, SettingsActivity.class));
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.but_im_notify_done:
			setNotifyDone();
		break;
		case R.id.but_im_notify_back:
			checkAndDeletePreviousNotifyRegion();
			break;
		default:
			break;
		}
	}

	private void setNotifyDone() {

		Long timeInMilis = Calendar.getInstance().getTimeInMillis();
		// Example: with time 15, endTime is now plus 900000 ms.
		endTime = Calendar.getInstance().getTimeInMillis() + (time*60*1000);
		
		
		// A stored 0 (none) or a past end time registers directly; only a future end time, such as
		// 5 minutes ahead, asks first via showDialog.
		if (prefs.getLong("NotifyTime", 0) == 0 ) {
			setNotifyRegion();

		} else if (prefs.getLong("NotifyTime", 0) > timeInMilis) {
			showDialog();
		} else {
			setNotifyRegion();
		}

	}

	private void checkAndDeletePreviousNotifyRegion() {
		Long timeInMilis = Calendar.getInstance().getTimeInMillis();
		// Only an active area triggers the cancel prompt; otherwise the screen simply closes.
		if (prefs.getLong("NotifyTime", 0) > timeInMilis) {
		    showCancelDialog();
		}else {
		finish();
		}
	}
	
	private void setNotifyRegion() {
		// Converts the circle's pixel centre, from the last tick, into the area's coordinates.
		LatLng center = mMap.getProjection().fromScreenLocation(new Point((int)centreX,(int)centreY) );

		// Does nothing, with no message, before the first tick or when the measured distance is 0.
		if (center != null && results !=null && results[0] != 0) {
						
			// The value sent, and later stored as "NotifyRadius", is the full left-to-right edge
			// distance measured by the timer.
			String result = MethodsJSON.generateNotifyRegion(this, center.latitude, center.longitude, results[0], time);
				
			// Any non-null result counts as success. commit() writes synchronously before
			// finish(), and coordinates are narrowed to float for storage.
			if (result != null) {
				Toast.makeText(this, R.string.notify_set_area, Toast.LENGTH_LONG).show();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("NotifyTime", endTime);
				editor.putFloat("NotifyLat", (float) center.latitude);
				editor.putFloat("NotifyLng", (float) center.longitude);
				editor.putFloat("NotifyRadius", results[0]);
				editor.commit();
				Localytics.tagEvent("Set Radar");
				finish();
			} else {
				Toast.makeText(this, R.string.notify_error, Toast.LENGTH_LONG).show();
			}			
		}
	}

	
	/**
	 * Returns true and resets "NotifyTime" to 0 only when the server call returns non-null; the
	 * stored lat, lng and radius stay in preferences.
	 */
	private boolean cancelNotifyRegion() {
	 	
		boolean isSet = true;
		String result = MethodsJSON.cancelNotifyRegion();
		if (result!=null) {
			isSet = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("NotifyTime", 0);
			editor.commit();
		} else {
			isSet = false;
		}
		return isSet;
	}
	
private void showCancelDialog() {
            
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setTitle(R.string.notify_remove_radar)
	            .setPositiveButton(R.string.notify_remove_radar_button,
	            new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // The activity closes only after a successful cancel; on failure the
	                       // user stays here with an error toast.
	                       if (cancelNotifyRegion()) {
			   	        	Toast.makeText(getBaseContext(),
				        		R.string.notify_remove_radar_info, Toast.LENGTH_LONG).show();
			   	        	Localytics.tagEvent("Radar Removed");

			   	        	finish();
	                       }else {
	   	                   Toast.makeText(getBaseContext(),
		   		        		R.string.notify_error, Toast.LENGTH_LONG).show();	   	                	   
	                       	}
	                    
	                   }
	               });
	        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.dismiss();
	            }
	        });
	        AlertDialog alertDialog = builder.create();
	        alertDialog.show();
	}
	
	private void showDialog() {
        
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setTitle(R.string.notify_radar_set)
	            .setPositiveButton(R.string.notify_set_new,
	            new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // A failed cancel shows an error, but setNotifyRegion still runs and,
	                       // on success, overwrites the stored area.
	                       if (!cancelNotifyRegion()) {
	   	                    
	   	        			Toast.makeText(getBaseContext(),
			   		        	R.string.notify_error, Toast.LENGTH_LONG).show();
	                       	}
	                       	setNotifyRegion();
	                    
	                   }
	               });
	        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.dismiss();
	            }
	        });
	        AlertDialog alertDialog = builder.create();
	        alertDialog.show();
	    }
	
	
	Runnable timerRunnable = new Runnable() {

		  @Override
		  public void run() {
			  // Centre in parent coordinates: view position plus half its size, so a 200 px wide
			  // circle at x 100 gives centreX 200.
			  centreX = mCircleImage.getX() + (mCircleImage.getWidth()/2);  
			  centreY = mCircleImage.getY() + (mCircleImage.getHeight()/2);
			  
			  LatLng leftLatLng = mMap.getProjection().fromScreenLocation(new Point(mCircleImage.getLeft(),(int)centreY));
			  LatLng rightLatLng = mMap.getProjection().fromScreenLocation(new Point(mCircleImage.getRight(),(int)centreY));
				  
			  // On the first tick the previous edges are seeded with the current ones, so the
			  // first width comparison measures the same span.
			  if (prevLL==null) {
				   prevLL = leftLatLng;
			  }
			  
			  if (prevRR==null) {
				  prevRR = rightLatLng;
			  }
			  
			  results = new float[1];
			  // distanceBetween writes the distance in metres into results[0], which
			  // setNotifyRegion later sends.
			  Location.distanceBetween(leftLatLng.latitude, leftLatLng.longitude, 
				  rightLatLng.latitude, rightLatLng.longitude, results);  // create distanceBetween
			  
			  LatLng farLeft = mMap.getProjection().getVisibleRegion().farLeft;
			  LatLng farRight = mMap.getProjection().getVisibleRegion().farRight;
			  				  			  				  			  
			  float[] resultsfar = new float[1];
	          Location.distanceBetween(farLeft.latitude, farLeft.longitude, 
	        		  farRight.latitude, farRight.longitude, resultsfar);
			  farResults = resultsfar[0] / 1.44f;
				  
			  zoomLevel = mMap.getCameraPosition().zoom;
				  
			  // Seeds the previous zoom on the first tick so the zoom-in test below starts false.
			  if (beforeZoom == 0) {
				  beforeZoom = zoomLevel;  
			  }
			  
			  // When the view is at most 2000 m wide, the circle only changes on zoom in. It is
			  // set to the pixel width of the previous edges at the new zoom, so it keeps covering
			  // the same ground, up to 250 dp. On zoom out its pixel size stays fixed, so the
			  // covered ground grows.
			  if (farResults <= 2000) {
					  if (beforeZoom < zoomLevel) {
						  Point prevpoint1 = mMap.getProjection().toScreenLocation(prevLL);
						  Point prevpoint2 = mMap.getProjection().toScreenLocation(prevRR);
						  int width = prevpoint2.x - prevpoint1.x;
						  ViewGroup.LayoutParams params = mCircleImage.getLayoutParams();
						 
						  // Below 250 dp the circle is set to that width; otherwise it is capped,
						  // and the previous edges are re-read from the capped circle.
						  if (SizeUtils.convertPixelsToDp(width, getBaseContext()) < 250) {
			    			params.width = width;
			    			params.height = width;  
			    			mCircleImage.setLayoutParams(params);
						  } else {
		    			    // Cap the circle diameter at 250 dp
				  			params.width = (int) (SizeUtils.convertDpToPixel(250, getBaseContext()));
				  			params.height = (int) (SizeUtils.convertDpToPixel(250, getBaseContext()));  
				  			mCircleImage.setLayoutParams(params);	
						  
				  			Point point1 = new Point(mCircleImage.getLeft(),(int)centreY);
						  	leftLatLng = mMap.getProjection().fromScreenLocation(point1);
						  	Point point2 = new Point(mCircleImage.getRight(),(int)centreY);
						  	rightLatLng = mMap.getProjection().fromScreenLocation(point2);
							
						  	prevLL = leftLatLng;
						  	prevRR = rightLatLng;
						  }
			    	
					  }
					  
				  	// Previous edges become the edges read at the start of this tick, ready for
				  	// the next comparison.
				  	prevLL = leftLatLng;
				  	prevRR = rightLatLng;
			  }
			 
			  
			  // When wider than 2000 m, every tick resizes with no cap, and the previous edges are
			  // not updated. The circle keeps covering the same ground whichever way the map
			  // zooms: one zoom level out turns 400 px into 200 px.
			  if (farResults > 2000) {
			  	Point prevpoint1 = mMap.getProjection().toScreenLocation(prevLL);
				Point prevpoint2 = mMap.getProjection().toScreenLocation(prevRR);
				int width = prevpoint2.x - prevpoint1.x;
				ViewGroup.LayoutParams params = mCircleImage.getLayoutParams();
				params.width = width;
	 			params.height = width;  
	 			mCircleImage.setLayoutParams(params);
	 			
			  }
			  beforeZoom = zoomLevel;
		    // Reschedules itself every 41 ms, about 24 ticks a second, until onStop removes it.
		    timerHandler.postDelayed(this, 41);
		  }
		};

		@Override
		protected void onStop() {
		  // Stops the polling while the screen is not visible; onRestart starts it again.
		  timerHandler.removeCallbacks(timerRunnable);
		  super.onStop();
		}

		@Override
		protected void onRestart() {
		  super.onRestart();
		  // Needed because setUpMapIfNeeded posts the timer only once, when mMap is still null;
		  // onResume alone would not restart it.
		  timerHandler.postDelayed(timerRunnable, 41);
		}

		private void createMoovitDialog() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        final View dialogView = getLayoutInflater().inflate(R.layout.moovit_dialog, null);
	        builder.setView(dialogView);
	        final AlertDialog dialog = builder.create();
	        final Button moovitButton = (Button)dialogView.findViewById(R.id.button_moovit);
	        TextView txtViewEx = (TextView)dialogView.findViewById(R.id.text_login);
	        txtViewEx.setText(getString(R.string.moovit_desc));

	        // The label reflects whether the package is installed when the dialog opens; the click
	        // handler checks again when clicked.
	        if (appInstalledOrNot("com.tranzmate")) {
	        	moovitButton.setText(R.string.moovit_open);
	        } else {
	        	moovitButton.setText(R.string.moovit_download);
	        }
	        
	        moovitButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (appInstalledOrNot("com.tranzmate")) {
	            		openApp("com.tranzmate");
	            	} else {
	            		openMarket("com.tranzmate");
	            	}
	                dialog.dismiss();
	            }
	        });
	        dialog.show();
	    }

	    private boolean appInstalledOrNot(String uri)
	    {
	        PackageManager packageManager = getPackageManager();
	        boolean app_installed = false;
	        try {
	            // getPackageInfo throws NameNotFoundException for an absent package, which is
	            // mapped to false.
	            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	            app_installed = true;
	        }
	        catch (PackageManager.NameNotFoundException e) {
	            app_installed = false;
	        }
	        return app_installed;
	    }

	    private void openApp(String uri) {
	    	
	    	PackageManager manager = this.getPackageManager();
	    	try {
	    	    Intent i = manager.getLaunchIntentForPackage(uri);
	    	    // A package with no launcher intent goes to the same empty catch, so nothing
	    	    // opens, yet the open feedback is still sent.
	    	    if (i == null) {
	    	        throw new PackageManager.NameNotFoundException();
	    	    }
	    	    i.addCategory(Intent.CATEGORY_LAUNCHER);
	    	    this.startActivity(i);
	    	} catch (PackageManager.NameNotFoundException e) {

	    	}
	    	sendInformationAboutMoovit(1,0);
	    }

	    private void openMarket(String packageName) {
	    	
			Uri uri = Uri.parse("market://details?id=" + packageName);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try 
			{
			    // Tries the market: scheme first and falls back to the web store page when no app
			    // handles it; the download feedback is then sent.
			    startActivity(goToMarket);
			} 
			catch (ActivityNotFoundException e) 
			{
			    startActivity(new Intent(Intent.ACTION_VIEW,
			            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
			}
			sendInformationAboutMoovit(0,1);
			
	    }
	    private String sendInformationAboutMoovit(int open, int download) {

		    // Builds {token, command, data: {open, download}}, using the stored "token" or the
		    // fixed default when none is stored.
		    JSONObject value = new JSONObject();
		    try {
		        value.put("token", prefs.getString("token", "1234"));
		        value.put("command", "ER_FEEDBACK_MOOVIT");
		        JSONObject data = new JSONObject();
		        data.put("open", open);
		        data.put("download", download);
		        value.put("data", data);
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    String resp = null;
		    // The request is made directly inside the button's click handler.
		    resp = APIConnect.Connect("https://api.rideservice.example/api/", value.toString(),0);
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			Response response;
			if (resp != null) {
				// Parses the reply only when it contains "success" and returns its status,
				// otherwise null; both callers ignore the value.
				if (resp.contains("success")) {
					response = gson.fromJson(resp, Response.class);
					return response.getStatus();
				}
			}
			return null;
		}
	    
}
