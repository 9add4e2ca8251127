/*
 * Groups the user data returned by the server into three static nested value classes (a licence,
 * personal details and the account record with its redeem code) plus an int array of services.
 * Every field is public and final and is set only through a constructor, so callers read the
 * fields directly and never reassign them. The int arrays, though, are stored by reference as
 * passed in, so whoever holds the original array can still change their contents.
 */
package com.syrinex.helpersJSON;

/**
 * This class was created to easy Mapping JSON. It holds the user's data received from the server.
 */
public class UserData {

    /**
     * release_state is the only int field here; the two dates, release_date and valid_until, are
     * kept as strings exactly as received, with no parsing.
     */
    public static class Licence {
        public final String number;
        public final int release_state;
        public final String release_date;
        public final String authority;
        public final String license_type;
        public final String release_city;
        public final String valid_until;
        public final String name;

        /**
         * Seven of the eight parameters are strings, so swapping two of them at a call site still
         * compiles; the argument order has to match the parameter list exactly.
         */
        public Licence(String number, int release_state, String release_date, String authority, String license_type,
                String release_city, String valid_until, String name) {
            this.number = number;
            this.release_state = release_state;
            this.release_date = release_date;
            this.authority = authority;
            this.license_type = license_type;
            this.release_city = release_city;
            this.valid_until = valid_until;
            this.name = name;
        }
    }

    /**
     * All sixteen fields are strings, including birthday and mobile_number, so no format or type
     * check happens here; the phone number comes split into mobile_prefix and mobile_number.
     */
    public static class PersonalData {
        public final String mobile_number;
        public final String birth_province;
        public final String security_number;
        public final String sex;
        public final String home_province;
        public final String home_state;
        public final String home_number;
        public final String home_city;
        public final String birth_town;
        public final String home_cap;
        public final String home_address;
        public final String birthday;
        public final String birth_state;
        public final String first_name;
        public final String last_name;
        public final String mobile_prefix;

        /**
         * Sixteen string parameters in a row means any mix-up in argument order compiles without
         * error and only shows up as wrong values at runtime.
         */
        public PersonalData(String mobile_number, String birth_province, String security_number, String sex,
                String home_province, String home_state, String home_number, String home_city, String birth_town, String home_cap,
                String home_address, String birthday, String birth_state, String first_name, String last_name,
                String mobile_prefix) {
            this.mobile_number = mobile_number;
            this.birth_province = birth_province;
            this.security_number = security_number;
            this.sex = sex;
            this.home_province = home_province;
            this.home_state = home_state;
            this.home_number = home_number;
            this.home_city = home_city;
            this.birth_town = birth_town;
            this.home_cap = home_cap;
            this.home_address = home_address;
            this.birthday = birthday;
            this.birth_state = birth_state;
            this.first_name = first_name;
            this.last_name = last_name;
            this.mobile_prefix = mobile_prefix;
        }
    }

    public static class User {
        /**
         * total and used are stored as separate counts; nothing here relates them or checks that
         * used stays within total.
         */
        public static class RedeemCode {
            public final int total;
            public final int used;
            public final String code;

            public RedeemCode(int total, int used, String code) {
                this.total = total;
                this.used = used;
                this.code = code;
            }
        }

        public final boolean use_same_psw;
        public final String push_token;
        public final RedeemCode redeem_code;
        /**
         * ignored_services and selected_services are kept as the arrays passed in, not copied.
         */
        public final int[] ignored_services;
        public final String email;
        public final int[] selected_services;
        public final String saved_redeem;
        public final String used_redeem;
        public final String username;
        public final String pin;

        public User(boolean use_same_psw, String push_token, RedeemCode redeem_code, int[] ignored_services,
                String email, int[] selected_services, String saved_redeem, String used_redeem, String username,
                String pin) {
            this.use_same_psw = use_same_psw;
            this.push_token = push_token;
            this.redeem_code = redeem_code;
            this.ignored_services = ignored_services;
            this.email = email;
            this.selected_services = selected_services;
            this.saved_redeem = saved_redeem;
            this.used_redeem = used_redeem;
            this.username = username;
            this.pin = pin;
        }
    }

    public final Licence license;
    public final PersonalData personal_data;
    public final int[] services;
    public final User user;

    /**
     * The four parts are stored as passed, with no null check, so any of them may be null.
     */
    public UserData(Licence license, PersonalData personal_data, int[] services, User user) {
        this.license = license;
        this.personal_data = personal_data;
        this.services = services;
        this.user = user;
    }
}
