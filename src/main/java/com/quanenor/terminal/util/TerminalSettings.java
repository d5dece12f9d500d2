/*
 * Answers the terminal screens' yes/no and numeric questions by reading string-valued entries from
 * one private SharedPreferences store and, in many methods, combining them with the live TaxiState
 * singleton (status, active order, base info, timers). Flags are stored as strings and compared
 * with an exact "true" or "false", so the default passed to getString and the literal being
 * compared decide what a missing or unexpected value means. Several numeric entries are parsed
 * inside try blocks and fall back to a default when parsing fails. Higher-level checks are built
 * from lower ones: isOrderFromStreetUsed feeds the price, mileage, payment and bill decisions, and
 * isMarketButtonShown chains the stock checks. All methods are static and keep no state of their
 * own beyond the shared preferences handle.
 */
package com.quanenor.terminal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import app.session.TaxiState;
import api.task.VoucherApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.OrderPreferenceType;
import com.quanenor.terminal.types.OrderShortInfoType;
import com.quanenor.terminal.types.OrderType;

import java.util.Date;

public class TerminalSettings {

    /**
     * Opened once, when the class is first loaded, so MyApplication.getInstance() must already
     * return a live application by then. The methods that take a Context reopen the store under
     * this same name and mode, so they read the same entries.
     */
    private static final SharedPreferences preferences = MyApplication.getInstance().getApplicationContext().getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

    /**
     * The "Hidden" checks compare against "false": the default "false" means hidden, and any other
     * stored text, such as "true" or "TRUE", means not hidden.
     */
    public static boolean isOrderDetailsNumberHidden() {
        return preferences.getString("ShowOrderDetailsOnNewOrderDialogWithoutNumber", "false").equals("false");
    }

    public static boolean isVoucherShown() {
        return preferences.getString("ShowVoucher", "false").equals("true");
    }

    public static boolean isOrderTransferOnFrontShown() {
        return preferences.getString("ShowOrderOptionsTransferOnFront", "false").equals("true");
    }

    public static boolean isCameraInPanicButtonEnabled() {
        return preferences.getString("EnableCameraInPanicButton", "false").equals("true");
    }

    /**
     * The result depends on the current TaxiState status, not on an argument. Statuses 1, 2, 3, 4,
     * 6 and 7 each have their own flag, all off by default. Any other status, for example 0 or 8,
     * always shows the button.
     */
    public static boolean isLogInButtonShownForState() {
        switch (TaxiState.instance.getTaxiStatus()) {
            case 1:
                return preferences.getString("ShowLogInStandByState", "false").equals("true");
            case 6:
                return preferences.getString("ShowLogInBreakState", "false").equals("true");
            case 2:
                return preferences.getString("ShowLogInFreeState", "false").equals("true");
            case 3:
                return preferences.getString("ShowLogInAlmostFreeState", "false").equals("true");
            case 4:
                return preferences.getString("ShowLogInBusyState", "false").equals("true");
            case 7:
                return preferences.getString("ShowLogInPostState", "false").equals("true");
            default:
                return true;
        }
    }

    /**
     * Unlike most flags here, this one defaults to "true", so an absent entry shows the
     * preferences.
     */
    public static boolean isOrderPreferencesInOnStockShown() {
        return preferences.getString("ShowOrderPreferencesInOnStockState", "true").equals("true");
    }

    /**
     * Both conditions must hold. Because isOrderFromStreetUsed is also true whenever the cash
     * register entry is "true", which is its default, the active-order part usually passes and the
     * ask flag alone decides.
     */
    public static boolean isCarMileageAskedOnOrderFinished() {
        boolean ask = preferences.getString("AskForCarMileageOnOrderFinished", "false").equals("true");
        boolean orderFromStreet = TerminalSettings.isOrderFromStreetUsed();

        return ask && (TaxiState.instance.getActiveOrder() != null || orderFromStreet);
    }

    public static boolean isLastOrdersButtonShown() {
        return preferences.getString("ShowLastOrdersButton", "false").equals("true");
    }

    public static boolean isOrderSourceInDetailsShown() {
        return preferences.getString("ShowOrderSourceInDetails", "false").equals("true");
    }

    /**
     * The empty-string default makes parseInt throw, and the catch leaves the limit at 0. Zero, a
     * negative number or unparseable text all mean there is no limit.
     */
    public static boolean hasCarMileageDiffLimit() {
        int carMileageDiffLimit = 0;
        try {
            carMileageDiffLimit = Integer.parseInt(preferences.getString("MaxCarMileageDiffSinceLastValue", ""));
        } catch (Exception ignore) {
        }

        return carMileageDiffLimit > 0;
    }

    /**
     * Delegates to isOrderOptionsPriceShown, so a missing active order can still yield true when
     * orders from the street are in use.
     */
    public static boolean isCurrentOrderPriceOptionShown() {
        OrderType order = TaxiState.instance.getActiveOrder();

        return TerminalSettings.isOrderOptionsPriceShown(order);
    }

    public static boolean isOrderSourceInNewOrderDialogShown() {
        return preferences.getString("ShowOrderSourceInNewOrderDialog", "false").equals("true");
    }

    public static boolean hasCurrentOrderPaymentCode() {
        OrderType order = TaxiState.instance.getActiveOrder();

        // A null order gives false before espagoClientId is read; an empty id also means there is
        // no payment code.
        return (order != null && !order.espagoClientId.equals(""));
    }

    public static boolean isShiftsUsed() {
        return preferences.getString("UseShifts", "false").equals("true");
    }

    public static boolean hasNonZeroSettlementValues() {
        // True when either the base charge or the percentage reported by AppPreferences is
        // non-zero; both must be 0 for false.
        return AppPreferences.getPaymentByCardCorporateChargeBase() != 0 || AppPreferences.getPaymentByCardCorporateChargePercent() != 0;
    }

    /**
     * Counts as unset either when there is no active order or when the active order carries an id
     * of 0.
     */
    public static boolean isCurrentOrderUnset() {
        OrderType order = TaxiState.instance.getActiveOrder();

        return (order == null || order.orderId.orderId == 0);
    }

    /**
     * Reads the flag through the caller's Context from the same store as the static handle; the
     * result comes from that flag alone.
     */
    public static boolean isManualStandLoginEnabled(Context context, int standPrice) {

        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
        boolean enabled = settings.getString("EnableManualStandLogin", "false").equals("true");

        return enabled;
    }

    public static boolean isPostcodeInAddressShown() {
        return preferences.getString("ShowPostcodeInAddress", "false").equals("true");
    }

    /**
     * Either configuration flag makes stock displayable straight away. Only when both are off does
     * the TaxiState waiting value decide: any value other than 255 allows display.
     */
    public static boolean isStockAvailableForDisplay() {

        if (isDestinationAreaIdButtonHidden()) {
            return true;
        }

        if (isStockWithoutAreaIdShown()) {
            return true;
        }

        return TaxiState.instance.getColorWaiting() != 255;
    }

    /**
     * Visible only for the argument value 4, and then only while the hide entry is exactly
     * "false"; any other stored text hides the button.
     */
    public static boolean isAlmostFreeButtonVisible(Context context, int standPrice) {

        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
        return standPrice == 4 && (settings.getString("HideAlmostFreeStateButton", "false").equals("false"));
    }

    public static boolean isPricePerKmShown() {
        return preferences.getString("ShowPricePerKm", "false").equals("true");
    }

    /**
     * Null or empty input is rejected by TextUtils.isEmpty before the Android e-mail pattern has
     * to match the whole string.
     */
    public static boolean isValidEmail(String email) {

        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    /**
     * The hide flag overrides everything. Otherwise the button shows only for status 1 or 2.
     */
    public static boolean isBreakButtonVisible(int taxiStatus) {

        if (preferences.getString("HideBreakStateButton", "false").equals("true"))
            return false;

        return taxiStatus == 1 || taxiStatus == 2;

    }

    public static boolean isPriorityShown() {
        return preferences.getString("ShowPriority", "true").equals("true");
    }

    /**
     * True only with street orders in use and no usable active order, meaning none at all or one
     * with id 0.
     */
    public static boolean isOrderFromStreetAndUnset() {
        return (isOrderFromStreetUsed() && isCurrentOrderUnset());
    }

    /**
     * Values 1 and 3 follow the hide flag, values 2 and 7 always show the button, and every other
     * value hides it.
     */
    public static boolean isBusyButtonVisibleInAlmostFree(Context context, int standPrice) {

        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

        switch (standPrice) {
            case 1:
            case 3:
                return !settings.getString("HideBusyStateButtonInAlmostFreeState", "false").equals("true");
            case 2:
            case 7:
                return true;
        }

        return false;

    }

    public static boolean isQuestionnaireShown() {
        return preferences.getString("ShowQuestionnaire", "false").equals("true");
    }

    /**
     * Requires both the AppPreferences destination-address setting and an active order with a
     * non-zero id.
     */
    public static boolean isTaxiOrderActive() {
        return AppPreferences.isSetDestinationAddressForOrderFromSystem() && !isCurrentOrderUnset();
    }

    /**
     * Values 1, 3, 6 and 7 always show the button. Value 4 shows it only when its flag is on, and
     * any other value hides it.
     */
    public static boolean isFreeButtonVisibleForState(Context context, int standPrice) {

        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

        switch (standPrice) {
            case 3:
            case 7:
            case 1:
            case 6:
                return true;
            case 4:
                return settings.getString("ShowFreeButtonInBusyState", "false").equals("true");
        }

        return false;

    }

    public static boolean isRaisedDateInOnStockShown() {
        return preferences.getString("ShowRaisedDateInOnStockState", "true").equals("true");
    }

    /**
     * A null order is never flagged; otherwise the order's own isToPending answer is returned.
     */
    public static boolean isOrderFlagged(OrderType order) {
        return (order != null && order.isToPending());
    }

    /**
     * Shown only for the argument value 2, and only when the hide entry is not exactly "true".
     */
    public static boolean isPostButtonVisible(Context context, int standPrice) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
        return standPrice == 2 && !settings.getString("HidePostStateButton", "false").equals("true");
    }

    /**
     * With the default "true" the first flag is false and selection is always allowed. Selection
     * is refused only when the entry holds something else, the status is 3 or 4 and there is no
     * active order. For example, entry "false", status 4 and no order gives false.
     */
    public static boolean isStockSelectionForStreetOrderAllowed() {
        boolean prefenceShouldBeIgnored = !preferences.getString("ShowSelectOrderFromStockForOrderFromStreet", "true").equals("true");
        boolean conditionsMet = false;

        TaxiState taxiState = TaxiState.instance;
        if ((taxiState.getTaxiStatus() == 3 || taxiState.getTaxiStatus() == 4) && taxiState.getActiveOrder() == null) {
            conditionsMet = true;
        }

        return !(prefenceShouldBeIgnored && conditionsMet);
    }

    /**
     * Status 3 and status 4 are grouped together here, and the stock, state-change and button
     * checks below use the same pair.
     */
    public static boolean isBusyOrAlmostFreeState() {
        int taxiStatus = TaxiState.instance.getTaxiStatus();
        return taxiStatus == 4 || taxiStatus == 3;
    }

    /**
     * Values 3 and 4 each follow their own flag, values 2, 6 and 7 always show the button, and any
     * other value hides it.
     */
    public static boolean isStandByButtonVisible(Context context, int standPrice) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

        switch (standPrice) {
            case 4:
                return settings.getString("ShowStandByButtonInBusyState", "false").equals("true");
            case 3:
                return settings.getString("ShowStandByButtonInAlmostFreeState", "false").equals("true");
            case 2:
            case 6:
            case 7:
                return true;
        }

        return false;
    }

    /**
     * Mirrors the street-order check, but the blocking case needs an active order to be present.
     * For example, entry "false", status 3 and an active order gives false.
     */
    public static boolean isStockSelectionForSystemOrderAllowed() {
        boolean prefenceShouldBeIgnored = !preferences.getString("ShowSelectOrderFromStockForOrderFromSystem", "true").equals("true");
        boolean conditionsMet = false;

        TaxiState taxiState = TaxiState.instance;
        if ((taxiState.getTaxiStatus() == 3 || taxiState.getTaxiStatus() == 4) && (taxiState.getActiveOrder() != null)) {
            conditionsMet = true;
        }

        return !(prefenceShouldBeIgnored && conditionsMet);

    }

    /**
     * Blocks only moves out of the 3/4 pair. For example, current 4 and target 2 gives true
     * (blocked), current 4 and target 3 gives false, and current 2 never blocks.
     */
    public static boolean isStateChangeBlocked(int state) {

        int currentState = TaxiState.instance.getTaxiStatus();

        return (currentState == 4 || currentState == 3) && state != 4 && state != 3;

    }

    public static boolean isSumUpPaymentShown() {
        return preferences.getString("ShowSumUpPayment", "false").equals("true");
    }

    public static boolean isSendToAllButtonShown() {
        return preferences.getString("ShowSendToAllButton", "false").equals("true");
    }

    /**
     * With no base info loaded the order is treated as not reserved.
     */
    public static boolean isTerminalOrderReserved() {
        TaxiState taxiState = TaxiState.instance;
        if (taxiState.getBaseInfo() != null) {
            return taxiState.getBaseInfo().orderReserved;
        }

        return false;
    }

    public static boolean isTaximeterUsed() {
        return preferences.getString("UseTaximeter", "false").equals("true");
    }

    public static boolean isStandNameAndQueueShown() {
        return preferences.getString("ShowStandNameAndQueue", "false").equals("true");
    }

    public static boolean isDestinationAreaIdButtonHidden() {
        return preferences.getString("HideDestinationAreaIdButton", "false").equals("true");
    }

    /**
     * Without base info the button is always hidden. An external-fleet base hides it unless
     * ExternalFleetTermEnabled is "true". Then statuses 1, 3, 4, 6 and 7 follow their own flags,
     * while any other status, for example 2, shows it.
     */
    public static boolean isTermOrdersButtonShown() {

        TaxiState taxiState = TaxiState.instance;
        if (taxiState.getBaseInfo() != null) {

            if (taxiState.getBaseInfo().externalFleet && !preferences.getString("ExternalFleetTermEnabled", "false").equals("true")) {
                return false;
            }

            switch (taxiState.getTaxiStatus()) {
                case 1:
                    return preferences.getString("ShowTermOrdersButtonInStandByState", "false").equals("true");
                case 6:
                    return preferences.getString("ShowTermOrdersButtonInBreakState", "false").equals("true");
                case 3:
                    return preferences.getString("ShowTermOrdersButtonInAlmostFreeState", "false").equals("true");
                case 4:
                    return preferences.getString("ShowTermOrdersButtonInBusyState", "false").equals("true");
                case 7:
                    return preferences.getString("ShowTermOrdersButtonInPostState", "false").equals("true");
            }

            return true;
        }

        return false;

    }

    public static boolean isStockShownOnDestinationAreaIdSet() {
        return preferences.getString("ShowStockOnDestinationAreaIdSet", "false").equals("true");
    }

    /**
     * When TaxiState is not tracking, the bar always shows and the flag is not consulted. The flag
     * only matters while tracking.
     */
    public static boolean isLogBarShown() {
        return !TaxiState.instance.isTracking() || preferences.getString("ShowLogBar", "false").equals("true");
    }

    public static boolean isOrderOptionsTimeToFreeShown() {
        return preferences.getString("ShowOrderOptionsTimeToFree", "false").equals("true");
    }

    /**
     * Returns false, which restricts stock, only when the flag is on, the status is 3 or 4 and
     * there is no active order. In every other combination it returns true.
     */
    public static boolean isStockOnlySystemOrdersInAlmostFree() {
        boolean prefenceWouldAffectStock = preferences.getString("ShowStockOnlyForSystemOrdersInAlmostFreeState", "false").equals("true");
        boolean conditionsMet = false;

        TaxiState taxiState = TaxiState.instance;
        if (prefenceWouldAffectStock && (taxiState.getTaxiStatus() == 3 || taxiState.getTaxiStatus() == 4) && (taxiState.getActiveOrder() == null)) {
            conditionsMet = true;
        }

        return !conditionsMet;
    }

    public static boolean isManualAreaLoginEnabled() {
        return preferences.getString("EnableManualAreaLogin", "false").equals("true");
    }

    /**
     * Needs an active order as well as the flag, so the option disappears when no order is active.
     */
    public static boolean isOrderOptionsTravelTimeShown() {
        return TaxiState.instance.getActiveOrder() != null && preferences.getString("ShowOrderOptionsTravelTime", "false").equals("true");
    }

    /**
     * Returns false only when the flag is on, the status is exactly 3 and TaxiState's retry count
     * has reached 2 or more. For example, with retry count 1 it is still true.
     */
    public static boolean isStockOnlyFirstTimeInAlmostFree() {
        boolean prefenceWouldAffectStock = preferences.getString("ShowStockOnlyWhenFirstTimeInAlmostFreeState", "false").equals("true");
        boolean conditionsMet = false;

        TaxiState taxiState = TaxiState.instance;
        if (prefenceWouldAffectStock && taxiState.getTaxiStatus() == 3 && taxiState.getRetryCount() >= 2) {
            conditionsMet = true;
        }

        return !conditionsMet;
    }

    public static boolean isOrderDetailsDistanceShown() {
        return preferences.getString("ShowOrderDetailsOnNewOrderDialogDistance", "false").equals("true");
    }

    public static boolean isOrderOptionsWrongAddressShown() {
        return TaxiState.instance.getActiveOrder() != null && preferences.getString("ShowOrderOptionsWrongAddress", "false").equals("true");
    }

    /**
     * Only statuses 3 and 4 can close the window; every other status returns true.
     */
    public static boolean isStockTimeWindowOpen() {

        TaxiState taxiState = TaxiState.instance;
        if (taxiState.getTaxiStatus() == 4 || TaxiState.instance.getTaxiStatus() == 3) {
            int minutesFromBusyToShowStock = 0;
            try {
                String x = preferences.getString("ShowStockTimeWindowFromBusyStateBegin", "0");
                // A missing entry uses "0", and text that fails to parse also leaves 0, which
                // leaves the window open.
                minutesFromBusyToShowStock = Integer.valueOf(x);
            } catch (Exception ignore) {
            }
            if (minutesFromBusyToShowStock != 0) {
                // Elapsed minutes come from integer division of milliseconds, so they are
                // truncated. With a limit of 10, an elapsed 9 min 59 s counts as 9 and keeps the
                // window open, while exactly 10 min closes it.
                int minutesInCurrentState = (int) ((DateUtils.currentServerTime().getTime() - TaxiState.instance.getCurrentTime().getTime()) / 60000);
                // the window closes once the configured number of minutes has passed
                return minutesInCurrentState < minutesFromBusyToShowStock;
            }
        }

        return true;

    }

    public static boolean isOrderDetailsDialogShown() {
        return preferences.getString("ShowOrderDetailsOnNewOrderDialog", "false").equals("true");
    }

    public static boolean isCardPaymentInOnStockShown() {
        return preferences.getString("ShowCardPaymentInTerminalInOnStockState", "true").equals("true");
    }

    public static boolean isTaxiOrDriverBalanceShown() {
        // Either of the two balance flags is enough to return true.
        return preferences.getString("ShowTaxiBalance", "false").equals("true") || preferences.getString("ShowDriverBalance", "false").equals("true");
    }

    /**
     * Same shape as the mileage check: the ask flag must be on, plus an active order or street
     * orders in use, which includes the default cash-register case.
     */
    public static boolean isPaymentMethodAskedOnOrderFinished() {
        boolean ask = preferences.getString("AskForPaymentMethodOnOrderFinished", "false").equals("true");
        boolean orderFromStreet = TerminalSettings.isOrderFromStreetUsed();

        return ask && (TaxiState.instance.getActiveOrder() != null || orderFromStreet);
    }

    public static boolean isCardPaymentInTermShown() {
        return preferences.getString("ShowCardPaymentInTerminalInTermState", "true").equals("true");
    }

    public static boolean isTaxiBlockadeDescriptionShown() {
        return preferences.getString("ShowTaxiBlockadeDescription", "false").equals("true");
    }

    public static boolean isOrderDetailsPreferenceHidden() {
        return preferences.getString("ShowOrderDetailsOnNewOrderDialogWithoutPreference", "false").equals("false");
    }

    public static boolean isCashRegisterShown() {

        return preferences.getString("ShowCashRegister", "true").equals("true");

    }

    public static boolean isTaxiBlockadeEndDateShown() {
        return preferences.getString("ShowTaxiBlockadeEndDate", "false").equals("true");
    }

    /**
     * A non-zero pre-discount price on a dispatched taxi returns false before any flag is read.
     * Without braces, the inner if is the only statement governed by the outer one.
     */
    public static boolean isPriceAskedOnOrderFinished() {

        double priceBeforeDiscount = TaxiState.instance.getPriceBeforeDiscount();

        if (priceBeforeDiscount != 0)
            if (TaxiState.instance.isDispatched()) {
                return false;
            }

        OrderType order = TaxiState.instance.getActiveOrder();
        boolean askForAllOrders = preferences.getString("AskForPriceOnOrderFinished", "false").equals("true");
        boolean askForOrderIfPreference = preferences.getString("AskForPriceOnOrderFinishedIfInvoice", "false").equals("true");
        boolean askForOnlyInvoiceOrders = preferences.getString("AskForPriceOnInvoiceOrderOnlyFinished", "false").equals("true");
        boolean askForTaximeter = preferences.getString("AskForPriceWhenTaximeterWasRunning", "false").equals("true");
        boolean orderFromStreet = TerminalSettings.isOrderFromStreetUsed();

        // With an active order, the checks run in a fixed order and the first that matches returns
        // true: ask for all orders, then invoice orders with a non-zero invoiceId, then any order
        // preference named "faktura" compared case-insensitively, then a running taximeter when
        // that flag is on.
        if (order != null) {

            if (askForAllOrders) {
                return true;
            }

            if (askForOnlyInvoiceOrders && (order.invoiceId != 0)) {
                return true;
            }

            if (askForOrderIfPreference) {
                for (OrderPreferenceType orderPreference : order.preferences) {
                    if (orderPreference.name.compareToIgnoreCase("faktura") == 0) {
                        return true;
                    }
                }
            }

            return askForTaximeter && TaxiState.instance.getTaximeter().isRunning;

        } else {
            // Without an active order, street orders must be in use. When the taximeter flag is
            // on, only a running taximeter decides and the ask-for-all flag is not consulted.
            if (askForTaximeter) {
                return TaxiState.instance.getTaximeter().isRunning && orderFromStreet;
            } else return askForAllOrders && orderFromStreet;
        }

    }

    /**
     * Days are parsed from a "0" default. Zero, a negative number or unparseable text all mean no
     * advertisement.
     */
    public static boolean hasCashRegisterAdvertisement() {

        boolean hasCashRegisterAdvertisement = false;

        try {
            int days = Integer.parseInt(preferences.getString("ShowCashRegisterAdvertiseAfterDays", "0"));

            hasCashRegisterAdvertisement = days > 0;

        } catch (Exception ignore) {
        }

        return hasCashRegisterAdvertisement;

    }

    public static boolean isTermOrderInfoInNewOrderDialogShown() {
        return preferences.getString("ShowTermOrderInfoInNewOrderDialog", "false").equals("true");
    }

    public static boolean isQuickStockEnabled() {
        return preferences.getString("EnableQuickStock", "false").equals("true");
    }

    /**
     * Same parsing as hasCashRegisterAdvertisement, so a missing or unparseable entry returns 0.
     */
    public static int getCashRegisterAdvertiseAfterDays() {

        int days = 0;

        try {
            days = Integer.parseInt(preferences.getString("ShowCashRegisterAdvertiseAfterDays", "0"));
        } catch (Exception ignore) {
        }

        return days;

    }

    public static boolean isVoucherShownAlt() {
        return preferences.getString("ShowVoucher", "false").equals("true");
    }

    /**
     * All three conditions must hold: the cash register entry is on (default "true"), TaxiState's
     * payment operation id is 0, and the price is not fixed.
     */
    public static boolean isCashRegisterOpenable() {

        boolean cashRegisterPreferenceOn = isCashRegisterShown();
        boolean taximeterOn = TaxiState.instance.getPaymentOperationId() == 0;
        boolean isPriceFixed = TaxiState.instance.isPriceFixed();

        return (cashRegisterPreferenceOn && taximeterOn && !isPriceFixed);

    }

    public static boolean isCheckPriceShown() {
        return preferences.getString("ShowCheckPrice", "false").equals("true");
    }

    public static boolean isPartnerVoucherButtonShown() {
        return preferences.getString("ShowVoucherButtonVolfra", "true").equals("true");
    }

    public static boolean isStockWithoutAreaIdShown() {
        return preferences.getString("ShowStockWithoutDefinedAreaId", "false").equals("true");
    }

    public static boolean isCityInAddressShown() {
        return preferences.getString("ShowCityInAddress", "false").equals("true");
    }

    public static boolean isVoucherInTerminalInOnStockShown() {
        return preferences.getString("ShowVoucherInTerminalInOnStockState", "true").equals("true");
    }

    public static boolean isStatusBarShown() {
        return !TaxiState.instance.isTracking() || preferences.getString("ShowStatusBar", "false").equals("true");
    }

    public static boolean isCustomerNameInOnStockShown() {
        return preferences.getString("ShowCustomerNameInOnStockState", "true").equals("true");
    }

    public static boolean isVoucherInTerminalInTermShown() {
        return preferences.getString("ShowVoucherInTerminalInTermState", "true").equals("true");
    }

    public static boolean isFreeStateBlockedByDashboards() {
        return preferences.getString("BlockStateChangeToFreeIfUnreadDashboardsExists", "false").equals("true");
    }

    /**
     * Combines an entry from the configuration store with a boolean from the app's default
     * SharedPreferences. Both default to true, and either one can turn the notification off.
     */
    public static boolean isOrderOnStockNotificationShown() {

        SharedPreferences alternateSettings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());

        boolean showOrderOnStockInNotificationBar = preferences.getString("ShowOrderOnStockInNotificationBar", "true").equals("true");
        boolean showNotification = alternateSettings.getBoolean("pref_key_text_notifications_new_order_on_stock", true);

        return showOrderOnStockInNotificationBar && showNotification;
    }

    public static boolean isDestinationAddressInReservedOrdersShown() {
        return preferences.getString("ShowDestinationAddressInReservedOrders", "true").equals("true");
    }

    public static boolean isVoucherKeyButtonShown() {
        return preferences.getString("ShowVoucherKeyButton", "true").equals("true");
    }

    public static boolean isAreaPreferenceCheckedOnStock() {

        return preferences.getString("CheckAreaPreferenceOnStock", "false").equals("true");

    }

    /**
     * As with the other "Hidden" checks, the default "false" hides the street, and any other text
     * shows it.
     */
    public static boolean isOrderDetailsStreetHidden() {
        return preferences.getString("ShowOrderDetailsOnNewOrderDialogWithoutStreet", "false").equals("false");
    }

    public static boolean isDestinationAddressInTermReservedOrdersShown() {
        return preferences.getString("ShowDestinationAddressInTermReservedOrders", "true").equals("true");
    }

    public static boolean isStockButtonBlinkingEnabled() {
        return preferences.getString("StockButtonBlinksWhenStockNotEmpty", "false").equals("true");
    }

    public static boolean isStockBlinkingWhileWaitingPaymentEnabled() {
        return preferences.getString("StockButtonBlinksWhileWaitingForPayment", "false").equals("true");
    }

    public static boolean isCallWithoutOrderAllowed() {
        return preferences.getString("EnableIntercomeCallWithoutOrder", "false").equals("true");
    }

    public static boolean isTermOrdersAlwaysIndicated() {
        return preferences.getString("AlwaysIndicateTermOrders", "false").equals("true");
    }

    public static boolean isCarMileageErrorIgnored() {
        return preferences.getString("IgnoreCarMileageError", "false").equals("true");
    }

    public static boolean isOrderFromStreetGeocodingEnabled() {
        return preferences.getString("UseOrderFromStreetGeocoding", "false").equals("true");
    }

    public static boolean isShortVoucherCodeAllowed() {
        return preferences.getString("AllowShortVoucherCode", "false").equals("true");
    }

    public static boolean isAreasInTerminalDisabled() {
        return preferences.getString("DisableAreasInTerminal", "false").equals("true");
    }

    public static boolean isTaximeterPreferenceOn() {
        return preferences.getString("UseTaximeter", "false").equals("true");
    }

    public static boolean isDiscountShown() {
        return preferences.getString("ShowDiscount", "false").equals("true");
    }

    public static boolean isAreaToMapButtonSwitchEnabled() {
        return preferences.getString("SwitchAreaToMapButtom", "false").equals("true");
    }

    public static boolean isStockInTerminalDisabled() {
        return preferences.getString("DisableStockInTerminal", "false").equals("true");
    }

    /**
     * A null order is never in the window.
     */
    public static boolean isOrderWithinReservedWindow(OrderType order) {

        if (order == null) {
            return false;
        }

        boolean excludeFromReservedOrders = AppPreferences.isTermOrderShowTimeEnabled();
        int extraOverheadTime = AppPreferences.getTermOrderShowTimeHours();

        // The enable flag and a non-zero hour count are both needed; otherwise the result is
        // false. For example, with 2 hours and pickup at 15:00, the visibility date is 17:00, and
        // the result stays true until current server time reaches 17:00.
        if (excludeFromReservedOrders && extraOverheadTime != 0) {

            // true while the order starts later than the configured hours from now
            Date visibilityDate = DateUtils.addMinutes(order.pickupDate, extraOverheadTime * 60);
            return visibilityDate.after(DateUtils.currentServerTime());

        }

        return false;

    }

    public static boolean isDistanceToOrderShown() {
        return preferences.getString("ShowDistanceToOrderInTerminal", "true").equals("true");
    }

    public static boolean isTermButtonBlinkingEnabled() {
        return preferences.getString("TermButtonBlinksWhenTermNotEmpty", "false").equals("true");
    }

    public static boolean isDistanceInMiles() {
        return preferences.getString("DistanceInMiles", "false").equals("true");
    }

    /**
     * All four conditions must hold: an order, a wait time on it, a positive limit from
     * AppPreferences, and fewer minutes than that limit as reported by DateUtils.minutesBetween
     * for the pickup date and current server time.
     */
    public static boolean isOrderWithinPickupTime(OrderType order) {

        int takeOrderFromTermOrdersTime = AppPreferences.getTakeOrderFromTermOrdersTime();
        return (order != null) && order.hasWaitTime() && (takeOrderFromTermOrdersTime > 0) && DateUtils.minutesBetween(order.pickupDate, DateUtils.currentServerTime()) < takeOrderFromTermOrdersTime;

    }

    public static boolean isDistrictInAddressShown() {
        return preferences.getString("ShowDistrictInAddress", "true").equals("true");
    }

    public static boolean isAreaNamesUsed() {
        return preferences.getString("UseAreaNames", "false").equals("true");
    }

    public static boolean isAreasInZtpModeEnabled() {
        return preferences.getString("EnableAreasInZtpMode", "false").equals("true");
    }

    public static boolean isTermReservedOrdersEnabled() {
        return preferences.getString("EnableTermReservedOrders", "false").equals("true");
    }

    public static boolean isEnterDestinationAddressButtonEnabled() {
        return preferences.getString("EnableEnterDestinationAddressButton", "false").equals("true");
    }

    /**
     * Both must be true: the user setting in the default preferences (on by default) and a Play
     * services availability check that returns SUCCESS.
     */
    public static boolean isGoogleGpsProviderAvailable() {

        SharedPreferences alternateSettings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());

        boolean googleGpsProviderPreferenceOn = alternateSettings.getBoolean("pref_key_gps_google_provider", true);
        boolean googleServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MyApplication.getInstance()) == ConnectionResult.SUCCESS;

        return googleGpsProviderPreferenceOn && googleServicesAvailable;

    }

    public static boolean isTransferOrderTaxiEnterEnabled() {
        return preferences.getString("EnableEnterTransferOrderTaxi", "false").equals("true");
    }

    /**
     * Needs an active order with a non-empty qrcode. A pending action also suppresses it, but only
     * when that action's errorCode is -1.
     */
    public static boolean hasCurrentOrderQrCode() {

        TaxiState taxiState = TaxiState.instance;
        OrderType currentOrder = taxiState.getActiveOrder();
        VoucherApi.PaymentResult pending = taxiState.getPendingAction();

        return (currentOrder != null && !currentOrder.qrcode.equals("") && (pending == null || pending.errorCode != -1));

    }

    public static boolean isFullAddressInOnStockShown() {
        return preferences.getString("ShowFullAddressInOnStockState", "false").equals("true");
    }

    /**
     * Street orders count as used when their own flag is on or the cash register entry is "true".
     * Since the cash register defaults to "true", a fresh configuration reports street orders in
     * use.
     */
    public static boolean isOrderFromStreetUsed() {

        boolean isOrderFromStreetUsed = preferences.getString("UseOrderFromStreet", "false").equals("true");
        boolean hasCashRegister = TerminalSettings.isCashRegisterShown();

        return isOrderFromStreetUsed || hasCashRegister;
    }

    public static boolean isRootedDevicesEnabled() {

        return preferences.getString("EnableRootedDevices", "true").equals("true");

    }

    public static boolean hasLawyerLink() {
        return !preferences.getString("LawyerLink", "").isEmpty();
    }

    /**
     * A limit of 0 or less, which is also the default, disables voucher payment for past orders.
     * Otherwise the order's date must be fewer hours away than the limit, as measured by
     * DateUtils.hoursBetween from current server time.
     */
    public static boolean isVoucherPaymentForHistoryOrderAllowed(Date date) {

        long hoursLimit = Long.valueOf(preferences.getString("EnableVoucherPaymentForHistoryOrders", "0"));
        if (hoursLimit <= 0) return false;
        long hoursOld = DateUtils.hoursBetween(DateUtils.currentServerTime(), date);

        return (hoursOld < hoursLimit);

    }

    /**
     * Both a missing entry and unparseable text yield 10000, because the variable is initialised
     * to the same value as the getString default.
     */
    public static int getVoucherAskForConfirmPriceMax() {

        int maxPrice = 10000;
        try {
            maxPrice = Integer.parseInt(preferences.getString("VoucherAskForConfirmPriceMax", "10000"));
        } catch (Exception ignore) {
        }

        return maxPrice;

    }

    public static boolean isStockFilteringAfterPreferencesEnabled() {

        return preferences.getString("EnableStockFilteringAfterPreferences", "false").equals("true");

    }

    public static boolean isAreaTabOpenedInAdvancedTerminal() {
        return preferences.getString("OpenAreaTabInAdvancedTerminal", "false").equals("true");
    }

    public static boolean isInstructionsShown() {
        return preferences.getString("ShowInstructions", "false").equals("true");
    }

    /**
     * A missing or unparseable entry gives a minimum of 0.
     */
    public static int getVoucherAskForConfirmPriceMin() {

        int minPrice = 0;
        try {
            minPrice = Integer.parseInt(preferences.getString("VoucherAskForConfirmPriceMin", "0"));
        } catch (Exception ignore) {
        }

        return minPrice;

    }

    public static boolean isTaxiPaymentsEnabled() {
        return preferences.getString("EnableTaxiPayments", "false").equals("true");
    }

    public static boolean isStockTabOpenedInAdvancedTerminal() {

        return preferences.getString("OpenStockTabInAdvancedTerminal", "true").equals("true");

    }

    public static boolean isOnlyAreaIdInOnStockOrdersShown() {
        return TerminalSettings.preferences.getString("ShowOnlyAreaIDInOnStockOrders", "false").equals("true");
    }

    public static boolean isTaximeterTravelTimeAdded() {
        return TerminalSettings.preferences.getString("TaximeterAddTravelTime", "false").equals("true");
    }

    public static boolean isStockOrderReversed() {
        return preferences.getString("ReverseStockOrder", "false").equals("true");
    }

    public static boolean isOnlyStreetInReservedOrdersShown() {
        return preferences.getString("ShowOnlyStreetInReservedOrders", "false").equals("true");
    }

    public static String getIntercomPhoneNumber() {
        return preferences.getString("IntercomePhoneNumber", "123");
    }

    public static boolean isOrderPriceDistanceFromReceiptSet() {

        return preferences.getString("SetOrderPriceDistanceFromReceipt", "true").equals("true");

    }

    public static boolean isOnlyStreetInTermReservedOrdersShown() {
        return preferences.getString("ShowOnlyStreetInTermReservedOrders", "false").equals("true");
    }

    /**
     * The "0.0" default parses to 0.0 when no coordinate is configured; the same holds for the
     * longitude below.
     */
    public static Double getMainCityLatitude() {
        return Double.parseDouble(preferences.getString("MainCityLat", "0.0"));
    }

    public static boolean isAreaDetailsShown() {
        return preferences.getString("ShowAreaDetails", "true").equals("true");
    }

    /**
     * The order must be non-null, since its fields are read without a check. Only orders with a
     * fixedPrice of 0.0 can show an estimate; any other fixed price returns false.
     */
    public static boolean isOrderEstimatedPriceShown(OrderType order) {

        boolean estimatedOrderPricePreference = preferences.getString("ShowOrderEstimetedPriceInTerminal", "true").equals("true");

        if (estimatedOrderPricePreference && order.fixedPrice == 0.0) {

            // Only an exact "false" hides the estimate for state-2 orders; any other stored text
            // lets the payment checks below decide.
            if (order.state == 2 && preferences.getString("ShowOrderEstimetedPriceInTerminalInOnStockState", "true").equals("false")) {
                return false;
            }

            // An order carrying both voucher data and a card client id needs both payment flags
            // on. An order with only one of them needs that one flag, and an order with neither
            // always shows the estimate.
            if (!order.voucherData.isEmpty() && !order.espagoClientId.isEmpty()) {
                return preferences.getString("ShowOrderEstimatedPriceInTerminalForVoucherPayment", "true").equals("true") && preferences.getString("ShowOrderEstimatedPriceInTerminalForCardPayment", "true").equals("true");
            } else if (!order.voucherData.isEmpty()) {
                return preferences.getString("ShowOrderEstimatedPriceInTerminalForVoucherPayment", "true").equals("true");
            } else if (!order.espagoClientId.isEmpty()) {
                return preferences.getString("ShowOrderEstimatedPriceInTerminalForCardPayment", "true").equals("true");
            } else {
                return true;
            }

        }

        return false;

    }

    public static Double getMainCityLongitude() {
        return Double.parseDouble(preferences.getString("MainCityLng", "0.0"));
    }

    public static boolean isAreaNamesShown() {
        return preferences.getString("ShowAreaNames", "false").equals("true");
    }

    public static boolean isOrderFinalPriceShown(OrderType order) {

        boolean showFinalPricePreferenceOn = preferences.getString("ShowOrderFinalPriceInTerminal", "false").equals("true");
        return showFinalPricePreferenceOn;

    }

    public static String getMainCityName() {
        return preferences.getString("MainCityName", "");
    }

    public static boolean hasTerminalStatusCode() {
        // Any status code other than 255 counts as present: the area the taxi's status names.
        return TaxiState.instance.getColorFree() != 255;
    }

    public static boolean isOrderOptionsBadOrderShown() {
        return preferences.getString("ShowOrderOptionsBadOrder", "false").equals("true");
    }

    /**
     * Hidden only when the flag is on and the given status is 3 or 4.
     */
    public static boolean isOffButtonHiddenWhenOnOrder(Context context, int status) {

        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

        boolean hidden = settings.getString("HideOffButtomWhenOnOrder", "false").equals("true");

        return (hidden && (status == 3 || status == 4));

    }

    public static boolean isBuildingNumberFirstInAddressShown() {
        return preferences.getString("ShowBuildingNumberFirstInAddress", "false").equals("true");
    }

    public static boolean isOrderOptionsBadOrderOnFrontShown() {
        return preferences.getString("ShowOrderOptionsBadOrderOnFront", "true").equals("true");
    }

    public static boolean isOrderFlowButtonHidden() {
        return preferences.getString("HideOrderFlowButton", "false").equals("true");
    }

    /**
     * Same parsing as hasCarMileageDiffLimit: an empty default or bad text gives 0, and only a
     * positive value counts.
     */
    public static boolean hasAreaPauseTime() {
        int areaPauseTime = 0;
        try {
            areaPauseTime = Integer.parseInt(preferences.getString("AreaPauseTime", ""));
        } catch (Exception ignore) {
        }
        return areaPauseTime > 0;
    }

    public static boolean isOrderOptionsBellShown() {
        OrderType order = TaxiState.instance.getActiveOrder();
        return order != null && preferences.getString("ShowOrderOptionsBell", "false").equals("true");
    }

    /**
     * Statuses 1, 6 and 7 follow their own flags. Status 3 needs its flag plus the system-orders,
     * first-time and time-window stock checks. Status 4 needs its flag plus stock availability,
     * the system-orders check and the time window. Any other status, for example 2, shows the
     * button.
     */
    public static boolean isMarketButtonShown() {

        TaxiState taxiState = TaxiState.instance;

        switch (taxiState.getTaxiStatus()) {
            case 1:
                return preferences.getString("ShowMarketButtonInStandByState", "false").equals("true");
            case 6:
                return preferences.getString("ShowMarketButtonInBreakState", "false").equals("true");
            case 3:

                if (!preferences.getString("ShowMarketButtonInAlmostFreeState", "false").equals("true")) {
                    return false;
                }

                return isStockOnlySystemOrdersInAlmostFree() && isStockOnlyFirstTimeInAlmostFree() && isStockTimeWindowOpen();

            case 4:

                if (!preferences.getString("ShowMarketButtonInBusyState", "false").equals("true")) {
                    return false;
                }

                return isStockAvailableForDisplay() && isStockOnlySystemOrdersInAlmostFree() && isStockTimeWindowOpen();

            case 7:
                return preferences.getString("ShowMarketButtonInPostState", "false").equals("true");

        }

        return true;

    }

    public static boolean isBillShownForCurrentOrder() {

        TaxiState taxiState = TaxiState.instance;

        return isBillAvailableForOrder(taxiState.getActiveOrder());

    }

    public static boolean isOrderOptionsBellOnFrontShown() {
        OrderType order = TaxiState.instance.getActiveOrder();
        return order != null && preferences.getString("ShowOrderOptionsBellOnFront", "true").equals("true");
    }

    /**
     * A null order hides the button. An order in state 16 shows it whenever the taxi status allows
     * orders, even if the normal button rules would hide it.
     */
    public static boolean isMarketButtonShownForShortInfo(OrderShortInfoType order) {

        if (order == null) {
            return false;
        }

        if (order.state == 16 && isStateAllowingOrders()) {
            return true;
        }

        return isMarketButtonShown();

    }

    /**
     * The local variable refers to the same static store. Bills need BillEnabled, at least one of
     * the now or collective flags, and base info with billsEnabled; missing base info returns
     * false.
     */
    public static boolean isBillAvailableForOrder(OrderType order) {

        SharedPreferences preferences = TerminalSettings.preferences;

        boolean billEnabled = preferences.getString("BillEnabled", "false").equals("true");
        boolean billIsChargeable = preferences.getString("BillNowEnabled", "false").equals("true")
                || preferences.getString("BillCollectiveEnabled", "false").equals("true");

        if (!billEnabled || !billIsChargeable) {
            return false;
        }

        TaxiState taxiState = TaxiState.instance;

        if (taxiState.getBaseInfo() == null || !taxiState.getBaseInfo().billsEnabled) {
            return false;
        }

        if (order != null) {

            // Orders without voucher data always allow a bill. Voucher orders allow one only when
            // automatic bill creation for voucher orders is not exactly "true".
            if (order.voucherData.isEmpty()) {

                return true;

            } else {

                return !preferences.getString("BillCreatedAutomaticallyForVoucherOrder", "false").equals("true");

            }

        } else {

            // With no order, bills need both the street-order bill flag and street orders in use.
            return preferences.getString("BillEnabledForOrdersFromStreet", "false").equals("true") && TerminalSettings.isOrderFromStreetUsed();

        }

    }

    public static boolean isOrderOptionsCancelShown() {
        return preferences.getString("ShowOrderOptionsCancel", "false").equals("true");
    }

    /**
     * Same rules as the short-info variant, applied to a full order.
     */
    public static boolean isMarketButtonShownForOrder(OrderType order) {

        if (order == null) {
            return false;
        }

        if (order.state == 16 && isStateAllowingOrders()) {
            return true;
        }

        return isMarketButtonShown();

    }

    /**
     * Needs both configuration flags and loaded base info with billsEnabled; a null base info
     * gives false.
     */
    public static boolean isBillHistoryEnabled() {

        SharedPreferences preferences = TerminalSettings.preferences;

        boolean billEnabled = preferences.getString("BillEnabled", "false").equals("true");
        boolean billHistoryEnabled = preferences.getString("BillHistoryEnabled", "false").equals("true");

        TaxiState taxiState = TaxiState.instance;
        return (billEnabled && billHistoryEnabled && taxiState.getBaseInfo() != null && taxiState.getBaseInfo().billsEnabled);

    }

    public static boolean isOrderOptionsCancelOnFrontShown() {
        return preferences.getString("ShowOrderOptionsCancelOnFront", "true").equals("true");
    }

    /**
     * Orders are refused only in statuses 0, 1 and 8; every other status, including 2, 3, 4, 6 and
     * 7, allows them.
     */
    public static boolean isStateAllowingOrders() {

        TaxiState taxiState = TaxiState.instance;
        return (taxiState.getTaxiStatus() != 0 && taxiState.getTaxiStatus() != 1 && taxiState.getTaxiStatus() != 8);

    }

    /**
     * The flag alone is not enough: there must be an active order with a non-empty card client id.
     */
    public static boolean isCreditCardPaymentShownForCurrent() {

        OrderType currentOrder = TaxiState.instance.getActiveOrder();
        return preferences.getString("ShowCreditCardPayment", "false").equals("true") && currentOrder != null && !currentOrder.espagoClientId.equals("");

    }

    public static boolean isOrderOptionsGotoShown() {
        return preferences.getString("ShowOrderOptionsGoto", "true").equals("true");
    }

    /**
     * A stored 0, which is also the default, becomes 60. The result is true while the gap between
     * DateUtils.uptimeSeconds and the last position time is below that value. For example, with
     * position time 100, now 150 gives true and now 160 gives false.
     */
    public static boolean isStockOrderSkipTimeoutPassed() {

        int skipTimeout = Integer.parseInt(preferences.getString("SkipOrderOnStockInNotificationBarTimeout", "0"));

        if (skipTimeout == 0) {
            skipTimeout = 60;
        }

        return DateUtils.uptimeSeconds() - TaxiState.instance.getLastPositionTime() < skipTimeout;

    }

    public static boolean isOrderOptionsCustomerInCarShown() {
        return TaxiState.instance.getActiveOrder() != null && preferences.getString("ShowOrderOptionsCustomerInCar", "false").equals("true");
    }

    public static boolean isOrderOptionsNoCustomerShown() {
        return preferences.getString("ShowOrderOptionsNoCustomer", "true").equals("true");
    }

    /**
     * True while fewer than 5 units of DateUtils.uptimeSeconds have passed since TaxiState's end
     * offset.
     */
    public static boolean isRecentlyChangedState() {
        return DateUtils.uptimeSeconds() - TaxiState.instance.getEndOffset() < 5;
    }

    /**
     * Visible only for an exact "false". isDestinationAreaIdButtonHidden needs an exact "true", so
     * any other text, such as "yes", makes both checks false.
     */
    public static boolean isDestinationAreaIdButtonVisible() {
        return preferences.getString("HideDestinationAreaIdButton", "false").equals("false");
    }

    public static boolean isOrderOptionsNoCustomerOnFrontShown() {
        return preferences.getString("ShowOrderOptionsNoCustomerOnFront", "false").equals("true");
    }

    public static boolean hasInvoiceFormLink() {
        return !preferences.getString("InvoiceFormLink", "").isEmpty();
    }

    public static boolean isDriverSettlementHistoryEnabled() {
        return preferences.getString("DriverSettlementStatementHistoryEnabled", "false").equals("true");
    }

    /**
     * The price flag or the cash register entry enables the option. The order condition reduces
     * to: an order is present or street orders are in use. For example, a null order with the cash
     * register on gives true.
     */
    public static boolean isOrderOptionsPriceShown(OrderType order) {

        boolean preferenceOk = preferences.getString("ShowOrderOptionsPrice", "false").equals("true") || TerminalSettings.isCashRegisterShown();
        return preferenceOk && (order != null || order == null && TerminalSettings.isOrderFromStreetUsed());

    }

    public static boolean isAudioCommunicationDialogShown() {
        return preferences.getString("ShowAudioCommunicationDialog", "false").equals("true");
    }

    public static boolean isCreditCardPaymentShown() {
        return preferences.getString("ShowCreditCardPayment", "false").equals("true");
    }

    /**
     * No configured minutes, or unparseable text, gives false before the order is touched; with
     * minutes set, the order must be non-null. For example, 30 minutes and pickup at 12:00 gives
     * true until current server time reaches 12:30.
     */
    public static boolean isOrderWithinPriceHistoryTime(OrderType order) {

        int minutes = 0;
        try {
            minutes = Integer.parseInt(preferences.getString("ShowOrderOptionsPriceHistoryOrderTime", "0"));
        } catch (Exception ignore) {
        }

        if (minutes == 0) {
            return false;
        }

        return DateUtils.currentServerTime().getTime() < (order.pickupDate.getTime() + minutes * 60 * 1000);

    }

    public static boolean isBlockedTaxiListEnabled() {
        return preferences.getString("BlockedTaxiListEnabled", "false").equals("true");
    }

    public static boolean isSumUpPaymentVisible() {
        return preferences.getString("ShowSumUpPayment", "false").equals("true");
    }

    public static boolean isOrderOptionsTransferShown() {
        return preferences.getString("ShowOrderOptionsTransfer", "false").equals("true");
    }

}
