/*
 * Mutable holder for a driver profile; the strings default to empty and the balance to zero.
 */
package com.quanenor.terminal.types;

public class DriverInfo {
    public double balance = 0;
    public String driverName = "";
    public String phone = "";
    public String email = "";
    public String address = "";

}
