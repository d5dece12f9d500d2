/*
 * Maps numeric order state codes to Android string resource ids for display.
 */
package com.quanenor.terminal.types;

import com.quanenor.terminal.R;

public class OrderStateResources {
    /**
     * Codes 0 to 13 and 18 have their own strings. Codes 14 to 17, negatives and any other value
     * fall to the unknown string, so 18 gives the settled text and 15 gives unknown. A new state
     * needs both a case here and a matching string resource.
     */
    public static int getStateStringId(int stateCode) {
        switch (stateCode) {
            case 0:
                return R.string.order_state_new;
            case 1:
                return R.string.order_state_term;
            case 2:
                return R.string.order_state_on_stock;
            case 3:
                return R.string.order_state_pending;
            case 4:
                return R.string.order_state_ongoing;
            case 5:
                return R.string.order_state_transfer;
            case 6:
                return R.string.order_state_closed_ok;
            case 7:
                return R.string.order_state_closed_nok;
            case 8:
                return R.string.order_state_closed_by_transfer;
            case 9:
                return R.string.order_state_closed_by_resignation;
            case 10:
                return R.string.order_state_closed_by_delete;
            case 11:
                return R.string.order_state_reserved_pending;
            case 12:
                return R.string.order_state_reserved;
            case 13:
                return R.string.order_state_closed_by_no_taxi;
            case 18:
                return R.string.order_state_settled;
            default:
                return R.string.order_state_unknown;
        }
    }
}
