package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * One leg of a Directions route: distance in metres, duration in seconds.
 */
public class Legs implements Serializable {

    private Info distance;

    private Info duration;

    public Info getDistance() {
        return distance;
    }

    public Info getDuration() {
        return duration;
    }

    public void setDuration(Info duration) {
        this.duration = duration;
    }
}
