package com.syrinex.helpersJSON;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrinex.Application;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used for processing the service list received via JSON. It holds the following:
 *<ul>
 *  <li> country </li>
 *  <li> services </li>
 * </ul>
 */
public class ServiceList {

    /**
     * The list of country object for the application
     */
    private List<Country> states;

    /**
     * The map of  service provider object for the application
     */
    private Map<Integer, Service> services;

    /**
     * Gets a list of <code>country</code>
     *
     * @return list of <code>country</code>
     */
    public List<Country> getCountries() {
        // Read from the JSON key states and exposed as countries.
        return states;
    }

    /**
     * Gets a list of <code>service provider</code>
     *
     * @return list of <code>service provider</code>
     */
    public Map<Integer, Service> getServices() {
        // Keys are service ids. getService returns null for an unknown id, and it throws
        // NullPointerException if services was never set.
        return services;
    }

    /**
     * Gets a <code>service provider</code> from specific Id
     *
     * @return <code>service provider</code> from specific Id
     */
    public Service getService(int id) { return services.get(id); }

    /**
     * This class is a POJO that holds the service provider information <br>
     * It holds the following:
     * <ul>
     *  <li> service_name </li>
     *  <li> promo_text_it </li>
     *  <li> promo_text_en </li>
     *  <li> can_register </li>
     *  <li> info </li>
     *  <li> offer </li>
     *  <li> terms </li>
     * </ul>
     * The class is parcelable so that it can be passed between components.
     */
    public static class Service implements Parcelable {


        /** The name of the service */
        private String service_name;

        /** The promo_text in Italian */
        private String promo_text_it;

        /** The promo_text in English */
        private String promo_text_en;

        /**  A flag that checks if the provider can register */
        private boolean can_register;

        /** A flag that checks if the provider is on by default */
        private boolean default_on;

        /** General information about the service */
        private Info info;

        /** To get information about an offer show when the user login */
        private Offer offer;

        /** A list of terms for the provider service */
        private List<String[]> terms;

        /**
         * Holds object of type Info which includes the following information:
         * <ul>
         *  <li> fee_per_minute </li>
         *  <li> service_type </li>
         *  <li> standard_sub_fee </li>
         * </ul>
         */
        public class Info {

            /** The fee per minute for the service */
            private String fee_per_minute;

            /** The service type explanation */
            private String service_type;

            /** The standard subscription fee of the service */
            private int standard_sub_fee;

            /**
             * Gets the fee per minute for the service
             *
             * @return the fee per minute for the service
             */
            public String getFeePerMinute() {
                return fee_per_minute;
            }

            /**
             * Gets the service type explanation
             *
             * @return the service type explanation
             */
            public String getServiceType() {
                return service_type;
            }

            /**
             * Gets the standard subscription fee of the service
             *
             * @return the standard subscription fee of the service
             */
            public int getStandardSubscriptionFee() {
                return standard_sub_fee;
            }

            /**
             * Constructs a new {@code Info} instance from the various parameters.
             *
             * @param fee_per_minute  The fee per minute for the service
             * @param service_type  The service type explanation
             * @param standard_sub_fee  The standard subscription fee of the service
             */
            public Info(String fee_per_minute, String service_type, int standard_sub_fee) {
                // Stores the values as given, without checks. The Parcel constructor uses this to
                // rebuild the nested object.
                this.fee_per_minute = fee_per_minute;
                this.service_type = service_type;
                this.standard_sub_fee = standard_sub_fee;
            }
        }

        /**
         * Holds object of type Offer which includes the following information:
         * <ul>
         *  <li> bonus_value </li>
         *  <li> bonus_type </li>
         *  <li> subscription_fee </li>
         * </ul>
         */
        public class Offer {

            /** The balance bonus minutes or discount presented to the first of service */
            private int bonus_value;

            /** The type of the bonus (minutes or discount) */
            private String bonus_type;

            /** The subscription fee offer for the service */
            private int subscription_fee;

            /**
             * Gets the balance bonus minutes or discount presented to the first of service
             *
             * @return the balance bonus minutes or discount presented to the first of service
             */
            public int getBonusValue() {
                return bonus_value;
            }

            /**
             * Gets the type of the bonus (minutes or discount)
             *
             * @return the type of the bonus (minutes or discount)
             */
            public String getBonusType() {
                return bonus_type;
            }

            /**
             * Gets the subscription fee offer for the service
             *
             * @return the subscription fee offer for the service
             */
            public int getSubscriptionFee() {
                return subscription_fee;
            }

            /**
             * Constructs a new {@code Offer} instance from the various parameters.
             *
             * @param bonus_value The balance bonus minutes or discount
             * @param bonus_type The type of the bonus (minutes or discount)
             * @param subscription_fee The subscription fee offer for the service
             */
            public Offer(int bonus_value, String bonus_type, int subscription_fee) {
                // Stores the values as given, without checks. The Parcel constructor uses this to
                // rebuild the nested object.
                this.bonus_value = bonus_value;
                this.bonus_type = bonus_type;
                this.subscription_fee = subscription_fee;
            }
        }

        /**
         * Construct a <code>Service</code> object instance
         *
         * @param source  The parcel containing all the properties of service provider object
         */
        public Service(Parcel source) {
            // Reads must follow exactly the order writeToParcel writes: name, Italian promo,
            // English promo, the two term counts, the terms, the two flags, the offer fields, then
            // the info fields. A change on one side has to be mirrored on the other.
            service_name = source.readString();
            promo_text_it = source.readString();
            promo_text_en = source.readString();

            // Only the number of terms and the length of the first term are stored. Every term is
            // read back into an array of that one length, so all terms must have the same length
            // as the first. With no terms both counts are 0 and the loop does not run.
            int terms_size = source.readInt();
            int term_size = source.readInt();
            terms = new LinkedList<String[]>();

            for (int i = 0; i < terms_size; i++) {
                String[] term = new String[term_size];

                source.readStringArray(term);
                terms.add(term);
            }

            // Booleans travel as ints: 1 is true, and any other value is false.
            can_register = (source.readInt() == 1);
            default_on = (source.readInt() == 1);

            int bonus_value = source.readInt();
        	String bonus_type = source.readString();
        	int subscription_fee = source.readInt(); 
        	// Offer and Info are always rebuilt here, so they are never null after unparcelling.
        	offer = new Offer(bonus_value, bonus_type, subscription_fee);
        	
        	String fee_per_minute = source.readString();
        	String service_type = source.readString();
        	int standard_sub_fee = source.readInt();
        	info = new Info(fee_per_minute, service_type, standard_sub_fee);        	
        }

        /**
         * Gets the {@code Info} object of the service
         *
         * @return the {@code Info} object of the service
         */
        public Info getInfo() {
            return info;
        }

        /**
         * Gets the {@code Offer} object of the service
         *
         * @return the {@code Offer} object of the service
         */
        public Offer getOffer() {
            return offer;
        }

        /**
         * Gets the name of the service provider
         *
         * @return the name of the service provider
         */
        public String getName() {
            return service_name;
        }

        /**
         * Gets the list of terms of the service provider
         *
         * @return the list of terms of the service provider
         */
        public List<String[]> getTerms() {
            // Returns a copy of the list so callers cannot add or remove terms on this service.
            // The String arrays themselves are shared.
            return new LinkedList<String[]>(terms);
        }

        /**
         * Gets promo text information about service provider
         *
         * @return the Italian promo text if the default locale's language is Italian,
         *         the English promo text otherwise
         */
        public String getPromoText() {
            // Compares the three-letter ISO 639 code, so every Italian default locale gets the
            // Italian text whatever its country. Every other language gets the English text, which
            // may be null.
            return (Locale.getDefault().getISO3Language().equalsIgnoreCase("ita")) ?
                    promo_text_it : promo_text_en;
        }

        /**
         * Gets text information about service provider
         *
         * @return text information about service provider
         */
        public String getText() {
            // Builds HTML with the name in bold, adding ": " and the promo text only when there is
            // one. For name "A" and promo "B" the result is "<b>A</b>: B". With a null promo it is
            // just "<b>A</b>".
            String name = "<b>" + service_name + "</b>";
            String promo_text = getPromoText();

            promo_text = (promo_text != null) ? ": " + promo_text : "";

            return name + promo_text;
        }

        /**
         * Gets the value of the can_register flag
         *
         * @return true if can registration is possible otherwise false
         */
        public boolean isRegisterable() {
            return can_register;
        }

        /**
         * Gets the value of the default_on flag
         *
         * @return true if the service is by default on otherwise false
         */
        public boolean isDefaultOn() {
            return default_on;
        }

        /**
         * Describe the kinds of special objects contained in this Parcelable instance's marshaled representation.
         *
         * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
         */
        @Override
        public int describeContents( ) {
            return 0;
        }

        /**
         * Flatten this object in to a service provider that can be sent through an Intent.
         *
         * @param  dest  The Parcel in which the object should be written.
         * @param  flags  Additional flags about how the object should be written.
         *        May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(service_name);
            dest.writeString(promo_text_it);
            dest.writeString(promo_text_en);
            dest.writeInt(terms.size());
            // Only the first term's length is stored; see the Parcel constructor for the rule this
            // imposes. An empty list writes 0, so terms.get(0) is never reached.
            dest.writeInt((terms.isEmpty()) ? 0 : terms.get(0).length);

            for (String[] term : terms) {
                dest.writeStringArray(term);
            }

            dest.writeInt((can_register) ? 1 : 0);
            dest.writeInt((default_on) ? 1 : 0);

            // Offer and Info must be non-null here, or writing throws NullPointerException.
            dest.writeInt(getOffer().getBonusValue());
            dest.writeString(getOffer().getBonusType());
            dest.writeInt(getOffer().getSubscriptionFee());
            
            dest.writeString(getInfo().getFeePerMinute());
            dest.writeString(getInfo().getServiceType());
            dest.writeInt(getInfo().getStandardSubscriptionFee());
        }

        public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
            public Service createFromParcel(Parcel in) {
                return new Service(in);
            }

            public Service[] newArray(int size) {
                return new Service[size];
            }
        };
    }

    /**
     * Holds object of type Country which includes the following information:
     * <ul>
     *  <li> state_id </li>
     *  <li> state_name </li>
     *  <li> cities </li>
     *  <li> state_short_name </li>
     * </ul>
     */
    public class Country {

        /** The id of the country */
        int state_id;

        /** The name of the country */
        String state_name;

        /** A short name of the country */
        String state_short_name;

        /** A list of other {@code Town} related to the country  */
        List<Town> cities;

        /**
         * Holds object of type Town which includes the following information:
         * <ul>
         *  <li> city_id </li>
         *  <li> city_name </li>
         *  <li> services </li>
         * </ul>
         */
        public class Town {

            /** The city id in the country */
            int city_id;

            /** The city name in the country */
            String city_name;

            /** A list of other {@code Service} related to the city  */
            List<Integer> services;

            /**
             * Gets the id of the city in the country
             *
             * @return the id of the city in the country
             */
            public int getId() {
                return city_id;
            }

            /**
             * Gets the name of the city
             *
             * @return the name of the city
             */
            public String getName() {
                return city_name;
            }

            /**
             * Gets a list of other {@code Service} related to the city
             *
             * @return a list of other {@code Service} related to the city
             */
            public List<Integer> getServices() {
                // Returns the list itself, so caller changes affect this town. Entries are service
                // ids, not Service objects.
                return services;
            }

            /**
             * Gets string representation of city name from the string resource list,
             * or city name if the id does not exist in the list
             *
             * @return string representation of city name from the string
             */
            @Override
            public String toString() {
                // The city name doubles as a string resource name. getIdentifier returns 0 when no
                // such resource exists, and the raw name is then shown.
                int identity = Application.getInstance().getResources().getIdentifier(city_name, "string", Application.getInstance().getPackageName());
                return (identity != 0) ? Application.getInstance().getResources().getString(identity) : city_name;
            }
        }

        /**
         * Gets the id of the country
         *
         * @return the id of the country
         */
        public int getId() {
            return state_id;
        }

        /**
         * Gets the name of the country
         *
         * @return the name of the country
         */
        public String getName() {
            return state_name;
        }

        /**
         * Gets a list of other {@code Town} related to the country
         *
         * @return a list of other {@code Town} related to the country
         */
        public List<Town> getTowns() {
            // Returns the list itself, so caller changes affect this country.
            return cities;
        }

        /**
         * Getter for the state_short_name field.
         *
         * @return  The state short name.
         */
        public String getState_short_name(){return state_short_name;}

        /**
         * Gets a string representation of country name from the string resource list,
         * or country name if the id does not exist on the list
         *
         * @return the string representation of country name from the string
         */
        @Override
        public String toString() {
            // The lookup uses state_short_name but the fallback is state_name. A country without a
            // translation therefore shows its full name, not its short code.
            int identity = Application.getInstance().getResources().getIdentifier(state_short_name, "string", Application.getInstance().getPackageName());
            return (identity != 0) ? Application.getInstance().getResources().getString(identity) : state_name;
        }
    }
}
