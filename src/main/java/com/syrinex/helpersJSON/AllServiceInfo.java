package com.syrinex.helpersJSON;

import com.syrinex.Application;

/**
 * This class holds the information for a service.
 * It holds the following:
 * <ul>
 *     <li> id </li>
 *     <li> service </li>
 *     <li> serviceInformation
 *     <li> serviceLoginInfo </li>
 * </ul>
 */

public class AllServiceInfo {

    /**
     * Id of the service provider
     */
    public final int id;

    /**
     * The service provider
     */
    public final ServiceList.Service service;

    /**
     * The information of the service
     */
    private ServiceStatusResponse serviceInformation;

    /**
     * The login information for the service provider service
     */
    private Application.ServicesConnection.ServiceLoginInfo serviceLoginInfo;

    /**
     * Constructs a new <code>AllServiceInfo</code> instance from the <code>serviceId</code>,
     * <code>s</code>, <code>si</code> and <code>sli</code>
     *
     * @param serviceId  The id of the service being initiated
     * @param s  The new service being initiated
     * @param si  The information of the new service being initiated
     * @param sli  The login information for the new service being initiated
     */
    public AllServiceInfo(int serviceId, ServiceList.Service s,
                            ServiceStatusResponse si,
                            Application.ServicesConnection.ServiceLoginInfo sli) {
        // The id and service are fixed for the lifetime of this object. The status information and
        // login info can be replaced later through the setters. No argument is checked, so any of
        // them may be null, and callers of the getters must allow for that.
        id = serviceId;
        service = s;
        serviceInformation = si;
        serviceLoginInfo = sli;
    }

    /**
     * Gets a <code>ServiceStatusResponse</code> object that holds
     * the information for the service
     *
     * @return the <code>ServiceStatusResponse</code> object that holds
     *     the information for the service
     */
    public ServiceStatusResponse getServiceInformation() {
        return serviceInformation;
    }

    /**
     * Sets the information for the service
     *
     * @param serviceInformation  The service information to set
     */
    public void setServiceInformation(ServiceStatusResponse serviceInformation) {
        // Replaces the stored status object outright. The previous value is dropped and is not
        // merged with the new one.
        this.serviceInformation = serviceInformation;
    }

    /**
     * Gets the <code>ServiceLoginInfo</code> class that holds
     * all the services login information for the service provider service
     *
     * @return the <code>ServiceLoginInfo</code> class that holds
     *  all the services login information for the service provider service
     */
    public Application.ServicesConnection.ServiceLoginInfo getServiceLoginInfo() {
        return serviceLoginInfo;
    }

    /**
     * Sets the login information for the service provider service
     *
     * @param serviceLoginInfo  The login information for the service provider service to set
     */
    public void setServiceLoginInfo(Application.ServicesConnection.ServiceLoginInfo serviceLoginInfo) {
        // Replacing the login info leaves id and service untouched, so the entry keeps its
        // identity while its credentials change.
        this.serviceLoginInfo = serviceLoginInfo;
    }

}
