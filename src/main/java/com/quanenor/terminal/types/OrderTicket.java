/*
 * Holds ticket data for an order, with a label built from the ticket number and suffix.
 */
package com.quanenor.terminal.types;

import java.util.Date;

public class OrderTicket {
    public int ticketNumber;
    public String ticketSuffix = "";
    public Date createdAt;
    public Date closedAt;
    public int stateCode;
    public String comment;

    public String getTicketLabel() {
        String number = String.valueOf(ticketNumber);
        // ticketSuffix must not be null. Number 42 with suffix "B" gives "T42B", and with "" gives
        // "T42".
        if (!ticketSuffix.isEmpty()) {
            number += ticketSuffix;
        }
        return "T" + number;
    }

}
