/*
 * Copies name, street, city, tax number and postal code from a BillRecord into a new
 * CustomerBillDataType; the tax number goes into the nip field.
 */
package com.quanenor.terminal.util.bill.mapper;

import com.quanenor.terminal.types.CustomerBillDataType;

import app.server.api.company.model.BillRecord;

public class BillMapper {

    /**
     * bill must not be null, because its fields are read directly.
     */
    public CustomerBillDataType toBillData(BillRecord bill) {
        CustomerBillDataType result = new CustomerBillDataType();
        result.name = bill.name;
        result.street = bill.street;
        result.city = bill.city;
        result.nip = bill.taxNumber;
        result.postCode = bill.postalCode;
        return result;
    }
}
