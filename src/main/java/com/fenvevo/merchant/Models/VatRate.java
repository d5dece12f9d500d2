/*
 * Models one VAT rate: an id, a description and a rate stored as a backend string fraction, which
 * it formats for display, editing or the backend. saveState and restoreState let an editor
 * snapshot the three fields and roll them back, and ordering is by id.
 */
package com.fenvevo.merchant.Models;

import android.os.Build;

import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class VatRate implements Comparable<VatRate> {
    private String description;
    private Integer id;
    private String rate;
    /**
     * Snapshot taken by saveState; it is empty until the first save and after each restore.
     */
    private final Map<String, Object> savedState = new HashMap();

    public String getAsDisplayString() {
        return getRate(2) + "%";
    }

    public String getDescription() {
        return this.description;
    }

    public Integer getId() {
        return this.id;
    }

    public String getRate() {
        return this.rate;
    }

    /**
     * Parses the stored string as a fraction. Formats 2 and 3 scale it by 100 first, so "0.19" is
     * formatted from 19; any other format, such as 1, formats the unscaled value with the backend
     * format.
     */
    public String getRate(int format) {
        double rateAsValue = BackendMoneyFormatUtils.asDouble(this.rate);
        switch (format) {
            case 2:
                return VatRateHelper.sNF_vatFormat_display.format(100.0d * rateAsValue);
            case 3:
                return VatRateHelper.sNF_vatFormat_editorDisplay.format(100.0d * rateAsValue);
            default:
                return VatRateHelper.sNF_vatFormat_backend.format(rateAsValue);
        }
    }

    /**
     * Passes the rate through the backend format before converting it to BigDecimal.
     */
    public BigDecimal getRateValue() {
        return BackendMoneyFormatUtils.asBigDecimal(getRate(1));
    }

    /**
     * Must follow saveState: with no snapshot, all three fields become null. The snapshot is
     * cleared, so a second restore also nulls them.
     */
    public void restoreState() {
        this.id = (Integer) this.savedState.get("id");
        this.rate = (String) this.savedState.get("rate");
        this.description = (String) this.savedState.get("description");
        this.savedState.clear();
    }

    /**
     * Overwrites any earlier snapshot.
     */
    public void saveState() {
        this.savedState.put("id", this.id);
        this.savedState.put("rate", this.rate);
        this.savedState.put("description", this.description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String toString() {
        return "VatRate{id=" + this.id + ", rate='" + this.rate + '\'' + ", description='" + this.description + '\'' + '}';
    }

    /**
     * Both branches compare by id. SDK 19 and above use Integer.compare; older versions compare by
     * hand and give the same result. Both ids must be non-null to unbox.
     */
    public int compareTo(VatRate another) {
        int result = -1;
        if (Build.VERSION.SDK_INT >= 19) {
            return Integer.compare(getId(), another.getId());
        }
        if (getId().intValue() < another.getId().intValue()) {
            return -1;
        }
        if (getId().intValue() != another.getId().intValue()) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }
}
