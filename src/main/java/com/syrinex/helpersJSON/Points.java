package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * A point from the app backend: a vehicle, a station or a polygon vertex. Field names are the JSON
 * keys. The id is not sent; the map gives each live point its list index + 2000.
 */
public class Points implements Serializable {

    private int id;
    private int providerID;
    private double geoLat;
    private double geoLng;
    private String address = "";
    private String plates;
    private int fuel;
    private String interior;
    private String exterior;
    private int bikes;
    private int freeSlots;
    private String name;
    private String hoursWeekdays;
    private String hoursSat;
    private String hoursSun;
    private String carParkingGroupID;
    private String carParkingID;
    private String carCategoryID;
    private String carCategoryTypeID;
    private String model;
    private String seats;
    private String vin;
    private Long reservationEndDate;
    private String virtualRentalID;
    private String virtualRentalTypeID;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProviderID() {
        return providerID;
    }

    public double getGeoLat() {
        return geoLat;
    }

    public double getGeoLng() {
        return geoLng;
    }

    public String getAddress() {
        return address;
    }

    public String getPlates() {
        return plates;
    }

    /** Fuel or charge level, 0-100. */
    public int getFuel() {
        return fuel;
    }

    /** Cleanliness: the first letter is G (good), N (normal) or B (bad). */
    public String getInterior() {
        return interior;
    }

    public String getExterior() {
        return exterior;
    }

    public int getBikes() {
        return bikes;
    }

    public int getFreeSlots() {
        return freeSlots;
    }

    public String getName() {
        return name;
    }

    public String getHoursWeekdays() {
        return hoursWeekdays;
    }

    public String getHoursSat() {
        return hoursSat;
    }

    public String getHoursSun() {
        return hoursSun;
    }

    public String getCarParkingGroupID() {
        return carParkingGroupID;
    }

    public String getCarParkingID() {
        return carParkingID;
    }

    public String getCarCategoryID() {
        return carCategoryID;
    }

    public String getCarCategoryTypeID() {
        return carCategoryTypeID;
    }

    public String getModel() {
        return model;
    }

    public String getSeats() {
        return seats;
    }

    public String getVin() {
        return vin;
    }

    /** End of the current reservation, epoch ms; null when the car is not reserved. */
    public Long getReservationEndDate() {
        return reservationEndDate;
    }

    public String getVirtualRentalID() {
        return virtualRentalID;
    }

    public String getVirtualRentalTypeID() {
        return virtualRentalTypeID;
    }
}
