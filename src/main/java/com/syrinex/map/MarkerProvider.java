/*
 * Loads provider points for one city onto a map. setUpProvidersMarkers takes the city ID from
 * shared preferences, or on first run picks the nearest of a fixed set of cities to the device
 * location and saves it. It then moves the camera and starts a background POST.
 * DownloadAsyncMarkers sends the request off the main thread and hands the raw body to
 * processFinish, which parses it, replaces the point list and numbers each point from 2000.
 * Callers should check isProcessFinish before reading getPointsProviders, because processFinish
 * swaps in a new list object when the response arrives.
 */
package com.syrinex.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.constans.DCities;
import com.syrinex.constans.StaticVar;
import com.syrinex.helpers.AsyncResponse;
import com.syrinex.helpers.AsyncSimpleResponse;
import com.syrinex.helpersJSON.Points;
import com.syrinex.helpersJSON.Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MarkerProvider implements AsyncSimpleResponse {
	
	private final Context context;
	
	private final GoogleMap mMap;
	
	/**
	 * processFinish replaces this list rather than refilling it, so a reference taken earlier
	 * keeps pointing at the old list.
	 */
	private List<Points> lPointsProviders = new ArrayList<Points>();
	
	/**
	 * Only processFinish sets this, to true, once the list is ready; no method here sets it back
	 * to false.
	 */
	private boolean processFinish = false;
	
	
	public MarkerProvider(Context context, GoogleMap mMap) {
		this.context = context;
		
		this.mMap = mMap;
	}
	
	
	public List<Points> getPointsProviders() {
		return lPointsProviders;
	}
	
	public void setUpProvidersMarkers() {
		SharedPreferences pref = context.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		// A value of -1 means no city has been stored yet in the private SyriNex preferences.
		int selectedCity = pref.getInt("cityID", -1);

		if (selectedCity == -1) {
			SharedPreferences.Editor editor = pref.edit();
		    
			// Candidate cities for the first-run choice, keyed by the same IDs the switch below
			// handles; 300 is not among them, so that case runs only when 300 is already stored.
			HashMap <Integer, LatLng> map = new HashMap <Integer, LatLng>();
			map.put(100, DCities.MilanoLat);
			map.put(400, DCities.FirenzeLat);
			map.put(200, DCities.RomaLat);
			map.put(500, DCities.TorinoLat);
			map.put(600, DCities.BerlinoLat);
			map.put(700, DCities.MonacoLat);
			map.put(800, DCities.ColoniaLat);
			map.put(900, DCities.DusseldorfLat);
			map.put(1000, DCities.AmburgoLat);
			map.put(1200, DCities.FrancoforteLat);
			map.put(1300, DCities.StoccardaLat);
			map.put(1100, DCities.ViennaLat);
			
			Location main = LocationHelper.getBestLocation(context);
			
			// getBestLocation can return null, which means no location fix is available.
			if (main != null) {
				LatLng myPosition = new LatLng(main.getLatitude(), main.getLongitude());
				int cityID = getNearestCity(myPosition, map);
				
				selectedCity = cityID;
				editor.putInt("cityID", cityID);
			    // commit writes synchronously, so the chosen city is saved before any request
			    // starts.
			    editor.commit();
			}
			else {
				// Without a location fix the city defaults to 100, and saving it means later calls
				// skip this branch.
				selectedCity = 100;

				editor.putInt("cityID", selectedCity);
			    editor.commit();
			}
		}
				
		// Every case runs the same steps: zoom to the city at level 12 over 3000 ms unless
		// StaticVar already holds a camera position, empty the point list, build the request JSON
		// for that city and post it, then record the city in StaticVar.SELECTED_CITY. An ID that
		// matches no case does nothing.
		switch (selectedCity) {
			case 100:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.MilanoLat, 12.0F), 3000, null);
				
				// Emptied before the download so that, while the request runs, readers see no
				// points left over from the previous city.
				lPointsProviders.clear();
				
				String dataMilano = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        // execute returns at once; the response arrives later in processFinish on the main
		        // thread.
		        new DownloadAsyncMarkers(dataMilano, "https://api.mobility.example/api/", this).execute();		   
		        
		        StaticVar.SELECTED_CITY = 100;
				break;
			case 200:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.RomaLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataRoma = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataRoma, "https://api.mobility.example/api/", this).execute();	
		        
		        StaticVar.SELECTED_CITY = 200;
				break;
			case 300:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.RiminiLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataRimini = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataRimini, "https://api.mobility.example/api/", this).execute();	
		        
		        StaticVar.SELECTED_CITY = 300;
				break;
			case 400:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.FirenzeLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataFirenze = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataFirenze, "https://api.mobility.example/api/", this).execute();	
		        
		        StaticVar.SELECTED_CITY = 400;
				break;
			case 500:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.TorinoLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataTorino = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataTorino, "https://api.mobility.example/api/", this).execute();	
		        
		        StaticVar.SELECTED_CITY = 500;
				break;
			case 600:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.BerlinoLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataBerlino = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataBerlino, "https://api.mobility.example/api/", this).execute();
		        
		        StaticVar.SELECTED_CITY = 600;
				break;
			case 700:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.MonacoLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataMonaco = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataMonaco, "https://api.mobility.example/api/", this).execute();
		        
		        StaticVar.SELECTED_CITY = 700;
				break;
			case 800:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.ColoniaLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataColonia = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataColonia, "https://api.mobility.example/api/", this).execute();
		        
		        StaticVar.SELECTED_CITY = 800;
				break;
			case 900:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.DusseldorfLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataDusseldorf = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataDusseldorf, "https://api.mobility.example/api/", this).execute();
		        
		        StaticVar.SELECTED_CITY = 900;
				break;
			case 1000:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.AmburgoLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataAmburgo = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataAmburgo, "https://api.mobility.example/api/", this).execute();
		        
		        StaticVar.SELECTED_CITY = 1000;
		        break;
			case 1100: 
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.ViennaLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataVienna = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataVienna, "https://api.mobility.example/api/", this).execute();
		        
		        StaticVar.SELECTED_CITY = 1100;
				break;
			case 1200: 
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.FrancoforteLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataFrancoforte = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataFrancoforte, "https://api.mobility.example/api/", this).execute();
		        
		        StaticVar.SELECTED_CITY = 1200;
				break;
			case 1300:
				if (StaticVar.mCameraPosition == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DCities.StoccardaLat, 12.0F), 3000, null);
				
				lPointsProviders.clear();
				
				String dataStoccarda = MethodsJSON.generateProvidersJSON(selectedCity, context);
		        new DownloadAsyncMarkers(dataStoccarda, "https://api.mobility.example/api/", this).execute();	
		        
		        StaticVar.SELECTED_CITY = 1300;
				break;
		}
	}
	
	/**
	 * Linear scan for the closest city, using the distance in metres from
	 * Location.distanceBetween. Because result starts at 0, the first entry sets the best
	 * distance, and each later entry with a smaller distance replaces it. Example: distances of
	 * 5000, 1200 and 8000 yield the key for 1200. With strict less-than, a tie keeps the entry the
	 * HashMap returned first, and HashMap order is unspecified. An empty map returns 0.
	 */
	private int getNearestCity(LatLng myPosition, HashMap<Integer, LatLng> cityList) {
        int cityID = 0;
        float result = 0;
        
        for (Map.Entry<Integer, LatLng> entry : cityList.entrySet()) {		//SCAN CITIES
        	Integer key = entry.getKey();
        	LatLng city = entry.getValue();
        	
			// distanceBetween writes the distance into results[0], so a one-element array is
			// enough.
			float[] results = new float[1];
        	Location.distanceBetween(myPosition.latitude, myPosition.longitude, city.latitude, city.longitude, results);
        	
        	if (result == 0) {
        		cityID = key;
        		result = results[0];
        	}
			
        	if (results[0] < result) {
        		cityID = key;
        		result = results[0];
        	}
        }
  
	    Log.e("SELECT CITYID", "" + cityID);
	        
	    return cityID;
	}
	
	@Override
	public void processFinish(Object output) {
		// The cast holds because doInBackground returns either a String or null.
		String resp = (String) output;
		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		// null comes from doInBackground when the request threw an exception.
		if (resp == null) {		//ERROR CONNECTION
        	Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
		}
		else {
			// This is checked before success, so a body that contains both words counts as an
			// error and the list is left as it was.
			if (resp.contains("error")) {	//API ERROR
		    	Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
		    }
	        else if (resp.contains("success")) {	//API SUCCESS
	        	try {        	
		            Response markers = gson.fromJson(resp, Response.class);	//JSON to objectJSON
		            lPointsProviders = markers.getData().getPointsList();
	        	} 
	        	catch (Exception e) {
	        		// Any parse failure, including a missing data object, gives an empty list
	        		// instead of a crash.
	        		lPointsProviders= new ArrayList<Points>();
				}										
			}
		}
		
		// getPointsList may return null; this keeps the loop below and the callers away from null.
		if (lPointsProviders == null)
    		lPointsProviders= new ArrayList<Points>();
		
		// IDs are assigned from 2000 in list order, so the third point gets 2002.
		for (int i = 0; i < lPointsProviders.size(); i++) {
			lPointsProviders.get(i).setId(i+2000);
		}
		
		// The flag is set last, after the list has been replaced and renumbered.
		processFinish = true;
	}
	
	
	public boolean isProcessFinish() {
		return processFinish;		
	}
	
	
	/**
	 * Posts the JSON string as a single form field named json to URL and returns the response body
	 * as text, or null on any exception.
	 */
	public static class DownloadAsyncMarkers extends AsyncTask<Void, Void, String> {   //SEND DATA TO SERVER AND GET MARKERS FROM PROVIDERS
	    
	    private String JSON = "";
	    private String URL = "";
	    private AsyncResponse delegate = null;
	    
	    
	    public DownloadAsyncMarkers(String JSON, String URL, AsyncResponse delegate) {
	        this.JSON = JSON;
	        this.URL = URL;
	        this.delegate = delegate;
	    }

	    @Override
	    protected void onPreExecute() {

	    }
	
	    @Override
	    protected String doInBackground(Void... arg0) {
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(URL);
		    String response = null;

		    try {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("json", JSON));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    
		        HttpResponse httpResponse = httpclient.execute(httppost);
			    response = EntityUtils.toString(httpResponse.getEntity());
			} 
		    catch (Exception e) {
		    	response = null;
			}
		   
		    return response;
		}

	     @Override
	     protected void onPostExecute(String result) {
	         ((AsyncSimpleResponse) delegate).processFinish(result);
	         super.onPostExecute(result);
	     }
	 }
}
