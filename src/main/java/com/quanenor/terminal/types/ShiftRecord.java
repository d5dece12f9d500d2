/*
 * Plain mutable holder for one shift's times, counts and closed flag.
 */
package com.quanenor.terminal.types;

import java.util.Date;

/**
 * Holds a shift record.
 */
public class ShiftRecord {
    public long id;
    public Date startTime;
    public Date endTime;
    public int rideCount;
    public int stopCount;
    public boolean closed;
}
