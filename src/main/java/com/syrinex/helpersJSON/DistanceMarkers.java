/*
 * Holders for a directions reply: routes, each with an array of Legs.
 */
package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * A Google Directions reply; only routes[].legs[] are read.
 */
public class DistanceMarkers implements Serializable {

    /**
     * Null when the reply has no "routes" key.
     */
    private Routes[] routes;

    public Routes[] getRoutes() {
        return routes;
    }

    public static class Routes implements Serializable {

        private Legs[] legs;

        public Legs[] getLegs() {
            return legs;
        }
    }
}
