/*
 * Holds the merchant session: the access token, affiliate key, caller-supplied API information and
 * the last user details received, and answers queries about settings, business, VAT rates and
 * checkout preferences from those details. Login and settings actions are posted through the
 * injected rpcManager. Responses come back to onEvent, which stores the token or details and
 * rebroadcasts them as model events to this dispatcher's listeners, and for details also on the
 * CoreState bus. The constructor registers the listeners through initialize; reset removes them
 * and drops the shelves model, so initialize must run again before events arrive. Most getters
 * dereference mUserDetails directly, so a login or details response must have been processed
 * first.
 */
package com.fenvevo.merchant.Models;

import android.content.Intent;

import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetShelfDetails;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithAccessToken;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithPassword;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateSettings;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.DetailsUpdatedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.push.PushException;
import com.fenvevo.merchant.push.PushHelper;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.readerlib.model.ReaderType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class UserModel extends EventDispatcher<kcEvent> implements EventDispatcher.kcEventListener {
    /**
     * These values match what getEventKind returns: 1 for login, 2 for logout and 0 for any other
     * event class. processErrorEvent compares against the literal 1.
     */
    private static final int ERROR_LOGIN = 1;
    private static final int ERROR_LOGOUT = 2;
    private static final int ERROR_UNKNOWN = 0;
    private APIInformation mApiInformation;
    protected String mAccessToken;
    private String mAffiliateKey = "";
    /**
     * A random key, made once per instance, under which all four rpc listeners are added.
     * unRegisterListeners passes the same key to rmvListener.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    private rpcManager mRpcManager;
    /**
     * Created by initialize and set to null by reset, so the register and unregister paths check
     * it for null.
     */
    protected ProductShelvesModel mShelvesModel;
    /**
     * Null until a login or details response arrives, and replaced as a whole by each one. A VAT
     * response instead changes the data inside it.
     */
    private UserDetails mUserDetails;

    /**
     * Sent after a details or VAT response has been applied to mUserDetails.
     */
    public static class kcEventUpdateDetails extends kcModelEvent {
    }

    /**
     * Sent when a logout response without an error arrives; this path does not clear the access
     * token.
     */
    public static class kcEventLogout extends kcModelEvent {
    }

    /**
     * Sent last in processLoginEvent, after the token and details are stored and push linking has
     * been tried.
     */
    public static class kcEventLogin extends kcModelEvent {
    }

    /**
     * Wraps a failed rpc event so that listeners can use getKind to tell which request failed.
     */
    public static class kcEventError extends kcModelEvent.kcModelErrorEvent {
        public kcEventError(rpcEvent eventObject) {
            super(eventObject);
        }

        /**
         * Returns 1 for a failed login and 2 for a failed logout. Any other class, such as a
         * failed details or VAT request, gives 0 and is logged.
         */
        public int getKind() {
            return UserModel.getEventKind(getEventObject());
        }
    }

    /**
     * Request data from the calling app: app id, callbacks, receipt contacts, currency and extra
     * info. It is an inner class so that init can set the enclosing model's affiliate key. Because
     * the constructor is private, instances come only from UserModel.APIInformation().
     */
    public class APIInformation {
        /**
         * The possible values for setCallbackType; the setter does not check them.
         */
        public static final String TYPE_ACTIVITY_FOR_RESULT = "activity_for_result";
        public static final String TYPE_CALLBACK_ACTIVITY = "callback_activity";
        public static final String TYPE_CALLBACK_URL = "callback_url";
        private String mAccessToken;
        private String mAppId = "";
        /**
         * Read by isAffiliateTransaction. It is false on a new instance and changes only through
         * setApiInformationPopulated.
         */
        private boolean mApiInformationPopulated;
        private String mCallbackActivity;
        private String mCallbackType;
        private String mCallbackUrl;
        private String mCallbackUrlFailure;
        private String mCallbackUrlSuccess;
        private int mFailedResultCode;
        private String mForeignTransactionId;
        private boolean mIsStartedFromOldApi;
        private String mReceiptEmailAddress = "";
        private String mReceiptPhoneNumber = "";
        private String mCurrencyCode = "";
        /**
         * Returned as the live map, so changes made by callers show up here.
         */
        private Map<String, String> mAdditionalInfo = new HashMap();

        private APIInformation() {
        }

        public String getAppId() {
            return this.mAppId;
        }

        public String getForeignTransactionId() {
            return this.mForeignTransactionId;
        }

        public String getAccessToken() {
            return this.mAccessToken;
        }

        public String getReceiptPhoneNumber() {
            return this.mReceiptPhoneNumber;
        }

        public String getReceiptEmailAddress() {
            return this.mReceiptEmailAddress;
        }

        public String getCurrency() {
            return this.mCurrencyCode;
        }

        public Map<String, String> getAdditionalInfo() {
            return this.mAdditionalInfo;
        }

        public String getCallbackUrlForSuccess() {
            return this.mCallbackUrlSuccess;
        }

        public String getCallbackUrlForFailure() {
            return this.mCallbackUrlFailure;
        }

        public void setCurrency(String currencyCode) {
            this.mCurrencyCode = currencyCode;
        }

        /**
         * Merges into the existing entries, and a key already present is overwritten. Passing a
         * null map throws NullPointerException from HashMap.putAll.
         */
        public void addAdditionalInfo(Map<String, String> additionalInfo) {
            this.mAdditionalInfo.putAll(additionalInfo);
        }

        public void setReceiptPhoneNumber(String receiptPhoneNumber) {
            this.mReceiptPhoneNumber = receiptPhoneNumber;
        }

        public void setReceiptEmailAddress(String receiptEmailAddress) {
            this.mReceiptEmailAddress = receiptEmailAddress;
        }

        public void setAccessToken(String accessToken) {
            this.mAccessToken = accessToken;
        }

        public void setAppId(String appId) {
            this.mAppId = appId;
        }

        public void setIsStartedFromOldApi(boolean isStartedFromOldApi) {
            this.mIsStartedFromOldApi = isStartedFromOldApi;
        }

        public void setCallbackUrls(String successCallbackUrl, String failureCallbackUrl) {
            this.mCallbackUrlSuccess = successCallbackUrl;
            this.mCallbackUrlFailure = failureCallbackUrl;
        }

        public void setCallbackActivity(String callbackActivity) {
            this.mCallbackActivity = callbackActivity;
        }

        public void setForeignTransactionId(String foreignTransactionId) {
            this.mForeignTransactionId = foreignTransactionId;
        }

        public void setCallbackType(String callbackType) {
            this.mCallbackType = callbackType;
        }

        public String getCallbackType() {
            return this.mCallbackType;
        }

        public String getCallbackUrl() {
            return this.mCallbackUrl;
        }

        public String getCallbackActivity() {
            return this.mCallbackActivity;
        }

        public boolean isStartedFromOldApi() {
            return this.mIsStartedFromOldApi;
        }

        public boolean isApiInformationPopulated() {
            return this.mApiInformationPopulated;
        }

        public void setApiInformationPopulated(boolean apiInformationPopulated) {
            this.mApiInformationPopulated = apiInformationPopulated;
        }

        public void setCallbackUrl(String url) {
            this.mCallbackUrl = url;
        }

        public int getFailedResultCode() {
            return this.mFailedResultCode;
        }

        public void setFailedResultCode(int failedResultCode) {
            this.mFailedResultCode = failedResultCode;
        }

        /**
         * Copies "affiliate-key" into the enclosing UserModel and "access-token" into this object,
         * not into UserModel's own token field. A missing extra sets null. logInWithAccessToken
         * later sends this token.
         */
        public void init(Intent intent) {
            new StringBuilder("initializing APIInformation with: ").append(OSUtils.convertBundleToMap(intent.getExtras()));
            UserModel.this.setAffiliateKey(intent.getStringExtra("affiliate-key"));
            setAccessToken(intent.getStringExtra("access-token"));
        }

        /**
         * Leaves out the access token, foreign transaction id, callback type, callback URL and the
         * old-API flag.
         */
        public String toString() {
            return "APIInformation{mAppId='" + this.mAppId + '\'' + ", mReceiptPhoneNumber='" + this.mReceiptPhoneNumber + '\'' + ", mReceiptEmailAddress='" + this.mReceiptEmailAddress + '\'' + ", mCurrencyCode='" + this.mCurrencyCode + '\'' + ", mAdditionalInfo=" + this.mAdditionalInfo + ", mFailedResultCode=" + this.mFailedResultCode + ", mApiInformationPopulated=" + this.mApiInformationPopulated + ", mCallbackActivity='" + this.mCallbackActivity + '\'' + ", mCallbackUrlSuccess='" + this.mCallbackUrlSuccess + '\'' + ", mCallbackUrlFailure='" + this.mCallbackUrlFailure + '\'' + '}';
        }
    }

    /**
     * Listeners are registered here, so any rpc event the manager delivers after construction
     * reaches onEvent.
     */
    @Inject
    public UserModel(rpcManager rpcManager) {
        this.mRpcManager = rpcManager;
        initialize();
    }

    public void initialize() {
        this.mShelvesModel = new ProductShelvesModel();
        registerListeners();
    }

    /**
     * Removes this model's rpc listeners, and the shelves model's listeners when that model
     * exists.
     */
    public void unRegisterListeners() {
        this.mRpcManager.rmvListener(this.mEventListenerKey);
        if (this.mShelvesModel != null) {
            this.mShelvesModel.unRegisterListeners();
        }
    }

    /**
     * Subscribes onEvent to the login, logout, details and VAT event classes, then lets the
     * shelves model add its own listeners.
     */
    public void registerListeners() {
        this.mRpcManager.addListener(this.mEventListenerKey, this, rpcEventLogin.class);
        this.mRpcManager.addListener(this.mEventListenerKey, this, rpcEventLogout.class);
        this.mRpcManager.addListener(this.mEventListenerKey, this, rpcEventGetDetails.class);
        this.mRpcManager.addListener(this.mEventListenerKey, this, rpcEventGetVats.class);
        if (this.mShelvesModel != null) {
            this.mShelvesModel.registerListeners();
        }
    }

    /**
     * Unregisters while mShelvesModel is still set, so its listeners are removed too. The access
     * token and user details are kept. The affiliate key becomes null rather than the "" it starts
     * with. The next APIInformation() call creates a fresh instance.
     */
    public void reset() {
        unRegisterListeners();
        this.mShelvesModel = null;
        this.mAffiliateKey = null;
        this.mApiInformation = null;
    }

    /**
     * Only network events are handled. The error check runs before the class checks, so a failed
     * login goes to processErrorEvent and never to processLoginEvent. A network event of any other
     * class returns without action, and model events are ignored.
     */
    public void onEvent(kcEvent event) {
        switch (event.getType()) {
            case kEventType_network:
                rpcEvent _event = (rpcEvent) event;
                if (_event.isError()) {
                    processErrorEvent(new kcEventError(_event));
                } else if (event instanceof rpcEventLogin) {
                    // processLoginEvent hands this event to updateUserDetails, which takes
                    // rpcEventGetDetails, so a login event is also a details event. The login
                    // check must therefore stay ahead of the details check, or login responses
                    // would skip storing the token.
                    processLoginEvent((rpcEventLogin) _event);
                } else if (event instanceof rpcEventGetDetails) {
                    onUserDetailsUpdateResponse((rpcEventGetDetails) _event);
                } else if (event instanceof rpcEventLogout) {
                    sendEvent(new kcEventLogout());
                } else if (event instanceof rpcEventGetVats) {
                    onVatUpdateResponse((rpcEventGetVats) _event);
                } else {
                    return;
                }
            default:
        }
    }

    /**
     * The token is set first, so isLoggedIn is already true when listeners receive kcEventLogin.
     * Details are stored before push linking because linking reads the merchant code from them.
     */
    public void processLoginEvent(rpcEventLogin event) {
        setAccessToken(event.getAccessToken());
        updateUserDetails(event);
        if (PushHelper.isEnabled()) {
            linkToPushProvider();
        }
        sendEvent(new kcEventLogin());
    }

    /**
     * A push binding failure is only logged, so login still finishes and sends kcEventLogin.
     */
    protected void linkToPushProvider() {
        try {
            // bindMerchant does not declare PushException, so the catch needs a reachable throw
            if (false) {
                throw (PushException) null;
            }
            PushHelper.bindMerchant(getBusiness().getMerchantCode());
        } catch (PushException e) {
            Log.e("linkToPushProvider()", e);
        }
    }

    /**
     * Notifies both the legacy dispatcher listeners and the bus subscribers of the new details.
     */
    private void onUserDetailsUpdateResponse(rpcEventGetDetails event) {
        updateUserDetails(event);
        sendEvent(new kcEventUpdateDetails());
        CoreState.getBus().post(new DetailsUpdatedEvent());
    }

    /**
     * Replaces the VAT list inside the existing details, so a login or details response must
     * already have set mUserDetails. A parse failure is logged and rethrown unchecked, and no
     * update events are sent.
     */
    private void onVatUpdateResponse(rpcEventGetVats event) {
        try {
            mUserDetails.getData().setVatRates(event.getVatRates());
        } catch (JsonParsingException e) {
            Log.e(e.toString());
            throw new IllegalStateException("Error parsing VAT rates");
        }
        sendEvent(new kcEventUpdateDetails());
        CoreState.getBus().post(new DetailsUpdatedEvent());
    }

    public void setAffiliateKey(String affiliateKey) {
        this.mAffiliateKey = affiliateKey;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * Only a failed login (kind 1) clears the token and makes isLoggedIn false; a failed logout
     * keeps it.
     */
    private void processErrorEvent(kcEventError event) {
        if (1 == event.getKind()) {
            clearAccessToken();
        }
        sendEvent(event);
    }

    /**
     * On a parse failure the assignment does not happen, so the previous details stay. The
     * unchecked exception propagates out of onEvent.
     */
    private void updateUserDetails(rpcEventGetDetails event) {
        try {
            mUserDetails = event.getUserDetails();
        } catch (JsonParsingException e) {
            throw new IllegalStateException("Fatal error parsing user details");
        }
    }

    /**
     * Sends the token held by APIInformation, not mAccessToken. If no APIInformation exists yet,
     * an empty one is created and the token sent is null.
     */
    public void logInWithAccessToken(RpcEventProgressHelper.RpcEventHandler handler) {
        mRpcManager.postAction(new rpcActionLoginWithAccessToken(APIInformation().getAccessToken()), true, null, handler);
    }

    public void logInWithPassword(String email, String password, boolean isAutoLogin, RpcEventProgressHelper.RpcEventHandler handler) {
        mRpcManager.postAction(new rpcActionLoginWithPassword(email, password, isAutoLogin), true, null, handler);
    }

    /**
     * Created lazily and kept until clearAPIInformation or reset sets it to null.
     */
    public APIInformation APIInformation() {
        if (this.mApiInformation == null) {
            this.mApiInformation = new APIInformation();
        }
        return this.mApiInformation;
    }

    public void clearAPIInformation() {
        this.mApiInformation = null;
    }

    public void clearAccessToken() {
        setAccessToken(null);
    }

    public boolean isEmployeesEnabled() {
        return this.mUserDetails.getSettings().isEmployeesEnabled();
    }

    /**
     * True if mobile payment can be changed, if any preference includes a reader that needs setup,
     * or if reader payment can be changed and there are at least two preferences. Example: mobile
     * fixed, no setup readers, reader changeable but only one preference gives false.
     */
    public boolean isPaymentSettingAllowed() {
        return getMobilePaymentFeatureSetting().isChangeAllowed() || containsReaderWithSetup(getCheckoutPreferences()) || (getReaderPaymentFeatureSetting().isChangeAllowed() && getCheckoutPreferences().size() > 1);
    }

    public boolean isPrintingUnavailable() {
        return this.mUserDetails.getSettings().isPrintersUnavailable();
    }

    /**
     * The first rate, in the order the server sent them, is the default; an empty list gives null.
     */
    public VatRate getDefaultVatRate() {
        if (getVatRates().isEmpty()) {
            return null;
        }
        return getVatRates().get(0);
    }

    /**
     * Returns -1 before any details arrive. At that point getCheckoutPreferences is empty, so
     * getSelectedCheckoutPreference gives null.
     */
    public int getSelectedCheckoutPreferenceId() {
        if (this.mUserDetails != null) {
            return this.mUserDetails.getSettings().getCheckoutPreferenceId();
        }
        return -1;
    }

    /**
     * A linear search by id that returns null when no preference matches.
     */
    public CheckoutPreference getSelectedCheckoutPreference() {
        int selectedPreferenceId = getSelectedCheckoutPreferenceId();
        for (CheckoutPreference checkoutPreference : getCheckoutPreferences()) {
            if (selectedPreferenceId == checkoutPreference.getId()) {
                return checkoutPreference;
            }
        }
        return null;
    }

    /**
     * Counts as complete when there is no signup URL, which includes having no signup block at
     * all.
     */
    public boolean isDashboardSignupComplete() {
        return getDashboardSignupUrl() == null;
    }

    /**
     * True only when a signup block exists and marks itself as enforced.
     */
    public boolean isSignupEnforced() {
        if (this.mUserDetails.getData().getSignup() == null || !this.mUserDetails.getData().getSignup().isEnforced()) {
            return false;
        }
        return true;
    }

    public String getCompleteSignupLabel() {
        if (this.mUserDetails.getData().getSignup() == null) {
            return null;
        }
        return this.mUserDetails.getData().getSignup().getLabel();
    }

    public String getDashboardSignupUrl() {
        if (this.mUserDetails == null) {
            LogUtils.sendLogToBackend("UserDetails is null");
        }
        if (this.mUserDetails.getData().getSignup() == null) {
            return null;
        }
        return this.mUserDetails.getData().getSignup().getUrl();
    }

    public boolean isMigratedPaylevenBr() {
        return this.mUserDetails.getUser().isMigratedPaylevenBr();
    }

    public ArrayList<VatRate> getVatRates() {
        return getUserDetails().getData().getVatRates();
    }

    /**
     * A linear search comparing each rate's id as an int; returns null when no rate matches.
     */
    public VatRate getVatRate(int id) {
        for (VatRate vatRate : getVatRates()) {
            if (vatRate.getId().intValue() == id) {
                return vatRate;
            }
        }
        return null;
    }

    public boolean getServerSetting_IncludingVat() {
        return this.mUserDetails.getSettings().isIncludeVat();
    }

    public String getServerCurrencyCode() {
        return getBusiness().getCountry().getCurrency().getCode();
    }

    public List<BigDecimal> getTipRates() {
        return this.mUserDetails.getSettings().getTipRates();
    }

    public UserDetails getUserDetails() {
        return this.mUserDetails;
    }

    public String getMerchantCode() {
        return getBusiness().getMerchantCode();
    }

    public String getLocalisedBusinessCountryName() {
        // The Locale carries only the business ISO code; getDisplayCountry() names it in the
        // device's default locale. validate turns a null server name into "" for the fallback
        // branch.
        String countryName = new Locale("en", getBusinessCountryCode()).getDisplayCountry();
        if (countryName == null) {
            return validate(getBusiness().getCountry().getEnName());
        }
        return countryName;
    }

    /**
     * Maps null to "" and returns any other value unchanged.
     */
    protected static String validate(String value) {
        return value != null ? value : "";
    }

    public String getBusinessCountryCode() {
        return getBusiness().getCountry().getIsoCode();
    }

    public UserDetails.Business getBusiness() {
        return this.mUserDetails.getBusiness();
    }

    public List<Field> getTerminalDescriptionFields() {
        return this.mUserDetails.getDescription();
    }

    public String getUserVisibleSupportPhoneNumber() {
        return this.mUserDetails.getData().getSupportPhone().getFormatted();
    }

    public String getSupportPhoneNumber() {
        return this.mUserDetails.getData().getSupportPhone().getUnformatted();
    }

    public String getBusinessName() {
        return getBusiness().getBusinessName();
    }

    /**
     * The XOR with true negates the null test, so the result is true exactly when a token is set.
     * Login sets the token; a failed login or clearAccessToken clears it.
     */
    public boolean isLoggedIn() {
        return true ^ (getAccessToken() == null);
    }

    public String getAccessToken() {
        return this.mAccessToken;
    }

    public String getAffiliateKey() {
        return this.mAffiliateKey;
    }

    public List<BrandingLogo> getBrandingLogos() {
        return this.mUserDetails.getData().getBrandingLogos();
    }

    /**
     * Decided by the populated flag, not by the affiliate key. Calling this creates APIInformation
     * if it does not exist yet.
     */
    public boolean isAffiliateTransaction() {
        return APIInformation().isApiInformationPopulated();
    }

    public ProductShelvesModel getShelvesModel() {
        return this.mShelvesModel;
    }

    public void fetchUserShelves() {
        this.mRpcManager.postAction(new rpcActionGetShelfDetails());
    }

    public FeatureSetting getMobilePaymentFeatureSetting() {
        return this.mUserDetails.getSettings().getMobilePayment();
    }

    public FeatureSetting getReaderPaymentFeatureSetting() {
        return this.mUserDetails.getSettings().getReaderPayment();
    }

    public AdyenCredentials getAdyenCredentials() {
        return this.mUserDetails.getUser().getAdyenCredentials();
    }

    public FeatureSetting getTippingFeatureSetting() {
        return this.mUserDetails.getSettings().getTipping();
    }

    public FeatureSetting getCashPaymentFeatureSetting() {
        return this.mUserDetails.getSettings().getCashPayment();
    }

    public FeatureSetting getAdvancedModeFeatureSetting() {
        return this.mUserDetails.getSettings().getAdvancedMode();
    }

    public FeatureSetting getReferralFeatureSetting() {
        return this.mUserDetails.getSettings().getReferral();
    }

    public FeatureSetting getBarcodeScannerFeatureSetting() {
        return this.mUserDetails.getSettings().getBarcodeScanner();
    }

    public boolean isAdvancedModeOn() {
        return getAdvancedModeFeatureSetting().isEnabled();
    }

    /**
     * Unlike most getters here, this one is null-safe before details arrive.
     */
    public Campaign getCampaign() {
        if (getUserDetails() == null || getUserDetails().getData() == null) {
            return null;
        }
        return getUserDetails().getData().getCampaign();
    }

    /**
     * Calls getSelectedCheckoutPreference twice, and each call repeats the search.
     */
    public ReaderType getSelectedReaderType() {
        if (getSelectedCheckoutPreference() == null) {
            return null;
        }
        return getSelectedCheckoutPreference().getReaderType();
    }

    /**
     * Returns an empty list before details arrive, so callers can iterate without a null check.
     */
    public List<CheckoutPreference> getCheckoutPreferences() {
        if (this.mUserDetails != null) {
            return this.mUserDetails.getCheckoutPreferences();
        }
        return Collections.emptyList();
    }

    /**
     * True at the first preference that includes any of the four reader kinds checked.
     */
    private boolean containsReaderWithSetup(List<CheckoutPreference> preferences) {
        for (CheckoutPreference preference : preferences) {
            if (preference.includesPinPlusGmx() || preference.includesPinPlusAir() || preference.includesMiuraAdyenReader() || preference.includesPaxStoneReader()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so that kcEventError can call it without a model. Any class other than login or
     * logout, such as a details event, is logged and gives 0.
     */
    public static int getEventKind(rpcEvent event) {
        if (event instanceof rpcEventLogin) {
            return 1;
        }
        if (event instanceof rpcEventLogout) {
            return 2;
        }
        Log.e("Unknown event class: " + event.getClass().getSimpleName());
        return 0;
    }

    /**
     * Posts only while a token is set. Otherwise the action is dropped with an error log and the
     * handler is never called.
     */
    public void sendUserSettingsUpdate(rpcActionUpdateSettings action, RpcEventProgressHelper.RpcEventHandler handler) {
        if (isLoggedIn()) {
            this.mRpcManager.postAction(action, true, null, new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails>(handler) {
                public void onSuccess(rpcEventGetDetails event) {
                }

                public void onError(rpcEvent event) {
                }
            });
            return;
        }
        Log.e("changeSetting - User is not logged in");
    }

    public String getStoneCredentials() {
        return this.mUserDetails.getUser().getStoneCredentials();
    }
}
