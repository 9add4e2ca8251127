package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * A Directions distance (metres) or duration (seconds): {"value": 1234}; "text" is not read.
 */
public class Info implements Serializable {

    private float value;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
