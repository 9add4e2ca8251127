package com.syrinex.helpersJSON;

/**
 * This class was created to easy Mapping JSON. The object takes care of checking if the service
 * provider was found or not.
 *
 */

public class ServiceStatusResponse {

    /**
     * The information representation for the service
     */
    private final ServiceInformation serviceInformation;

    /**
     * Gets a new <code>ServiceStatusResponse</code> object
     *
     * @param serviceInformation  The information for the service
     */
    public ServiceStatusResponse(ServiceInformation serviceInformation) {
        this.serviceInformation = serviceInformation;
    }

    /**
     * Checks if the <code>ServiceInformation</code> is not an empty object
     * for the representation of a service status
     *
     * @return true if the <code>ServiceInformation</code> is not an empty object
     *              false otherwise
     */
    public boolean isFound() {
        // A response with no service information means the provider was not found. Check this
        // before calling getServiceInformation.
        return serviceInformation != null;
    }

    /**
     * Gets the service information representation for a service
     *
     * @return <code>ServiceInformation</code> the representation for a service status
     */
    public ServiceInformation getServiceInformation() {
        if (isFound()) {
            return serviceInformation;
        } else {
            // Absence is reported by exception rather than by returning null. Callers that skip
            // isFound must handle IllegalStateException.
            throw new IllegalStateException("The service was not found.");
        }
    }
}
