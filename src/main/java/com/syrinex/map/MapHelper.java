/*
 * Builds and drives the clustered services map: it wires a cluster manager and renderer into the
 * map, waits for the provider list, downloads markers, and draws city icons chosen by the saved
 * city. When a marker is selected, the info window adapter reads the selected point from
 * MapElementsHelper and inflates a card chosen by provider ID and marker title, and the setters
 * below fill that card. Walking distance comes from a Directions request whose callback sets the
 * shared static isFinish. A poll then reopens the info window so the card is rebuilt with the
 * result. A long press opens a dialog that starts the radar screen or geocodes a destination into
 * shared preferences through processFinish.
 */
package com.syrinex.map;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrinex.R;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.NotifyActivity;
import com.syrinex.activities.TimeDistanceActivity;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.InfoMarkerRenderer;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.DCities;
import com.syrinex.constans.StaticVar;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpers.AsyncMultipleResponse;
import com.syrinex.helpers.AsyncResponse;
import com.syrinex.helpers.AsyncSimpleResponse;
import com.syrinex.helpersJSON.DistanceMarkers;
import com.syrinex.helpersJSON.Legs;
import com.syrinex.helpersJSON.Points;
import com.syrinex.providers_info.Percent;
import com.syrinex.providers_info.VerticalProgressBar;
import com.syrinex.utils.SizeUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.clustering.ClusterManager;
import com.localytics.android.Localytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This class is used to create all markers on the Map and set the listeners
 * of map, markers and info windows.
 */
public class MapHelper implements AsyncSimpleResponse, AsyncMultipleResponse {

	/**
	 * Used for refreshDestinationOptions and for re-showing the last selected marker's info window
	 * once a destination is set.
	 */
	private MainActivity mainActivity;
	/**
	 * Screen width threshold in pixels: below it, layouts that carry both an info icon and a book
	 * icon hide the book text.
	 */
	private final int DISPLAY_MAX_WIDTH = 550;
	private GoogleMap mMap;
	private FragmentActivity activity;
	/**
	 * Starts empty and is replaced by DownloadMarker's list once the download poll in
	 * downloadMarkers sees the download finish.
	 */
	private List<InfoMarker> markersList = new ArrayList<InfoMarker>();
	/**
	 * Set to true either when markers finish downloading or when waitForListOfProviders gives up
	 * on the provider list, so callers must also check isError.
	 */
	private boolean isDownloadMarkersComplete = false;
	/**
	 * Set by the provider-list timeout and by the distance poll timeout, and cleared when either
	 * wait succeeds, so it reflects whichever wait ran last.
	 */
	private boolean error = false;
	/**
	 * Set only by processFinish(Boolean), which the marker download task calls back; the poll in
	 * downloadMarkers waits on it.
	 */
	private boolean isMarkersDownload;
	/**
	 * These views are looked up again from whichever card is being built, so after each call they
	 * point into the most recently inflated info window.
	 */
	private TextView address, openHoursWeek, openHoursSat, openHoursSun, addressTop;
	private Marker mMarker;
	private TextView bici;
	private TextView liberi;
	private ImageView mIconBike;
	private ImageView mIconLabel;
	/**
	 * Created in setUpClusterer and then replaced by the instance DownloadMarker reports once the
	 * download completes.
	 */
	private ClusterManager<InfoMarker> mClusterManager;
	/**
	 * The card most recently inflated by getInfoWindow; each matching title branch overwrites it,
	 * and the last match is the one returned.
	 */
	private ViewGroup infoWindow;
	private VerticalProgressBar pb;
	private TextView fuel;
	private ImageView mInterior;
	private ImageView mExterior;
	/**
	 * Assigned in downloadMarkers; getlPointsProvidersStaticDB relies on it, so that method only
	 * works after the download has started.
	 */
	private DownloadMarker downloadMarker;
	private InfoMarkerRenderer mInfoMarkerRenderer;
	/**
	 * Points received from MarkerProvider, with booked-car duplicates removed; it is handed to the
	 * marker download task.
	 */
	private List<Points> lPointsProviders;
	private List<DbMarkerStatic> lPointsProvidersStaticDB;
	private Button mRefreshMapButton;

	/**
	 * Long-click dialog; kept as a field so the option click handlers can dismiss it.
	 */
	Dialog dialog;

	/**
	 * Both are assigned on a destination click; processFinish writes through mEditor, so that
	 * click must happen before a geocoded address arrives with destination set.
	 */
	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;
	/**
	 * Marks that the next geocoded address belongs to a destination chosen by long click;
	 * processFinish clears it after saving.
	 */
	boolean destination;
	/**
	 * Last address text from GetMyPositionAsync, which may be the fallback "No address found".
	 */
	public String currentLocation;
	/**
	 * Cleared before a destination lookup starts and set when any geocoded address string arrives.
	 */
	public boolean locFound = false;
	/**
	 * Distance in meters from the latest Directions response, or the straight-line fallback; reset
	 * to 0 once a card has shown it.
	 */
	public float distanceResult;
	/**
	 * Formatted distance such as "850 m" or "1.5 km", built by the poll in setDistance and read
	 * when the card is rebuilt.
	 */
	String text;

	/**
	 * Shared across instances: true between the Directions callback and the card rebuild that
	 * consumes the distance, and it selects which half of setDistance runs.
	 */
	public static boolean isFinish = false;
	/**
	 * Latest distance request; setDistance cancels it if still running, and polls compare against
	 * it to learn whether a newer request replaced theirs.
	 */
	public static JsonConnectDistance sJsonConnectDistanceTask;
	/**
	 * A single shared instance, so each requestLocationUpdates call re-registers the same listener
	 * instead of adding another.
	 */
	private static final MyLocationListener sLocationListener = new MyLocationListener();
	
	/**
	 * Position of the last long press, read by both dialog options and by processFinish when
	 * saving the destination.
	 */
	LatLng latLngF;
	/**
	 * Tick counter shared by the provider-list wait and the distance poll; each resets it when it
	 * stops.
	 */
	int waitingTime = 0;

	/**
	 * Only stores its arguments; map setup happens later in setUpMap. The DataStatic instance is
	 * created for its constructor's effect and is not kept.
	 */
	public MapHelper(GoogleMap mMap, FragmentActivity activity,
			MainActivity mainActivity, Button mRefreshMapButton) {
		this.mainActivity = mainActivity;
		this.mMap = mMap;
		this.activity = activity;
		this.mRefreshMapButton = mRefreshMapButton;
		
		// Get static variables 
		new DataStatic(activity);
	}

	/**
	 * Get my location
	 * 
	 * @param c
	 *            - Context
	 * @return my location (Latitude and Longtitude) as {@link LatLng}
	 */
	public static LatLng getMyLocation(Context c) {
		double lat, lng;
		LatLng mLatlng = null;

		LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		// Every call registers the one GPS listener again, which replaces its earlier request. It
		// keeps StaticVar.mMyPosition and its marker current, updating at most once per second or
		// every 50 m moved. The value returned here comes only from the last known location, never
		// from this listener.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 50.0f, sLocationListener);

		// An empty Criteria with enabledOnly false lets getBestProvider pick among all providers,
		// including ones that are turned off.
		Criteria criteria = new Criteria(); 
		String provider = locationManager.getBestProvider(criteria, false);  
		Location location = locationManager.getLastKnownLocation(provider);

		// When the best provider has no cached fix, the newer of the GPS and network fixes is used
		// instead.
		if(location != null){
			lat = location.getLatitude();
			lng = location.getLongitude();
			mLatlng = new LatLng(lat, lng);
		} else {
			location = getLastBestLocation(c);
			if(location != null){
				lat = location.getLatitude();
				lng = location.getLongitude();
				mLatlng = new LatLng(lat, lng);
			}
		}
		// Null when neither lookup found any cached location, so callers must check before reading
		// latitude.
		return mLatlng;
	}

	/**
	 * Returns whichever of the last GPS and network fixes is newer. Example: a GPS time of 5000
	 * and a network time of 3000 gives 2000 > 0, so GPS is returned. A missing fix counts as time
	 * 0, and equal times return the network fix.
	 */
	private static Location getLastBestLocation(Context c) {
		LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		long GPSLocationTime = 0;
		if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

		long NetLocationTime = 0;

		if (null != locationNet) {
			NetLocationTime = locationNet.getTime();
		}

		// Only a strictly newer GPS fix wins; if GPS is missing, 0 minus the network time is not
		// positive, so the network fix (possibly null) is returned.
		if ( 0 < GPSLocationTime - NetLocationTime ) {
			return locationGPS;
		}
		else {
			return locationNet;
		}
	}

	/**
	 * Returns the live list reference, which downloadMarkers replaces rather than fills.
	 */
	public List<InfoMarker> getMarkersList() {
		return markersList;
	}

	/**
	 * Set address for all services
	 * 
	 * @param staticMarker
	 *            - {@link DbMarkerStatic}
	 * @param pointsList
	 *            - {@link Points}
	 * @param infoWindow
	 *            - {@link ViewGroup} linear layout where to set all others views
	 *            to show/hide/enable/disable them
	 */
	public void setAddress(DbMarkerStatic staticMarker, Points pointsList,
			ViewGroup infoWindow) {

		// The static marker's address is written first and the point's address second, so when
		// both are given the point's address is what shows.
		address = (TextView) infoWindow.findViewById(R.id.address_marker);

		if(staticMarker != null){
			if(staticMarker.getAddress() == null){
				address.setText("");
			}else{
				address.setText(staticMarker.getAddress());				
			}
		}
		// An empty point address clears the text instead of leaving the static marker's address in
		// place.
		if(pointsList != null){
			if(pointsList.getAddress().equals("")){
				address.setText("");				
			}else{
				address.setText(pointsList.getAddress());								
			}
		}
	}

	/**
	 * Set opening hours and name of a subscription point
	 * 
	 * @param staticMarker
	 *            - {@link DbMarkerStatic}
	 * @param InfoWindow
	 *            - {@link ViewGroup} linear layout where to set all others views
	 *            to show/hide/enable/disable them
	 */
	public void setOpenHours(DbMarkerStatic staticMarker,
			ViewGroup InfoWindow) {

		// Expects a non-null static marker: it writes its three opening-hours strings and shows
		// the point name in the address_top view.
		openHoursWeek = (TextView) InfoWindow
				.findViewById(R.id.txt_openWeek);
		openHoursSat = (TextView) InfoWindow
				.findViewById(R.id.txt_openSat);
		openHoursSun = (TextView) InfoWindow
				.findViewById(R.id.txt_openSun);

		addressTop = (TextView) InfoWindow.findViewById(R.id.address_top);

		openHoursWeek.setText(staticMarker.getOpenHoursWeek());
		openHoursSat.setText(staticMarker.getOpenHoursSat());
		openHoursSun.setText(staticMarker.getOpenHoursSun());
		addressTop.setText(staticMarker.getPointName());
	}

	/**
	 * Set number of available bikes and available slots
	 * 
	 * @param pointsList
	 *            - {@link Points}
	 * @param InfoWindow
	 *            - {@link ViewGroup} linear layout where to set all others views
	 *            to show/hide/enable/disable them
	 */
	public void setBiciLiberi(Points pointsList, ViewGroup InfoWindow) {

		// Fills the format strings desc_bicicletta and desc_slot_liberi with the point's bike and
		// free-slot counts.
		bici = (TextView) InfoWindow.findViewById(R.id.text_bici_number);
		bici.setText(activity.getString(R.string.desc_bicicletta,
				pointsList.getBikes()));

		liberi = (TextView) InfoWindow.findViewById(R.id.text_liberi_number);
		liberi.setText(activity.getString(R.string.desc_slot_liberi,
				pointsList.getFreeSlots()));
	}

	/**
	 * Set fuel level of a car
	 * 
	 * @param pointsList
	 *            - {@link Points}
	 * @param InfoWindow
	 *            - {@link ViewGroup} linear layout where to set all others views
	 *            to show/hide/enable/disable them
	 */
	public void setFuel(Points pointsList, ViewGroup InfoWindow) {

		// The progress bar always receives the raw fuel value; only the text hides it. Example:
		// fuel 42 gives "42%", while 0 or less gives an empty label.
		pb = (VerticalProgressBar) InfoWindow
				.findViewById(R.id.progressBarFuel);
		pb.setCurrentValue(new Percent(pointsList.getFuel()));

		fuel = (TextView) InfoWindow.findViewById(R.id.text_fuel);
		if(pointsList.getFuel() > 0){
			fuel.setText(pointsList.getFuel()+ "%");
		}else{
			fuel.setText("");
		}
	}

	/**
	 * Set interior and exterior smiles.
	 * 
	 * @param pointsList
	 *            - {@link Points}
	 * @param InfoWindow
	 *            - {@link ViewGroup} linear layout where to set all others views
	 *            to show/hide/enable/disable them
	 */
	public void setSmiles(Points pointsList, ViewGroup InfoWindow) {

		// Picks a face icon from the first letter of the interior and exterior ratings: G good, N
		// neutral, B bad, anything else unknown.
		mInterior = (ImageView) InfoWindow.findViewById(R.id.icon_interior);
		try{
			switch(pointsList.getInterior().charAt(0)){
			case 'G':
				mInterior.setImageResource(R.drawable.good);
				break; 
			case 'N':
				mInterior.setImageResource(R.drawable.neutral);
				break;
			case 'B':
				mInterior.setImageResource(R.drawable.bad);
				break;
			default:
				mInterior.setImageResource(R.drawable.unknown);
				break;
			}
		}catch(Exception e){
			// A null rating or an empty string (charAt(0) throws) ends up here and shows the
			// unknown icon.
			mInterior.setImageResource(R.drawable.unknown);
		}

		// Same mapping as the interior rating, applied to the exterior icon.
		mExterior = (ImageView) InfoWindow.findViewById(R.id.icon_exterior);
		try{
			switch(pointsList.getExterior().charAt(0)){
			case 'G':
				mExterior.setImageResource(R.drawable.good);
				break; 
			case 'N':
				mExterior.setImageResource(R.drawable.neutral);
				break;
			case 'B':
				mExterior.setImageResource(R.drawable.bad);
				break;
			default:
				mExterior.setImageResource(R.drawable.unknown);
				break;
			}
		}catch(Exception e){
			mExterior.setImageResource(R.drawable.unknown);
		}
	}

	/**
	 * Get marker for selected cluster item
	 * 
	 * @param clusterItem
	 *            - {@link InfoMarker}
	 * @return Real Marker - {@link Marker}
	 */
	public Marker getRealMarker(InfoMarker clusterItem) {
		// mInfoMarkerRenderer is created in setUpClusterer, so this method and getRealInfoMarker only
		// work after setUpMap.
		return mInfoMarkerRenderer.getRealMarker(clusterItem);
	}

	/**
	 * Get cluster item for selected marker
	 * 
	 * @param marker
	 *            - {@link Marker}
	 * @return Cluster Item - {@link InfoMarker}
	 */
	public InfoMarker getRealInfoMarker(Marker marker) {
		return mInfoMarkerRenderer.getInfoMarker(marker);
	}

	/**
	 * Set up map - clustering, info window with all information about the
	 * selected marker, dialog on long click and icons of other cities
	 * 
	 * @return a google map {@link GoogleMap}
	 */
	public GoogleMap setUpMap() {

		// The adapter and long-click listener are registered only when a map was supplied; the
		// city icons are drawn after this block either way.
		if (mMap != null) {
			setUpClusterer();

			// getInfoWindow returns the whole custom card, so the map never draws its default
			// frame around it.
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				/**
				 * (non-Javadoc) If return null, the default frame will be use
				 * by the google packages, else it will load your custom layout
				 */
				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}

				@Override
				public View getInfoWindow(Marker marker) {

					// The selected point is read from MapElementsHelper, not from the marker
					// passed in; the marker supplies only the title and position.
					DbMarkerStatic DbMarker = null;
					Points point = null;
					int providerID = 0;

					// The selected point is either a static marker or a dynamic point
					try {
						// A null selected point passes this cast, which leaves both references
						// null and leads to the branch that hides the window.
						DbMarker = (DbMarkerStatic) MapElementsHelper.getSelectedPoint();
					} catch (ClassCastException e1) {
						point = (Points) MapElementsHelper.getSelectedPoint();
					}

					// The provider ID from whichever object was found drives both the layout
					// choice and the remainder tests below.
					if (DbMarker != null) {
						providerID = DbMarker.getProviderID();
					} else if (point != null) {
						providerID = point.getProviderID();
					}

					// With no selected point, the else branch below hides the window and clears
					// the marker's title and snippet.
					if (point != null || DbMarker != null) {

						if (marker != null && marker.getTitle() != null) {
							// The branches below are independent ifs, not an else chain: the
							// provider-ID checks come first, then every title test, and any later
							// match replaces the card an earlier one inflated.
							mMarker = marker;

							// True for layouts holding only a book action; such cards keep their
							// book text on narrow screens.
							boolean isLayoutWithOnlyIconBook = false;

							//if wifi
							if (providerID == 1) {
								// The provider-ID layouts here do not depend on the marker title,
								// but a later title branch can still replace them.
								infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_wifi, null);
								MapHelper.this.setDistance(mMarker, infoWindow);
								MapHelper.this.setAddress(DbMarker, point, infoWindow);
							}

							//if charging
							if (providerID == 1301) {
								infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_recharge, null);
								MapHelper.this.setDistance(mMarker, infoWindow);
								MapHelper.this.setAddress(DbMarker, point, infoWindow);
							}

							/***** Car Sharing with only 'book' button **********/
							if (marker.getTitle().equals(DataStatic.Zego)) {
								infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info2, null);
								mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
								mIconLabel.setImageResource(R.drawable.icon_zego);

								isLayoutWithOnlyIconBook = true;
							}

							if (marker.getTitle().equals(DataStatic.Uber)) {
								infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info2, null);
								mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
								mIconLabel.setImageResource(R.drawable.icon_uber);
								MapHelper.this.setAddress(DbMarker, point, infoWindow);
								MapHelper.this.setDistance(mMarker, infoWindow);

								isLayoutWithOnlyIconBook = true;
							}

							if (marker.getTitle().equals(DataStatic.AppTaxi)) {

								infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info2, null);
								mIconLabel = (ImageView) infoWindow
										.findViewById(R.id.icon_label);
								mIconLabel
								.setImageResource(R.drawable.icon_apptaxi);
								MapHelper.this.setAddress(DbMarker, point,
										infoWindow);
								MapHelper.this.setDistance(mMarker, infoWindow);

								isLayoutWithOnlyIconBook = true;
							}

							if (marker.getTitle().equals(DataStatic.DriveNow)) {

								//gas stations
								if (providerID % 100 == 1 || providerID % 100 == 3 || providerID % 100 == 4) {
									// The last two digits of the provider ID select the card.
									// Example: ID 1301 gives 1301 % 100 = 1 (the gas-station
									// card), 1302 gives 2 (opening hours), and 1305 gives 5 (the
									// full car card).
									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_gas_stations, null);
									mIconLabel = (ImageView) infoWindow .findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									mIconLabel
									.setImageResource(R.drawable.icon_drivenow);
									MapHelper.this.setAddress(DbMarker, point,infoWindow);

									addressTop = (TextView) infoWindow.findViewById(R.id.button_confirm);
									// Reads DbMarker, so this card expects the selected point to
									// be a static marker; the point name goes into the
									// button_confirm view.
									addressTop.setText(DbMarker.getPointName());
								}else if (providerID % 100 == 2) {
									//subscription points

									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_subscription_points, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									mIconLabel.setImageResource(R.drawable.icon_drivenow);
									MapHelper.this.setOpenHours(DbMarker, infoWindow);
									MapHelper.this.setDistance(mMarker, infoWindow);

								}else {

									// The full car card needs a dynamic point, since setFuel and
									// setSmiles read it directly.
									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									mIconLabel.setImageResource(R.drawable.icon_drivenow);
									MapHelper.this.setDistance(mMarker, infoWindow);

									MapHelper.this.setAddress(DbMarker, point, infoWindow);
									MapHelper.this.setFuel(point, infoWindow);
									MapHelper.this.setSmiles(point, infoWindow);

									isLayoutWithOnlyIconBook = true;
								}
							}

							if (marker.getTitle().equals(DataStatic.Enjoy)) {

								//gas stations
								if (providerID % 100 == 1 || providerID % 100 == 3) {
									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_gas_stations, null);
									mIconLabel = (ImageView) infoWindow .findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									mIconLabel.setImageResource(R.drawable.icon_enjoy);
									MapHelper.this.setAddress(DbMarker, point,infoWindow);

									addressTop = (TextView) infoWindow.findViewById(R.id.button_confirm);
									addressTop.setText(DbMarker.getPointName());
								}else if (providerID % 100 == 2) {
									//subscription points

									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_subscription_points, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									mIconLabel.setImageResource(R.drawable.icon_enjoy);
									MapHelper.this.setOpenHours(DbMarker, infoWindow);
									MapHelper.this.setDistance(mMarker, infoWindow);

								}else {

									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info4, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									mIconLabel.setImageResource(R.drawable.icon_enjoy);
									MapHelper.this.setDistance(mMarker, infoWindow);

									MapHelper.this.setAddress(DbMarker, point, infoWindow);
									MapHelper.this.setFuel(point, infoWindow);

									isLayoutWithOnlyIconBook = true;
								}
							}

							/*** Bikes ********/

							if (marker.getTitle().equals(DataStatic.Bikemi)
									|| marker.getTitle()
									.equals(DataStatic.RomaBikesharing)
									|| marker.getTitle()
									.equals(DataStatic.TorinoBike)) {

								//subscription points
								if (providerID % 100 == 2) {

									// For the listed bike titles, remainder 2 shows opening hours
									// and any other value shows bike and free-slot counts on
									// marker_info3.
									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_subscription_points, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									if (marker.getTitle().equals(DataStatic.Bikemi))
										mIconLabel.setImageResource(R.drawable.icon_bikemi);
									else if (marker.getTitle().equals(
											DataStatic.TorinoBike))
										mIconLabel
										.setImageResource(R.drawable.icon_torinobike);
									else
										mIconLabel.setImageResource(R.drawable.icon_romabike);
									MapHelper.this.setOpenHours(DbMarker, infoWindow);
									MapHelper.this.setAddress(DbMarker, point, infoWindow);

								} else {
									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info3, null);
									mIconLabel = (ImageView) infoWindow .findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									if (marker.getTitle().equals(DataStatic.Bikemi)) {
										mIconLabel.setImageResource(R.drawable.icon_bikemi);
										// The drawable ID is also stored as the view's tag, so
										// other code can tell which icon is shown without
										// comparing images.
										mIconLabel.setTag(R.drawable.icon_bikemi);
										MapHelper.this.setAddress(DbMarker,point, infoWindow);
										MapHelper.this.setBiciLiberi(point, infoWindow);
									} else if (marker.getTitle().equals(DataStatic.RomaBikesharing)) {
										mIconLabel .setImageResource(R.drawable.icon_romabike);
										mIconLabel.setTag(R.drawable.icon_romabike);
										mIconBike = (ImageView) infoWindow.findViewById(R.id.icon_bike1);
										// This title swaps the bike icon on marker_info3 for its
										// own drawable; the first title leaves the layout's
										// default icon.
										mIconBike.setImageResource(R.drawable.bike_on_roma);
										mIconBike.setTag(R.drawable.bike_on_roma);
										MapHelper.this.setAddress(DbMarker, point, infoWindow);
										MapHelper.this.setBiciLiberi(point, infoWindow);
									} else if (marker.getTitle().equals( DataStatic.TorinoBike)) {
										mIconLabel .setImageResource(R.drawable.icon_torinobike);
										mIconLabel.setTag(R.drawable.icon_torinobike);
										mIconBike = (ImageView) infoWindow.findViewById(R.id.icon_bike1);
										mIconBike.setImageResource(R.drawable.bike1);
										mIconBike.setTag(R.drawable.bike1);
										MapHelper.this.setAddress(DbMarker, point, infoWindow);
										MapHelper.this.setBiciLiberi(point, infoWindow);
									}
								}
							}

							/***** Car Sharing which type of service like gas stations *********/
							if (marker.getTitle().equals(DataStatic.Car2Go)
									|| marker.getTitle().equals(DataStatic.Twist)
									|| marker.getTitle().equals(DataStatic.Sharengo)){

								//gas stations
								if (providerID % 100 == 1) {
									// For this title group only remainder 1 selects the
									// gas-station card, unlike the group above that also accepts 3
									// and 4.
									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_gas_stations, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									if (marker.getTitle().equals(DataStatic.Car2Go))
										mIconLabel.setImageResource(R.drawable.icon_car2go);
									else if (marker.getTitle().equals(
											DataStatic.Sharengo))
										mIconLabel.setImageResource(R.drawable.icon_sharengo);
									else mIconLabel.setImageResource(R.drawable.icon_twist);
									MapHelper.this.setAddress(DbMarker, point, infoWindow);

									addressTop = (TextView) infoWindow.findViewById(R.id.button_confirm);
									addressTop.setText(DbMarker.getPointName());

								}else if (providerID % 100 == 2) {
									//subscription points

									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_subscription_points, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									if (marker.getTitle().equals(DataStatic.Car2Go))
										mIconLabel.setImageResource(R.drawable.icon_car2go);
									else if (marker.getTitle().equals(
											DataStatic.Sharengo))
										mIconLabel.setImageResource(R.drawable.icon_sharengo);
									else
										mIconLabel.setImageResource(R.drawable.icon_twist);																	
									MapHelper.this.setOpenHours(DbMarker, infoWindow);
									MapHelper.this.setAddress(DbMarker, point, infoWindow);

								}else {

									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									if (marker.getTitle().equals(DataStatic.Car2Go))
										mIconLabel.setImageResource(R.drawable.icon_car2go);
									else if (marker.getTitle().equals(DataStatic.Sharengo))
										mIconLabel.setImageResource(R.drawable.icon_sharengo);
									else
										mIconLabel.setImageResource(R.drawable.icon_twist);
									MapHelper.this.setFuel(point, infoWindow);
									MapHelper.this.setAddress(DbMarker, point, infoWindow);
									MapHelper.this.setSmiles(point, infoWindow);
								}

							}

							/*** Car Sharing ********/

							if (marker.getTitle().equals(DataStatic.Guidami)
									|| marker.getTitle().equals(
											DataStatic.EQSharing)
											|| marker.getTitle().equals(DataStatic.Evai)
											|| marker.getTitle().equals( DataStatic.RomaCarsharing)
											|| marker.getTitle().equals(DataStatic.GiraciCarsharing)
											|| marker.getTitle().equals(
													DataStatic.TorinoCar)) {

								//subscription points
								if (providerID % 100 == 2) {

									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info_subscription_points, null);
									mIconLabel = (ImageView) infoWindow.findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									if (marker.getTitle().equals(
											DataStatic.Guidami))
										mIconLabel.setImageResource(R.drawable.icon_guidami);
									if (marker.getTitle().equals(
											DataStatic.EQSharing))
										mIconLabel.setImageResource(R.drawable.icon_eq);
									if (marker.getTitle().equals(DataStatic.Evai))
										mIconLabel.setImageResource(R.drawable.icon_evai);
									if (marker.getTitle().equals( DataStatic.RomaCarsharing))
										mIconLabel.setImageResource(R.drawable.icon_roma);
									if (marker.getTitle().equals(
											DataStatic.GiraciCarsharing))
										mIconLabel.setImageResource(R.drawable.icon_giraci);
									if (marker.getTitle().equals(
											DataStatic.TorinoCar))
										mIconLabel.setImageResource(R.drawable.icon_torinocar);
									MapHelper.this.setOpenHours(DbMarker, infoWindow);
									MapHelper.this.setAddress(DbMarker, point, infoWindow);

								} else {	
									// Non-subscription cards for this group use marker_info2 and
									// count as book-only layouts.
									infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.marker_info2, null);
									mIconLabel = (ImageView) infoWindow .findViewById(R.id.icon_label);
									MapHelper.this.setDistance(mMarker, infoWindow);

									MapHelper.this.setAddress(DbMarker, point,
											infoWindow);

									if (marker.getTitle().equals(
											DataStatic.Guidami))
										mIconLabel.setImageResource(R.drawable.icon_guidami);
									if (marker.getTitle().equals(
											DataStatic.EQSharing))
										mIconLabel.setImageResource(R.drawable.icon_eq);
									if (marker.getTitle().equals(DataStatic.Evai))
										mIconLabel.setImageResource(R.drawable.icon_evai);
									if (marker.getTitle().equals( DataStatic.RomaCarsharing))
										mIconLabel.setImageResource(R.drawable.icon_roma);
									if (marker.getTitle().equals(
											DataStatic.GiraciCarsharing))
										mIconLabel.setImageResource(R.drawable.icon_giraci);
									if (marker.getTitle().equals(DataStatic.TorinoCar))
										mIconLabel.setImageResource(R.drawable.icon_torinocar);
									isLayoutWithOnlyIconBook = true;
								}
							}

							// While a car booking is active, the book label reads "INFO"; the try
							// block covers layouts without a book_text view, where the lookup
							// returns null.
							if (StaticVar.isCarBooking) {
								try{
									((TextView) infoWindow.findViewById(R.id.book_text)).setText("INFO");
								}catch(Exception e){}
							}

							//Is width screen less than 550px and we can't have info icon and book icon together
							if (MainActivity.DISPLAY_WIDTH < DISPLAY_MAX_WIDTH
									&& !isLayoutWithOnlyIconBook) {
								//we show only info icon
								try{
									((TextView) infoWindow.findViewById(R.id.book_text)).setVisibility(View.GONE);
								}catch(Exception e){}
							}

							//return the card
							return infoWindow;
						} else {
							// Reached when the marker or its title is null; returning null here
							// gives the default info window.
							return null;
						}
					}else {
						//cancel current card
						marker.hideInfoWindow();
						//cancel all parameters from current marker
						marker.setSnippet(null);
						// With the title cleared, later calls for this marker skip the card until
						// a title is set again.
						marker.setTitle(null);
						return null;
					}
				}
			});

			// A long press stores the pressed position and shows a two-option dialog; each option
			// acts on latLngF and then dismisses the dialog.
			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

				@Override
				public void onMapLongClick(final LatLng latlng) {

					latLngF = latlng;

					dialog = new Dialog(activity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_long_click);

					LinearLayout radarLinear = (LinearLayout) dialog
							.findViewById(R.id.linear_long_click_set_radar);
					LinearLayout destinationLinear = (LinearLayout) dialog
							.findViewById(R.id.linear_long_click_set_destination);

					radarLinear.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The radar screen receives the pressed coordinates as the "lat" and
							// "lng" double extras.
							Intent iNotify = new Intent(activity,
									NotifyActivity.class);
							iNotify.putExtra("lat", latLngF.latitude);
							iNotify.putExtra("lng", latLngF.longitude);
							activity.startActivity(iNotify);

							Map<String, String> values = new HashMap<String, String>();
							values.put("Source", "Map");
							// Records the radar opening as a Localytics event with the source set
							// to the map.
							Localytics.tagEvent("Radar Opened", values);
							
							dialog.dismiss();
						}
					});

					destinationLinear.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Clears any drawn route and the old destination marker before a new
							// destination is geocoded.
							MapElementsHelper.removePolyline(AsyncMap.getPolyline());

							if (StaticVar.sCostAndTimeLayout != null) {
								StaticVar.sCostAndTimeLayout
								.setVisibility(View.INVISIBLE);

								// When the cost and time panel is hidden, the map padding around
								// the refresh button is recomputed.
								SizeUtils.setPadding(mMap, mRefreshMapButton);
							}

							if (StaticVar.sDestinyMarker != null)
								StaticVar.sDestinyMarker.remove();

							mPrefs = activity.getSharedPreferences("SyriNex",
									Context.MODE_PRIVATE);
							mEditor = mPrefs.edit();
							// This flag is only staged in the editor; it is written when
							// processFinish commits after the geocoder answers.
							mEditor.putBoolean("isDestinationEnabled", true);

							Location l = new Location("desLoc");
							l.setLatitude(latLngF.latitude);
							l.setLongitude(latLngF.longitude);
							// Resetting locFound and raising destination before starting the
							// lookup lets processFinish know this address is the destination.
							locFound = false;
							destination = true;
							// A null locale makes GetMyPositionAsync use the default Geocoder; the
							// answer arrives in processFinish(Object).
							MapHelper.this.getCurrentLocation(null, l);

							// Calling showInfoWindow on the open window makes the map rebuild the
							// card, so it reflects the new destination.
							if(mainActivity.mLastSelectedMarker != null)
								if(mainActivity.mLastSelectedMarker.getMarker() != null)
									if(mainActivity.mLastSelectedMarker.getMarker().isInfoWindowShown())
										mainActivity.mLastSelectedMarker.getMarker().showInfoWindow();
							
							Map<String, String> values = new HashMap<String, String>();
							values.put("Source", "Map");
							Localytics.tagEvent("Set Destination", values);
							
							dialog.dismiss();
						}
					});

					dialog.show();
				}
			});
		}

		drawIconsInOtherCities();
		return mMap;
	}

	/**
	 * Draw city icons on the other cities, depending on the selected city
	 */

	private void drawIconsInOtherCities() {
		// Default city 100 applies when no cityID is saved; a value matching no case adds no
		// icons.
		SharedPreferences prefs = activity.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		int cityID = prefs.getInt("cityID", 100);

		switch (cityID) {

		case 100:
			// Anchor (1,1) places the icon's bottom-right corner on the city coordinate, and each
			// case lists the cities other than the selected one.
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position( DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 200:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 400:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 500:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 600:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 700:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 800:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 900:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 1000:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 1100:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 1200:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.StoccardaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;

		case 1300:
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.TorinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.RomaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FirenzeLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MilanoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.BerlinoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.MonacoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ColoniaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.DusseldorfLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.AmburgoLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.FrancoforteLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			mMap.addMarker(new MarkerOptions().anchor(1.0f, 1.0f).position(DCities.ViennaLat).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_city)));
			break;
		}
	}

	/**
	 * Rebuilds the cluster manager and renderer, and makes the manager handle camera changes,
	 * marker clicks and info window clicks. Because getRealMarker and getRealInfoMarker use this
	 * renderer, they only work after this runs. It then starts the provider fetch and the wait
	 * that leads to the marker download.
	 */
	public void setUpClusterer() {

		mClusterManager = new ClusterManager<InfoMarker>(activity.getBaseContext(), mMap);
		mInfoMarkerRenderer = new InfoMarkerRenderer(activity, mMap, mClusterManager);
		mClusterManager.setRenderer(mInfoMarkerRenderer);
		mMap.setOnCameraChangeListener(mClusterManager);
		mMap.setOnMarkerClickListener(mClusterManager);
		mMap.setOnInfoWindowClickListener(mClusterManager);

		// setUpProvidersMarkers is started first; waitForListOfProviders then polls
		// isProcessFinish on the same instance.
		final MarkerProvider markerProvider = new MarkerProvider(activity, mMap);

		markerProvider.setUpProvidersMarkers();
		waitForListOfProviders(markerProvider);
	}

	/**
	 * Starts the asynchronous download with this helper as the callback and polls every 100 ms
	 * until processFinish(Boolean) sets isMarkersDownload. This poll has no tick limit.
	 */
	private void downloadMarkers() {

		downloadMarker = new DownloadMarker(activity, mClusterManager);
		downloadMarker.new AsyncDownloadMarkers(lPointsProviders, this).execute();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (!isMarkersDownload) {
					handler.postDelayed(this, 100);
				} else {
					// Completion is flagged before the static markers are set and the list and
					// cluster manager are copied from DownloadMarker.
					isDownloadMarkersComplete = true;

					handler.removeCallbacks(this);
					downloadMarker.selectCityAndSetStaticMarkers();

					// Takes DownloadMarker's list and cluster manager, replacing the ones built in
					// setUpClusterer.
					markersList = downloadMarker.getMarkersList();
					mClusterManager = downloadMarker.getmClusterManager();

				}
			}
		}, 0);
	}

	/**
	 * Wait for the list of providers from the API, then download the markers
	 * 
	 * @param markerProvider
	 */
	private void waitForListOfProviders(final MarkerProvider markerProvider) {

		// Polls every 100 ms in two stages: first until the "firstStatic" preference turns false,
		// which has no limit, then until the provider process finishes.
		mPrefs = activity.getSharedPreferences("SyriNex",
				Context.MODE_PRIVATE);
		final Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
			@Override 
			public void run() { 

				if (mPrefs.getBoolean("firstStatic", true)) {
					handler.postDelayed(this, 100);
				}
				else {
					if (!markerProvider.isProcessFinish()) {

						// The second stage stops after 251 ticks, about 25 seconds; it then flags
						// an error and completion without downloading markers.
						if(++waitingTime > 250){
							handler.removeCallbacks(this);
							waitingTime = 0;
							error = true;
							isDownloadMarkersComplete = true;
						}else{
							mPrefs = activity.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
							handler.postDelayed(this, 100);
						}
					} else {

						mPrefs = activity.getSharedPreferences("SyriNex",
								Context.MODE_PRIVATE);
						error = false;
						lPointsProviders = markerProvider.getPointsProviders();

						// A booking screen passes "bookingCar" and the booked "point" in the
						// intent.
						boolean isCarBooking = activity.getIntent().getBooleanExtra("bookingCar", false);
                        
						if (isCarBooking) {
							
							Points point = (Points) activity
									.getIntent().getSerializableExtra("point");
							// Every provider point whose plates match the point passed in the intent
							// is removed before the markers are downloaded. Removing through the
							// iterator avoids a ConcurrentModificationException.
							if (point != null) { 
								Iterator<Points> iter = lPointsProviders.listIterator();
								while (iter.hasNext()) {
									Points listPoint = iter.next();
									if (point.getPlates().equals(listPoint.getPlates())) {
										iter.remove();
									}
								}     
								// After removal, the remaining points are renumbered from 2000;
								// for example, three remaining points get IDs 2000, 2001 and 2002.
								for (int k = 0; k < lPointsProviders.size(); k++)
									lPointsProviders.get(k).setId(k + 2000);
							}
						}

						// The counter is reset so the distance poll starts from zero.
						handler.removeCallbacks(this);
						waitingTime = 0;
						downloadMarkers();
					}
				}
			} 
		}, 0);
	}

	/**
	 * Null until the provider list has arrived.
	 */
	public List<Points> getPoints(){
		return lPointsProviders;	
	}

	public ClusterManager<InfoMarker> getClusterManager() {
		return mClusterManager;
	}

	/**
	 * Returns the cached static markers when the list is non-empty; otherwise it fetches them from
	 * DownloadMarker, caches them and logs the size.
	 */
	public List<DbMarkerStatic> getlPointsProvidersStaticDB() {

		if (lPointsProvidersStaticDB != null && lPointsProvidersStaticDB.size() != 0) {
			return lPointsProvidersStaticDB;
		}else {
			Log.e("STATIC", "NULL");
			lPointsProvidersStaticDB = downloadMarker
					.getlPointsProvidersStaticDB();
			Log.e("STATIC", " " + lPointsProvidersStaticDB.size());
			return downloadMarker
					.getlPointsProvidersStaticDB();
		}
	}

	/************ Address of a location **********/

	private class GetMyPositionAsync extends AsyncTask<Void, Void, String> {

		/**
		 * The location is geocoded on a background thread; onPostExecute hands the text to the
		 * delegate's processFinish(Object).
		 */
		private final Location location;
		private AsyncResponse delegate;
		private final Locale locale;

		public GetMyPositionAsync(Locale locale, Location loc,
				AsyncResponse delegate) {
			this.locale = locale;
			this.location = loc;
			this.delegate = delegate;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// Every failure path, including a result with no locality, yields the same "No address
			// found" text, which callers store like a real address.
			String address = "No address found";
			List<Address> list = null;		

			try {
				Geocoder geocoder;
				if (locale != null)
					geocoder = new Geocoder(activity, locale);
				else				
					geocoder = new Geocoder(activity);

				// Only one result is requested, and only the first address is read.
				list = geocoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);

			} catch (IOException e) {
				e.printStackTrace();
				return "No address found";
			} catch (IllegalArgumentException x) {
				x.printStackTrace();
				return "No address found";
			}
			if (list != null && list.size() > 0) {
				Address ad = list.get(0);
				if (ad.getLocality() == null)
					address = "No address found";
				else
					address = ad.getLocality() + ", " + ad.getAddressLine(0);
			}
			return address;
		}

		/**
		 * The delegate must also implement AsyncSimpleResponse, because the result is passed
		 * through that cast.
		 */
		@Override
		protected void onPostExecute(String result) {

			((AsyncSimpleResponse) delegate).processFinish(result);

			super.onPostExecute(result);
		}
	}

	/**
	 * Only the first location argument is used; calling it with none throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void getCurrentLocation(Locale locale, Location... params) {
		new GetMyPositionAsync(locale, params[0], MapHelper.this).execute();
	}

	/**
	 * The download task reports completion with a Boolean, whatever its value, and the geocoder
	 * reports with a String; the two are told apart by type.
	 */
	@Override
	public void processFinish(Object output) {
		if(output instanceof Boolean){
			isMarkersDownload = true;
			// Re-clustering makes the newly added items appear on the map.
			mClusterManager.cluster();

		}
		if(output instanceof String){
			this.currentLocation = (String) output;
			locFound = true;
			if (destination == true) {
				// Saves the address and the pressed coordinates (as floats), together with the
				// flag staged on the destination click, in a single commit.
				mEditor.putString("destinyAdress", this.currentLocation);
				mEditor.putFloat("destinyLatitude", (float) latLngF.latitude);
				mEditor.putFloat("destinyLongtitude", (float) latLngF.longitude);
				mEditor.commit();
				
				// The main screen is refreshed only after the commit, so it reads the saved
				// destination.
				mainActivity.refreshDestinationOptions(activity);
				
				// Check if user want to set his cost options
				if (mPrefs.getBoolean("anotherCost", false)) {
					Intent iCost = new Intent(activity, TimeDistanceActivity.class);
					activity.startActivity(iCost);
				}
				destination = false;
			}
		}
	}

	/**
	 * Receives the raw Directions JSON and the marker it was requested for, and sets
	 * distanceResult from it.
	 */
	@Override
	public void processFinish(Object output, Object clickedMarker) {
		Gson gson = new Gson();
		String resp = (String) output;
		Marker marker = (Marker) clickedMarker;
		LatLng latlng = marker.getPosition();

		Legs l = null;
		try {
			final DistanceMarkers distanceMarkers = gson.fromJson(resp,
					DistanceMarkers.class);

			// The first leg of the first route gives the distance. A null response (Gson returns
			// null), an empty route array or malformed JSON throws here and leaves l null.
			l = distanceMarkers.getRoutes()[0].getLegs()[0];

		} catch (final Exception e) {
			// no route in the response, fall back to the straight-line distance
		}

		if(l != null){
			distanceResult = l.getDistance().getValue();
		}else {
			final float[] results = new float[1];
			// Falls back to the straight-line distance in meters from the current location to the
			// marker.
			LatLng myLoc = MapHelper.getMyLocation(activity);

			Location.distanceBetween(myLoc.latitude, myLoc.longitude,
					latlng.latitude, latlng.longitude, results);

			distanceResult = results[0];
		}

		// This static flag is what the poll in setDistance waits on.
		isFinish = true;
	}

	/**
	 * Declared for AsyncMultipleResponse; this variant does nothing.
	 */
	@Override
	public void processFinish(Object output, Object clickedMarker,
			boolean resetSnippet) {
	}

	public boolean isDownloadMarkersComplete() {
		return isDownloadMarkersComplete;
	}

	/**
	 * Reports the latest wait failure, as set by the provider-list or distance timeout.
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * Works in two passes. With isFinish false it starts a walking Directions request and a poll;
	 * once the result arrives, the poll calls showInfoWindow, which rebuilds the card and calls
	 * this again. With isFinish true it writes the stored distance into the new card and then
	 * resets the shared state.
	 */
	public void setDistance(final Marker marker, final ViewGroup infoWindow){

		// A running request from an earlier card is cancelled so its result does not land on the
		// new card.
		if (sJsonConnectDistanceTask != null
				&& sJsonConnectDistanceTask.getStatus() == AsyncTask.Status.RUNNING) {
			sJsonConnectDistanceTask.cancel(true);				
		}

		if (!isFinish) {

			LatLng myLoc = MapHelper.getMyLocation(activity);
			if (myLoc != null) {
				// mMarker is passed rather than the marker argument; getInfoWindow sets the two to
				// the same marker before calling this.
				generateDistanceLegs(myLoc, marker.getPosition(), "walking",
						mMarker);

				// This request is captured so the poll can tell whether a newer request has
				// replaced it.
				final JsonConnectDistance task = sJsonConnectDistanceTask;
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// A later card's request has replaced this one, and that card's poll
						// shows its distance.
						if (task != sJsonConnectDistanceTask) {
							waitingTime = 0;
							return;
						}
						if (!MapHelper.isFinish) {
							// Gives up after 101 ticks of 100 ms, about 10 seconds, flagging an
							// error and leaving the card without a distance.
							if(++waitingTime > 100){
								error = true;
								handler.removeCallbacks(this);
								waitingTime = 0;
							}else {
								handler.postDelayed(this, 100);
							}
						} else {

							error = false;

							handler.removeCallbacks(this);
							waitingTime = 0;
							// A zero distance leaves the card as it is, without reopening.
							if (distanceResult != 0) {
								// Example: 850.4 m becomes "850 m"; 1530 m becomes 1530/1000 =
								// 1.53, formatted with one decimal as "1.5 km" in the default
								// locale (the separator follows that locale).
								if (distanceResult < 1000)
									text = (int) distanceResult + " m";
								else
									text = String.format("%.1f", distanceResult / 1000) + " km";
								// Reopening the window makes the map call getInfoWindow again,
								// which reaches the isFinish-true branch below.
								marker.showInfoWindow();
							}
						}
					}
				}, 0);
			}

		}else{ 

			// The distance row is made visible only for a positive distance.
			LinearLayout ll = (LinearLayout) infoWindow.findViewById(R.id.distance_layout);

			if (distanceResult > 0) {
				ll.setVisibility(View.VISIBLE);
			}

			try{
				TextView distanceText = (TextView) infoWindow.findViewById(R.id.text_distance_order_list);

				// When the address view is empty, the string variant without the address is used;
				// when text is empty or null, the label is not touched.
				if (MapHelper.this.address.getText().toString().isEmpty() && text != null && !text.equals("")) {
					distanceText.setText(MapHelper.this.activity.getString(R.string.dist_from_me_without_address, text));
				}else if(text != null && !text.equals("")){
					distanceText.setText(MapHelper.this.activity.getString(R.string.dist_from_me, text));
				}
			}catch(Exception e){
				//sometimes the card is closed in the meanwhile,
				//we grant not to cause any crash
				isFinish = false;
				return;
			}
			// Resetting both values makes the next card start a fresh request instead of reusing
			// this distance.
			isFinish = false;
			distanceResult = 0;
		}		
	}

	/**
	 * Async Task called to generate Distance json
	 * @param origin
	 * @param destination
	 * @param mode
	 * @param clickedMarker
	 */
	public void generateDistanceLegs(LatLng origin, LatLng destination, String mode, Marker clickedMarker) {

		// Builds a Directions API URL from the origin and destination coordinates and the travel
		// mode, and starts the request that reports to processFinish(Object, Object).
		String sb = "";
		sb = sb + "https://maps.googleapis.com/maps/api/directions/json?origin=" + origin.latitude + "," + origin.longitude + "&destination=" + destination.latitude  + "," + destination.longitude + "&sensor=false&" + "mode=" + mode;

		// Asyncronously connect to server to fetch distance
		sJsonConnectDistanceTask = new JsonConnectDistance(sb, this, clickedMarker);
		// The new task is stored in the static field before it runs, which is what setDistance and
		// its poll compare against.
		sJsonConnectDistanceTask.execute();
	}

	/**
	 * class which makes a JSON request to a server and returns
	 * the result to the view calling this task *
	 */
	public class JsonConnectDistance extends AsyncTask<Void, Void, String> {

		/**
		 * The marker travels with the request so the callback can measure the straight-line
		 * fallback from its position.
		 */
		private String url;
		private AsyncResponse delegate;
		private Marker clickedMarker;

		public JsonConnectDistance(String url, AsyncResponse delegate, Marker clickedMarker) {
			this.url = url;
			this.delegate = delegate;
			this.clickedMarker = clickedMarker;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {

			// Performs a blocking GET on the background thread and returns the response body as a
			// string.
			HttpClient httpclient = new DefaultHttpClient();

			HttpGet request = new HttpGet(url);

			try {
				HttpResponse response = httpclient.execute(request);
				String json_response = EntityUtils.toString(response.getEntity());

				return json_response;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Protocol and I/O failures return null, and the callback turns that into the
			// straight-line fallback.
			return null;

		}

		@Override
		protected void onPostExecute(String result) {

			// Each response, including null, is saved under "jsonResponse" before the delegate is
			// called.
			SharedPreferences prefs = activity.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("jsonResponse", result);
			e.commit();

			((AsyncMultipleResponse) delegate).processFinish(result, clickedMarker);
			super.onPostExecute(result);
		}
	}

	/**
	 * Receives GPS updates registered in getMyLocation and writes them into shared StaticVar
	 * state.
	 */
	private static class MyLocationListener implements LocationListener  { 
		@Override 
		public void onLocationChanged(Location location) { 
			// Null fixes are ignored; otherwise the shared position is replaced and the
			// my-position marker, if present, is moved to it.
			if(location != null){
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				StaticVar.mMyPosition = new LatLng(lat, lng);
				
				if(StaticVar.mMyPositionMarker != null) {
					StaticVar.mMyPositionMarker.setPosition(StaticVar.mMyPosition);
				}
			}
		}

		/**
		 * Status and provider enable or disable events are ignored; only position changes are
		 * handled.
		 */
		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) { 
		}

		@Override 
		public void onProviderDisabled(String s) { 
		} 

		@Override 
		public void onProviderEnabled(String s) { 
		}
	}
}
