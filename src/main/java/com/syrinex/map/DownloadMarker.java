/*
 * Builds clustered map markers for one city from two sources: static points read from a local
 * ORMLite table filtered by city ID and an enabled flag, and live points handed in as a list. For
 * each point a switch on its provider ID picks a drawable and a display name, and a shared helper
 * turns the point's coordinates into an InfoMarker, adds it to the ClusterManager and appends it
 * to markersList. The constructor must run first, because it loads the static rows and fills the
 * name fields that every switch reads. selectCityAndSetStaticMarkers starts
 * AsyncDownloadMarkersStatic, which dispatches on the city ID and reclusters when it finishes,
 * while AsyncDownloadMarkers handles live points and reports completion to a delegate.
 */
package com.syrinex.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.syrinex.R;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.database.DatabaseHelper;
import com.syrinex.database.DatabaseManager;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpers.AsyncResponse;
import com.syrinex.helpers.AsyncSimpleResponse;
import com.syrinex.helpersJSON.Points;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both background tasks are inner classes, so they read and write this instance's lists and name
 * fields directly. markersList is only ever appended to here, so running the static task twice for
 * the same rows adds each point twice.
 */
public class DownloadMarker {

    /**
     * Used for the shared preferences, the database helper and the string resources that setNames
     * reads.
     */
    private Context c;
    /**
     * Every marker built here goes into this manager, but only AsyncDownloadMarkersStatic calls
     * cluster() afterwards, so items added by AsyncDownloadMarkers show up on the next recluster.
     */
    private ClusterManager<InfoMarker> mClusterManager;
    /**
     * Used as the loop counter in AsyncDownloadMarkers.doInBackground, so after that loop it holds
     * the number of live points processed.
     */
    private int i;
    /**
     * Display names filled from string resources by setNames and passed as marker titles; they
     * stay null until setNames runs, which is why the constructor calls it.
     */
    private String Car2Go, Enjoy, Twist, Evai, Bikemi, Guidami, EQSharing, Giraci, FirenzeCarsharing, RomaCarsharing, TorinoCar, TorinoBike, DriveNow, RomaBikesharing, RechargeStation, Sharengo, Zego, Uber, AppTaxi;
    /**
     * Collects every InfoMarker passed to the cluster manager by either helper, static and live
     * alike, in the order they were added.
     */
    private List<InfoMarker> markersList = new ArrayList<>();

    //DATABASE
    private DatabaseHelper dbHelper;
    /**
     * Supplies dbHelper; the helper must exist before chooseStaticProviders runs, so the
     * constructor creates it first.
     */
    private DatabaseManager dbManager;
    /**
     * Static rows for the current city that have isEnable set; replaced on each successful
     * chooseStaticProviders call and read by index in addItemsStaticProviders.
     */
    private List<DbMarkerStatic> lPointsProvidersStaticDB;
    /**
     * Fetched again from dbHelper on every chooseStaticProviders call.
     */
    private Dao<DbMarkerStatic, Integer> mMarkerStaticDao;

    /**
     * Live points for AsyncDownloadMarkers, assigned by that task's constructor rather than here.
     */
    private List<Points> lPointsProviders;

    /**
     * Reads the selected city from the "SyriNex" preferences, falling back to 100 (the Milan
     * branch of AsyncDownloadMarkersStatic), and loads that city's enabled static points. setNames
     * must also run here because every marker switch reads the name fields it fills.
     */
    public DownloadMarker(Context c, ClusterManager<InfoMarker> mClusterManager) {
        this.c = c;
        this.mClusterManager = mClusterManager;
        dbManager = new DatabaseManager();
        // Must come before chooseStaticProviders, which gets its DAO from this helper.
        dbHelper = dbManager.getHelper(c);
        SharedPreferences prefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
        int cityID = prefs.getInt("cityID", 100);
        chooseStaticProviders(cityID);
        setNames();
    }

    /**
     * Returns the field itself, so callers see the same list the background task iterates.
     */
    public List<DbMarkerStatic> getlPointsProvidersStaticDB() {
        return lPointsProvidersStaticDB;
    }

    /**
     * Replaces lPointsProvidersStaticDB with the rows whose cityID equals id and whose isEnable is
     * true; queryForFieldValues matches every map entry at once. For id 200 the list holds only
     * enabled rows of city 200. If the query throws, the field keeps its previous value, which is
     * null on the first call from the constructor.
     */
    public void chooseStaticProviders(int id) {
        Log.e("CHOOSE STATIC PROV", id + " ");
        try {
            mMarkerStaticDao = dbHelper.getMarkerStaticDao();
            Map<String, Object> map = new HashMap<String, Object>();
            // The map keys are matched against the DbMarkerStatic column names, so they must stay
            // in step with that class.
            map.put("cityID", id);
            map.put("isEnable", true);
            lPointsProvidersStaticDB = mMarkerStaticDao.queryForFieldValues(map);

        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Reads each name from the app resources, so titles follow the device's resource configuration
     * at the time this instance is built.
     */
    private void setNames() {
        Car2Go = c.getResources().getString(R.string.car2go_name);
        Enjoy = c.getResources().getString(R.string.eni_name);
        Twist = c.getResources().getString(R.string.twist_name);
        Evai = c.getResources().getString(R.string.e_vai_name);
        EQSharing = c.getResources().getString(R.string.eq_sharing_name);
        Sharengo = c.getResources().getString(R.string.sharengo_name);
        Guidami = c.getResources().getString(R.string.guidami_name);
        Bikemi = c.getResources().getString(R.string.bikemi_name);
        FirenzeCarsharing = c.getResources().getString(R.string.firenze_sharing_name);
        Giraci = c.getResources().getString(R.string.giraci_name);
        RomaCarsharing = c.getResources().getString(R.string.roma_sharing_name);
        RomaBikesharing = c.getResources().getString(R.string.roma_bike_sharing_name);
        TorinoBike = c.getResources().getString(R.string.torino_bike);
        TorinoCar = c.getResources().getString(R.string.torino_car);
        RechargeStation = c.getResources().getString(R.string.desc_displ_recharge_station);
        DriveNow = c.getResources().getString(R.string.drivenow_name);
        Zego = c.getResources().getString(R.string.zego_name);
        Uber = c.getResources().getString(R.string.uber_name);
        AppTaxi = c.getResources().getString(R.string.apptaxi_name);
    }

    /**
     * Starts the static marker task for the city stored in preferences, waiting first if no static
     * rows are loaded. The Log call and each execute read cityID afresh, so a preference change
     * made during the wait is the city used when the task starts.
     */
    public void selectCityAndSetStaticMarkers() {
        final SharedPreferences prefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
        Log.e("selectCityAndSetStaticMarkers", prefs.getInt("cityID", 100) + "");
        // new Handler() binds to the calling thread's Looper, so this method has to be called on a
        // thread that has one, such as the main thread.
        final Handler h = new Handler();
        // An empty list means no rows are loaded, so the task is deferred instead of running with
        // nothing to add.
        if (lPointsProvidersStaticDB.size() == 0) {
            // Poll every second until the static markers are available
            h.postDelayed(
                    new Runnable() {
                        public void run() {
                            // Reads the field on every tick, so a later chooseStaticProviders call
                            // that yields rows ends the wait.
                            if (lPointsProvidersStaticDB.size() != 0) {
                                Log.e("selectCityAndSetStaticMarkers", "CZEKAM");
                                // Drops any pending post of this runnable so the task is started
                                // just once.
                                h.removeCallbacks(this);
                                // The city ID is read at this moment, not when the wait began,
                                // which matters if the user switched city in between.
                                new AsyncDownloadMarkersStatic(prefs.getInt("cityID", 100)).execute();
                            } else {
                                // Reschedules the same check one second later; with no rows it
                                // keeps polling every second for as long as the Handler's Looper
                                // runs.
                                h.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
        } else {
            new AsyncDownloadMarkersStatic(prefs.getInt("cityID", 100)).execute();
        }
    }

    /**
     * Maps each row's provider ID to a drawable and a name for city 100 and adds one marker per
     * recognised ID; unrecognised IDs are skipped without a log. The loop index is passed as the
     * position, and addItemsStaticProviders reads coordinates from lPointsProvidersStaticDB, so
     * the list passed in must be that same list, as it is when AsyncDownloadMarkersStatic calls
     * this.
     */
    public void downloadMarkersStaticMilan(List<DbMarkerStatic> lStaticMarker) {
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 1:
                    // Provider ID 1 uses a literal title rather than a resource, so it is not
                    // translated; a row with ID 1 at index 0 becomes a marker with R.drawable.wifi
                    // titled "WiFi" at row 0's coordinates.
                    addItemsStaticProviders(R.drawable.wifi, 1, i, "WiFi");
                    break;
                case 101:
                    addItemsStaticProviders(R.drawable.car2go_gsmarker, 101, i, Car2Go);
                    break;
                case 102:
                    addItemsStaticProviders(R.drawable.car2gosp_marker, 102, i, Car2Go);
                    break;
                case 201:
                    addItemsStaticProviders(R.drawable.enjoygs_marker, 201, i, Enjoy);
                    break;
                case 202:
                    addItemsStaticProviders(R.drawable.enjoysp_marker, 202, i, Enjoy);
                    break;
                case 203:
                    addItemsStaticProviders(R.drawable.enjoyp_marker, 203, i, Enjoy);
                    break;
                case 302:
                    addItemsStaticProviders(R.drawable.guidamisp_marker, 302, i, Guidami);
                    break;
                // IDs 310 to 350 share one drawable and name, but each marker keeps its own ID, so
                // click handling can still tell them apart.
                case 310:
                    addItemsStaticProviders(R.drawable.marker_guidami, 310, i, Guidami);
                    break;
                case 320:
                    addItemsStaticProviders(R.drawable.marker_guidami, 320, i, Guidami);
                    break;
                case 330:
                    addItemsStaticProviders(R.drawable.marker_guidami, 330, i, Guidami);
                    break;
                case 340:
                    addItemsStaticProviders(R.drawable.marker_guidami, 340, i, Guidami);
                    break;
                case 350:
                    addItemsStaticProviders(R.drawable.marker_guidami, 350, i, Guidami);
                    break;
                case 401:
                    addItemsStaticProviders(R.drawable.twistgs_marker, 401, i, Twist);
                    break;
                case 402:
                    addItemsStaticProviders(R.drawable.twistsp_marker, 402, i, Twist);
                    break;
                case 502:
                    addItemsStaticProviders(R.drawable.bikemisp_marker, 502, i, Bikemi);
                    break;
                case 600:
                    addItemsStaticProviders(R.drawable.marker_evai, 600, i, Evai);
                    break;
                case 602:
                    addItemsStaticProviders(R.drawable.evaisp_marker, 602, i, Evai);
                    break;
                case 604:
                    addItemsStaticProviders(R.drawable.evaisp_marker, 604, i, Evai);
                    break;
                // 610 and 620 reuse the drawable of 600, while 602 and 604 share a different one.
                case 610:
                    addItemsStaticProviders(R.drawable.marker_evai, 610, i, Evai);
                    break;
                case 620:
                    addItemsStaticProviders(R.drawable.marker_evai, 620, i, Evai);
                    break;
                case 700:
                    addItemsStaticProviders(R.drawable.marker_eq, 700, i, EQSharing);
                    break;
                case 702:
                    addItemsStaticProviders(R.drawable.eqsp_marker, 702, i, EQSharing);
                    break;
                case 800:
                    addItemsStaticProviders(R.drawable.marker_giraci, 800, i, Giraci);
                    break;
                case 802:
                    addItemsStaticProviders(R.drawable.giracisp_marker, 802, i, Giraci);
                    break;
                // 1301 is the only entry here titled from the recharge-station description string
                // instead of a provider name.
                case 1301:
                    addItemsStaticProviders(R.drawable.recharge, 1301, i, RechargeStation);
                    break;
            }
        }
    }

    /**
     * Builds a static marker from the row at position in lPointsProvidersStaticDB, not from the
     * list the caller iterates, using the row's database ID as the marker ID and marking it static
     * and clickable. The marker is added to the cluster manager and to markersList, but no
     * recluster happens here, so the caller must trigger one.
     */
    public void addItemsStaticProviders(int marker, int provider_id, int position, String name) {
        Double geoLatS = lPointsProvidersStaticDB.get(position).getLat();
        Double geoLngS = lPointsProvidersStaticDB.get(position).getLng();
        // The coordinates are Double objects, so a row with a null latitude or longitude makes
        // this unboxing throw a NullPointerException.
        LatLng latLng = new LatLng(geoLatS, geoLngS);
        InfoMarker i = new InfoMarker(marker, latLng, name, provider_id);
        i.setId(lPointsProvidersStaticDB.get(position).getId());
        i.setStatic(true);
        i.setClickable(true);
        mClusterManager.addItem(i);
        markersList.add(i);
    }

    /**
     * Live counterpart of addItemsStaticProviders: reads the point at position from
     * lPointsProviders, flags the marker as not static and attaches the plates string the caller
     * passes, which AsyncDownloadMarkers takes from the same point.
     */
    public void addItemsProviders(int marker, int provider_id, int position, String name, String plates) {
        Double geoLat = lPointsProviders.get(position).getGeoLat();
        Double geoLng = lPointsProviders.get(position).getGeoLng();
        LatLng latLng = new LatLng(geoLat, geoLng);

        InfoMarker i = new InfoMarker(marker, latLng, name, provider_id);
        i.setId(lPointsProviders.get(position).getId());
        i.setStatic(false);
        i.setClickable(true);
        i.setPlates(plates);
        mClusterManager.addItem(i);
        markersList.add(i);
    }

    /**
     * Same mapping scheme for city 200; it shares IDs 1, 101, 102 and 201 to 203 with the city 100
     * table and adds the 900 range. Provider IDs and city IDs are separate number spaces, so
     * provider 900 here has nothing to do with city 900.
     */
    public void downloadMarkersStaticRoma(List<DbMarkerStatic> lStaticMarker) {
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 1:
                    addItemsStaticProviders(R.drawable.wifi, 1, i, "WiFi");
                    break;
                case 101:
                    addItemsStaticProviders(R.drawable.car2go_gsmarker, 101, i, Car2Go);
                    break;
                case 102:
                    addItemsStaticProviders(R.drawable.car2gosp_marker, 102, i, Car2Go);
                    break;
                case 201:
                    addItemsStaticProviders(R.drawable.enjoygs_marker, 201, i, Enjoy);
                    break;
                case 202:
                    addItemsStaticProviders(R.drawable.enjoysp_marker, 202, i, Enjoy);
                    break;
                case 203:
                    addItemsStaticProviders(R.drawable.enjoyp_marker, 203, i, Enjoy);
                    break;
                case 900:
                    // 900, 910, 920 and 930 share one drawable, while 902 and 950 each have their
                    // own.
                    addItemsStaticProviders(R.drawable.marker_roma, 900, i, RomaCarsharing);
                    break;
                case 902:
                    addItemsStaticProviders(R.drawable.romasp_marker, 902, i, RomaCarsharing);
                    break;
                case 910:
                    addItemsStaticProviders(R.drawable.marker_roma, 910, i, RomaCarsharing);
                    break;
                case 920:
                    addItemsStaticProviders(R.drawable.marker_roma, 920, i, RomaCarsharing);
                    break;
                case 930:
                    addItemsStaticProviders(R.drawable.marker_roma, 930, i, RomaCarsharing);
                    break;
                case 950:
                    addItemsStaticProviders(R.drawable.romaemarker, 950, i, RomaCarsharing);
                    break;
            }

        }
    }

    /**
     * City 300 recognises only provider 1 and the 201 to 203 range; any other ID in its rows
     * produces no marker.
     */
    public void downloadMarkersStaticRimini(List<DbMarkerStatic> lStaticMarker) {
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 1:
                    addItemsStaticProviders(R.drawable.wifi, 1, i, "WiFi");
                    break;
                case 201:
                    addItemsStaticProviders(R.drawable.enjoygs_marker, 201, i, Enjoy);
                    break;
                case 202:
                    addItemsStaticProviders(R.drawable.enjoysp_marker, 202, i, Enjoy);
                    break;
                case 203:
                    addItemsStaticProviders(R.drawable.enjoyp_marker, 203, i, Enjoy);
                    break;
            }
        }
    }

    /**
     * City 400 reuses the city 100 entries for providers 1, 101, 102, 201 to 203, 800 and 802,
     * with the same drawables.
     */
    public void downloadMarkersStaticFirenze(List<DbMarkerStatic> lStaticMarker) {
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 1:
                    addItemsStaticProviders(R.drawable.wifi, 1, i, "WiFi");
                    break;
                case 101:
                    addItemsStaticProviders(R.drawable.car2go_gsmarker, 101, i, Car2Go);
                    break;
                case 102:
                    addItemsStaticProviders(R.drawable.car2gosp_marker, 102, i, Car2Go);
                    break;
                case 201:
                    addItemsStaticProviders(R.drawable.enjoygs_marker, 201, i, Enjoy);
                    break;
                case 202:
                    addItemsStaticProviders(R.drawable.enjoysp_marker, 202, i, Enjoy);
                    break;
                case 203:
                    addItemsStaticProviders(R.drawable.enjoyp_marker, 203, i, Enjoy);
                    break;
                case 800:
                    addItemsStaticProviders(R.drawable.marker_giraci, 800, i, Giraci);
                    break;
                case 802:
                    addItemsStaticProviders(R.drawable.giracisp_marker, 802, i, Giraci);
                    break;
            }
        }
    }

    /**
     * City 500 logs the row count first, then maps provider 1 and the 1100 and 1200 ranges; 1100,
     * 1110, 1120 and 1130 share one drawable.
     */
    public void downloadMarkersStaticTorino(List<DbMarkerStatic> lStaticMarker) {
        Log.e("dlMarkersStaticTorino", "" + lStaticMarker.size());
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 1:
                    addItemsStaticProviders(R.drawable.wifi, 1, i, "WiFi");
                    break;
                case 1100:
                    addItemsStaticProviders(R.drawable.marker_torino, 1100, i, TorinoCar);
                    break;
                case 1102:
                    addItemsStaticProviders(R.drawable.torinosp_marker, 1102, i, TorinoCar);
                    break;
                case 1110:
                    addItemsStaticProviders(R.drawable.marker_torino, 1110, i, TorinoCar);
                    break;
                case 1120:
                    addItemsStaticProviders(R.drawable.marker_torino, 1120, i, TorinoCar);
                    break;
                case 1130:
                    addItemsStaticProviders(R.drawable.marker_torino, 1130, i, TorinoCar);
                    break;
                case 1202:
                    addItemsStaticProviders(R.drawable.torinobikesp_marker, 1202, i, TorinoBike);
                    break;
            }
        }
    }

    /**
     * City 600 recognises 101, 102 and 1400 to 1404 and no provider 1, so its rows with ID 1 add
     * nothing.
     */
    public void downloadMarkersStaticBerlino(List<DbMarkerStatic> lStaticMarker) {
        Log.e("dlMarkersStaticBerlino", "" + lStaticMarker.size());
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 101:
                    addItemsStaticProviders(R.drawable.car2go_gsmarker, 101, i, Car2Go);
                    break;
                case 102:
                    addItemsStaticProviders(R.drawable.car2gosp_marker, 102, i, Car2Go);
                    break;
                case 1400:
                    addItemsStaticProviders(R.drawable.marker_drivenow, 1400, i, DriveNow);
                    break;
                case 1401:
                    addItemsStaticProviders(R.drawable.drivenowgs_marker, 1401, i, DriveNow);
                    break;
                case 1402:
                    addItemsStaticProviders(R.drawable.drivenowsp_marker, 1402, i, DriveNow);
                    break;
                case 1403:
                    addItemsStaticProviders(R.drawable.drivenowp_marker, 1403, i, DriveNow);
                    break;
                case 1404:
                    addItemsStaticProviders(R.drawable.drivenowe_marker, 1404, i, DriveNow);
                    break;
            }
        }
    }

    /**
     * City 700 uses the same provider-to-drawable table as city 600; a change to one of these
     * tables has to be repeated in the others that match it.
     */
    public void downloadMarkersStaticMonaco(List<DbMarkerStatic> lStaticMarker) {
        Log.e("dlMarkersStaticMonaco", "" + lStaticMarker.size());
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 101:
                    addItemsStaticProviders(R.drawable.car2go_gsmarker, 101, i, Car2Go);
                    break;
                case 102:
                    addItemsStaticProviders(R.drawable.car2gosp_marker, 102, i, Car2Go);
                    break;
                case 1400:
                    addItemsStaticProviders(R.drawable.marker_drivenow, 1400, i, DriveNow);
                    break;
                case 1401:
                    addItemsStaticProviders(R.drawable.drivenowgs_marker, 1401, i, DriveNow);
                    break;
                case 1402:
                    addItemsStaticProviders(R.drawable.drivenowsp_marker, 1402, i, DriveNow);
                    break;
                case 1403:
                    addItemsStaticProviders(R.drawable.drivenowp_marker, 1403, i, DriveNow);
                    break;
                case 1404:
                    addItemsStaticProviders(R.drawable.drivenowe_marker, 1404, i, DriveNow);
                    break;
            }
        }
    }

    /**
     * City 800 uses the same table as cities 600 and 700.
     */
    public void downloadMarkersStaticColonia(List<DbMarkerStatic> lStaticMarker) {
        Log.e("dlMarkersStaticColonia", "" + lStaticMarker.size());
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 101:
                    addItemsStaticProviders(R.drawable.car2go_gsmarker, 101, i, Car2Go);
                    break;
                case 102:
                    addItemsStaticProviders(R.drawable.car2gosp_marker, 102, i, Car2Go);
                    break;
                case 1400:
                    addItemsStaticProviders(R.drawable.marker_drivenow, 1400, i, DriveNow);
                    break;
                case 1401:
                    addItemsStaticProviders(R.drawable.drivenowgs_marker, 1401, i, DriveNow);
                    break;
                case 1402:
                    addItemsStaticProviders(R.drawable.drivenowsp_marker, 1402, i, DriveNow);
                    break;
                case 1403:
                    addItemsStaticProviders(R.drawable.drivenowp_marker, 1403, i, DriveNow);
                    break;
                case 1404:
                    addItemsStaticProviders(R.drawable.drivenowe_marker, 1404, i, DriveNow);
                    break;
            }
        }
    }

    /**
     * City 900 uses the same table as cities 600, 700 and 800.
     */
    public void downloadMarkersStaticDusseldorf(List<DbMarkerStatic> lStaticMarker) {
        Log.e("dlMarkersStaticDusseldo", "" + lStaticMarker.size());
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 101:
                    addItemsStaticProviders(R.drawable.car2go_gsmarker, 101, i, Car2Go);
                    break;
                case 102:
                    addItemsStaticProviders(R.drawable.car2gosp_marker, 102, i, Car2Go);
                    break;
                case 1400:
                    addItemsStaticProviders(R.drawable.marker_drivenow, 1400, i, DriveNow);
                    break;
                case 1401:
                    addItemsStaticProviders(R.drawable.drivenowgs_marker, 1401, i, DriveNow);
                    break;
                case 1402:
                    addItemsStaticProviders(R.drawable.drivenowsp_marker, 1402, i, DriveNow);
                    break;
                case 1403:
                    addItemsStaticProviders(R.drawable.drivenowp_marker, 1403, i, DriveNow);
                    break;
                case 1404:
                    addItemsStaticProviders(R.drawable.drivenowe_marker, 1404, i, DriveNow);
                    break;
            }
        }
    }

    /**
     * City 1000 uses the same table as cities 600 to 900.
     */
    public void downloadMarkersStaticAmburgo(List<DbMarkerStatic> lStaticMarker) {
        Log.e("dlMarkersStaticAmburgo", "" + lStaticMarker.size());
        for (int i = 0; i < lStaticMarker.size(); i++) {
            int provider_id = lStaticMarker.get(i).getProviderID();
            switch (provider_id) {
                case 101:
                    addItemsStaticProviders(R.drawable.car2go_gsmarker, 101, i, Car2Go);
                    break;
                case 102:
                    addItemsStaticProviders(R.drawable.car2gosp_marker, 102, i, Car2Go);
                    break;
                case 1400:
                    addItemsStaticProviders(R.drawable.marker_drivenow, 1400, i, DriveNow);
                    break;
                case 1401:
                    addItemsStaticProviders(R.drawable.drivenowgs_marker, 1401, i, DriveNow);
                    break;
                case 1402:
                    addItemsStaticProviders(R.drawable.drivenowsp_marker, 1402, i, DriveNow);
                    break;
                case 1403:
                    addItemsStaticProviders(R.drawable.drivenowp_marker, 1403, i, DriveNow);
                    break;
                case 1404:
                    addItemsStaticProviders(R.drawable.drivenowe_marker, 1404, i, DriveNow);
                    break;
            }
        }
    }

    /**
     * Returns the same manager passed to the constructor, with every marker added so far.
     */
    public ClusterManager<InfoMarker> getmClusterManager() {
        return mClusterManager;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions from either task.
     */
    public List<InfoMarker> getMarkersList() {
        return markersList;
    }

    /**
     * Adds the static markers for one city off the main thread and then reclusters on it. Each
     * instance can be executed once, as with any AsyncTask, so selectCityAndSetStaticMarkers
     * creates a new one per run.
     */
    public class AsyncDownloadMarkersStatic extends AsyncTask<Void, Void, List<DbMarkerStatic>> {
        /**
         * Captured when the task is created; the task never reads the preferences itself.
         */
        int cityID;

        public AsyncDownloadMarkersStatic(int cityID) {
            this.cityID = cityID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<DbMarkerStatic> doInBackground(Void... params) {
            Log.e("AsyncDlMarkersStatic", lPointsProvidersStaticDB.size() + " ");
            switch (cityID) {
                case 100:
                    downloadMarkersStaticMilan(lPointsProvidersStaticDB);
                    break;
                case 200:
                    downloadMarkersStaticRoma(lPointsProvidersStaticDB);
                    break;
                case 300:
                    downloadMarkersStaticRimini(lPointsProvidersStaticDB);
                    break;
                case 400:
                    downloadMarkersStaticFirenze(lPointsProvidersStaticDB);
                    break;
                case 500:
                    downloadMarkersStaticTorino(lPointsProvidersStaticDB);
                    break;
                case 600:
                    downloadMarkersStaticBerlino(lPointsProvidersStaticDB);
                    break;
                case 700:
                    downloadMarkersStaticMonaco(lPointsProvidersStaticDB);
                    break;
                case 800:
                    downloadMarkersStaticColonia(lPointsProvidersStaticDB);
                    break;
                case 900:
                    downloadMarkersStaticDusseldorf(lPointsProvidersStaticDB);
                    break;
                case 1000:
                    downloadMarkersStaticAmburgo(lPointsProvidersStaticDB);
                    break;
            }
            // The list goes to onPostExecute, which does not use it beyond passing it to super.
            return lPointsProvidersStaticDB;
        }

        @Override
        protected void onPostExecute(List<DbMarkerStatic> staticMarkers) {
            // Runs on the main thread after doInBackground, so the markers added in the background
            // are laid out on the map only at this point.
            mClusterManager.cluster();
            super.onPostExecute(staticMarkers);
        }
    }

    /**
     * Adds one marker per live point off the main thread and then reports completion to the
     * delegate on the main thread.
     */
    public class AsyncDownloadMarkers extends AsyncTask<Void, Void, Void> {

        private AsyncResponse delegate;

        /**
         * Writes the outer lPointsProviders field, so creating another task replaces the list that
         * any task still running reads.
         */
        public AsyncDownloadMarkers(List<Points> lPointsProviders, AsyncResponse asyncResponse) {
            delegate = asyncResponse;
            // addItemsProviders reads this field by index, which ties the loop position below to
            // the list passed in here.
            DownloadMarker.this.lPointsProviders = lPointsProviders;
        }

        @Override
        protected void onPreExecute() {
            Log.e("ASYNCDOWNLOADMARKERS", "START!!");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.e("ASYNCDOWNLOADMARKERS", lPointsProviders.size() + " ");
            // Counts with the outer field i rather than a local, so its value is visible to the
            // enclosing instance after the loop.
            for (i = 0; i < lPointsProviders.size(); i++) {
                int provider_id = lPointsProviders.get(i).getProviderID();
                switch (provider_id) {
                    // Each recognised provider ID maps to one drawable and name; any other ID is
                    // skipped with no marker and no log.
                    case 100:
                        addItemsProviders(R.drawable.marker_car2go, 100, i, Car2Go, lPointsProviders.get(i).getPlates());
                        break;
                    case 200:
                        addItemsProviders(R.drawable.marker_enjoy, 200, i, Enjoy, lPointsProviders.get(i).getPlates());
                        break;
                    case 210:
                        addItemsProviders(R.drawable.marker_enjoy, 210, i, Enjoy, lPointsProviders.get(i).getPlates());
                        break;
                    case 220:
                        addItemsProviders(R.drawable.marker_enjoy, 220, i, Enjoy, lPointsProviders.get(i).getPlates());
                        break;
                    case 230:
                        addItemsProviders(R.drawable.marker_enjoy_mp3, 230, i, Enjoy, lPointsProviders.get(i).getPlates());
                        break;
                    case 400:
                        addItemsProviders(R.drawable.marker_twist, 400, i, Twist, lPointsProviders.get(i).getPlates());
                        break;
                    case 500:
                        addItemsProviders(R.drawable.marker_bikemi, 500, i, Bikemi, lPointsProviders.get(i).getPlates());
                        break;
                    case 1200:
                        addItemsProviders(R.drawable.marker_torinobike, 1200, i, TorinoBike, lPointsProviders.get(i).getPlates());
                        break;
                    // 1400 to 1490 in steps of 10 all share one drawable and name but keep their
                    // own ID on the marker.
                    case 1400:
                        addItemsProviders(R.drawable.marker_drivenow, 1400, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1410:
                        addItemsProviders(R.drawable.marker_drivenow, 1410, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1420:
                        addItemsProviders(R.drawable.marker_drivenow, 1420, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1430:
                        addItemsProviders(R.drawable.marker_drivenow, 1430, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1440:
                        addItemsProviders(R.drawable.marker_drivenow, 1440, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1450:
                        addItemsProviders(R.drawable.marker_drivenow, 1450, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1460:
                        addItemsProviders(R.drawable.marker_drivenow, 1460, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1470:
                        addItemsProviders(R.drawable.marker_drivenow, 1470, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1480:
                        addItemsProviders(R.drawable.marker_drivenow, 1480, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1490:
                        addItemsProviders(R.drawable.marker_drivenow, 1490, i, DriveNow, lPointsProviders.get(i).getPlates());
                        break;
                    case 1500:
                        addItemsProviders(R.drawable.marker_sharengo, 1500, i, Sharengo, lPointsProviders.get(i).getPlates());
                        break;
                    case 1800:
                        addItemsProviders(R.drawable.marker_zego, 1800, i, Zego, lPointsProviders.get(i).getPlates());
                        break;
                    case 1900:
                        addItemsProviders(R.drawable.marker_uber, 1900, i, Uber, lPointsProviders.get(i).getPlates());
                        break;
                    case 2000:
                        addItemsProviders(R.drawable.marker_apptaxi, 2000, i, AppTaxi, lPointsProviders.get(i).getPlates());
                        break;
                }
            }
            // No result is needed; completion is signalled through the delegate instead.
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The delegate is passed in as an AsyncResponse but must also be an
            // AsyncSimpleResponse, or this cast throws ClassCastException on the main thread.
            AsyncSimpleResponse asyncSimpleResponse = (AsyncSimpleResponse) delegate;
            // Always reports true, whether or not any point matched a known provider ID.
            asyncSimpleResponse.processFinish(true);
            super.onPostExecute(aVoid);
        }
    }
}
