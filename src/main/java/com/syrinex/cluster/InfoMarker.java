/*
 * Holds one map marker's data as a cluster item: its position for clustering, a name, a marker
 * value, a provider ID, two distances, driver time and cost, some flags and plates. Every field
 * except the active flag goes through a Parcel. writeToParcel and the private Parcel constructor
 * must handle the same fields in the same order, and CREATOR builds items through that
 * constructor. getMarker and getRealMarker look up the drawn Marker through InfoMarkerRenderer.
 */
package com.syrinex.cluster;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrinex.classes.InfoMarkerRenderer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

// Cluster item holding the data of a single map marker

public class InfoMarker implements ClusterItem, Parcelable {
    public String mName;
    public int mMarker;
    private int mId;
    private LatLng mPosition;
    private float mDistance = 0.0f;
    private float mDistanceFromMyLocation = 0.0f;
    private float driverTime = 0.0f;
    private float driverCost = 0.0f;
    private int providerID = 0;
    private boolean isStatic;
    private boolean isClickable;
    /**
     * This flag is not written to the Parcel, so an item rebuilt from a Parcel always starts as
     * active.
     */
    private boolean isActive = true;
    private String plates;
    
	public InfoMarker(int mMarker, LatLng position, String mName, int providerID) {
		this.mName = mName;
        this.mMarker = mMarker;
        this.mPosition = position;
        this.providerID = providerID;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so any field added or moved
	 * must change in both places or later reads get shifted values.
	 */
	private InfoMarker (Parcel in) {
		mId = in.readInt();
		mName = in.readString();
		mMarker = in.readInt();
		providerID = in.readInt();
		mDistance = in.readFloat();
		mDistanceFromMyLocation = in.readFloat();
		driverCost = in.readFloat();
		driverTime = in.readFloat();
		mPosition = in.readParcelable(LatLng.class.getClassLoader());
		// The flags are stored inverted, 0 for true and 1 for false, to match writeToParcel, so a
		// stored 0 gives true.
		isStatic = (in.readInt() == 0) ? true : false;
		isClickable = (in.readInt() == 0) ? true : false;
		plates = in.readString();
	}


    public float getDistance() {
        return mDistance;
    }
    
    public void setDistance(float distance) {
    	mDistance = distance;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
    
    public int getProviderID() {
    	return providerID;
    }
    
    public void setProviderID(int providerID) {
    	this.providerID = providerID;
    }
    
    public float getDriverTime() {
    	return driverTime;
    }
    
    public void setDriverTime(float driverTime) {
    	this.driverTime = driverTime;
    }
    
    public float getDriverCost() {
    	return driverCost;
    }
    
    public void setDriverCost(float driverCost) {
    	this.driverCost = driverCost;
    }
    
    public int getId() {
		return mId;
	}
	
	public void setId(int mId) {
		this.mId = mId;
	}
	
	public float getDistanceFromMyLocation() {
		return mDistanceFromMyLocation;
	}
	
	public void setDistanceFromMyLocation(float distance) {
		mDistanceFromMyLocation = distance;
	}
	
	public Marker getMarker() {
		// The marker comes from a static lookup on the renderer. Anchor (0, 1) pins the icon's
		// bottom-left corner to the position.
		Marker res = InfoMarkerRenderer.getmMarker(this);
		res.setAnchor(0, 1);
		return res;
	}
	
	/**
	 * This uses the renderer instance it is given and, unlike getMarker, sets no anchor.
	 */
	public Marker getRealMarker(InfoMarkerRenderer mR) {
		return(mR.getRealMarker(this));
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(mId);
		parcel.writeString(mName);
		parcel.writeInt(mMarker);
		parcel.writeInt(providerID);
		parcel.writeFloat(mDistance);
		parcel.writeFloat(mDistanceFromMyLocation);
		parcel.writeFloat(driverCost);
		parcel.writeFloat(driverTime);
		parcel.writeParcelable(mPosition, flags);
		// True is written as 0 and false as 1, which the Parcel constructor reverses on reading.
		parcel.writeInt(isStatic ? 0 : 1);
		parcel.writeInt(isClickable ? 0 : 1);
		parcel.writeString(plates);
	}
	
    public static final Parcelable.Creator<InfoMarker> CREATOR = new 
    		Parcelable.Creator<InfoMarker>() {
    			@Override
    			public InfoMarker createFromParcel(Parcel in) {
    				return new InfoMarker(in);
    			}

    			@Override
    			public InfoMarker[] newArray(int size) {
    				return new InfoMarker[size];
    			}
    };

	public boolean isClickable() {
		return isClickable;
	}

	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}
	
	@Override
	public String toString() {
		// For example, id 5, name "Stop" and provider 2 give "5 Stop 2".
		return mId + " " + mName + " " + providerID;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public String getPlates() {
		return plates;
	}

	public void setPlates(String plates) {
		this.plates = plates;
	}

}
