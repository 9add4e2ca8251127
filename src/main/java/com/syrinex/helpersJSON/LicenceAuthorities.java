package com.syrinex.helpersJSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 *
 * The class that handles the authorities of licensing.
 *
 */
public class LicenceAuthorities {
    /**
     * Each element arrives as a JSON array rather than an object, so Gson needs
     * AuthorityDeserializer for Authority to read this list.
     */
    public ArrayList<Authority> authorities;

    public static AuthorityDeserializer getDeserializer() {
        return new AuthorityDeserializer();
    }

    /**
     * The class that handles the authority deserialization.
     */
    public static class AuthorityDeserializer implements JsonDeserializer<Authority> {
        @Override
        public Authority deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Expects [id, name]. A non-array element or one with fewer than two entries makes
            // this throw. Any entries after the second are ignored.
            JsonArray jsonArray = json.getAsJsonArray();

            return new Authority(jsonArray.get(0).getAsInt(),
                        jsonArray.get(1).getAsString());
        }
    }

    /**
     * The class that handles the authority.
     */
    public static class Authority {
        public final int id;
        public final String name;

        protected Authority(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * @return The name string representation of the authority.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
