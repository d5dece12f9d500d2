package com.quanenor.terminal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanenor.terminal.app.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Static accessors over the app's default SharedPreferences. Text settings (EditTextPreference)
 * are stored as strings, so numbers are parsed with a fallback; switches are stored as booleans.
 * A few settings that other code already reads from the server configuration bundle, and the
 * area/stand name and "my preferences" files, are read from those files instead. Every call
 * reads the current value.
 */
public final class AppPreferences {

    private AppPreferences() {
    }

    // Connection and login

    public static String getWsAddress() {
        return readString("pref_key_ws_address", "");
    }

    public static void setWsAddress(String address) {
        edit().putString("pref_key_ws_address", address).apply();
    }

    public static void setServerAddress(String host, String port) {
        edit().putString("pref_key_server_ip", host).putString("pref_key_port_number", port).apply();
    }

    public static void setBackupServerAddress(String host) {
        edit().putString("pref_key_server_ip_backup", host).apply();
    }

    public static void setWebConfigAddress(String address) {
        edit().putString("pref_key_web_config_address", address).apply();
    }

    /**
     * Base URL (scheme, host, optional port, no trailing slash) of the taxi company's driver
     * service: driver login, taxi and car selection, terminal settings. Empty when not set.
     */
    public static String getDriverServiceAddress() {
        return readString("pref_key_driver_service_address", "");
    }

    /**
     * Base URL (scheme, host, optional port, no trailing slash) of the company lookup service that
     * finds a company's bill data by its NIP. Empty when not set.
     */
    public static String getCompanyLookupAddress() {
        return readString("pref_key_company_lookup_address", "");
    }

    /**
     * Base URL (scheme, host, optional port, no trailing slash) the terminal's updates are
     * downloaded from.
     */
    public static String getUpdateAddress() {
        return readString("pref_key_update_address", "http://updates.example");
    }

    /**
     * Host used for picture downloads. Falls back to the dispatch server host when not set.
     */
    public static String getCommunicationServer() {
        return readString("pref_key_communication_server", readString("pref_key_server_ip", ""));
    }

    /**
     * 0 when the licence is missing or not a number.
     */
    public static int getLicence() {
        return readInt("pref_key_licence", 0);
    }

    public static void setLicence(int licence) {
        edit().putString("pref_key_licence", Integer.toString(licence)).apply();
    }

    public static void setPin(int pin) {
        edit().putString("pref_key_pin", Integer.toString(pin)).apply();
    }

    public static String getDriverLogin() {
        return readString("pref_key_driver_login", "");
    }

    public static void setDriverLogin(String login) {
        edit().putString("pref_key_driver_login", login).apply();
    }

    public static String getDriverPassword() {
        return readString("pref_key_driver_password", "");
    }

    public static void setDriverPassword(String password) {
        edit().putString("pref_key_driver_password", password).apply();
    }

    /**
     * Null when no connection was stored yet.
     */
    public static Date getLastConnectionDate() {
        long time = prefs().getLong("pref_key_last_connection_date", 0L);
        return time == 0L ? null : new Date(time);
    }

    public static void setLastConnectionDate(Date date) {
        edit().putLong("pref_key_last_connection_date", date.getTime()).apply();
    }

    public static boolean isShowLoginDialog() {
        return readBoolean("pref_key_show_login_dialog", false);
    }

    public static boolean isShowCarSelectOptionInLoginDialog() {
        return readBoolean("pref_key_show_car_select_option_in_login_dialog", false);
    }

    public static boolean isShowLocationPermissionWarning() {
        return readBoolean("pref_key_show_location_permission_warning", true);
    }

    public static void setShowLocationPermissionWarning(boolean show) {
        edit().putBoolean("pref_key_show_location_permission_warning", show).apply();
    }

    public static boolean isSendSmsPermissionPromptWasShown() {
        return readBoolean("pref_key_send_sms_permission_prompt_was_shown", false);
    }

    public static void setSendSmsPermissionPromptWasShown(boolean shown) {
        edit().putBoolean("pref_key_send_sms_permission_prompt_was_shown", shown).apply();
    }

    public static boolean isUseTaxiTerminalForSendingSMS() {
        return readBoolean("pref_key_use_taxi_terminal_for_sending_sms", false);
    }

    public static int getSplashscreenType() {
        return readInt("pref_key_splashscreen_type", 0);
    }

    public static boolean isShowStatistics() {
        return readBoolean("pref_key_show_statistics", false);
    }

    // Screen

    public static boolean isDisableKeepScreenOn() {
        return readBoolean("pref_key_disable_keep_screen_on", false);
    }

    /**
     * Same setting as isDisableKeepScreenOn.
     */
    public static boolean isKeepScreenOnDisabled() {
        return isDisableKeepScreenOn();
    }

    // Car details and mileage

    public static boolean isShowAskForDriverDialog() {
        return readBoolean("pref_key_show_ask_for_driver_dialog", false);
    }

    public static boolean isShowAskForCarMileageDialog() {
        return readBoolean("pref_key_show_ask_for_car_mileage_dialog", false);
    }

    public static boolean isShowCarDetailsDialog() {
        return readBoolean("pref_key_show_car_details_dialog", false);
    }

    public static boolean isCarMileageDialogCancelable() {
        return readBoolean("pref_key_car_mileage_dialog_cancelable", true);
    }

    /**
     * Never null; the epoch when no date was stored.
     */
    public static Date getLastCarMileageSetDate() {
        return new Date(prefs().getLong("pref_key_last_car_mileage_set_date", 0L));
    }

    // Orders

    /**
     * Seconds the new-order dialog stays open.
     */
    public static int getNewOrderDialogTimeout() {
        return readInt("pref_key_new_order_dialog_timeout", 20);
    }

    public static Set<String> getMyPreferenceKeys() {
        return file("SharedPreferences_MyPreferences").getAll().keySet();
    }

    /**
     * Keeps the names of the driver's active preferences, the keys orders are matched against.
     */
    public static void setMyPreferences(List<com.quanenor.terminal.types.MyPreferenceType> preferences) {
        SharedPreferences.Editor editor = file("SharedPreferences_MyPreferences").edit().clear();
        for (com.quanenor.terminal.types.MyPreferenceType preference : preferences) {
            if (preference.active) editor.putBoolean(preference.name, true);
        }
        editor.apply();
    }

    public static boolean isShowTaxiSelection() {
        return readBoolean("pref_key_show_taxi_selection", false);
    }

    /**
     * Same setting as isShowTaxiSelection.
     */
    public static boolean showSelectionInfo() {
        return isShowTaxiSelection();
    }

    public static boolean isShowTaxiSelectionOnlyIfManuallyForce() {
        return readBoolean("pref_key_show_taxi_selection_only_if_manually_force", false);
    }

    /**
     * Same setting as isShowTaxiSelectionOnlyIfManuallyForce.
     */
    public static boolean showOnlyForcedSelection() {
        return isShowTaxiSelectionOnlyIfManuallyForce();
    }

    public static boolean isShowDestinationAddressWhenCustomerInCar() {
        return readBoolean("pref_key_show_destination_address_when_customer_in_car", false);
    }

    public static boolean isSetDestinationAddressForOrderFromSystem() {
        return readBoolean("pref_key_set_destination_address_for_order_from_system", false);
    }

    public static boolean isNavigateToPickupWhenDestinationIsEmpty() {
        return readBoolean("pref_key_navigate_to_pickup_when_destination_is_empty", false);
    }

    /**
     * Same setting as isNavigateToPickupWhenDestinationIsEmpty.
     */
    public static boolean navigateToPickupWhenNoDestination() {
        return isNavigateToPickupWhenDestinationIsEmpty();
    }

    public static boolean isDeliveryModeEnabled() {
        return isConfigTrue("DeliveryModeEnabled");
    }

    /**
     * Same setting as isDeliveryModeEnabled: both gate the reservation customer-in-car, travel
     * time and close buttons.
     */
    public static boolean isReservationActionsEnabled() {
        return isDeliveryModeEnabled();
    }

    public static String getBellLabel() {
        return readString("pref_key_bell_label", "Notify customer");
    }

    /**
     * Same setting as getBellLabel.
     */
    public static String getBellText() {
        return getBellLabel();
    }

    /**
     * Same setting as getBellLabel.
     */
    public static String getNotifyCustomerLabel() {
        return getBellLabel();
    }

    // Term orders

    public static boolean isShowTermOrderDetails() {
        return readBoolean("pref_key_show_term_order_details", true);
    }

    public static boolean isShowTermOrderActivateTime() {
        return readBoolean("pref_key_show_term_order_activate_time", false);
    }

    public static boolean isShowFullAddressInTermOrders() {
        return isConfigTrue("ShowFullAddressInTermOrders");
    }

    public static boolean isShowOnlyAreaIDInTermOrders() {
        return isConfigTrue("ShowOnlyAreaIDInTermOrders");
    }

    public static boolean isTermOrderShowTimeEnabled() {
        return readBoolean("pref_key_term_order_show_time_enabled", false);
    }

    public static int getTermOrderShowTimeHours() {
        return readInt("pref_key_term_order_show_time_hours", 0);
    }

    /**
     * Minutes.
     */
    public static int getExtraOverheadTimeForShowTermOrder() {
        return readInt("pref_key_extra_overhead_time_for_show_term_order", 0);
    }

    /**
     * Minutes; 0 or less turns the check off.
     */
    public static int getTakeOrderFromTermOrdersTime() {
        return readInt("pref_key_take_order_from_term_orders_time", 0);
    }

    // Stock and lists

    public static boolean isShowStockDistanceFilter() {
        return readBoolean("pref_key_show_stock_distance_filter", false);
    }

    /**
     * Ordinal of the chosen distance range, 0 being "all".
     */
    public static int getStockDistanceFilterValue() {
        return prefs().getInt("pref_key_stock_distance_filter_value", 0);
    }

    public static void setStockDistanceFilterValue(int value) {
        edit().putInt("pref_key_stock_distance_filter_value", value).apply();
    }

    public static boolean isEmptyListTextViewCloseOnClick() {
        return readBoolean("pref_key_empty_list_text_view_close_on_click", false);
    }

    // Areas, stands and taxis

    /**
     * Ids of the areas that have a stored name, ascending.
     */
    public static List<Integer> getAreaIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (String key : file("SharedPreferences_AreaIdToName").getAll().keySet()) {
            try {
                ids.add(Integer.parseInt(key));
            } catch (NumberFormatException ignore) {
                // not an area id
            }
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Null when the area has no stored name.
     */
    public static String getAreaName(int areaId) {
        return file("SharedPreferences_AreaIdToName").getString(Integer.toString(areaId), null);
    }

    /**
     * Stores what the driver service sends (id → name, key → value) over the stored values;
     * none sent leaves the stored ones.
     */
    public static void setNames(String fileName, org.json.JSONObject names) {
        if (names.length() == 0) return;
        SharedPreferences.Editor editor = file(fileName).edit();
        for (java.util.Iterator<String> ids = names.keys(); ids.hasNext(); ) {
            String id = ids.next();
            editor.putString(id, names.optString(id));
        }
        editor.apply();
    }

    /**
     * Null when the stand has no stored name.
     */
    public static String getStandName(int standId) {
        return file("SharedPreferences_StandIdToName").getString(Integer.toString(standId), null);
    }

    public static boolean isEnableAreaQueue() {
        return readBoolean("pref_key_enable_area_queue", false);
    }

    public static boolean isHideAreaStatistic() {
        return isConfigTrue("HideAreaStatistic");
    }

    public static boolean isHideAreaStatisticInGridView() {
        return readBoolean("pref_key_hide_area_statistic_in_grid_view", false);
    }

    public static boolean isUseAreaGridView() {
        return readBoolean("pref_key_use_area_grid_view", false);
    }

    public static void setUseAreaGridView(boolean useGridView) {
        edit().putBoolean("pref_key_use_area_grid_view", useGridView).apply();
    }

    public static boolean isTaxiInfoEnabled() {
        return readBoolean("pref_key_taxi_info_enabled", true);
    }

    public static boolean isEnableDriverDetailsButton() {
        return readBoolean("pref_key_enable_driver_details_button", false);
    }

    public static boolean isShowDriverNameInTaxiDetails() {
        return readBoolean("pref_key_show_driver_name_in_taxi_details", false);
    }

    public static boolean isDisableTaxisOnMapInTerminal() {
        return readBoolean("pref_key_disable_taxis_on_map_in_terminal", false);
    }

    public static String getMapStyleUrl() {
        return readString("pref_key_map_style_url", "mapbox://styles/example-account/style-id-placeholder");
    }

    public static boolean isPlayQueueChangedSound() {
        return readBoolean("pref_key_play_queue_changed_sound", true);
    }

    // Menu and features

    public static boolean isPanicButtonEnabled() {
        return readBoolean("pref_key_panic_button_enabled", false);
    }

    public static boolean isShowSwitchButton() {
        return readBoolean("pref_key_show_switch_button", false);
    }

    /**
     * Same setting as isShowSwitchButton.
     */
    public static boolean isSwitchEnabled() {
        return isShowSwitchButton();
    }

    public static boolean isChangeQuestionnaireToRegulation() {
        return readBoolean("pref_key_change_questionnaire_to_regulation", false);
    }

    /**
     * Same setting as isChangeQuestionnaireToRegulation.
     */
    public static boolean showsRegulations() {
        return isChangeQuestionnaireToRegulation();
    }

    /**
     * Same setting as isChangeQuestionnaireToRegulation.
     */
    public static boolean isRegulationsMode() {
        return isChangeQuestionnaireToRegulation();
    }

    public static boolean isEnableAudioCommunicationBetweenTaxi() {
        return readBoolean("pref_key_enable_audio_communication_between_taxi", false);
    }

    // Vias

    public static boolean isDisableViaEdit() {
        return readBoolean("pref_key_disable_via_edit", false);
    }

    public static boolean isDisableViaFinishDialogArrivedDateStep() {
        return readBoolean("pref_key_disable_via_finish_dialog_arrived_date_step", false);
    }

    public static boolean isDisableViaFinishDialogDistanceStep() {
        return readBoolean("pref_key_disable_via_finish_dialog_distance_step", false);
    }

    public static boolean isDisableViaFinishDialogEditDistanceStep() {
        return readBoolean("pref_key_disable_via_finish_dialog_edit_distance_step", false);
    }

    public static int getViaRealDistanceMinPercent() {
        return readInt("pref_key_via_real_distance_min_percent", 80);
    }

    public static int getViaRealDistanceMaxPercent() {
        return readInt("pref_key_via_real_distance_max_percent", 120);
    }

    /**
     * Kilometres; 0 or less turns the distance check off.
     */
    public static double getViaFinishMaxDistanceLimit() {
        return readDouble("pref_key_via_finish_max_distance_limit", 0);
    }

    /**
     * Kilometres.
     */
    public static double getViaWaitingTimeDistanceLimit() {
        return readDouble("pref_key_via_waiting_time_distance_limit", 0);
    }

    // Taximeter and prices

    public static boolean isUseTaximeter() {
        return isConfigTrue("UseTaximeter");
    }

    public static boolean isTaximeterInManualMode() {
        return readBoolean("pref_key_taximeter_in_manual_mode", true);
    }

    public static double getTaximeterMinPrice() {
        return readDouble("pref_key_taximeter_min_price", 0);
    }

    public static boolean isTaximeterDiscountEnabled() {
        return readBoolean("pref_key_taximeter_discount_enabled", false);
    }

    public static boolean isTaximeterDiscountExtraQuestionEnabled() {
        return readBoolean("pref_key_taximeter_discount_extra_question_enabled", false);
    }

    public static boolean isCheckCustomerInCarWhenTaximeterStarted() {
        return readBoolean("pref_key_check_customer_in_car_when_taximeter_started", false);
    }

    /**
     * 0 or less turns the second price entry off.
     */
    public static double getAskForPriceDoubleVerificationLimit() {
        return readDouble("pref_key_ask_for_price_double_verification_limit", 0);
    }

    /**
     * Never null.
     */
    public static String getPriceCurrency() {
        return readString("pref_key_price_currency", "PLN");
    }

    // Payments

    public static boolean isEnterPriceBeforeCashRegister() {
        return readBoolean("pref_key_enter_price_before_cash_register", false);
    }

    /**
     * Seconds since the epoch; 0 when the advert was never shown.
     */
    public static int getCashRegisterAdvertiseLastShowDate() {
        return prefs().getInt("pref_key_cash_register_advertise_last_show_date", 0);
    }

    public static void setCashRegisterAdvertiseLastShowDate(int seconds) {
        edit().putInt("pref_key_cash_register_advertise_last_show_date", seconds).apply();
    }

    public static double getPaymentByCardCorporateChargeBase() {
        return readDouble("pref_key_payment_by_card_corporate_charge_base", 0);
    }

    public static double getPaymentByCardCorporateChargePercent() {
        return readDouble("pref_key_payment_by_card_corporate_charge_percent", 0);
    }

    public static boolean isSawaPaymentEnabled() {
        return readBoolean("pref_key_sawa_payment_enabled", false);
    }

    public static String getSumUpAffiliateKey() {
        return readString("pref_key_sumup_app_affiliate_key", "");
    }

    public static String getSumUpLogin() {
        return readString("pref_key_sumup_login", "");
    }

    public static String getSumUpPassword() {
        return readString("pref_key_sumup_password", "");
    }

    /**
     * Base URL (scheme, host, optional port, no trailing slash) of the card-reader vendor's REST API,
     * used by sumup.payment.SumUpClient for the transaction history.
     */
    public static String getSumUpApiAddress() {
        return readString("pref_key_sumup_api_address", "https://api.fenvevo.com");
    }

    public static boolean isSumUpAmountPrefilled() {
        return readBoolean("pref_key_sumup_amount_prefilled", false);
    }

    /**
     * Base URL (scheme, host, optional port, no trailing slash) of the taxi company's voucher
     * (company account) service, used by api.task.VoucherApi. Empty when not set.
     */
    public static String getVoucherApiAddress() {
        return readString("pref_key_voucher_api_address", "");
    }

    /**
     * Base URL (scheme, host, optional port, no trailing slash) of the taxi company's card-payment
     * service, used by app.payment.PaymentClient. Empty when not set.
     */
    public static String getPaymentApiAddress() {
        return readString("pref_key_payment_api_address", "");
    }

    // Bills and statements

    public static String getBillHostAddress() {
        return readString("pref_key_bill_host_address", "service.billing.example");
    }

    public static String getDriverSettlementStatementHostAddress() {
        return readString("pref_key_driver_settlement_statement_host_address", "statements.example");
    }

    public static boolean isBillNowEnabled() {
        return isConfigTrue("BillNowEnabled");
    }

    public static boolean isBillCollectiveEnabled() {
        return isConfigTrue("BillCollectiveEnabled");
    }

    public static boolean isBillShowAddressFromInTerminal() {
        return readBoolean("pref_key_bill_show_address_from_in_terminal", false);
    }

    public static boolean isBillShowAddressToInTerminal() {
        return readBoolean("pref_key_bill_show_address_to_in_terminal", false);
    }

    public static boolean isBillShowDistanceInTerminal() {
        return readBoolean("pref_key_bill_show_distance_in_terminal", false);
    }

    public static boolean isBillShowTimeInTerminal() {
        return readBoolean("pref_key_bill_show_time_in_terminal", false);
    }

    public static boolean isBillShowPhoneNumberForOrdersFromSystem() {
        return readBoolean("pref_key_bill_show_phone_number_for_orders_from_system", false);
    }

    public static boolean isBillShowPhoneNumberForOrdersFromStreet() {
        return readBoolean("pref_key_bill_show_phone_number_for_orders_from_street", false);
    }

    public static boolean isBillPhoneNumberRequired() {
        return readBoolean("pref_key_bill_phone_number_required", false);
    }

    public static boolean isBillEmailRequiredIfPhoneNumberEmpty() {
        return readBoolean("pref_key_bill_email_required_if_phone_number_empty", false);
    }

    // Geocoding

    /**
     * Provider name for GeocoderFacade ("QUANENOR", "GOOGLE", "PELIAS" or "HERE"); never null.
     */
    public static String getGeocoderType() {
        return readString("pref_key_geocoder_type", "QUANENOR");
    }

    /**
     * Provider name for GeocoderFacade ("QUANENOR", "GOOGLE", "PELIAS" or "HERE"); never null.
     */
    public static String getReverseGeocoderType() {
        return readString("pref_key_reverse_geocoder_type", "QUANENOR");
    }

    public static String getGeocoderHost() {
        return readString("pref_key_geocoder_host", "");
    }

    public static String getHereApiId() {
        return readString("pref_key_here_api_id", "");
    }

    public static String getHereApiCode() {
        return readString("pref_key_here_api_code", "");
    }

    public static String getHereMapAutocompleteLanguage() {
        return readString("pref_key_here_map_autocomplete_language", "pl");
    }

    /** Base URL (scheme and host, no trailing slash) of the HERE place search (autosuggest). */
    public static String getHerePlacesHost() {
        return readString("pref_key_here_places_host", "https://places.api.here.com");
    }

    /** Base URL of the HERE reverse geocoder. */
    public static String getHereReverseGeocoderHost() {
        return readString("pref_key_here_reverse_geocoder_host", "https://reverse.geocoder.api.here.com");
    }

    /** Base URL of the Google geocoding API. */
    public static String getGoogleGeocoderHost() {
        return readString("pref_key_google_geocoder_host", "https://maps.googleapis.com");
    }

    /** Base URL of the Mapzen (Pelias) search service. */
    public static String getMapzenHost() {
        return readString("pref_key_mapzen_host", "https://search.mapzen.com");
    }

    /** Base URL of the routing server (Valhalla trace_route). */
    public static String getRoutingHost() {
        return readString("pref_key_routing_host", "http://routing.example:8002");
    }

    // Helpers

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    private static SharedPreferences.Editor edit() {
        return prefs().edit();
    }

    private static SharedPreferences file(String name) {
        return MyApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Server configuration flags are stored as the string "true".
     */
    private static boolean isConfigTrue(String key) {
        return file("SharedPreferences_ConfigurationBundle").getString(key, "false").equals("true");
    }

    private static String readString(String key, String defaultValue) {
        String value = prefs().getString(key, defaultValue);
        return value != null ? value : defaultValue;
    }

    private static boolean readBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    private static int readInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(readString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static double readDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(readString(key, "").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
