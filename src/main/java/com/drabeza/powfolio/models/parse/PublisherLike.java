package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Object for user likes on Publishers
 */
@ParseClassName("PublisherLike")
public class PublisherLike extends ParseObject {

    /**
     * Parse item keys
     */
    public static final String USER = "user";
    public static final String PUBLISHER = "publisher";
}
