/*
 * Describes one input-field check: a full regex and a while-typing regex, their error messages, an
 * optional flag, a type and a phone spec. The regex strings are compiled into Patterns lazily by
 * their getters and cached per instance. Setters are protected, so outside this package and its
 * subclasses the object can only be read.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Validation implements Serializable {

    public enum Type {
        PHONE, LUHN
    }

    private String errorDuringTyping;
    private String errorMessage;
    private String matches;
    /**
     * Boxed, so it stays null when never set; isOptional then returns null, and unboxing that
     * result into a boolean would throw NullPointerException.
     */
    private Boolean optional;
    private PhoneSpec phoneSpec;
    private String regex;
    private String regexDuringTyping;
    /**
     * Filled on the first call to the matching getter and then reused; transient, so the JSON parser
     * leaves them alone.
     */
    private transient Pattern regexPattern;
    private transient Pattern regexTypingPattern;
    private Type type;

    public String getErrorDuringTyping() {
        return errorDuringTyping;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMatches() {
        return matches;
    }

    public PhoneSpec getPhoneSpec() {
        return phoneSpec;
    }

    public String getRegex() {
        return regex;
    }

    public String getRegexDuringTyping() {
        return regexDuringTyping;
    }

    /**
     * Compiles on the first call with a non-null regex and returns the cached Pattern afterwards,
     * so it reflects the regex as it was at that first call; returns null while regex is null. A
     * malformed regex throws PatternSyntaxException and caches nothing, so each later call tries
     * again.
     */
    public Pattern getRegexPattern() {
        if (regex != null && regexPattern == null) {
            regexPattern = Pattern.compile(regex);
        }
        return regexPattern;
    }

    /**
     * Same lazy compile-and-cache as getRegexPattern, but for the while-typing regex and its own
     * cache field.
     */
    public Pattern getRegexWhileTypingPattern() {
        if (regexDuringTyping != null && regexTypingPattern == null) {
            regexTypingPattern = Pattern.compile(regexDuringTyping);
        }
        return regexTypingPattern;
    }

    public Type getType() {
        return type;
    }

    public Boolean isOptional() {
        return optional;
    }

    protected void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    protected void setMatches(final String matches) {
        this.matches = matches;
    }

    protected void setOptional(final boolean optional) {
        this.optional = optional;
    }

    protected void setRegex(final String regex) {
        this.regex = regex;
    }

    protected void setRegexDuringTyping(final String regexDuringTyping) {
        this.regexDuringTyping = regexDuringTyping;
    }

    protected void setType(final Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Leaves out errorDuringTyping and phoneSpec.
        final StringBuffer sb = new StringBuffer("Validation{");
        sb.append("optional='").append(optional).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", regex='").append(regex).append('\'');
        sb.append(", regexDuringTyping='").append(regexDuringTyping).append('\'');
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append(", matches='").append(matches).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
