/*
 * Serializable model of an image accessory: an image URL, inline image data, a map from resolution
 * to image URL, and a regex string. The regex is compiled lazily into a cached Pattern on the
 * first getRegexPattern call. Equality, hashing and toString use image, imageData and regex only,
 * so imageMultiRes never affects them.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

public class Accessory implements Serializable {

    //Url to an image file
    private String image;

    // Image data
    private String imageData;

    // A map between the image resolution and the image file URL.
    private Map<String, String> imageMultiRes;

    //The regex associated with the image
    private String regex;

    /**
     * Cache for the compiled regex: transient, so the JSON parser leaves it alone. It is left out of equals and hashCode.
     */
    private transient Pattern mRegexPattern;

    public String getImage() {
        return image;
    }

    public String getImageData() {
        return imageData;
    }

    public Map<String, String> getImageMultiRes() {
        return imageMultiRes;
    }

    public String getRegex() {
        return regex;
    }

    /**
     * Compiles at most once per instance and returns the cached Pattern afterwards. It returns
     * null when regex is null. An invalid regex throws PatternSyntaxException from
     * Pattern.compile, and since nothing is cached the next call throws again. After
     * deserialization the transient cache is null, so the pattern is compiled anew.
     */
    public Pattern getRegexPattern() {
        if (regex != null && mRegexPattern == null) {
            mRegexPattern = Pattern.compile(regex);
        }
        return mRegexPattern;
    }

    protected void setImage(String image) {
        this.image = image;
    }

    protected void setImageMultiRes(Map<String, String> imageMultiRes) {
        this.imageMultiRes = imageMultiRes;
    }

    protected void setRegex(String regex) {
        this.regex = regex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // Accessory.
        if (o == null || getClass() != o.getClass())
            return false;

        Accessory accessory = (Accessory) o;

        if (image != null ? !image.equals(accessory.image) : accessory.image != null)
            return false;
        if (imageData != null ? !imageData.equals(accessory.imageData) : accessory.imageData != null)
            return false;
        // Evaluates to true when both regexes are null or equal, which completes the three-field
        // comparison.
        return !(regex != null ? !regex.equals(accessory.regex) : accessory.regex != null);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiplier of 31, with null
        // counting as 0, so equal objects hash alike.
        int result = image != null ? image.hashCode() : 0;
        result = 31 * result + (imageData != null ? imageData.hashCode() : 0);
        result = 31 * result + (regex != null ? regex.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuffer("Accessory{")
                .append("image='").append(image).append('\'')
                .append(", imageData='").append(imageData).append('\'')
                .append(", regex='").append(regex).append('\'')
                .append('}')
                .toString();
    }
}
