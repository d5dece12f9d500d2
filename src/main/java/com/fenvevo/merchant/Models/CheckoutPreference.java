/*
 * Describes one checkout option by id, title, keywords and image map, and derives from its
 * keywords which card reader type it needs. The reader checks run in a fixed order, so a
 * preference that carries several reader keywords resolves to the first one that matches.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CheckoutPreference {

    private static final String KEYWORD_AIR = "air";

    private static final String KEYWORD_MIURA_ADYEN = "miura-adyen";

    private static final String KEYWORD_PAX_STONE = "pax-stone";

    public static final String KEYWORD_PIN_PLUS = "pin+";

    private Map<String, String> images;

    private int id;

    private List<String> keywords;

    private String title;

    /**
     * Leaves every field at its default, so keywords stays null unless set some other way; each
     * include check treats null as having no keywords.
     */
    private CheckoutPreference() {
    }

    public CheckoutPreference(int id, String title, String... keywords) {
        this.id = id;
        this.title = title;
        // Arrays.asList gives a fixed-size list backed by the varargs array, and calling with no
        // keywords gives an empty list.
        this.keywords = Arrays.asList(keywords);
    }

    public int getId() {
        return id;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    /**
     * Checks pin+ first, then air, miura-adyen and pax-stone; for example, keywords "air" and
     * "pin+" together give PINPLUS_GMX. With none of them, it falls back to CHIPSIG.
     */
    public ReaderType getReaderType() {
        if (includesPinPlusGmx()) {
            return ReaderType.PINPLUS_GMX;
        } else if (includesPinPlusAir()) {
            return ReaderType.PINPLUS_AIR;
        } else if (includesMiuraAdyenReader()) {
            return ReaderType.MIURA_ADYEN_READER;
        } else if (includesPaxStoneReader()) {
            return ReaderType.PAX_STONE_READER;
        }
        return ReaderType.CHIPSIG;
    }

    public String getTitle() {
        return title;
    }

    public boolean includesMiuraAdyenReader() {
        // contains uses an exact, case-sensitive string match, so "Air" would not count as "air".
        return keywords != null && keywords.contains(KEYWORD_MIURA_ADYEN);
    }

    public boolean includesPaxStoneReader() {
        return keywords != null && keywords.contains(KEYWORD_PAX_STONE);
    }

    public boolean includesPinPlusAir() {
        return keywords != null && keywords.contains(KEYWORD_AIR);
    }

    public boolean includesPinPlusGmx() {
        return keywords != null && keywords.contains(KEYWORD_PIN_PLUS);
    }
}
