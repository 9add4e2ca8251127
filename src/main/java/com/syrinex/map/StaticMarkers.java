/*
 * Keeps a local table of static map points fresh by downloading it again once a stored five-day
 * deadline has passed. checkDataUpdating compares the clock with that deadline. When it is due,
 * the table is emptied and startDataBaseMarkersDownload sends twelve POST requests at once, one
 * per city ID. Each reply returns through processFinish on the main thread, which parses it with
 * Gson and hands the points to a loader that writes them in a background batch. Loaders decide
 * which rows are enabled from shared preferences, and the twelfth loader to finish sets the loaded
 * flags and refreshes the map.
 */
package com.syrinex.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.activities.MainActivity;
import com.syrinex.classes.Serialize;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.database.DatabaseHelper;
import com.syrinex.database.DatabaseManager;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpers.AsyncMultipleResponse;
import com.syrinex.helpers.AsyncResponse;
import com.syrinex.helpersJSON.Points;
import com.syrinex.helpersJSON.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class StaticMarkers implements AsyncMultipleResponse{
	
	private  final DatabaseManager dbManager;
    private  final DatabaseHelper dbHelper;
	private Dao<DbMarkerStatic, Integer> mMarkerStaticDao;
    private DbMarkerStatic dbMarker;
    
	private Context c;
	
	/**
	 * 5 × 24 × 60 × 60 × 1000 = 432,000,000; this is added to the time of a successful reply to
	 * form the next deadline.
	 */
	private final Long fiveDays = (long) (432000000.0); //ilosc milisekund w 5dniach

	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	/**
	 * Counts finished loaders on the main thread; the map refresh fires at 12, one for each
	 * request started in startDataBaseMarkersDownload.
	 */
	private int size = 0;
	
	/**
	 * Set true on a failed reply, when the deadline has not yet passed, or after the twelfth
	 * loader finishes.
	 */
	public boolean isStaticLoaded = false;
	
	/**
	 * Opens the static marker DAO and the app's private "SyriNex" preferences; if getting the DAO
	 * throws, the exception is only printed.
	 */
	public StaticMarkers(Context c) {
		this.c = c;
		dbManager = new DatabaseManager();
        dbHelper = dbManager.getHelper(c);
        try {
			mMarkerStaticDao = dbHelper.getMarkerStaticDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
	}
	
	public void checkDataUpdating() {
		
		Long currentTime = Calendar.getInstance().getTimeInMillis();

		 //jesli czas w shared preferences jest za pozno w stosunku do aktualnego trzeba zaktualizowac baze
		 if(currentTime > mPrefs.getLong("days", 0)) {
			 Log.e("5 dni minelo", "UPDATE!");
			 try {
					// The table is emptied before the download so the new rows replace the old
					// ones rather than adding to them; isStaticUpdate records that a refresh has
					// begun.
					TableUtils.clearTable(dbHelper.getConnectionSource(), DbMarkerStatic.class);
					mPrefs.edit().putBoolean("isStaticUpdate", true).commit();
					
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			 
			 startDataBaseMarkersDownload();
		 }
		 else {
			 // The deadline has not passed, so the stored rows stand and later loads use the saved
			 // provider list instead of the first-run defaults.
			 isStaticLoaded = true;
			 mPrefs.edit().putBoolean("firstStatic", false).commit();
		 }
	}
	
	public void startDataBaseMarkersDownload() {
		
		// Each of these twelve requests carries its own city ID in the JSON and gets it back in
		// the callback. THREAD_POOL_EXECUTOR runs them in parallel, so replies may arrive in any
		// order.
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,100), "https://api.mobility.example/api/", 100, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,400), "https://api.mobility.example/api/", 400, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,200), "https://api.mobility.example/api/", 200, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,500), "https://api.mobility.example/api/", 500, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,600), "https://api.mobility.example/api/", 600, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,700), "https://api.mobility.example/api/", 700, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,800), "https://api.mobility.example/api/", 800, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,900), "https://api.mobility.example/api/", 900, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,1000), "https://api.mobility.example/api/", 1000, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,1200), "https://api.mobility.example/api/", 1200, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,1300), "https://api.mobility.example/api/", 1300, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new DownloadStaticMarkersAsync(MethodsJSON.generateProvidersStaticJSON(c,1100), "https://api.mobility.example/api/", 1100, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}


	/**
	 * Receives the reply body on the main thread, or null when the request failed, together with
	 * the city ID the request was made for.
	 */
	@Override
	public void processFinish(Object output, Object cityIDDownload) {
		String body = (String) output;
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
				
		Log.e("STATIC MARKERS DOWNLOAD" , ""+ body);
		if(body == null) {
			Toast.makeText(c, R.string.internet_error, Toast.LENGTH_LONG).show();
			isStaticLoaded = true;
			// A failed city still counts towards the twelve loads, with no rows.
			new AsyncLoadProviders((Integer) cityIDDownload, new ArrayList<Points>()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// A plain substring test: any body mentioning "error" counts as a failure, and this is
			// checked before "success". A body with neither word stores and loads nothing for that
			// city.
			if(body.contains("error")) {
				Toast.makeText(c, R.string.internet_error, Toast.LENGTH_LONG).show();
				isStaticLoaded = true;
				new AsyncLoadProviders((Integer) cityIDDownload, new ArrayList<Points>()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if(body.contains("success")){
				//jest OK
				Response providersStatic = gson.fromJson(body, Response.class);
				List<Points> listPointsProvidersStatic = providersStatic.getData().getPointsList();
				Log.e("STATIC MARKERS DOWNLOAD" , ""+ listPointsProvidersStatic.size());

				// Any successful city moves the deadline forward; for example, a reply at time T
				// sets days to T + 432,000,000.
				mEditor.putLong("days", Calendar.getInstance().getTimeInMillis() + fiveDays); //wpisuje dzien i czas + 5 dni do przodu
				mEditor.commit();
				
				new AsyncLoadProviders((Integer) cityIDDownload, listPointsProvidersStatic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	/**
	 * Left empty; the downloads here only call the two-argument callback.
	 */
	@Override
	public void processFinish(Object output , Object cityID, boolean noServerResponse) {
	}	
	
	/**
	 * Posts one JSON request and returns the response body as a string, then reports back with the
	 * city ID it was created for.
	 */
	private class DownloadStaticMarkersAsync extends AsyncTask<Void, Void, String> {

		private String JSON;
		private String URL;
		private int cityID;
		private AsyncResponse response;
		
		public DownloadStaticMarkersAsync(String JSON, String URL, int cityID , AsyncResponse response) {
			this.JSON = JSON;
			this.URL = URL;
			this.cityID = cityID;
			this.response = response;
		}
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(Void... params) { 
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			String body = null;

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				// The whole request JSON travels as a single URL-encoded form field named json.
				nameValuePairs.add(new BasicNameValuePair("json", JSON));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				body = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				// On a network error body is still null, which processFinish treats as a failure.
				return body;
			}
			return body;
			
		}

		/**
		 * Runs on the main thread and hands the result to the StaticMarkers instance that was
		 * passed in as the response.
		 */
		@Override
		protected void onPostExecute(String result) {
			((AsyncMultipleResponse) response).processFinish(result, cityID);
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Writes one city's points into the static marker table and counts itself finished, even when
	 * the list is empty.
	 */
	private class AsyncLoadProviders extends AsyncTask<Void, String, Void> {
		
		private List<Points> pointsList;
		private int cityID;
		
		public AsyncLoadProviders(int cityID, List<Points> pointsList) {
			this.pointsList = pointsList;
			this.cityID = cityID;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			try
			{
			// callBatchTasks lets ORMLite group all inserts for one city instead of committing
			// each row separately.
			mMarkerStaticDao.callBatchTasks(new Callable<Void>()
			{  
				@Override  
				public Void call() throws Exception
				{
					
					Log.e("ASYNC LOAD PROVICEDS" , cityID + " " + pointsList.size());
					for(int x = 0; x < pointsList.size(); x++) {
												
						dbMarker = new DbMarkerStatic(pointsList.get(x).getProviderID(), cityID, pointsList.get(x).getGeoLat(), pointsList.get(x).getGeoLng(), pointsList.get(x).getAddress());
						
						// % 100 keeps the last two digits; for example, provider 1102 gives 2, so
						// it gets opening hours and a name.
						if(pointsList.get(x).getProviderID() % 100 == 2) {
							dbMarker.setOpenHoursWeek(pointsList.get(x).getHoursWeekdays());
							dbMarker.setOpenHoursSat(pointsList.get(x).getHoursSat());
							dbMarker.setOpenHoursSun(pointsList.get(x).getHoursSun());
							dbMarker.setPointName(pointsList.get(x).getName());
						}
						
						// Integer division drops the last two digits, so IDs 300 to 399 get the
						// car fields, e.g. 305 / 100 = 3, then 3 * 100 = 300.
						if(pointsList.get(x).getProviderID() / 100 * 100 == 300) {
							dbMarker.setCarParkingGroupID(pointsList.get(x).getCarParkingGroupID());
							dbMarker.setCarCategoryID(pointsList.get(x).getCarCategoryID());
							dbMarker.setCarCategoryTypeID(pointsList.get(x).getCarCategoryTypeID());
							dbMarker.setCarParkingID(pointsList.get(x).getCarParkingID());
						}
						
						// Names also go on IDs ending in 01, except 1 itself, and on IDs ending in
						// 03; for example, 101 and 403 each get one.
						if(( pointsList.get(x).getProviderID() % 100 == 1 && pointsList.get(x).getProviderID() != 1 ) || pointsList.get(x).getProviderID() % 100 == 3) {
							dbMarker.setPointName(pointsList.get(x).getName());
						}
						
						// firstStatic defaults to true, so before any completed load only IDs 1100
						// to 1199 start enabled; for example, 1105 is on and 205 is off.
						if(mPrefs.getBoolean("firstStatic", true) == true) {
							if(pointsList.get(x).getProviderID() >= 1100 && pointsList.get(x).getProviderID() < 1200) {
								Log.e("LOAD MARKER" , "MAM KILKA");
								dbMarker.setEnable(true);
							}
							else {
								dbMarker.setEnable(false);
							}
							
						}
						else {
							// After that, whether a row is enabled follows the provider IDs
							// returned by Serialize.loadArray, which is read again for each point.
							List<Integer> provIDList = Serialize.loadArray(c);
							
							if(provIDList.contains(pointsList.get(x).getProviderID())){
								Log.e("CONTRAINS!!" , pointsList.get(x).getProviderID()+" " );
								dbMarker.setEnable(true);
							}
							else {
								dbMarker.setEnable(false);
							}
						}
						
						mMarkerStaticDao.create(dbMarker); 

						}        												
                   return null;      
					}      
                   });

			} catch (Exception e) {
				// Any exception, including one from a single insert, ends this city's batch and is
				// only printed; onPostExecute still counts this loader.
				e.printStackTrace();
				}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// size is only changed here on the main thread. Only the last of the twelve loaders
			// clears firstStatic and refreshes the map, so every loader of the download reads the
			// same flag.
			size++;
			Log.e("KONCZE", size+" ");
			if(size == 12) {
				mEditor.putBoolean("firstStatic", false);
				mEditor.commit();
				isStaticLoaded = true;
				//odswiezyc mape
				
				c.getSharedPreferences("SyriNex",Context.MODE_PRIVATE);
				Log.e("ODSWIEZAM MAPKE", "TRUE");
				// Simulates a tap on the map's refresh button through the activity's static
				// instance, so the map redraws from the new rows.
				MainActivity.instance.mRefreshMapButton.performClick();
				
			}
		}

	}
	
	
}
