package com.syrinex.helpersJSON;

/**
 * This class was created to easy Mapping JSON. The class holds the service's registration
 * information returned from the server when requesting registration to the service
 */
public class ServiceRegistrationResponse {
    enum ReturnStatus {OK, ERROR, NOT_IMPLEMENTED}
    enum Error {
        ALREADY_REQUESTED("Already requested"),
        INCOMPLETE_PROFILE("Incomplete profile"),
        MISSING_PASSWORD("Missing password");

        String mString;

        Error(String string) {
            mString = string;
        }
    }

    public final String status;
    public final String error;
    public final String password;

    public ServiceRegistrationResponse(String status, String error, String password) {
        this.status = status;
        this.error = error;
        this.password = password;
    }

    public boolean isError() {
        // Compares against the enum name "ERROR" ignoring case, so "error" and "Error" both count.
        // A null status throws NullPointerException.
        return status.equalsIgnoreCase(ReturnStatus.ERROR.toString());
    }
}
