package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * The app backend's reply: {"status": "success"|"error", "data": {...}}.
 */
public class Response implements Serializable {

    private String status;

    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }
}
