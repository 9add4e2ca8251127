/*
 * Estimates a trip's price from a city id and a provider id. getCostsByProvider is the entry
 * point. It takes the duration and distance either from the selected route or from values saved in
 * SharedPreferences, and it also reads the current clock hour, the marker's position and an
 * optional saved destination. It stores all of these in instance fields. It then passes the
 * provider id to one city method, which hands it to a pricing method. That method takes no
 * arguments, reads the shared fields, writes its rates into costTable and returns a float. Because
 * of this shared state, every private pricing method depends on getCostsByProvider having filled
 * the fields first in the same call. City or provider ids that match no case give 0.
 */
package com.syrinex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.StaticVar;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;

public class ProvidersCost {

        /**
         * Scratch table shared by every pricing method below. Each method sets the slots it reads.
         */
        private float[] costTable = new float[8];

        /**
         * Whole hours of the trip as a running total, not reduced modulo 24. A route of 5400
         * seconds gives 1, and saved mode copies anotherTime directly. When days is 0, this is
         * below 24 in both modes.
         */
        private int hours;
        /**
         * Minutes past the last whole hour, rounded, in route mode, and always 0 in saved mode.
         * The pricers that charge hours plus remainder minutes read this instead of totalMinutes.
         */
        private int minutes;
        /**
         * Whole days, found by integer division, so 47 hours gives 1. Most pricers switch to a day
         * rate once this reaches 1.
         */
        private int days;
        /**
         * Clock hour from 0 to 23 at the moment of the estimate. Several pricers apply a night
         * rate when it is between 0 and 7 inclusive, that is, up to 07:59.
         */
        private int hour;
        /**
         * Whole kilometres, truncated rather than rounded. Pricers compare it with free allowances
         * of 50, 150 or 200.
         */
        private int kilometers;
        /**
         * Full trip length in minutes. Per-minute pricers multiply by this, while hour-bucket
         * pricers divide it by 60.
         */
        private int totalMinutes;

        /**
         * Destination coordinates are written only when isDestinationEnabled is set. Otherwise the
         * values from an earlier call on this instance, or the initial 0, stay in place. A point
         * at 0,0 lies outside every surcharge box in this class, since every box's latitude is
         * above 45.
         */
        private float destinyLat = 0;
        private float destinyLng = 0;

        /**
         * Position of the selected marker. Each pricer with airport-style surcharge boxes tests it
         * against the same boxes as the destination.
         */
        private LatLng carPosition;

        /**
         * Reassigned on every getCostsByProvider call. The Sharengo-style pricer later reads its
         * overridable rates from the same object.
         */
        private SharedPreferences prefs;

        /**
         * Fills the shared trip fields, then returns the price picked by city id and provider id.
         * Route time is treated as seconds and route distance as metres, because of the divisions
         * by 3600, 60 and 1000 below. The result is 0 for unknown ids, -1 for the two provider ids
         * whose pricers return -1, and otherwise the pricer's float.
         */
        public float getCostsByProvider(InfoMarker selectedMarker, int idCity, int idProvider,
                                        float selectedRouteTime, float selectedRouteDistance) {

                // Stays 0 when idCity matches no case.
                float providerCost = 0;

                // Opens the private "SyriNex" preferences through the static context kept in
                // StaticVar. This must happen before any pricer runs, because one of them reads
                // rates from prefs.
                prefs = StaticVar.sContext.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);

                // When anotherCost is true, the saved time and distance replace the route's time
                // and distance entirely. The route arguments are then ignored.
                if (prefs.getBoolean("anotherCost", false)) {

                        // The saved time is in hours, so days and hours come from the same value.
                        // anotherTime 30 gives days 1 and hours 30. minutes, the part past whole
                        // hours, is 0.
                        days = prefs.getInt("anotherTime", 0) / 24;
                        hours = prefs.getInt("anotherTime", 0);
                        minutes = 0;
                        // Derived from the saved hour count, so anotherTime 30 gives 1800 minutes
                        // for the per-minute pricers.
                        totalMinutes = hours * 60;
                        // Saved distance in whole kilometres, read as 0 when the key is missing.
                        kilometers = prefs.getInt("anotherKM", 0);
                } else {

                        // Example with a route time of 5400 seconds: 5400/3600 is 1.5, and 1.5/24
                        // is about 0.06, so days becomes 0.
                        days = (int) ((selectedRouteTime / 3600) / 24);
                        // The cast truncates, so 5400 seconds gives 1 hour and 7199 seconds also
                        // gives 1.
                        hours = (int) (selectedRouteTime / 3600);
                        // Rounded rather than truncated, so 5400 seconds gives 90 and 5430 seconds
                        // gives 91 (90.5 rounds up).
                        totalMinutes = Math.round(selectedRouteTime / 60);
                        // Uses only the seconds past the last full hour: 5400 % 3600 is 1800, and
                        // 1800/60 is 30 minutes.
                        minutes = Math.round(((selectedRouteTime % 3600) / 60));
                        // Metres become whole kilometres by truncation, so 12345 gives 12 and 999
                        // gives 0.
                        kilometers = (int) (selectedRouteDistance / 1000);

                }

                // The destination is optional. The keys are read exactly as spelled here, with 0
                // when missing.
                if (prefs.getBoolean("isDestinationEnabled", false)) {
                        destinyLat = prefs.getFloat("destinyLatitude", 0);
                        destinyLng = prefs.getFloat("destinyLongtitude", 0);
                }

                // Hour of day from the default Calendar, meaning the device's time zone and the
                // current time, not a trip start time.
                hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                // Read before the dispatch because the surcharge checks inside the pricers read
                // carPosition directly.
                carPosition = selectedMarker.getPosition();

                // Each city id leads to its own provider table. Ids 600 to 1300 share one table,
                // and any other id leaves the result at 0.
                switch (idCity) {
                        case 100:

                                providerCost = getMilanCost(idProvider);

                                break;
                        case 200:

                                providerCost = getRomeCost(idProvider);

                                break;
                        case 400:

                                providerCost = getFlorenceCost(idProvider);

                                break;
                        case 500:

                                providerCost = getTurinCost(idProvider);

                                break;
                        case 600:
                        case 700:
                        case 800:
                        case 900:
                        case 1000:
                        case 1100:
                        case 1200:
                        case 1300:

                                providerCost = getBerlinCost(idProvider);

                                break;
                        default:

                                //not used

                                break;
                }

                return providerCost;
        }

        /**
         * Provider table for city ids 600 to 1300. Id 100 uses the shared minute-or-hour pricer
         * with surcharge boxes. Ids 1410 to 1490 each use a per-minute pricer with a 200 km
         * allowance. Any other id returns 0.
         */
        private float getBerlinCost(int id) {

                float cost = 0;

                switch (id) {
                        case 100:

                                cost += getCar2GoCost();

                                break;
                        case 1410:

                                cost += getDriveNowMiniCost();

                                break;
                        case 1420:

                                cost += getDriveNowMiniCabrioCost();

                                break;
                        case 1430:

                                cost += getDriveNowMiniClubmanCost();

                                break;
                        case 1440:

                                cost += getDriveNowMiniCountrymanCost();

                                break;
                        case 1450:

                                cost += getDriveNowMiniNewCost();

                                break;
                        case 1460:

                                cost += getDriveNowBMW1erCost();

                                break;
                        case 1470:

                                cost += getDriveNowBMWActiveeCost();

                                break;
                        case 1480:

                                cost += getDriveNowBMWX1Cost();

                                break;
                        case 1490:

                                cost += getDriveNowBMWI3Cost();

                                break;
                        default:

                                //not used

                                break;
                }

                return cost;
        }

        /**
         * Provider table for city 500. Ids 200, 210 and 220 share one pricer. Ids 1110, 1120 and
         * 1130 use the three hour-bucket pricers with a night rate. Unmatched ids return 0.
         */
        private float getTurinCost(int id) {

                float cost = 0;

                switch (id) {
                        case 100:

                                cost += getCar2GoCost();

                                break;
                        case 200:
                        case 210:
                        case 220:

                                cost += getEnjoyCost();

                                break;
                        case 230:

                                cost += getEnjoyMP3Cost();

                                break;
                        case 1110:

                                cost += getTurinClassicCost();

                                break;
                        case 1120:

                                cost += getTurinElectricCost();

                                break;
                        case 1130:

                                cost += getTurinOneWayCost();

                                break;
                        case 1800:

                                cost += getZegoCost();

                                break;
                        default:

                                //not used

                                break;
                }

                return cost;
        }

        /**
         * Provider table for city 400. Ids 1900 and 2000 reach pricers that return -1. Unmatched
         * ids return 0.
         */
        private float getFlorenceCost(int id) {

                float cost = 0;

                switch (id) {
                        case 100:

                                cost += getCar2GoCost();

                                break;
                        case 200:
                        case 210:
                        case 220:

                                cost += getEnjoyCost();

                                break;
                        case 230:

                                cost += getEnjoyMP3Cost();

                                break;
                        case 800:

                                cost += getFirenzeCarsharingCost();

                                break;
                        case 1500:

                                cost += getSharengoCost();

                                break;
                        case 1900:

                                cost += getUberCost();

                                break;
                        case 2000:

                                cost += getAppTaxiCost();

                                break;
                        default:

                                //not used

                                break;
                }

                return cost;
        }

        /**
         * Provider table for city 200. Id 900 is priced inline, and ids 910 to 930 use the day,
         * night and distance-tier pricers. Unmatched ids return 0.
         */
        private float getRomeCost(int id) {

                float cost = 0;

                switch (id) {
                        case 100:

                                cost += getCar2GoCost();

                                break;
                        case 200:
                        case 210:
                        case 220:

                                cost += getEnjoyCost();

                                break;
                        case 230:

                                cost += getEnjoyMP3Cost();

                                break;
                        case 900:

                                // Overwrites slots 0 to 2 of the shared table: the per-km rate,
                                // the daytime hourly rate and the night hourly rate.
                                costTable[0] = 0.39f;
                                costTable[1] = 2.4f;
                                costTable[2] = 1.19f;

                                // HOUR_OF_DAY is never negative, so only the upper bound matters.
                                // Each started hour is charged as hours+1, and there is no day
                                // rate or distance tier. Example: at 03:00 with hours 1 and 20 km,
                                // the cost is 2*1.19 + 20*0.39 = 10.18.
                                if (hour >= 0 && hour <= 7) {
                                        cost += (hours+1) * costTable[2] + (kilometers * costTable[0]);
                                } else {
                                        cost += (hours+1) * costTable[1] + (kilometers * costTable[0]);
                                }

                                break;
                        case 910:

                                cost += getRomeCityCost();

                                break;
                        case 920:

                                cost += getRomeComfortCost();

                                break;
                        case 930:

                                cost += getRomeElectricCost();

                                break;
                        case 1000:

                                cost += getRomeBikeCost();

                                break;
                        case 1900:

                                cost += getUberCost();

                                break;
                        case 2000:

                                cost += getAppTaxiCost();

                                break;
                        default:

                                //not used

                                break;
                }

                return cost;
        }

        /**
         * Provider table for city 100, the largest one. Ids 600 and 610 share a pricer, and id 330
         * yields 0, the same value an unmatched id gives.
         */
        private float getMilanCost(int id) {

                float cost = 0;

                switch (id) {
                        case 100:

                                cost += getCar2GoCost();

                                break;
                        case 200:

                        case 210:
                        case 220:

                                cost += getEnjoyCost();

                                break;
                        case 230:

                                cost += getEnjoyMP3Cost();

                                break;
                        case 310:

                                cost += getGuidaMiEconomyCost();

                                break;
                        case 320:

                                cost += getGuidaMiCityCost();

                                break;
                        case 330:


                                // Adds nothing, so provider 330 always prices at 0.
                                cost += 0.00f;

                                break;
                        case 340:

                                cost += getGuidaMiPremium();

                                break;
                        case 350:

                                cost += getGuidaMiCargoCost();

                                break;
                        case 400:

                                cost += getTwistCost();

                                break;
                        case 500:

                                cost += getBikeMiCost();

                                break;
                        // Ids 600 and 610 give identical prices because both call the same method.
                        case 600:

                                cost += getEvaiCost();

                                break;
                        case 610:

                                cost += getEvaiCost();

                                break;
                        case 620:

                                cost += getEvaiElectricCost();

                                break;
                        case 700:

                                cost += getEQSharingCost();

                                break;
                        case 1500:

                                cost += getSharengoCost();

                                break;
                        case 1800:

                                cost += getZegoCost();

                                break;
                        case 1900:

                                cost += getUberCost();

                                break;
                        case 2000:

                                cost += getAppTaxiCost();

                                break;
                        default:

                                //not used

                                break;

                }

                return cost;
        }

        /**
         * Returns -1 whatever the trip fields hold, so provider id 1900 gives -1 in every city
         * table that lists it.
         */
        private float getUberCost() {
                return -1;
        }

        /**
         * Like the method above, returns -1 for every trip, here for provider id 2000.
         */
        private float getAppTaxiCost() {
                return -1;
        }

        /**
         * Price depends on distance only, with a floor of 5.00 and a cap of 50.00.
         */
        private float getZegoCost() {

                float cost = 0;

                costTable[0] = 0.95f;       // cost per km
                costTable[1] = 50.00f;      // max cost

                // The 1.2 factor is applied both in the test and in the charge. Example: 3 km
                // gives 3.42, which is below 5, so the price is 5.00. 10 km gives 11.40.
                if (costTable[0] * kilometers * 1.2f > 5.00f) {
                        cost += costTable[0] * kilometers * 1.2f;
                } else {
                        cost = 5.00f;
                }

                // The cap is checked after the floor. 50 km gives 57.00 before the cap and 50.00
                // after it.
                if (cost > costTable[1]) {
                        cost = costTable[1];
                }

                return cost;
        }

        /**
         * Price is two box surcharges plus either a day rate or a per-minute rate with extra
         * kilometres. Slot 2 is written but not read here.
         */
        private float getEnjoyCost() {

                float cost = 0;

                costTable[0] = 0.25f;       // cost per minute
                costTable[1] = 0.25f;       // cost per km
                costTable[2] = 15.00f;      // 1st hr
                costTable[3] = 60.00f;      // 24hrs

                // One latitude and longitude box. The tests below use strict inequalities, so a
                // point exactly on an edge is not charged.
                float[] areaLat1 = {45.443060f, 45.464314f};
                float[] areaLng1 = {9.270432f, 9.286825f};
                float areaFEE = 4.50f;

                // Adds the fee when the destination lies inside the box. With the destination
                // disabled and the fields at 0, this never matches.
                if (destinyLat > areaLat1[0] && destinyLat < areaLat1[1] &&
                        destinyLng > areaLng1[0] && destinyLng < areaLng1[1]) {
                        cost += areaFEE;
                }

                // The same fee is added again when the car starts inside the box, so a trip both
                // starting and ending there pays 9.00.
                if (carPosition.latitude > areaLat1[0] && carPosition.latitude < areaLat1[1] &&
                        carPosition.longitude > areaLng1[0] && carPosition.longitude < areaLng1[1]) {
                        cost += areaFEE;
                }

                // From one full day, only whole days are charged. Extra hours, minutes and
                // kilometres add nothing: 30 hours gives 1*60 = 60.
                if (days > 0) {
                        cost += days * costTable[3];

                } else {

                        // Below a day, every minute is charged and only kilometres beyond 50 add
                        // more. Example: 40 minutes and 60 km give 40*0.25 + 10*0.25 = 12.50.
                        cost += totalMinutes * costTable[0];

                        if (kilometers > 50) {
                                cost += (kilometers - 50) * costTable[1];
                        }
                }

                return cost;
        }

        /**
         * Same steps and surcharge box as the pricer above, with 0.35 per minute and per km.
         * Example: 40 minutes and 60 km give 14.00 + 3.50 = 17.50.
         */
        private float getEnjoyMP3Cost() {

                float cost = 0;

                costTable[0] = 0.35f;
                costTable[1] = 0.35f;
                costTable[2] = 15.00f;
                costTable[3] = 60.00f;

                float[] areaLat1 = {45.443060f, 45.464314f};
                float[] areaLng1 = {9.270432f, 9.286825f};
                float areaFEE = 4.50f;

                if (destinyLat > areaLat1[0] && destinyLat < areaLat1[1] &&
                        destinyLng > areaLng1[0] && destinyLng < areaLng1[1]) {
                        cost += areaFEE;
                }

                if (carPosition.latitude > areaLat1[0] && carPosition.latitude < areaLat1[1] &&
                        carPosition.longitude > areaLng1[0] && carPosition.longitude < areaLng1[1]) {
                        cost += areaFEE;
                }

                if (days > 0) {
                        cost += days * costTable[3];

                } else {

                        cost += totalMinutes * costTable[0];

                        if (kilometers > 50) {
                                cost += (kilometers - 50) * costTable[1];
                        }
                }

                return cost;
        }

        /**
         * Rates come from prefs, falling back to the literals when the keys are missing. Slot 1 is
         * left as the previous pricer set it and is not read.
         */
        private float getSharengoCost() {

                float cost = 0;

                costTable[0] = prefs.getFloat("sharengoMinCost", 0.28f);            // cost per minute

                costTable[2] = prefs.getFloat("sharengoHourCost", 12.00f);          // 1st hour
                costTable[3] = prefs.getFloat("sharengoHalfDayCost", 30.00f);	  // half day - 720min
                costTable[4] = prefs.getFloat("sharengoFullDayCost", 50.00f);     // full day - 1440min

                // Four duration tiers. Under 60 minutes is per-minute only, so 45 minutes gives
                // 45*0.28 = 12.60 with the default rates.
                if (totalMinutes < 60) {

                        cost = totalMinutes * costTable[0];

                } else if (totalMinutes >= 60 && totalMinutes < 720) {

                        // Integer division gives whole hours at the hourly rate, and the remainder
                        // is charged per minute. Example: 150 minutes gives 2*12.00 + 30*0.28 =
                        // 32.40.
                        cost = ((totalMinutes / 60) * costTable[2] + ((totalMinutes % 60) * costTable[0]));

                } else if (totalMinutes >= 720 && totalMinutes < 1440) {

                        // From 720 up to 1439 minutes, the price is the flat half-day rate.
                        cost = costTable[3];

                } else {

                        // Any length from 1440 minutes up is one flat full-day rate, not
                        // multiplied by days, so 3000 minutes also gives 50.00 by default.
                        cost = costTable[4];
                }

                return cost;
        }

        /**
         * Charges a base fee plus 5-minute blocks after the first 15 minutes, with a flat daily
         * price once the blocks run out or a day passes.
         */
        private float getEQSharingCost() {

                float cost = 0;

                // Counts blocks past the first 15 minutes. Java integer division truncates toward
                // zero, so 40 minutes gives 5 and 10 minutes gives -1.
                int mins = (totalMinutes - 15) / 5;

                costTable[0] = 1.95f;
                costTable[1] = 0.65f;
                costTable[2] = 43.40f;

                if (days >= 1) {
                        cost += days * costTable[2];
                } else if (mins <= 33) {
                        // Example: 40 minutes gives 1.95 + 6*0.65 = 5.85. At 10 minutes, mins is
                        // -1, so the cost is the 1.95 base alone.
                        cost = costTable[0] + (mins + 1) * costTable[1];
                } else if (mins > 33) {
                        // Reached for 185 minutes or more, when mins reaches 34. The price then
                        // switches to the single daily price.
                        cost = costTable[2];
                }

                return cost;
        }

        /**
         * Charges whole days at 60 and otherwise each started hour at 5, with distance ignored.
         * Example: hours 2 gives 3*5 = 15.
         */
        private float getEvaiElectricCost() {

                float cost = 0;

                costTable[0] = 5;      // per hour for electric cars
                costTable[1] = 60;     // per day for electric cars

                if (days >= 1) {
                        cost += days * costTable[1];
                } else {
                        cost += (hours + 1) * costTable[0];
                }

                return cost;
        }

        /**
         * Charges whole days at 60. Otherwise it charges started hours plus every kilometre: hours
         * 0 and 10 km give 1*2.40 + 10*0.48 = 7.20.
         */
        private float getEvaiCost() {

                float cost = 0;

                costTable[0] = 2.4f;   // per hour
                costTable[1] = 0.48f;  // per km
                costTable[2] = 60;     // per day

                if (days >= 1) {
                        cost += days * costTable[2];
                } else {
                        cost += ((hours + 1) * costTable[0]) + (kilometers * costTable[1]);
                }

                return cost;
        }

        /**
         * A 2.50 base covers the first 30 minutes, then 2.00 per block, plus an extra hourly
         * charge after two hours. Slot 0 is written but not read.
         */
        private float getBikeMiCost() {

                float cost = 0;

                costTable[0] = 0.50f;  //cost per minute
                costTable[1] = 2.00f;  //cost per 30min
                costTable[2] = 2.50f;  //cost prepayers

                // Integer blocks of 30 minutes past the first 30. For 95 minutes, 65/30 gives 2.
                int minu = (totalMinutes - 30) / 30;

                if (totalMinutes <= 30) {

                        cost = costTable[2];

                } else if (totalMinutes > 30) {

                        // Adds one block more than minu, so 95 minutes gives 2.50 + 3*2.00 = 8.50.
                        cost += costTable[2] + (minu + 1) * costTable[1];

                        if (totalMinutes > 120) {
                                // Whole hours past 120 minutes add 2.00 each. Example: 200 minutes
                                // gives 2.50 + 6*2.00 = 14.50 from above, plus (80/60)*2.00 =
                                // 2.00, for 16.50.
                                cost += ((totalMinutes - 120) / 60) * costTable[1];
                        }
                }

                return cost;
        }

        /**
         * Same structure as the provider 100 pricer, but with one surcharge box of 4.88 and
         * hourly, minute, km and day rates of 14.90, 0.27, 0.27 and 59.00.
         */
        private float getTwistCost() {

                float cost = 0;

                costTable[0] = 0.27f;
                costTable[1] = 14.90f;
                costTable[2] = 0.27f;
                costTable[3] = 59.00f;

                float[] areaLat1 = {45.443060f, 45.464314f};
                float[] areaLng1 = {9.270432f, 9.286825f};
                float areaFEE = 4.88f;

                if (destinyLat > areaLat1[0] && destinyLat < areaLat1[1] &&
                        destinyLng > areaLng1[0] && destinyLng < areaLng1[1]) {
                        cost += areaFEE;
                }

                if (carPosition.latitude > areaLat1[0] && carPosition.latitude < areaLat1[1] &&
                        carPosition.longitude > areaLng1[0] && carPosition.longitude < areaLng1[1]) {
                        cost += areaFEE;
                }

                if (days >= 1) {
                        cost += days * costTable[3];
                } else {

                        // Whole hours plus remainder minutes. Example: 1 h 30 min and 60 km give
                        // 14.90 + 30*0.27 + 10*0.27 = 25.70. In saved mode minutes is 0, so only
                        // full hours count.
                        if (hours >= 1) {
                                cost += hours * costTable[1] + minutes * costTable[0];

                                if (kilometers > 50) {
                                        cost += (kilometers - 50) * costTable[2];
                                }

                        } else {
                                // Under an hour only minutes are charged. This relies on minutes
                                // holding the whole duration when hours is 0.
                                cost += minutes * costTable[0];

                                if (kilometers > 50) {
                                        cost += (kilometers - 50) * costTable[2];
                                }
                        }
                }

                return cost;
        }

        /**
         * Charges whole days at 90. Otherwise each started hour is 9.00 and kilometres beyond 50
         * cost 0.30. This pricer uses locals, so costTable keeps whatever an earlier pricer wrote.
         */
        private float getGuidaMiCargoCost() {

                float cost = 0;

                float costPerHour = 9.00f;
                float costPerDay = 90.00f;
                float costPerKm = 0.30f;

                if (days >= 1) {
                        cost += days * costPerDay;
                } else {
                        cost = (hours + 1) * costPerHour;

                        if (kilometers > 50) {
                                cost += (kilometers - 50) * costPerKm;
                        }
                }

                return cost;
        }

        /**
         * Same shape as the pricer above, with 8.00 per hour, 80.00 per day and 0.30 per km beyond
         * 50. Example: hours 1 and 70 km give 2*8.00 + 20*0.30 = 22.00.
         */
        private float getGuidaMiPremium() {

                float cost = 0;

                float costPerHour = 8.00f;
                float costPerDay = 80.00f;
                float costPerKm = 0.30f;

                if (days >= 1) {
                        cost += days * costPerDay;
                } else {
                        cost = (hours + 1) * costPerHour;

                        if (kilometers > 50) {
                                cost += (kilometers - 50) * costPerKm;
                        }
                }

                return cost;
        }

        /**
         * Same shape with 7.00 per hour, 70.00 per day and 0.25 per km beyond 50. Example: hours 0
         * and 30 km give 7.00.
         */
        private float getGuidaMiCityCost() {

                float cost = 0;

                float costPerHour = 7.00f;
                float costPerDay = 70.00f;
                float costPerKm = 0.25f;

                if (days >= 1) {
                        cost += days * costPerDay;
                } else {
                        cost = (hours + 1) * costPerHour;

                        if (kilometers > 50) {
                                cost += (kilometers - 50) * costPerKm;
                        }
                }

                return cost;
        }

        /**
         * Same shape with 5.00 per hour, 50.00 per day and 0.25 per km beyond 50. Example: hours 3
         * and 80 km give 4*5.00 + 30*0.25 = 27.50.
         */
        private float getGuidaMiEconomyCost() {

                float cost = 0;

                float costPerHour = 5.00f;
                float costPerDay = 50.00f;
                float costPerKm = 0.25f;

                if (days >= 1) {
                        cost += days * costPerDay;
                } else {
                        cost = (hours + 1) * costPerHour;

                        if (kilometers > 50) {
                                cost += (kilometers - 50) * costPerKm;
                        }
                }

                return cost;
        }

        /**
         * Nine surcharge boxes with their own fees, then a day rate, or whole hours plus remainder
         * minutes, with kilometres beyond 50 at 0.29.
         */
        private float getCar2GoCost() {

                float cost = 0;

                costTable[0] = 0.29f;       // cost per minute
                costTable[1] = 14.9f;       // hour min price
                costTable[2] = 0.29f;       // kms over 50
                costTable[3] = 59.0f;       // day min price

                // Three parallel lists in which index i of each describes the same box. Adding a
                // box means appending to all three in the same order.
                ArrayList<float[]> areaLat = new ArrayList<>();
                ArrayList<float[]> areaLng = new ArrayList<>();
                ArrayList<Float> areaFEE = new ArrayList<>();

                float[] areaLat1 = {45.443060f, 45.464314f};
                float[] areaLng1 = {9.270432f, 9.286825f};
                areaLat.add(areaLat1);
                areaLng.add(areaLng1);
                areaFEE.add(4.90f);

                float[] areaLat2 = {48.343243f, 48.361683f};
                float[] areaLng2 = {11.813944f, 11.814544f};
                areaLat.add(areaLat2);
                areaLng.add(areaLng2);
                areaFEE.add(12.00f);

                float[] areaLat3 = {48.119020f, 48.134810f};
                float[] areaLng3 = {16.537611f, 16.569578f};
                areaLat.add(areaLat3);
                areaLng.add(areaLng3);
                areaFEE.add(9.90f);

                float[] areaLat4 = {50.872135f, 50.883960f};
                float[] areaLng4 = {7.108807f, 7.124287f};
                areaLat.add(areaLat4);
                areaLng.add(areaLng4);
                areaFEE.add(4.90f);

                float[] areaLat5 = {51.276134f, 51.282623f};
                float[] areaLng5 = {6.764955f, 6.773826f};
                areaLat.add(areaLat5);
                areaLng.add(areaLng5);
                areaFEE.add(4.90f);

                float[] areaLat6 = {52.388313f, 52.392105f};
                float[] areaLng6 = {13.514818f, 13.521757f};
                areaLat.add(areaLat6);
                areaLng.add(areaLng6);
                areaFEE.add(4.90f);

                float[] areaLat7 = {52.548985f, 52.555492f};
                float[] areaLng7 = {13.294235f, 13.300489f};
                areaLat.add(areaLat7);
                areaLng.add(areaLng7);
                areaFEE.add(4.90f);

                float[] areaLat8 = {50.048237f, 50.053524f};
                float[] areaLng8 = {8.561609f, 8.578143f};
                areaLat.add(areaLat8);
                areaLng.add(areaLng8);
                areaFEE.add(4.90f);

                float[] areaLat9 = {53.629440f, 53.637850f};
                float[] areaLng9 = {10.005613f, 10.011376f};
                areaLat.add(areaLat9);
                areaLng.add(areaLng9);
                areaFEE.add(4.90f);

                // Each box is tested against both the destination and the car, so one box can add
                // its fee twice. A point inside several boxes pays for each one.
                for (int i = 0; i < areaFEE.size(); i++) {

                        float[] activeAreaLat = areaLat.get(i);
                        float[] activeAreaLng = areaLng.get(i);
                        float activeAreaFEE = areaFEE.get(i);

                        if (destinyLat > activeAreaLat[0] && destinyLat < activeAreaLat[1] &&
                                destinyLng > activeAreaLng[0] && destinyLng < activeAreaLng[1]) {
                                cost += activeAreaFEE;
                        }

                        if (carPosition.latitude > activeAreaLat[0] && carPosition.latitude < activeAreaLat[1] &&
                                carPosition.longitude > activeAreaLng[0] && carPosition.longitude < activeAreaLng[1]) {
                                cost += activeAreaFEE;
                        }
                }

                // Example with no surcharge: 1 h 30 min and 60 km give 14.90 + 30*0.29 + 10*0.29 =
                // 26.50. Two days give 2*59.00 plus any fees.
                if (days >= 1) {
                        cost += days * costTable[3];
                } else {

                        if (hours >= 1) {
                                cost += hours * costTable[1] + minutes * costTable[0];

                                if (kilometers > 50) {
                                        cost += (kilometers - 50) * costTable[2];
                                }

                        } else {
                                cost += minutes * costTable[0];

                                if (kilometers > 50) {
                                        cost += (kilometers - 50) * costTable[2];
                                }
                        }
                }

                return cost;
        }

        /**
         * Charges 0.50 per started 30-minute block, with a 0.50 minimum.
         */
        private float getRomeBikeCost() {

                float cost = 0;

                costTable[0] = 0.50f;       // cost for 30min

                // Rebuilds the duration from hours and minutes instead of totalMinutes. In saved
                // mode, where minutes is 0, only full hours count.
                int mins = minutes + (hours * 60);

                // Example: 75 minutes gives 75/30 + 1 = 3 blocks, or 1.50. Exactly 60 minutes also
                // gives 3 blocks.
                if (mins > 30) {
                        int intervals = (mins / 30) + 1;
                        cost += intervals * costTable[0];
                } else {
                        cost += costTable[0];
                }

                return cost;
        }

        /**
         * Six exclusive cases formed by the days, night-hour and 150 km tests. Above 150 km the
         * whole distance is charged at the lower rate, not just the excess.
         */
        private float getRomeComfortCost() {

                float cost = 0;

                costTable[0] = 0.45f;       // cost per km
                costTable[1] = 2.69f;       // cost per hour
                costTable[2] = 1.36f;       // cost per hour between 0 and 7
                costTable[3] = 55.25f;      // cost per day
                costTable[4] = 0.39f;       // cost per km if over 150km

                // Example at 14:00 with hours 2 and 40 km: 3*2.69 + 40*0.45 = 26.07. Because of
                // the tiering, 160 km costs 62.40 in distance while 150 km costs 67.50.
                if (days < 1 && hour >= 0 && hour <= 7 && kilometers <= 150) {
                        cost += (hours+1) * costTable[2] + (kilometers * costTable[0]);
                } else if (days < 1 && kilometers <= 150) {
                        cost += (hours+1) * costTable[1] + (kilometers * costTable[0]);
                } else if (days < 1 && hour >= 0 && hour <= 7 && kilometers > 150) {
                        cost += (hours+1) * costTable[2] + (kilometers * costTable[4]);
                } else if (days < 1 && kilometers > 150) {
                        cost += (hours+1) * costTable[1] + (kilometers * costTable[4]);
                } else if (days > 0 && kilometers <= 150) {
                        // Once days is positive the hour is ignored, and whole days plus all
                        // kilometres are charged.
                        cost += (days * costTable[3]) + (kilometers * costTable[0]);
                } else if (days > 0 && kilometers > 150) {
                        cost += (days * costTable[3]) + (kilometers * costTable[4]);
                }

                return cost;
        }

        /**
         * Same rates and branches as the pricer above, so the two always return the same price for
         * the same fields.
         */
        private float getRomeElectricCost() {

                float cost = 0;

                costTable[0] = 0.45f;       // cost per km
                costTable[1] = 2.69f;       // cost per hour
                costTable[2] = 1.36f;       // cost per hour between 0 and 7
                costTable[3] = 55.25f;      // cost per day
                costTable[4] = 0.39f;       // cost per km if over 150km

                if (days < 1 && hour >= 0 && hour <= 7 && kilometers <= 150) {

                        cost += (hours+1) * costTable[2] + (kilometers * costTable[0]);

                } else if (days < 1 && kilometers <= 150) {

                        cost += (hours+1) * costTable[1] + (kilometers * costTable[0]);

                } else if (days < 1 && hour >= 0 && hour <= 7 && kilometers > 150) {

                        cost += (hours+1) * costTable[2] + (kilometers * costTable[4]);

                } else if (days < 1 && kilometers > 150) {

                        cost += (hours+1) * costTable[1] + (kilometers * costTable[4]);

                } else if (days > 0 && kilometers <= 150) {

                        cost += (days * costTable[3]) + (kilometers * costTable[0]);

                } else if (days > 0 && kilometers > 150){

                        cost += (days * costTable[3]) + (kilometers * costTable[4]);

                }

                return cost;
        }

        /**
         * Same six-case structure with lower rates. Example at 23:00 with hours 0 and 10 km:
         * 1*2.40 + 10*0.39 = 6.30. One day with 200 km gives 49.13 + 200*0.30 = 109.13.
         */
        private float getRomeCityCost() {

                float cost = 0;

                costTable[0] = 0.39f;       // cost per km
                costTable[1] = 2.40f;       // cost per hour
                costTable[2] = 1.19f;       // cost per hour between 0 and 7
                costTable[3] = 49.13f;      // cost per day
                costTable[4] = 0.30f;       // cost per km if over 150km

                if (days < 1 && hour >= 0 && hour <= 7 && kilometers <= 150) {
                        cost += (hours+1) * costTable[2] + (kilometers * costTable[0]);
                } else if (days < 1 && kilometers <= 150) {
                        cost += (hours+1) * costTable[1] + (kilometers * costTable[0]);
                } else if (days < 1 && hour >= 0 && hour <= 7 && kilometers > 150) {
                        cost += (hours+1) * costTable[2] + (kilometers * costTable[4]);
                } else if (days < 1 && kilometers > 150) {
                        cost += (hours+1) * costTable[1] + (kilometers * costTable[4]);
                } else if (days > 0 && kilometers <= 150) {
                        cost += (days * costTable[3]) + (kilometers * costTable[0]);
                } else if (days > 0 && kilometers > 150){
                        cost += (days * costTable[3]) + (kilometers * costTable[4]);
                }

                return cost;
        }

        /**
         * Short trips pay by distance, trips under a day pay by started hour with a night rate,
         * and longer trips pay a fixed 1-, 2-, 3- or more-day price. Slot 7 is the per-km rate for
         * day rentals.
         */
        private float getFirenzeCarsharingCost() {

                float cost = 0;

                costTable[0] = 0.40f;   // per km
                costTable[1] = 2.70f;   // per hour
                costTable[2] = 1.00f;   // per hour between 0 and 7
                costTable[3] = 50.00f;  // per day
                costTable[4] = 90.00f;  // per 2days
                costTable[5] = 125.00f; // per 3days
                costTable[6] = 290.00f; // more than 3 days
                costTable[7] = 0.22f;

                // Checked first, so any trip under one hour pays only 0.40 per km, with no time
                // charge at any clock hour.
                if (hours < 1 && days < 1) {
                        cost += (kilometers * costTable[0]);
                } else if (hour >= 0 && hour <= 7 && hours > 0 && days < 1) {
                        cost += (hours+1) * costTable[2] + (kilometers * costTable[0]);
                } else if (hours > 0 && days < 1) {
                        cost += (hours+1) * costTable[1] + (kilometers * costTable[0]);
                } else if (days == 1) {
                        cost += costTable[3] + (kilometers * costTable[7]);
                } else if (days == 2) {
                        cost += costTable[4] + (kilometers * costTable[7]);
                } else if (days == 3) {
                        cost += costTable[5] + (kilometers * costTable[7]);
                } else if (days > 3) {
                        cost += costTable[6] + (kilometers * costTable[7]);
                }

                return cost;
        }

        /**
         * Charges each started hour at 2.70 by day or 1.15 at night, plus 0.36 per km.
         */
        private float getTurinOneWayCost() {

                float cost = 0;

                costTable[0] = 0.36f;   // per km
                costTable[1] = 2.70f;   // per hour
                costTable[2] = 1.15f;   // per hour between 0 and 7

                // The day rate applies from 08:00 onward, the night rate before. Each started hour
                // is charged, so 20 minutes count as one hour.
                if (hour > 7) {

                        cost += (totalMinutes / 60 + 1) * costTable[1] + (kilometers * costTable[0]);

                } else if (hour >= 0 && hour <= 7) {

                        cost += (totalMinutes / 60 + 1) * costTable[2] + (kilometers * costTable[0]);
                }

                return cost;
        }

        /**
         * Same rates and formula as the pricer above, so both return identical prices.
         */
        private float getTurinElectricCost() {

                float cost = 0;

                costTable[0] = 0.36f;   // per km
                costTable[1] = 2.70f;   // per hour
                costTable[2] = 1.15f;   // per hour between 0 and 7

                if (hour > 7) {

                        cost += (totalMinutes / 60 + 1) * costTable[1] + (kilometers * costTable[0]);

                } else if (hour >= 0 && hour <= 7) {

                        cost += (totalMinutes / 60 + 1) * costTable[2] + (kilometers * costTable[0]);
                }

                return cost;
        }

        /**
         * Same formula with 3.30 by day, 1.50 at night and 0.90 per km. Example at 10:00 with 90
         * minutes and 15 km: (1+1)*3.30 + 15*0.90 = 20.10.
         */
        private float getTurinClassicCost() {

                float cost = 0;

                costTable[0] = 0.90f;   // per km
                costTable[1] = 3.30f;   // per hour
                costTable[2] = 1.50f;   // per hour between 0 and 7

                if (hour > 7) {

                        cost += (totalMinutes / 60 + 1) * costTable[1] + (kilometers * costTable[0]);

                } else if (hour >= 0 && hour <= 7) {

                        cost += (totalMinutes / 60 + 1) * costTable[2] + (kilometers * costTable[0]);
                }

                return cost;
        }

        /**
         * Charges per minute for the whole trip, with the first 200 km free. Example: 45 minutes
         * and 250 km give 45*0.34 + 50*0.29 = 29.80.
         */
        private float getDriveNowBMWI3Cost() {

                float cost = 0;

                costTable[0] = 0.34f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }

        /**
         * Identical to the pricer above: 0.34 per minute and 0.29 per km beyond 200.
         */
        private float getDriveNowBMWX1Cost() {

                float cost = 0;

                costTable[0] = 0.34f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }

        /**
         * Identical to the 0.34-per-minute pricers above. Example: 60 minutes and 100 km give
         * 20.40.
         */
        private float getDriveNowBMWActiveeCost() {

                float cost = 0;

                costTable[0] = 0.34f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }

        /**
         * Same form at 0.31 per minute. Example: 45 minutes and 250 km give 13.95 + 14.50 = 28.45.
         */
        private float getDriveNowBMW1erCost() {

                float cost = 0;

                costTable[0] = 0.31f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }

        /**
         * Same form at 0.31 per minute and 0.29 per km beyond 200.
         */
        private float getDriveNowMiniNewCost() {

                float cost = 0;

                costTable[0] = 0.31f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }

        /**
         * Same form at 0.31 per minute. Example: 120 minutes and 210 km give 37.20 + 2.90 = 40.10.
         */
        private float getDriveNowMiniCountrymanCost() {

                float cost = 0;

                costTable[0] = 0.31f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }

        /**
         * Same form at 0.31 per minute and 0.29 per km beyond 200.
         */
        private float getDriveNowMiniClubmanCost() {

                float cost = 0;

                costTable[0] = 0.31f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }

        /**
         * Same form at 0.31 per minute. Days and clock hour do not affect this price.
         */
        private float getDriveNowMiniCabrioCost() {

                float cost = 0;

                costTable[0] = 0.31f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                // Free distance for driveNow
                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }

        /**
         * Same form at 0.31 per minute. Example: 10 minutes and 5 km give 3.10.
         */
        private float getDriveNowMiniCost() {

                float cost = 0;

                costTable[0] = 0.31f;     // cost per minute
                costTable[1] = 0.29f;     // cost per km

                cost += totalMinutes * costTable[0];

                if (kilometers > 200) {
                        cost += (kilometers - 200) * costTable[1];
                }

                return cost;
        }
}
