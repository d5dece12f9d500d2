package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvevo.android.logging.Log;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.ScreenErrorEvent;
import com.fenvevo.merchant.events.SendCancelCheckoutRequest;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendManualEntryRequestEvent;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.SendRequestReceiptEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendTxGwAdyenStartRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneCancelCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneStartRequestEvent;
import com.fenvevo.merchant.events.UpdateReadCardUiEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Error;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;

import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * The SDK's checkout screen, opened for an affiliate app's payment (SumUpAPI.checkout). It takes
 * the payment into APIInformation and the order, asks the back end for the checkout flow, detects
 * the merchant's reader and runs the transaction through EmvCardReaderController (a chip and
 * signature reader's card is paid with the card data it read). It reports the outcome to that app
 * with sendAffiliateResponse: 1 paid, 2 failed, 3 no location, 5 not logged in, 6 connection lost.
 */
public class LoadSumUpPaymentsActivity extends FragmentActivity implements EventDispatcher.kcEventListener,
        TerminalFragment.OnEnterListener {

    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_FOREIGN_TRANSACTION_ID = "foreign-tx-id";
    static final String EXTRA_PAYMENT = "payment";
    /**
     * The ref of a manual payment screen's card number field.
     */
    static final String MANUAL_ENTRY_CARD_NUMBER = "card_number";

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
        unregisterFromBus();
    }

    /**
     * A finished checkout takes no more of the bus's events (another checkout may run before it is destroyed).
     */
    @Override
    public void finish() {
        super.finish();
        unregisterFromBus();
    }

    private void unregisterFromBus() {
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
     * The flow's screens are kept and the first shown.
     */
    private void onCheckoutFlow(rpcEvent event) {
        final String ref;
        try {
            ref = mFlowState.createScreens(event.getResultString());
        } catch (JsonParsingException e) {
            finishWithResult(2, e.getMessage());
            return;
        }
        if (FlowState.StaticScreen.CHECKOUT_PREFERENCE_SCREEN.toString().equals(ref)) {
            mInPaymentSettings = true;
        }
        showScreen(ref);
    }

    /**
     * Shows the screen the server named by ref; on a read-card screen the merchant's reader is detected for the
     * transaction (the payment settings set the reader up, and the cash keypad needs none).
     */
    private void showScreen(String ref) {
        if (ref != null) {
            CheckoutFragmentFactory.showScreen(this, mFlowState, ref);
        }
        final Screen screen = mFlowState.getScreenData(ref);
        if (screen == null || screen.getType() != Screen.Type.READ_CARD) {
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
     * The reader's prompt for the back end's message key, or the back end's progress screen.
     */
    @Subscribe
    public void onUpdateReadCardUi(UpdateReadCardUiEvent event) {
        final Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (event.getScreen() != null) {
            CheckoutFragmentFactory.showScreen(this, mFlowState, mFlowState.addScreens(event.getScreen()));
        } else if (shown instanceof CheckoutFragment) {
            ((CheckoutFragment) shown).showMessage(CoreState.Instance().get(EmvCardReaderController.class).getEmvMessage());
        }
    }

    /**
     * Carries out the directive of a screen's button (or of an error's proposal) with the screen's field values:
     * an API call as the event its CheckoutFlowController handler takes, a screen of the flow or a static one,
     * the end of the checkout, or the cardholder's input to the reader's transaction.
     */
    public void carryOut(Directive directive, Params params) {
        switch (directive.getAction()) {
            case API_CALL:
                CoreState.getBus().post(apiCall(directive, params));
                break;
            case OPEN_SCREEN:
            case OPEN_STATIC_SCREEN:
                showScreen(directive.getScreenRef());
                break;
            case DISMISS:
                dismiss(directive);
                break;
            default:
                CoreState.getBus().post(new EmvUserActionEvent(directive.getMethod() == Directive.Method.SELECT_APP
                        ? EmvUserActionEvent.UserAction.SELECTION : EmvUserActionEvent.UserAction.CANCEL, directive, params, null));
        }
    }

    private Object apiCall(Directive directive, Params params) {
        switch (directive.getMethod()) {
            case MERCHANT_TUTORIAL_UPDATE:
                return new SendMerchantTutorialUpdateEvent(directive, params, new ReplyHandler());
            case GET_TRANSACTION_STATUS:
                return new SendGetTransactionStatusRequest(directive, new ReplyHandler());
            case CANCEL_CHECKOUT:
                return directive.getApi() == Directive.Api.TXGW_STONE_PAYMENT
                        ? new SendTxGwStoneCancelCheckoutRequestEvent(directive, new ReplyHandler())
                        : new SendCancelCheckoutRequest(directive, new ReplyHandler());
            case REQUEST_RECEIPT:
                params.put(Params.Key.TRANSACTION_CODE, OrderModel.Instance().getTransaction().getTxCode());
                return new SendRequestReceiptEvent(directive, params, new ReplyHandler());
            case SELECT_APP:
                return new EmvUserActionEvent(EmvUserActionEvent.UserAction.SELECTION, directive, params, null);
            default:
                // a checkout; a payment the checkout leads to (manual entry, a terminal's, a reader's card data) follows it
                return directive.getMethod() == Directive.Method.CHECKOUT && (directive.getApi() == Directive.Api.TXGW
                        || directive.getApi() == Directive.Api.TRIANGLE)
                        ? new SendCheckoutRequestEvent(directive, params, new ReplyHandler())
                        : new SendCheckoutRequestEvent(null, new Params(), new PaymentStartHandler(directive, params));
        }
    }

    /**
     * The checkout ends with its result; the back end is told how it ended first when it has a transaction.
     */
    private void dismiss(Directive directive) {
        final Transaction transaction = OrderModel.Instance().getTransaction();
        if (OrderModel.Instance().getTransactionId() == null || transaction == null) {
            finishWithStatus(TransactionStatus.UNKNOWN);
            return;
        }
        CoreState.getBus().post(new ConfirmCheckoutRequestEvent(directive, OrderModel.Instance().getTransactionId(),
                Boolean.TRUE.equals(transaction.getTxResult()) ? TransactionStatus.SUCCESSFUL : TransactionStatus.FAILED,
                event -> finishWithStatus(TransactionStatus.UNKNOWN)));
    }

    /**
     * The back end's answer to a screen's call or a checkout: the next screens it names, else the end of the
     * checkout as its transaction says.
     */
    private void showNextScreenOrFinish(String result, TransactionStatus status) {
        String ref = null;
        try {
            if (result != null && JsonHelperFactory.getParser().parseResult(result).getShowScreen() != null) {
                ref = mFlowState.addScreens(result);
            }
        } catch (JsonParsingException e) {
            Log.e("Cannot read the next screen of the server answer", e);
        }
        if (ref != null) {
            showScreen(ref);
        } else {
            finishWithStatus(status);
        }
    }

    /**
     * The cash keypad's charge: a checkout with the flow's cash payment type.
     */
    @Override
    public void onEnter(BigDecimal moneyValue, int vatId, String description) {
        final Params params = new Params(Params.Key.PAYMENT_TYPE, mFlowState.getPaymentTypes().get("cash").doubleValue());
        CoreState.getBus().post(new SendCheckoutRequestEvent(null, params, new ReplyHandler()));
    }

    @Override
    public void onCancel() {
        finishWithResult(2, TransactionStatus.CANCELLED_IN_APP.name());
    }

    @Subscribe
    public void onCompleteTransaction(CompleteTransactionEvent event) {
        showNextScreenOrFinish(event.getResultString(), event.getStatus());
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
     * A PIN+ reports its device info first: the transaction sends it with the checkout. A chip and signature reader
     * reads the card instead, for the payment of its card data.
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
        } else if (event instanceof CardReaderReadyEvent && device instanceof DatecsTRRSChipReaderDevice) {
            mReaderLibManager.addListener(mEventListenerKey, this, CardDetailsReceivedEvent.class);
            mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
            mReaderLibManager.readCardInformation();
        } else if (event instanceof CardDetailsReceivedEvent) {
            payWithCard(((CardDetailsReceivedEvent) event).getCardInfo());
        } else if (event instanceof CardReaderReadyEvent || event instanceof PinPlusDeviceInfoEvent) {
            CoreState.Instance().get(EmvCardReaderController.class).startNewTransaction(
                    device, mReaderLibManager, mFlowState.getTransactionMessages());
        } else {
            finishWithResult(2, "No card reader found");
        }
    }

    /**
     * The card a chip and signature reader read (the reader's part is done): refused when the last transaction paid
     * the same amount with it minutes ago, else a checkout and the start of its payment with the card's data.
     */
    private void payWithCard(CardReaderDevice.CardInfo cardInfo) {
        mReaderLibManager.forgetDevice();
        OrderModel.Instance().setCardInfo(cardInfo);
        if (OrderModel.Instance().isDoubleTransaction(mFlowState.getLastTransaction())) {
            finishWithResult(2, "This card paid this amount a few minutes ago");
            return;
        }
        CoreState.getBus().post(new SendCheckoutRequestEvent(null, new Params(),
                new PaymentStartHandler(Directive.SEND_ECOM_TXGW_REQUEST, new Params())));
    }

    /**
     * The signature of a chip and signature reader's card goes to its checkout (an EMV transaction's goes through its
     * controller).
     */
    @Subscribe
    public void onEmvUserAction(EmvUserActionEvent event) {
        if (event.getUserAction() == EmvUserActionEvent.UserAction.SIGNATURE && OrderModel.Instance().getCardInfo() != null) {
            CoreState.getBus().post(new SendSignatureEvent(event.getParams(), new ReplyHandler()));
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

    /**
     * A call's answer; a refusal that proposes a directive carries it out, one after the card is paid is shown and the
     * payment stays paid, any other gives the running card transaction up and ends the checkout.
     */
    private class ReplyHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEvent> {
        @Override
        public void onSuccess(rpcEvent event) {
            TransactionHelper.storeTransactionInfo(event);
            showNextScreenOrFinish(event.getResultString(), TransactionStatus.UNKNOWN);
        }

        @Override
        public void onError(rpcEvent event) {
            Error error = null;
            try {
                error = JsonHelperFactory.getParser().parse(event.jsonObject().optString("error"), Error.class);
            } catch (JsonParsingException e) {
                Log.e("Cannot read the error of the server answer", e);
            }
            if (error != null && error.hasProposal()) {
                carryOut(error.getData().getProposal().getDirective(), new Params());
                return;
            }
            final Transaction transaction = OrderModel.Instance().getTransaction();
            if (transaction != null && Boolean.TRUE.equals(transaction.getTxResult())) {
                Utils.showMessage(LoadSumUpPaymentsActivity.this, event.getPrintableErrorMessage(), null);
                return;
            }
            CoreState.getBus().post(new ScreenErrorEvent());
            finishWithResult(event.isIOError() ? 6 : 2, event.getPrintableErrorMessage());
        }
    }

    /**
     * The checkout a payment starts from; then the payment the directive's api names, with the checkout.
     */
    private class PaymentStartHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {
        private final Directive mDirective;
        private final Params mParams;

        PaymentStartHandler(Directive directive, Params params) {
            mDirective = directive;
            mParams = params;
        }

        @Override
        public void onSuccess(rpcEventCheckout event) {
            final CheckoutResponseData checkout = event.getCheckoutResponseData();
            OrderModel.Instance().setTransactionId(checkout.getId());
            // the checkout that the payment's further calls (a signature) name
            OrderModel.Instance().setTxGatewayTransactionId(checkout.getId());
            final Object payment;
            switch (mDirective.getApi()) {
                case TXGW_ADYEN_PAYMENT:
                    payment = new SendTxGwAdyenStartRequestEvent(mDirective, checkout, new ReplyHandler());
                    break;
                case TXGW_STONE_PAYMENT:
                    payment = new SendTxGwStoneStartRequestEvent(mDirective, checkout, new ReplyHandler());
                    break;
                case TXGW_ECOM_READER:
                    final CardReaderDevice.CardInfo card = OrderModel.Instance().getCardInfo();
                    payment = new SendEcomTxGwStartRequestEvent(mDirective, checkout, CoreState.getReaderType(),
                            card == null ? null : Base64.encodeToString(card.getData(), Base64.NO_WRAP), new ReplyHandler());
                    break;
                default:
                    payment = new SendManualEntryRequestEvent(mDirective,
                            StringUtils.removeWhiteSpaces((String) mParams.get(MANUAL_ENTRY_CARD_NUMBER)), checkout, new ReplyHandler());
            }
            CoreState.getBus().post(payment);
        }

        @Override
        public void onError(rpcEvent event) {
            new ReplyHandler().onError(event);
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
