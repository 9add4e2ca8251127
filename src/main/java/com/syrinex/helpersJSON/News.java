/*
 * Read-only holder for one news item: four strings with getters and no setters, so values can be
 * set only by reflection or deserialization.
 */
package com.syrinex.helpersJSON;

import java.io.Serializable;

/**
 * One news item: {"title", "body", "imageURL", "webURL"}.
 */
public class News implements Serializable {

    private String title;

    private String body;

    private String imageURL;

    private String webURL;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getWebURL() {
        return webURL;
    }
}
