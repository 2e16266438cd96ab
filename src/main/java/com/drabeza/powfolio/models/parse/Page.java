package com.drabeza.powfolio.models.parse;

import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseClassName;

@ParseClassName("Page")
public class Page extends ViewsBase {

    public static final String BUCKET = "bucket";
    public static final String PATH = "path";
    public static final String URL = "url";
    public static final String IS_ENCRYPTED = "isEncrypted";
    public static final String ENC_PASS = "encPass";
    public static final String ASPECT_RATIO = "aspectRatio";

    /**
     * Fields
     */
    public String getUrl() {

        // Bucket and path available, build the S3 url
        if (!StringUtil.isNullOrEmpty(getString(BUCKET)) && !StringUtil.isNullOrEmpty(getString(PATH))) {
            return "https://" + getString(BUCKET) + ".s3.amazonaws.com/" + getString(PATH);

            // Object does not have bucket or path, use original Url
        } else if (!StringUtil.isNullOrEmpty(getString(URL))) {
            return getString(URL);
        }

        // Neither bucket/path nor url available, return blank
        return "";
    }

    public void setUrl(String newUrl) {
        put(URL, newUrl);
    }

    public boolean isEncrypted() {
        return getBoolean(IS_ENCRYPTED);
    }

    public String getEncPass() {
        return getString(ENC_PASS);
    }

    public Double getAspectRatio() {
        // getDouble gives 0 when the ratio is absent, so this is not null for a missing value.
        return getDouble(ASPECT_RATIO);
    }
}
