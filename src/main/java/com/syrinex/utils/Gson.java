/*
 * Keeps one shared GsonBuilder with deserializers for the licence Authority and Country types,
 * registered once at class load; get builds a new Gson from it on each call.
 */
package com.syrinex.utils;

import com.syrinex.helpersJSON.LicenceAuthorities;
import com.syrinex.helpersJSON.LicenceCountries;
import com.google.gson.GsonBuilder;

public class Gson {
	public static final GsonBuilder gsonBuilder = new GsonBuilder();
	static {
		gsonBuilder.registerTypeAdapter(LicenceAuthorities.Authority.class, new LicenceAuthorities.AuthorityDeserializer());
		gsonBuilder.registerTypeAdapter(LicenceCountries.Country.class, new LicenceCountries.CountryDeserializer());
	}
	public static com.google.gson.Gson get() {
		return gsonBuilder.create();
	}
}
