/*
 * Holds, in final public fields, the status of a service profile as the server returns it, with
 * the changed account details in the nested ModifiedInfo; ServiceStatusResponse wraps one instance
 * and reads a null one as a service that was not found.
 */
package com.syrinex.helpersJSON;

/**
 * This class was created to easy Mapping JSON. The class holds the service's information returned
 * from the server when requesting the status of a service's profile.
 */
public class ServiceInformation {
    /**
     * Every field is final and set only by the constructor, so an instance never changes once
     * built.
     */
    public final String registration_status;
    public final String substatus;
    public final String error;
    public final String additional_info;
    public final String login_page;
    public final String login_post_data;
    public final ModifiedInfo modified_info;
    public final String password;

    public ServiceInformation(String registration_status, String substatus, String error, String additional_info,
                              String login_page, String login_post_data, ModifiedInfo modified_info,
                              String password) {
        this.registration_status = registration_status;
        this.substatus = substatus;
        this.error = error;
        this.additional_info = additional_info;
        this.login_page = login_page;
        this.login_post_data = login_post_data;
        this.modified_info = modified_info;
        this.password = password;
    }

    /**
     * ModifiedInfo is an inner class, not a static one, so code that creates it with new needs an
     * enclosing ServiceInformation instance.
     */
    public class ModifiedInfo {
        public final String username;
        public final String email;
        public final String mobile_number;
        public final String mobile_prefix;

        public ModifiedInfo(String username, String email, String mobile_number, String mobile_prefix) {
            this.username = username;
            this.email = email;
            this.mobile_number = mobile_number;
            this.mobile_prefix = mobile_prefix;
        }
    }
}
