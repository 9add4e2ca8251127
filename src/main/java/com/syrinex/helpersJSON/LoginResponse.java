package com.syrinex.helpersJSON;

/**
 *This class is used for the login process to easy Mapping JSON. The class holds the status and token of the request.
 */

public class LoginResponse {

    /**
     * Status of the login process.
     */
    private String status;

    /**
     * Token received for successful login.
     */
    private String token;

    /**
     * The error status.
     */
    private static final String ERROR = "Error";

    /**
     * Checks if the <code>LoginResponse</code> status is the error status
     *
     * @return true if the <code>LoginResponse</code> status is the error status
     *         false otherwise.
     */
    public boolean isError() { return status.equalsIgnoreCase(ERROR); }

    /**
     * Gets the api token used for authentication and authorization
     *
     * @return The api token used for authentication and authorization
     */
    public String getApiToken() { return token; }
}
