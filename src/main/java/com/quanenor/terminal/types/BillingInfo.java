/*
 * Parses a JSON metadata string into a billing company id and a billing group id. A missing key
 * leaves that id at 0. Unparseable input prints a stack trace and keeps both ids at 0.
 */
package com.quanenor.terminal.types;

import org.json.JSONObject;

public class BillingInfo {
    public int billCompanyId = 0;
    public int billGroupId = 0;

    public BillingInfo(String metaData) {
        try {
            JSONObject metaObj = new JSONObject(metaData);
            billCompanyId = metaObj.optInt("billCompanyId", 0);
            metaObj.optString("billCompanyName", null);
            metaObj.optString("billCompanyFullName", null);
            billGroupId = metaObj.optInt("billGroupId", 0);
            metaObj.optString("billGroupName", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
