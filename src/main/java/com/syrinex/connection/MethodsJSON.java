/*
 * Builds the JSON command strings that the app sends to its ride API and, for some commands, sends
 * them and handles the answer. Every command carries a "command" name and a "data" object, and
 * every one except activation also carries the stored "token". That token comes from the
 * activation answer, which activateUser writes into the shared preferences that the other builders
 * read. The static prefs and mEditor fields are reassigned by most methods and reused by
 * cancelNotifyRegion, createNewBooking and generateProvidersWhenApplicationIsFirstTimeLaunch,
 * which never load them themselves. Provider ID lists come either from the fixed full list or from
 * the list kept through Serialize.
 */
package com.syrinex.connection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.classes.Serialize;
import com.syrinex.constans.StaticVar;
import com.syrinex.helpersJSON.Areas;
import com.syrinex.helpersJSON.Data;
import com.syrinex.helpersJSON.Points;
import com.syrinex.helpersJSON.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa służąca do budowania odpowiednich komend JSON i wysłania ich do serwera
 */
public class MethodsJSON {
	/**
	 * Zmienna używana do oznaczenie czasów oczekiwania na wykoanie połączenia
	 */
	private static int waitingTime = 0;
	/**
	 * Lista stref w których operują poszczególni providerzy
	 */
	private static List<Areas> listAreas;
	private static List<Points> listPointsProvidersStatic;
	/**
	 * Referencja do {@link SharedPreferences} w ramach którego zapisywane są ustawienia
	 */
	private static SharedPreferences prefs;
	/**
	 * Edytor {@link #prefs}
	 */
	private static SharedPreferences.Editor mEditor;
	/**
	 * Flaga weiadomaca o tym, czy proces próby aktywacji konta użytkownika jeszcze trwa
	 */
	public static boolean isTryActivate = false;
	
	/**
	 * Metoda służąca do skonfigurowania i wysłania zapytania o aktywacje urządzenia
	 * @param context Kontekst z activity
	 */
	public static void generateActivateUser(Activity context){
		// Activation runs only while "firstTime" is still true, which is also its default when it
		// was never written; a successful activation answer sets it false, so later calls send
		// nothing.
		prefs = context.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		if(prefs.getBoolean("firstTime", true)){
			activateUser(context);
		}
	}
	
	/**
	 * Metoda tworząca odpowiednią komendę JSON do aktywacji użytkownika
	 * @param context Kontekst z activity
	 */
	public static void activateUser(final Activity context)
	{
		// Stays true while the request is pending so callers can tell an activation is under way;
		// it returns to false when polling gives up or when an answer has been handled.
		isTryActivate = true;
		// Hands the full provider list to Serialize.saveArray, the same store that
		// generateProvidersJSON, generateNotifyRegion and generateProviderArea read back with
		// loadArray; this happens before the request, whatever its outcome.
		Serialize.saveArray(context,generateProvidersList());
		JSONObject value = new JSONObject();
		prefs = context.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
			try {
				value.put("command", "ER_ACTIVATE");
				JSONObject data = new JSONObject();
					data.put("os", "ANDROID");
					data.put("osVersion", android.os.Build.VERSION.RELEASE);
					data.put("deviceModel", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
					data.put("deviceName","");
					data.put("language", Locale.getDefault().getLanguage());
				value.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		final APIConnect connect = new APIConnect();
		// The call's result is not used here; the runnable below polls connect until isSuccess
		// reports true and then reads the body with getData.
		connect.ConnectNew("https://api.rides.example/api/", value.toString(),null);
		// A Handler built without a Looper argument binds to the calling thread's Looper, so this
		// method must run on a thread that has one, such as the UI thread; the runnable and
		// showDialog then run on that thread too.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				// The first run is posted with no delay and each miss reposts after 100 ms, with
				// waitingTime counting misses; when it reaches 101 (> 100) polling stops after
				// about 10 seconds without a result. waitingTime is static and shared with
				// generatePushNotificationRegistration, so two polls running together advance and
				// reset the same counter.
				if(!connect.isSuccess()){
					waitingTime++;
					if(waitingTime > 100){
						handler.removeCallbacks(this);
						waitingTime = 0;
						isTryActivate = false;
					}
					else{
					handler.postDelayed(this, 100);
					}
				}else{
					handler.removeCallbacks(this);
					waitingTime = 0;
					String resp = connect.getData();
					Gson gsonResponse = new GsonBuilder()
				    .setPrettyPrinting()
				    .create();
					// A null body or one containing "error" shows dialog 2 only once, because
					// "firstInternetCheck" is then written false and later failed activations stay
					// silent. Since "error" is tested before "success", a body holding both words
					// counts as a failure.
					if(resp == null){
						if(prefs.getBoolean("firstInternetCheck", true)){
							context.showDialog(2);
							mEditor = prefs.edit();
							mEditor.putBoolean("firstInternetCheck", false);
							mEditor.commit();
						}
					}else if(resp.contains("error")){
						if(prefs.getBoolean("firstInternetCheck", true)){
							context.showDialog(2);
							mEditor = prefs.edit();
							mEditor.putBoolean("firstInternetCheck", false);
							mEditor.commit();
						}
					}else if(resp.contains("success")){
						 // The answer is parsed into Response and its token saved. Clearing
						 // "firstTime" stops generateActivateUser from activating again, and every
						 // later builder sends this token.
						 Response response = gsonResponse.fromJson(resp, Response.class);
						 Data data = response.getData();
						 mEditor = prefs.edit();
						 mEditor.putBoolean("firstTime", false);
						 mEditor.putBoolean("firstInternetCheck", false);
						 mEditor.putString("token", data.getToken());
						 mEditor.commit();
					}
					// Reached for every answer that arrives, including one that contains neither
					// word, so isTryActivate is released whenever a response comes back.
					isTryActivate = false;
				}
			}
		},0);
	}
	
	/**
	 * Metoda służąca do wygenerowania listy providerów
	 * @return Lista providerów
	 */
	private static List<Integer> generateProvidersList(){
		// Fixed full list of provider IDs, used for activation and for the static providers query;
		// the JSON arrays built from it keep this order.
		List<Integer> list = new ArrayList<Integer>();
		list.add(1);
		list.add(100);
		list.add(101);
		list.add(102);
		list.add(200);
		list.add(201);
		list.add(202);
		list.add(203);
		list.add(210);
		list.add(220);
		list.add(230);
		list.add(300);
		list.add(302);
		list.add(310);
		list.add(320);
		list.add(330);
		list.add(340);
		list.add(350);
		list.add(400);
		list.add(402);
		list.add(401);
		list.add(500);
		list.add(502);
		list.add(600);
		list.add(602);
		list.add(604);
		list.add(610);
		list.add(620);
		list.add(700);
		list.add(702);
		list.add(800);
		list.add(802);
		list.add(900);
		list.add(902);
		list.add(910);
		list.add(920);
		list.add(930);
		list.add(1000);
		list.add(1002);
		list.add(1100);
		list.add(1102);
		list.add(1110);
		list.add(1120);
		list.add(1130);
		list.add(1200);
		list.add(1202);
		list.add(1301);
		list.add(1400);
		list.add(1401);
		list.add(1402);
		list.add(1403);
		list.add(1404);
		list.add(1405);
		list.add(1410);
		list.add(1420);
		list.add(1430);
		list.add(1440);
		list.add(1450);
		list.add(1460);
		list.add(1470);
		list.add(1480);
		list.add(1490);
		list.add(1500);
		list.add(1800);
		
		return list;		
	}
	
	/**
	 * Replaces the stored provider list with a shorter default subset and clears
	 * "firstGenProviders", so generateProvidersJSON calls it only once. It uses the prefs field
	 * without loading it, so prefs must already be set; generateProvidersJSON does that just
	 * before calling it.
	 */
	public static void generateProvidersWhenApplicationIsFirstTimeLaunch(Context c){
		List<Integer> list = new ArrayList<Integer>();
		list.add(100);
		list.add(200);
		list.add(210);
		list.add(220);
		list.add(230);
		list.add(400);
		list.add(1500);
		list.add(1800);
		Serialize.saveArray(c, list);
		mEditor = prefs.edit();
		mEditor.putBoolean("firstGenProviders", false);
		mEditor.commit();
	}
	
	public static String generateTutorial(Context c, int screenWidth, int screenHeight){
		JSONObject value = new JSONObject();
		prefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
			try {
				// When activation has not stored a token yet, the fixed fallback string is sent
				// instead; every builder below uses the same fallback.
				value.put("token", prefs.getString("token", "1234"));
				value.put("command", "ER_TUTORIAL");
				JSONObject data = new JSONObject();
					data.put("os", "ANDROID");
					data.put("language", Locale.getDefault().getLanguage());
					data.put("displayWidth", screenWidth);
					data.put("displayHeight", screenHeight);
				value.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return value.toString();
	}
	
	/**
	 * Metoda zwracająca string komendy JSON w celu pozyskania listy punktów do wtypu statycnzego
	 * @param c Konteks z activity
	 * @param cityID Id obecnego miasta
	 * @return String z komendą JSON
	 */
	public static String generateProvidersStaticJSON(Context c, int cityID){
		JSONObject value = new JSONObject();
		prefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		try {
			value.put("token", prefs.getString("token", "1234"));
			value.put("command", "ER_PROVIDERS_STATIC");
			JSONObject data = new JSONObject();
			data.put("cityID", cityID);
			JSONArray providersIDs = new JSONArray();
			// Unlike generateProvidersJSON, this static query always sends the full fixed list
			// rather than the stored selection.
			List<Integer> mProviderslist = generateProvidersList();
			 for(Integer i : mProviderslist){
				 providersIDs.put(i);
			 }
			data.put("providersIDs", providersIDs);
			// Two checkboxes choose the fuel range: only checkBoxFuel gives 25 to 100, only
			// checkBoxFuelMin gives 0 to 25, and neither gives 0 to 100. With both ticked no
			// branch matches, and no fuel keys are sent.
			if((prefs.getBoolean("checkBoxFuel", false)) && (!prefs.getBoolean("checkBoxFuelMin", false))){
				data.put("minimumFuel", 25);   // 0-100
				data.put("maximumFuel", 100);
			}else if((prefs.getBoolean("checkBoxFuelMin", false)) && (!prefs.getBoolean("checkBoxFuel", false))){
				data.put("minimumFuel", 0);   // 0-100
				data.put("maximumFuel", 25);
			}else if((!prefs.getBoolean("checkBoxFuel", false)) && (!prefs.getBoolean("checkBoxFuelMin", false))){
				data.put("minimumFuel", 0);   // 0-100
				data.put("maximumFuel", 100);
			}
			// With checkBoxSeats ticked the request asks for at least 3 seats; otherwise 0 is
			// sent.
			if(prefs.getBoolean("checkBoxSeats", false))data.put("minimumSeats", 3);  // ilość miejsc 3+
			else data.put("minimumSeats", 0);
			value.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value.toString();
	}
	
	/**
	 * Metoda zwracająca string komendy JSON w celu pozyskania listy punktów do wtypu dynamnicznego
	 * @param cityID Id obecnego miasta
	 * @param ctx Konteks z activity
	 * @return String z komendą JSON
	 */
	public static String generateProvidersJSON(int cityID, Context ctx){
		prefs = ctx.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		JSONObject value = new JSONObject();
			try {
				value.put("token", prefs.getString("token", "1234"));
				value.put("command", "ER_PROVIDERS");
				JSONObject data = new JSONObject();
					data.put("cityID", cityID);
					JSONArray providersIDs = new JSONArray();
					// On the first providers request the stored list is overwritten by the default
					// subset before it is loaded, so the full list saved during activation is not
					// what gets sent.
					if(prefs.getBoolean("firstGenProviders", true)) generateProvidersWhenApplicationIsFirstTimeLaunch(ctx);
					List<Integer> mProviderslist = Serialize.loadArray(ctx);
					 for(Integer i : mProviderslist){
						 providersIDs.put(i);
					 }
					data.put("providersIDs", providersIDs);
					// Same fuel-range and seat rules as in generateProvidersStaticJSON, including
					// no fuel keys when both boxes are ticked.
					if((prefs.getBoolean("checkBoxFuel", false)) && (!prefs.getBoolean("checkBoxFuelMin", false))){
						data.put("minimumFuel", 25);   // 0-100
						data.put("maximumFuel", 100);
					}else if((prefs.getBoolean("checkBoxFuelMin", false)) && (!prefs.getBoolean("checkBoxFuel", false))){
						data.put("minimumFuel", 0);   // 0-100
						data.put("maximumFuel", 25);
					}else if((!prefs.getBoolean("checkBoxFuel", false)) && (!prefs.getBoolean("checkBoxFuelMin", false))){
						data.put("minimumFuel", 0);   // 0-100
						data.put("maximumFuel", 100);
					}
					if(prefs.getBoolean("checkBoxSeats", false))data.put("minimumSeats", 3);  // ilość miejsc 3+
					else data.put("minimumSeats", 0);
					// Coordinates are added only once StaticVar.mMyPosition has been set; before
					// that the request carries no position.
					if(StaticVar.mMyPosition != null){
						data.put("geoLat", StaticVar.mMyPosition.latitude);
						data.put("geoLng", StaticVar.mMyPosition.longitude);
					}
				value.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return value.toString();
	}
	
	/**
	 * Metoda zwracająca string komendy JSON w celu pozyskania listy providerów tachi
	 * @param cityID Id obecnego miasta
	 * @param ctx Konteks z activity
	 * @return String z komendą JSON
	 */
	public static String generateTaxisJSON(int cityID, Context ctx){
		prefs = ctx.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		JSONObject value = new JSONObject();
			try {
				value.put("token", prefs.getString("token", "1234"));
				value.put("command", "ER_TAXIS");
				JSONObject data = new JSONObject();
					data.put("cityID", cityID);
				value.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return value.toString();
	}
	
	/**
	 * Metoda zwracająca string komendy JSON w celu wysłania feedback do serwera
	 * @param contactFeedback Dane kontaktowe użytkownika
	 * @param message Wiadomość użytkownika
	 * @param ctx Konteks z activity
	 * @return String z komendą JSON
	 */
	public static String generateFeedback(String contactFeedback, String message, Context ctx){
		prefs = ctx.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		JSONObject value = new JSONObject();
			try {
				value.put("token", prefs.getString("token", "1234"));
				value.put("command", "ER_FEEDBACK");
				JSONObject data = new JSONObject();
					data.put("contact", contactFeedback);
					data.put("message", message);
				value.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return value.toString();
	}
	
	/**
	 * Sends a region-notification request for the stored providers around the given point and
	 * returns the server's status string. It returns null when no body arrives or the body lacks
	 * "success". Unlike the other calls, no "error" test comes first, so a body holding both words
	 * is still parsed.
	 */
	public static String generateNotifyRegion(Context c, double geoLat, double geoLng, double radius, int time){
		prefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		JSONObject value = new JSONObject();
			try {
				value.put("token", prefs.getString("token", "1234"));
				value.put("command", "ER_NOTIFY_REGION");
				JSONObject data = new JSONObject();
				JSONArray providersIDs = new JSONArray();
				List<Integer> mProviderslist = Serialize.loadArray(c);
				 for(Integer i : mProviderslist){
					 providersIDs.put(i);
				 }
				data.put("providersIDs", providersIDs);
				data.put("geoLat", geoLat);
				data.put("geoLng", geoLng);
				data.put("radius", radius);
				data.put("time", time);
				value.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		final String resp = APIConnect.Connect("https://api.rides.example/api/", value.toString(), 0);
		Gson gsonResponse = new GsonBuilder()
	    .setPrettyPrinting()
	    .create();
		String status = null;
		if(resp == null){
		}else if(resp.contains("success")){
			 Response response = gsonResponse.fromJson(resp, Response.class);
			 status = response.getStatus();
		}
		return status;
	}
	
	/**
	 * Cancels region notification with an empty data object and returns the status only for a body
	 * containing "success", otherwise null. It reads the prefs field without loading it, so
	 * another method of this class must have set prefs first.
	 */
	public static String cancelNotifyRegion(){
		JSONObject value = new JSONObject();
			try {
				value.put("token", prefs.getString("token", "1234"));
				value.put("command", "ER_CANCEL_NOTIFY_REGION");
				JSONObject data = new JSONObject();
				value.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		final String resp = APIConnect.Connect("https://api.rides.example/api/", value.toString(), 0);
		Gson gsonResponse = new GsonBuilder()
	    .setPrettyPrinting()
	    .create();
		String status = null;
		if(resp == null){
		}else if(resp.contains("success")){
			 Response response = gsonResponse.fromJson(resp, Response.class);
			 status = response.getStatus();
		}
		return status;
	}
	
	/**
	 * Registers the push device token and polls for the answer as activateUser does, sharing
	 * waitingTime. Only a "success" body sets "isDeviceRegistered"; a null or "error" body shows
	 * the internet-error toast, and a timeout passes silently.
	 */
	public static void generatePushNotificationRegistration(String deviceToken, final Context ctx){
		JSONObject value = new JSONObject();
		prefs = ctx.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
			try {
				value.put("token", prefs.getString("token", "1234"));
				value.put("command", "PN_REGISTER_DEVICE_TOKEN");
				JSONObject data = new JSONObject();
				data.put("deviceToken", deviceToken);
				data.put("os", "ANDROID");
				value.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		final APIConnect connect = new APIConnect();
		connect.ConnectNew("https://api.rides.example/api/", value.toString(),null);
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				if(!connect.isSuccess()){
					waitingTime++;
					if(waitingTime > 100){
						handler.removeCallbacks(this);
						waitingTime = 0;
					}
					else{
					handler.postDelayed(this, 100);
					}
				}else{
					handler.removeCallbacks(this);
					waitingTime = 0;
					String resp = connect.getData();
					if(resp == null){
						Toast.makeText(ctx, R.string.internet_error, Toast.LENGTH_LONG).show();
					}else if(resp.contains("error")){
						Toast.makeText(ctx, R.string.internet_error, Toast.LENGTH_LONG).show();
					}else if(resp.contains("success")){
						 mEditor = prefs.edit();
						 mEditor.putBoolean("isDeviceRegistered", true);
						 mEditor.commit();
					}
				}
			}
		},0);
	}
	
	/**
	 * Fetches the areas of the stored providers for a city. On success the list is kept in
	 * listAreas and returned. Otherwise a toast names an internet or server error and null is
	 * returned; null is also returned for a body that contains neither word.
	 */
	public static List<Areas> generateProviderArea(Context c, int cityID){
		prefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		JSONObject value = new JSONObject();
		try {
			value.put("token", prefs.getString("token", "1234"));
			value.put("command", "ER_PROVIDERS_AREAS");
			JSONObject data = new JSONObject();
			data.put("cityID", cityID);
			JSONArray providersIDs = new JSONArray();
			List<Integer> mProviderslist = Serialize.loadArray(c);
			 for(Integer i : mProviderslist){
				 providersIDs.put(i);
			 }
			data.put("providersIDs", providersIDs);
			value.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String resp = APIConnect.Connect("https://api.rides.example/api/", 
				value.toString(),
				0);
		Gson gsonResponse = new GsonBuilder()
		 .setPrettyPrinting()
		 .create();
		if(resp == null){
			Toast.makeText(c, "INTERNET ERROR", Toast.LENGTH_LONG).show();
		}
		else if(resp.contains("error")){
			Toast.makeText(c, "SERVER ERROR", Toast.LENGTH_LONG).show();	
		}
		else if(resp.contains("success")){
			 Response response = gsonResponse.fromJson(resp, Response.class);
			 listAreas = response.getData().getAreasList();
			 return listAreas;
		}
		return null;
	}
	
	/**
	 * Builds the request with Gson's JsonObject rather than org.json, so no checked exception
	 * surrounds it. It relies on prefs having been set by an earlier call, and returns true only
	 * when the body contains "success" and not "error".
	 */
	public static boolean createNewBooking(int providerID, LatLng loc){
		JsonObject value = new JsonObject();
			value.addProperty("token", prefs.getString("token", "1234"));
			value.addProperty("command", "ER_NEW_BOOKING");
			JsonObject data = new JsonObject();
				data.addProperty("providerID", providerID);
				data.addProperty("geoLat", loc.latitude);
				data.addProperty("geoLng", loc.longitude);
			value.add("data", data);

		final String resp = APIConnect.Connect("https://api.rides.example/api/", 
				value.toString(),
				0);

			if(resp == null){
				return false;
			}
			else if(resp.contains("error")){
				return false;		
			}
			else if(resp.contains("success")){
				return true;
			}
		return false;
	}
	
	/**
	 * Requests news with an empty data object; only the token and command name vary the request.
	 */
	public static String generateNewsJSON(Context ctx){
		prefs = ctx.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		JSONObject value = new JSONObject();
			try {
				value.put("token", prefs.getString("token", "1234"));
				value.put("command", "ER_NEWS");
				JSONObject data = new JSONObject();
				value.put("data",data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return value.toString();
	}
	
}
