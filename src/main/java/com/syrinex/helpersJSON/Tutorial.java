/*
 * Holds the image address of one tutorial page, read through its getter.
 */
package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * One tutorial page: {"imageURL"}.
 */
public class Tutorial implements Serializable {

    private String imageURL;

    public String getImageURL() {
        return imageURL;
    }
}
