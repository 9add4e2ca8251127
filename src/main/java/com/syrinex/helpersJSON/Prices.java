package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * This class used for processing the prices received via JSON. The class holds provider's id, starting fees,
 *  fee per minute and fee per kilometer.
 */
public class Prices  implements Serializable {

    /**
     * ID of the provider.
     */
    private int providerID;

    /**
     * Starting fees for the ride.
     */
    private double startingFee;

    /**
     * Fee per minute used to calculate the fees.
     */
    private double perMinuteFee;

    /**
     * Fee per kilometer used to calculate the fees.
     */
    private double perKMFee;

    /**
     * Provides the ID of the provider.
     *
     * @return The ID.
     */
    public int getProviderID() {
        // Gson fills these fields by name, so providerID, startingFee, perMinuteFee and perKMFee
        // must match the JSON keys exactly. A missing key leaves the field at 0. The class is
        // Serializable so that a Data holding a Prices array can itself be serialized.
        return providerID;
    }

    /**
     * Set the id of the provider.
     *
     * @param providerID The id of the provider.
     */
    public void setProviderID(int providerID) {
        this.providerID = providerID;
    }

    /**
     * Provides The starting fee.
     *
     * @return The starting fee.
     */
    public double getStartingFee() {
        return startingFee;
    }

    /**
     * Set value to starting fee.
     *
     * @param startingFee The starting fee.
     */
    public void setStartingFee(double startingFee) {
        this.startingFee = startingFee;
    }

    /**
     * Provides The per minute fee.
     *
     * @return The per minute fee.
     */
    public double getPerMinuteFee() {
        return perMinuteFee;
    }

    /**
     * Set value to per minute fee.
     *
     * @param perMinuteFee The per minute fee.
     */
    public void setPerMinuteFee(double perMinuteFee) {
        this.perMinuteFee = perMinuteFee;
    }

    /**
     * Provides The per KM fee.
     *
     * @return The per KM fee.
     */
    public double getPerKMFee() {
        return perKMFee;
    }

    /**
     * Set value to per KM fee.
     *
     * @param perKMFee The per KM fee.
     */
    public void setPerKMFee(double perKMFee) {
        this.perKMFee = perKMFee;
    }
}
