package com.syrinex.helpersJSON;

import com.syrinex.Application;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 *
 * The class that handles the countries of licensing.
 *
 */
public class LicenceCountries {
    /**
     * Each element arrives as a JSON array, so Gson needs CountryDeserializer for Country to read
     * this list.
     */
    public ArrayList<Country> states;

    public static CountryDeserializer getDeserializer() {
        return new CountryDeserializer();
    }

    /**
     * The class that handles the country deserialization.
     */
    public static class CountryDeserializer implements JsonDeserializer<Country> {

        @Override
        public Country deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Expects [id, name, key]. Index 2 is looked up as a string resource name, and index 1
            // is used only when that lookup fails. Application.getInstance() must be ready when
            // parsing runs.
            JsonArray jsonArray = json.getAsJsonArray();

            String countryInFileFormat = jsonArray.get(2).getAsString();

            // Use the localized name from the string resources if one exists for the code,
            // otherwise fall back to the name in the JSON.
            int identity = Application.getInstance().getResources().getIdentifier(countryInFileFormat, "string", Application.getInstance().getPackageName());
            String translatedName = (identity != 0) ? Application.getInstance().getString(identity) : jsonArray.get(1).getAsString();

            return new Country(jsonArray.get(0).getAsInt(),translatedName);
        }
    }

    /**
     * The class that handles the country.
     */
    public static class Country {
        public final int id;
        public final String name;

        protected Country(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * @return The name string representation of the country.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
