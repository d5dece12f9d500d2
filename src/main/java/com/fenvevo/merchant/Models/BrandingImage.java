package com.fenvevo.merchant.Models;

/**
 * One image of a branding logo, at one resolution.
 */
public class BrandingImage {

    String resolution;

    String url;

    public String getResolution() {
        return resolution;
    }

    public String getUrl() {
        return url;
    }
}
