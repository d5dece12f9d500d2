/*
 * Serializable pair of an animation type string and a list of option strings, read through getters
 * and printed together by toString.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class Animation implements Serializable {

    String type;
    List<String> options;

    public List<String> getOptions() {
        return options;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Animation{" + "type='" + type + '\'' + ", options=" + options + '}';
    }
}
