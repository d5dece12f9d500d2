/*
 * Looks up a BillRecord with CompanyLookup.findCompany using the bill number and converts it with
 * BillMapper. A record that is not found gives null, not an exception.
 */
package com.quanenor.terminal.util.bill;

import com.quanenor.terminal.types.CustomerBillDataType;
import com.quanenor.terminal.util.bill.mapper.BillMapper;

import app.server.CompanyLookup;
import app.server.api.company.model.BillRecord;

public class DefaultBillSource implements BillSource {

    private final BillMapper mapper = new BillMapper();
    private final CompanyLookup client = new CompanyLookup();

    @Override
    public CustomerBillDataType fetch(String billNumber) {
        BillRecord bill = client.findCompany(billNumber);
        if (bill != null) {
            return mapper.toBillData(bill);
        }
        // Null reaches BillLoadTask's listener as the "no record found" result.
        return null;
    }

}
