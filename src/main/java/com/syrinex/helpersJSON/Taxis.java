package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * One taxi company of the city: {"name", "tel", "web"}.
 */
public class Taxis implements Serializable {

    private String name;

    private String tel;

    private String web;

    public String getName() {
        return name;
    }

    public String getTel() {
        return tel;
    }

    public String getWeb() {
        return web;
    }
}
