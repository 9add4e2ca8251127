/*
 * Fixed centre coordinates, one LatLng constant for each city id listed in the class comment. They
 * are public, static and final, so callers read them directly and cannot replace them.
 */
package com.syrinex.constans;

import com.google.android.gms.maps.model.LatLng;

/**
 * City centres. City ids (prefs "cityID"): 100 Milano, 200 Roma, 300 Rimini, 400 Firenze,
 * 500 Torino, 600 Berlin, 700 Munich, 800 Cologne, 900 Dusseldorf, 1000 Hamburg, 1100 Vienna,
 * 1200 Frankfurt, 1300 Stuttgart.
 */
public class DCities {
    /**
     * LatLng takes latitude first, then longitude, in decimal degrees with north and east
     * positive.
     */
    public static final LatLng MilanoLat = new LatLng(45.4642035, 9.189982);
    public static final LatLng RomaLat = new LatLng(41.9028, 12.4964);
    public static final LatLng RiminiLat = new LatLng(44.0678, 12.5695);
    public static final LatLng FirenzeLat = new LatLng(43.7696, 11.2558);
    public static final LatLng TorinoLat = new LatLng(45.0703, 7.6869);
    public static final LatLng BerlinoLat = new LatLng(52.5200, 13.4050);
    public static final LatLng MonacoLat = new LatLng(48.1351, 11.5820);
    public static final LatLng ColoniaLat = new LatLng(50.9375, 6.9603);
    public static final LatLng DusseldorfLat = new LatLng(51.2277, 6.7735);
    public static final LatLng AmburgoLat = new LatLng(53.5511, 9.9937);
    public static final LatLng ViennaLat = new LatLng(48.2082, 16.3738);
    public static final LatLng FrancoforteLat = new LatLng(50.1109, 8.6821);
    public static final LatLng StoccardaLat = new LatLng(48.7758, 9.1829);
}
