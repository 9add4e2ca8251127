/*
 * Stores one fixed map marker location as a row of the StaticMarkers table through ORMLite. Each
 * row holds the marker's provider and city ids, coordinates, address, opening hours for weekdays,
 * Saturday and Sunday, a point name, and car parking and category ids. Plain getters and setters
 * expose every column. The same fields are flattened into an Android Parcel and rebuilt through
 * CREATOR, so the read order in the private Parcel constructor must stay identical to the write
 * order in writeToParcel.
 */
package com.syrinex.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "StaticMarkers")

public class DbMarkerStatic implements Parcelable {
    //lokalizacje markerów stacji publicznych

    @DatabaseField
    int providerID;
    @DatabaseField
    int cityID;         // gdy miasto
    @DatabaseField
    boolean isEnable;
    @DatabaseField
    double lat;
    @DatabaseField
    double lng;
    @DatabaseField
    String address;
    /**
     * ORMLite fills this on insert because generatedId is set, so an unsaved object keeps 0 unless
     * setId is called. ClusterItemClickHelper matches clicked static markers against this value.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    String openHoursWeek;
    @DatabaseField
    String openHoursSat;
    @DatabaseField
    String openHoursSun;
    @DatabaseField
    String pointName;


    /**
     * The car parking and category ids are free strings and may be null. They are persisted and
     * parcelled like the other columns but are not included in toString.
     */
    @DatabaseField
    String carParkingGroupID;
    @DatabaseField
    String carParkingID;
    @DatabaseField
    String carCategoryTypeID;
    @DatabaseField
    String carCategoryID;


    /**
     * ORMLite builds rows through a no-argument constructor, so every field holds its Java default
     * (0, false or null) until the stored columns are loaded.
     */
    public DbMarkerStatic(){
    }

    /**
     * A marker built here starts enabled. The id, opening hours, point name and car ids keep their
     * defaults, 0 or null, until they are set or the row is saved.
     */
    public DbMarkerStatic(int providerID, int cityID, double lat, double lng, String address) {
        this.providerID = providerID;
        this.cityID = cityID;
        this.isEnable = true;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCarParkingGroupID() {
        return carParkingGroupID;
    }

    public void setCarParkingGroupID(String carParkingGroupID) {
        this.carParkingGroupID = carParkingGroupID;
    }

    public String getCarParkingID() {
        return carParkingID;
    }

    public void setCarParkingID(String carParkingID) {
        this.carParkingID = carParkingID;
    }

    public String getCarCategoryTypeID() {
        return carCategoryTypeID;
    }

    public void setCarCategoryTypeID(String carCategoryTypeID) {
        this.carCategoryTypeID = carCategoryTypeID;
    }

    public String getCarCategoryID() {
        return carCategoryID;
    }

    public void setCarCategoryID(String carCategoryID) {
        this.carCategoryID = carCategoryID;
    }

    public int getProviderID() {
        return providerID;
    }

    public void setProviderID(int providerID) {
        this.providerID = providerID;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getCityID() {
        return cityID;
    }

    public void setCityID(int cityID) {
        this.cityID = cityID;
    }

    public String getOpenHoursWeek() { return openHoursWeek;    }

    public void setOpenHoursWeek(String openHoursWeek) { this.openHoursWeek = openHoursWeek; }

    public String getOpenHoursSat() {
        return openHoursSat;
    }

    public void setOpenHoursSat(String openHoursSat) {
        this.openHoursSat = openHoursSat;
    }

    public String getOpenHoursSun() {
        return openHoursSun;
    }

    public void setOpenHoursSun(String openHoursSun) {
        this.openHoursSun = openHoursSun;
    }

    public String getPointName() {
        return pointName;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    @Override
    public String toString() {
        return "DbMarkerStatic{" +
                "id=" + id +
                ", isEnable=" + isEnable +
                ", providerID=" + providerID +
                ", lat=" + lat +
                ", lng=" + lng +
                ", address='" + address + '\'' +
                ", openHoursWeek='" + openHoursWeek + '\'' +
                ", openHoursSat='" + openHoursSat + '\'' +
                ", openHoursSun='" + openHoursSun + '\'' +
                ", pointName='" + pointName + '\'' +
                ", cityID=" + cityID +
                '}';
    }

    //* parcelable
    private DbMarkerStatic(Parcel in) {
        // Values are read in exactly the order writeToParcel wrote them: the id int, the flag int,
        // the provider int, two doubles, the address string, the city int, then eight strings. A
        // change in one method must be mirrored in the other, or every later value is read into
        // the wrong field.
        this.id  = in.readInt();
        // The flag is stored inverted: writeToParcel writes 0 for true, so reading 0 gives back
        // true and 1 gives false. Both methods must keep this same convention.
        this.isEnable  = in.readInt() == 0;
        this.providerID  = in.readInt();
        this.lat  = in.readDouble();
        this.lng  = in.readDouble();
        this.address  = in.readString();
        this.cityID  = in.readInt();
        this.openHoursWeek  = in.readString();
        this.openHoursSat  = in.readString();
        this.openHoursSun  = in.readString();
        this.pointName  = in.readString();
        this.carParkingGroupID  = in.readString();
        this.carParkingID  = in.readString();
        this.carCategoryTypeID  = in.readString();
        this.carCategoryID  = in.readString();
    }

    @Override
    public int describeContents() {
        // Returning 0 reports that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order of writes here defines the layout that the Parcel constructor reads back.
        parcel.writeInt(id);
        parcel.writeInt(isEnable ? 0 : 1);
        parcel.writeInt(providerID);
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
        parcel.writeString(address);
        parcel.writeInt(cityID);
        parcel.writeString(openHoursWeek);
        parcel.writeString(openHoursSat);
        parcel.writeString(openHoursSun);
        parcel.writeString(pointName);
        parcel.writeString(carParkingGroupID);
        parcel.writeString(carParkingID);
        parcel.writeString(carCategoryTypeID);
        parcel.writeString(carCategoryID);
    }

    /**
     * Android looks up this public static field to rebuild objects from a Parcel. newArray only
     * allocates an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator<DbMarkerStatic> CREATOR = new Creator<DbMarkerStatic>() {
        @Override
        public DbMarkerStatic createFromParcel(Parcel parcel) {
            return new DbMarkerStatic(parcel);
        }

        @Override
        public DbMarkerStatic[] newArray(int size) {
            return new DbMarkerStatic[size];
        }
    };
}
