/*
 * Holds one branding logo entry, with its type, usage, size limits and image list as Gson reads
 * them under the SerializedName keys, and picks one image URL for a usage and resolution.
 */
package com.fenvevo.merchant.Models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BrandingLogo {

    String type;

    String usage;

    /**
     * Stays 0 when the JSON has no maxwidth or maxheight.
     */
    @SerializedName("maxwidth")
    int maxWidth = 0;

    @SerializedName("maxheight")
    int maxHeight = 0;

    List<BrandingImage> images = null;

    /**
     * Returns null unless the usage matches this logo's usage, ignoring case. Otherwise returns
     * the first image whose resolution matches, ignoring case, and whose URL is non-empty and
     * starts with "http". The images list and the usage argument must not be null.
     */
    public String getImageUrlForUsageAndResolution(String usage, String resolution) {
        if (usage.equalsIgnoreCase(getUsage()) && !getImages().isEmpty()) {
            for (BrandingImage image : getImages()) {
                if (image.getResolution().equalsIgnoreCase(resolution)
                        && !TextUtils.isEmpty(image.getUrl())
                        && image.getUrl().startsWith("http"))
                    return image.getUrl();
            }
        }

        return null;
    }

    /**
     * @return The images
     */
    public List<BrandingImage> getImages() {
        return images;
    }

    /**
     * @return The maxHeight
     */
    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * @return The maxWidth
     */
    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * @return The type
     */
    public String getType() {
        return type;
    }

    /**
     * @return The usage
     */
    public String getUsage() {
        return usage;
    }
}
