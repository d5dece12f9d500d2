package com.quanenor.terminal.types;

/**
 * One entry of the navigation chooser: a label and a target point, or a start without a
 * destination (coordinates then ignored).
 */
public class NavigationOption {
    public final String label;
    public final Double latitude;
    public final Double longitude;
    public final boolean withoutDestination;

    public NavigationOption(String label, Double latitude, Double longitude, boolean withoutDestination) {
        this.label = label;
        this.latitude = latitude;
        this.longitude = longitude;
        this.withoutDestination = withoutDestination;
    }
}
