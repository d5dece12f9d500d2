package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;

import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * The SDK's checkout screen, opened for an affiliate app's payment (SumUpAPI.checkout). It takes
 * the payment into APIInformation and the order, asks the back end for the checkout flow, detects
 * the merchant's reader and runs the transaction through EmvCardReaderController. It reports the
 * outcome to that app with sendAffiliateResponse: 1 paid, 2 failed, 3 no location, 5 not logged
 * in, 6 connection lost.
 */
public class LoadSumUpPaymentsActivity extends FragmentActivity implements EventDispatcher.kcEventListener,
        TerminalFragment.OnEnterListener {

    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_FOREIGN_TRANSACTION_ID = "foreign-tx-id";
    static final String EXTRA_PAYMENT = "payment";

    private final String mEventListenerKey = UUID.randomUUID().toString();
    private final FlowState mFlowState = new FlowState();
    private ReaderLibManager mReaderLibManager;
    private boolean mInPaymentSettings;

    /**
     * Hands the result code and message to the calling app: as the activity result, or, when the
     * caller gave callback URLs, by opening its success or failure URL.
     */
    public static void sendAffiliateResponse(Activity activity, int resultCode, String message, boolean success) {
        final UserModel.APIInformation apiInformation = CoreState.Instance().get(UserModel.class).APIInformation();
        if (UserModel.APIInformation.TYPE_CALLBACK_URL.equals(apiInformation.getCallbackType())) {
            final String url = success ? apiInformation.getCallbackUrlForSuccess() : apiInformation.getCallbackUrlForFailure();
            final Uri uri = Uri.parse(url).buildUpon()
                    .appendQueryParameter(EXTRA_MESSAGE, message)
                    .appendQueryParameter(EXTRA_FOREIGN_TRANSACTION_ID, apiInformation.getForeignTransactionId())
                    .build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return;
        }
        final Intent data = new Intent();
        data.putExtra(EXTRA_MESSAGE, message);
        data.putExtra(EXTRA_FOREIGN_TRANSACTION_ID, apiInformation.getForeignTransactionId());
        activity.setResult(resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginActivity.initCoreState(this);
        final UserModel userModel = CoreState.Instance().get(UserModel.class);
        if (!userModel.isLoggedIn()) {
            finishWithResult(5, "Not logged in");
            return;
        }
        takePayment(userModel.APIInformation(), (SumUpPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT));
        CoreState.getBus().register(this);
        CoreState.getBus().post(new SendCheckoutFlowRequestEvent(this, new CheckoutFlowHandler()));
    }

    /**
     * Back from the payment settings, where the merchant chose the reader: the flow is asked again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mInPaymentSettings) {
            mInPaymentSettings = false;
            CoreState.getBus().post(new SendCheckoutFlowRequestEvent(this, new CheckoutFlowHandler()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterListeners();
        try {
            CoreState.getBus().unregister(this);
        } catch (IllegalArgumentException notRegistered) {
        }
    }

    private static void takePayment(UserModel.APIInformation apiInformation, SumUpPayment payment) {
        apiInformation.setCurrency(payment.getCurrency().name());
        apiInformation.addAdditionalInfo(payment.getAdditionalInfo());
        apiInformation.setReceiptEmailAddress(payment.getReceiptEmail());
        apiInformation.setReceiptPhoneNumber(payment.getReceiptSMS());
        apiInformation.setForeignTransactionId(payment.getForeignTransactionId());
        apiInformation.setCallbackType(UserModel.APIInformation.TYPE_ACTIVITY_FOR_RESULT);
        apiInformation.setApiInformationPopulated(true);
        final OrderModel order = OrderModel.Instance();
        order.clearOrderPad();
        order.resetServerTransactionDetails();
        order.addOrderItem(new kcProduct(payment.getTitle(), payment.getTotal(), OrderModel.NO_VAT_ID), 0);
        order.setSkipSuccessScreen(payment.skipSuccessScreen());
    }

    private void finishWithResult(int resultCode, String message) {
        sendAffiliateResponse(this, resultCode, message, resultCode == 1);
        finish();
    }

    /**
     * The flow's screens are kept and the first shown; then the merchant's reader is detected.
     */
    private void onCheckoutFlow(rpcEvent event) {
        final String ref;
        try {
            ref = mFlowState.createScreens(event.getResultString());
        } catch (JsonParsingException e) {
            finishWithResult(2, e.getMessage());
            return;
        }
        if (ref != null) {
            CheckoutFragmentFactory.showScreen(this, mFlowState, ref);
        }
        // The payment settings set the reader up, and the cash keypad needs none.
        if (FlowState.StaticScreen.CHECKOUT_PREFERENCE_SCREEN.toString().equals(ref)) {
            mInPaymentSettings = true;
            return;
        }
        if (FlowState.StaticScreen.CASH_PAYMENT_SCREEN.toString().equals(ref)) {
            return;
        }
        if (CoreState.getReaderType() == null) {
            finishWithResult(2, "No card reader chosen");
            return;
        }
        mReaderLibManager = CoreState.Instance().get(ReaderLibManager.class);
        registerListeners();
        mReaderLibManager.installHotPlugListener();
        mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
    }

    public FlowState getFlowState() {
        return mFlowState;
    }

    @Subscribe
    public void onCheckoutScreensReceived(CheckoutScreensReceivedEvent event) {
        CheckoutFragmentFactory.showScreen(this, mFlowState, mFlowState.addScreens(event.getResultString()));
    }

    /**
     * The cash keypad's charge: a checkout with the flow's cash payment type.
     */
    @Override
    public void onEnter(BigDecimal moneyValue, int vatId, String description) {
        final Params params = new Params(Params.Key.PAYMENT_TYPE, mFlowState.getPaymentTypes().get("cash").doubleValue());
        CoreState.getBus().post(new SendCheckoutRequestEvent(null, params, new RpcEventProgressHelper.ResponseProgressHandler<rpcEvent>() {
            @Override
            public void onSuccess(rpcEvent event) {
                TransactionHelper.storeTransactionInfo(event);
                finishWithStatus(TransactionStatus.UNKNOWN);
            }

            @Override
            public void onError(rpcEvent event) {
                finishWithResult(event.isIOError() ? 6 : 2, event.getPrintableErrorMessage());
            }
        }));
    }

    @Override
    public void onCancel() {
        finishWithResult(2, TransactionStatus.CANCELLED_IN_APP.name());
    }

    @Subscribe
    public void onCompleteTransaction(CompleteTransactionEvent event) {
        finishWithStatus(event.getStatus());
    }

    /**
     * UNKNOWN (a stop from the server) ends as the transaction it reported says.
     */
    private void finishWithStatus(TransactionStatus status) {
        if (status == TransactionStatus.UNKNOWN) {
            final Transaction transaction = OrderModel.Instance().getTransaction();
            status = transaction != null && Boolean.TRUE.equals(transaction.getTxResult())
                    ? TransactionStatus.SUCCESSFUL : TransactionStatus.FAILED;
        }
        switch (status) {
            case SUCCESSFUL:
                finishWithResult(1, status.name());
                break;
            case SERVER_CONNECTION_LOST:
                finishWithResult(6, status.name());
                break;
            default:
                finishWithResult(2, status.name());
        }
    }

    /**
     * A PIN+ reports its device info first: the transaction sends it with the checkout.
     */
    @Override
    public void onEvent(kcEvent event) {
        unRegisterListeners();
        final CardReaderDevice device = mReaderLibManager.getDevice();
        if (event instanceof CardReaderReadyEvent && device instanceof PinPlusReaderDevice
                && ((PinPlusReaderDevice) device).getPinPlusDeviceInfo() == null) {
            mReaderLibManager.addListener(mEventListenerKey, this, PinPlusDeviceInfoEvent.class);
            mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
            ((PinPlusReaderDevice) device).deviceInfo();
        } else if (event instanceof CardReaderReadyEvent || event instanceof PinPlusDeviceInfoEvent) {
            CoreState.Instance().get(EmvCardReaderController.class).startNewTransaction(
                    device, mReaderLibManager, mFlowState.getTransactionMessages());
        } else {
            finishWithResult(2, "No card reader found");
        }
    }

    @Override
    public void registerListeners() {
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderNotFoundEvent.class);
    }

    @Override
    public void unRegisterListeners() {
        if (mReaderLibManager != null) {
            mReaderLibManager.rmvListener(mEventListenerKey);
        }
    }

    private class CheckoutFlowHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEvent> {
        @Override
        public void onSuccess(rpcEvent event) {
            onCheckoutFlow(event);
        }

        @Override
        public void onError(rpcEvent event) {
            finishWithResult(event.isIOError() ? 6 : 2, event.getPrintableErrorMessage());
        }
    }
}
