/*
 * Runs one card payment as a state machine (mFsm) that relays messages between a card reader,
 * reached through ReaderLibManager, and the server, reached by posting events on the Otto bus with
 * response handlers. startNewTransaction resets state, builds the state machine, registers
 * listeners and posts a checkout request; TxCheckoutResponseHandler then sends device info for a
 * PinPlus reader or enters protected mode for other readers. Reader results arrive through onEvent
 * and are forwarded to the server, and ServerResponseHandler.success turns each server reply into
 * reader commands, screens or the end of the transaction. Cancels and user actions wait in
 * mEventToResume until the transaction is unpaused and the state machine allows a server request.
 * Completion posts a CompleteTransactionEvent; for a PinPlus reader the teardown can be deferred
 * until the reader's last reply arrives.
 */
package com.fenvevo.merchant.controllers;

import android.app.Dialog;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.UnsupportedReaderOperationException;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.DeviceInfoEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.ScreenErrorEvent;
import com.fenvevo.merchant.events.SendAppSelectionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.events.UnsolicitedMessageScreenEvent;
import com.fenvevo.merchant.events.UpdateReadCardUiEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import statemap.TransitionUndefinedException;

public class EmvCardReaderController implements EventDispatcher.kcEventListener {
    private static final String ACTION_INSERT_CARD = "insert_card";
    private static final String ACTION_STOP_ACTION = "stop";
    private static final String MESSAGE_KEY_INSERT_CARD = "no_card_inserted";
    /**
     * Datecs processing results. In onWaitForCardResult a 0 is sent to the server at once, and 9
     * is the value resetState gives mLastCardResult, so a first result of 9 is polled again and
     * shows the insert-card prompt.
     */
    private static final int READER_RESULT_CARD_INSERTED = 0;
    private static final int READER_RESULT_CARD_MISSING = 9;
    /**
     * Substrings looked for in the state machine's state name. The checks use contains, so any
     * state whose name includes one of these counts as that state.
     */
    private static final String STATE_EXIT = "Exit";
    private static final String STATE_IN_PROTECTED_MODE = "InProtectedMode";
    private static final String STATE_READER_PLUGGED_IN = "ReaderPluggedIn";
    private static final String STATE_WAIT_FOR_READER_RESPONSE = "WaitForReaderResponse";
    private static final String STATE_WAIT_FOR_SERVER_RESPONSE = "WaitForServerResponse";
    /**
     * Timing events are started under these names through startReaderTiming and closed by
     * mTracker.endReaderTiming in onEvent when the matching reader event arrives.
     */
    private static final String TIMING_EVENT_DISPLAY_TEXT_INSERT_CARD = "display_text_insert_card";
    private static final String TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT = "display_text_please_wait";
    private static final String TIMING_EVENT_ENTER_PROTECTED_MODE = "enter_protected_mode";
    private static final String TIMING_EVENT_GET_CARD_STATUS = "get_card_status";
    private static final String TIMING_EVENT_INIT_TRANSACTION = "init";
    private static final String TIMING_EVENT_POWER_OFF = "power_off";
    private static final String TIMING_EVENT_PROCESS_MESSAGE = "process_message";
    private static final String TIMING_EVENT_WAIT_FOR_CARD = "wait_for_card";
    /**
     * The retry check uses > 15 with the counter starting at 0. A repeated non-zero result is
     * therefore polled again 16 times, and the 17th equal result is sent to the server.
     */
    private static final int TRIES_TO_READ_CARD_BEFORE_SENDING_REQ = 15;
    /**
     * PinPlus card-status reply. It is kept so that onWaitForCardResult can tell whether a card
     * was already present, and so that onEnterProtectedModeReaderResult can forward it to the
     * server.
     */
    private ReaderResponse mCardStatusResponse;
    /**
     * Set by TxCheckoutResponseHandler and null until the checkout succeeds; both sendDeviceInfo
     * and startEmvFlow send it.
     */
    CheckoutResponseData mCheckoutResponseData;
    /**
     * Key into mTransactionMessageMap that getEmvMessage reads. sendUpdateUiEvent posts a UI event
     * only when this key changes.
     */
    private String mCurrentMessageId;
    /**
     * Error from the device-info request. It is held here and handled at the next reader response
     * instead of right away.
     */
    private rpcEvent mDeviceInfoErrorEvent;
    /**
     * One random key per controller, under which every listener is added, so that
     * unRegisterListeners can remove them all with one call.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    /**
     * The single pending server request. A paused send, a user cancel or a forced cancel stores it
     * here, and requestToServer or resumeTransaction sends it and clears it.
     */
    private PaymentEvent mEventToResume;
    EmvCardReaderControllerContext mFsm;
    /**
     * Set when a PinPlus server reply says stop. The next reader response or error then stops the
     * state machine and tears down instead of going to the server.
     */
    private boolean mIgnoreNextResponseFromReader;
    /**
     * True after initTransaction or cardDetection sends a command, and cleared by the next reader
     * response; isWaitingForCard reports it.
     */
    private boolean mIsPinPlusWaitingForCard;
    /**
     * Last Datecs processing result sent to the server, compared with each new poll result.
     */
    private int mLastCardResult;
    private int mNumberOfReadCardTries;
    /**
     * Set from every hot-plug event. While it is false, the PinPlus branch of
     * ServerResponseHandler.success goes on to send reader commands.
     */
    private boolean mReaderWasUnplugged;
    /**
     * Chosen in requestToServer when a cancel is sent, and reported when the server later answers
     * stop; null is reported as UNKNOWN.
     */
    private TransactionStatus mTransactionCancellationStatus;
    /**
     * Message id to text map given to startNewTransaction, read by getEmvMessage.
     */
    private Map<String, String> mTransactionMessageMap;
    private boolean mTransactionPaused;
    private boolean mTransactionRunning;
    /**
     * Screens for PinPlus unsolicited messages. They are replaced only when a server reply carries
     * a non-null list, and resetState leaves them as they are.
     */
    private List<Screen> mUnsolicitedMessageScreens;
    private ReaderResponse mWaitForCardResponse;
    private boolean mRegisteredWithOtto = false;
    /**
     * Both are set in startNewTransaction, and most methods dereference them, so that call must
     * come first.
     */
    private ReaderLibManager mReaderLibManager;
    private CardReaderDevice mDevice;

    @Inject
    ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;
    @Inject
    EventTracker mTracker;

    /**
     * Injection fills mReaderQualityIndicatorEventHandler and mTracker. No transaction state
     * exists until startNewTransaction.
     */
    @Inject
    public EmvCardReaderController() {
        CoreState.Instance().inject(this);
    }

    /**
     * Decides whether a completion may also release the reader. The answer is no while a reader
     * reply is awaited, or while an EMV server reply still carries reader requests or unprotected
     * commands. For example, a stop reply with pending reader requests returns false, so only the
     * counters are reset.
     */
    private boolean canCleanUpOnCompletionEvent(rpcEvent rpcevent) {
        if (isWaitingForReaderResponse()) {
            return false;
        }
        if (!(rpcevent instanceof rpcEventEmvServerResponse)) {
            return true;
        }
        rpcEventEmvServerResponse rpceventemvserverresponse = (rpcEventEmvServerResponse) rpcevent;
        if (!rpceventemvserverresponse.getReaderRequests().isEmpty()) {
            return false;
        }
        if (!rpceventemvserverresponse.getReaderUnprotectedCommands().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * The state machine moves to its reader-waiting transition before the command is sent. The
     * reply comes back as a CardStatusResultEvent and is handled by onCardStatusResult.
     */
    private void cardDetection(PinPlusReaderDevice pinPlusReaderDevice) {
        startReaderTiming("get_card_status");
        mFsm.SendResponseToReader();
        pinPlusReaderDevice.cardStatus();
        mIsPinPlusWaitingForCard = true;
    }

    /**
     * Posts the gateway checkout request built from the reader's device info;
     * TxCheckoutResponseHandler receives the reply.
     */
    private void doTxCheckout() {
        CoreState.getBus().post(new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT, mDevice.getDeviceInfo(), new TxCheckoutResponseHandler()));
    }

    /**
     * Reached only on the non-PinPlus path, when a server reply has no reader requests but has a
     * result action. insert_card starts card polling, stop reports the cancellation status picked
     * earlier, and any other action ends the transaction as SERVER_CONNECTION_LOST.
     */
    private void handleAction(rpcEventEmvServerResponse rpceventemvserverresponse) {
        String resultAction = rpceventemvserverresponse.getResultAction();
        if (ACTION_INSERT_CARD.equals(resultAction)) {
            sendWaitForCardCommandToReader();
        } else if (ACTION_STOP_ACTION.equals(resultAction)) {
            mFsm.HandleStop();
            TransactionStatus transactionstatus = mTransactionCancellationStatus != null ? mTransactionCancellationStatus : TransactionStatus.UNKNOWN;
            sendCompleteTransactionEvent(rpceventemvserverresponse, transactionstatus);
        } else {
            Log.e((new StringBuilder()).append("Error, received unknown action in server response: ").append(resultAction).toString());
            sendCompleteTransactionEvent(rpceventemvserverresponse, TransactionStatus.SERVER_CONNECTION_LOST);
            mFsm.HandleError();
        }
    }

    /**
     * An error that arrives after the Exit state is only logged, so a finished transaction gets no
     * second completion event. HandleError runs before the completion, so the state-based cleanup
     * check sees the error state. Codes 1006 and 1002 map to FAILED, I/O errors map to
     * SERVER_CONNECTION_LOST, and all other errors map to UNEXPECTED_RESPONSE.
     */
    private void handleErrorResponse(rpcEvent rpcevent) {
        Log.e((new StringBuilder()).append("Error for in emv response: ").append(rpcevent.getPrintableErrorMessage()).toString());
        if (isInExitEmvState()) {
            return;
        }
        mFsm.HandleError();
        if (rpcevent.isIOError()) {
            sendCompleteTransactionEvent(rpcevent, TransactionStatus.SERVER_CONNECTION_LOST);
        } else if (rpcevent.getErrorCode() == 1006 || rpcevent.getErrorCode() == 1002) {
            sendCompleteTransactionEvent(rpcevent, TransactionStatus.FAILED);
        } else {
            sendCompleteTransactionEvent(rpcevent, TransactionStatus.UNEXPECTED_RESPONSE);
        }
    }

    /**
     * Casts mDevice to a PinPlus reader and hands it the whole command list. If any command is
     * InitTransaction it starts with initTransaction; otherwise it queries the card status.
     */
    private void handleTaggedPinPlusCommands(rpcEventEmvServerResponse rpceventemvserverresponse) {
        PinPlusReaderDevice pinplusreaderdevice = (PinPlusReaderDevice) mDevice;
        List<UnprotectedCommand> list = rpceventemvserverresponse.getReaderUnprotectedCommands();
        setCommands(pinplusreaderdevice, list);
        Iterator<UnprotectedCommand> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getType().equals(UnprotectedCommand.Type.InitTransaction)) {
                initTransaction(pinplusreaderdevice);
                return;
            }
        }
        cardDetection(pinplusreaderdevice);
    }

    /**
     * A new context is built for each transaction, so no state carries over. PlugIn is its first
     * transition.
     */
    private void initStateMachine() {
        mFsm = new EmvCardReaderControllerContext(this);
        mFsm.PlugIn();
        mTransactionRunning = true;
    }

    private void initTransaction(PinPlusReaderDevice pinplusreaderdevice) {
        startReaderTiming("init");
        mFsm.SendResponseToReader();
        pinplusreaderdevice.initTransaction();
        mIsPinPlusWaitingForCard = true;
    }

    private boolean isInExitEmvState() {
        return mFsm.getState().getName().contains("Exit");
    }

    private boolean isInProtectedModeState() {
        return mFsm.getState().getName().contains("InProtectedMode");
    }

    /**
     * When paused, the given event replaces whatever was queued in mEventToResume and true is
     * returned, so the caller sends nothing.
     */
    private boolean isPausedTransaction(PaymentEvent paymentevent) {
        if (mTransactionPaused) {
            mEventToResume = paymentevent;
            return true;
        } else {
            return false;
        }
    }

    private boolean isPinPlusDeviceDetected() {
        return mReaderLibManager.getDevice() instanceof PinPlusReaderDevice;
    }

    private boolean isWaitingForReaderResponse() {
        return mFsm.getState().getName().contains("WaitForReaderResponse");
    }

    private boolean isWaitingForServerResponse() {
        return mFsm.getState().getName().contains("WaitForServerResponse");
    }

    /**
     * True for any state whose name has none of the four substrings. A state named
     * WaitForReaderResponse therefore counts as ready here, which is why cancelTransactionByUser
     * checks isWaitingForReaderResponse itself.
     */
    private boolean isWaitingToSendRequestToServer() {
        String stateName = mFsm.getState().getName();
        return !stateName.contains("WaitForServerResponse") && !stateName.contains("InProtectedMode") && !stateName.contains("Exit") && !stateName.contains("ReaderPluggedIn");
    }

    /**
     * Reports reader quality under the key "pinplus#checkout#" plus the client transaction id. A
     * pending stop is applied first. In Exit the device is only forgotten, in protected mode the
     * transaction ends as READER_ERROR, and otherwise the state machine unplugs and a cancel
     * carrying the reader's responses is queued.
     */
    private void onCardReaderError(CardReaderErrorEvent cardreadererrorevent) {
        Log.e((new StringBuilder()).append("Reader error received: ").append(cardreadererrorevent.getReaderError()).toString());
        mReaderQualityIndicatorEventHandler.finishAndSend((new StringBuilder()).append("pinplus#").append("checkout").append("#").append(OrderModel.Instance().getClientUniqueTransactionId()).toString());
        if (mIgnoreNextResponseFromReader) {
            mFsm.HandleStop();
        }
        if (isInExitEmvState()) {
            mReaderLibManager.forgetDevice();
            return;
        }
        if (isInProtectedModeState()) {
            mFsm.HandleError();
            sendCompleteTransactionEvent(TransactionStatus.READER_ERROR);
            return;
        } else {
            mFsm.UnPlug();
            forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND, cardreadererrorevent.getReaderResponses());
            return;
        }
    }

    /**
     * The reply is stored for later checks. When no card is present, the insert-card text is
     * shown, and its timing is ended by the callback rather than by onEvent. The wait-for-card
     * command is sent in both cases.
     */
    private void onCardStatusResult(ReaderResponse readerresponse) {
        (new StringBuilder()).append("onCardStatusResult(): ").append(readerresponse.getBase64String()).toString();
        mCardStatusResponse = readerresponse;
        PinPlusReaderDevice pinplusreaderdevice = (PinPlusReaderDevice) mDevice;
        if (!Utils.cardDetected(readerresponse.getBytes(), false)) {
            startReaderTiming("display_text_insert_card");
            pinplusreaderdevice.displayTextInsertCard(new OnReaderResponse() {

                public void onError(PinPlusReaderError pinplusreadererror) {
                    mTracker.endReaderTiming(mDevice);
                }

                public void onResult(byte bytes[]) {
                    mTracker.endReaderTiming(mDevice);
                }
            });
        }
        startReaderTiming("wait_for_card");
        pinplusreaderdevice.waitForCard();
    }

    /**
     * Every hot-plug event drives UnPlug; a plugged-in event is only logged as invalid. A running
     * transaction is cancelled as READER_UNPLUGGED, while an idle PinPlus reader is just reset and
     * released.
     */
    private void onDevicePlugStateChanged(CardReaderHotPluggedEvent cardreaderhotpluggedevent) {
        (new StringBuilder()).append("onDevicePlugStateChanged() event: ").append(cardreaderhotpluggedevent).toString();
        mReaderWasUnplugged = !cardreaderhotpluggedevent.getPluggedIn();
        if (cardreaderhotpluggedevent.getPluggedIn()) {
            Log.e("Invalid transition: Reader detected as plugged in!");
        }
        mFsm.UnPlug();
        if (isTransactionRunning()) {
            forceCancelTransaction(EmvCancelReason.READER_UNPLUGGED);
        } else if (isPinPlusDeviceDetected()) {
            resetControllerStateAndStopReader();
        }
    }

    /**
     * Reached after the reader finishes showing the please-wait text, which onWaitForCardResult
     * asks for when the card was not present at the earlier status check.
     */
    private void onDisplayedTextPleaseWait() {
        proceedToProtectedMode();
    }

    /**
     * For PinPlus, the card-status, wait-for-card and protected-mode replies go to the server
     * together, in that order, so both earlier replies must already be stored. They are posted
     * directly, so requestToServer's pause check and transitions do not apply. Other readers start
     * the EMV flow with the protected-mode reply.
     */
    private void onEnterProtectedModeReaderResult(ProtectedModeEnteredEvent protectedmodeenteredevent) {
        (new StringBuilder()).append("onEnterProtectedModeReaderResult: event: ").append(protectedmodeenteredevent).toString();
        ReaderResponse readerresponse = protectedmodeenteredevent.getReaderResponse();
        if (isPinPlusDeviceDetected()) {
            (new StringBuilder()).append(" mCardStatusResponse: ").append(mCardStatusResponse.getBase64String()).toString();
            (new StringBuilder()).append("mWaitForCardResponse: ").append(mWaitForCardResponse.getBase64String()).toString();
            (new StringBuilder()).append(" protectedModeResult: ").append(readerresponse.getBase64String()).toString();
            ArrayList arraylist = new ArrayList();
            arraylist.add(mCardStatusResponse);
            arraylist.add(mWaitForCardResponse);
            arraylist.add(readerresponse);
            sendReaderResponsesToServer(arraylist);
        } else {
            startEmvFlow(readerresponse);
        }
    }

    /**
     * The checks run in order. Nothing happens in Exit, a deferred device-info error is handled
     * ahead of this reply, and a pending stop tears down instead of forwarding. A null or empty
     * response list cancels as READER_NOT_RESPOND.
     */
    private void onReaderResponse(CardReaderResponseEvent cardreaderresponseevent) {
        if (mIsPinPlusWaitingForCard) {
            mIsPinPlusWaitingForCard = false;
        }
        if (isInExitEmvState()) {
            return;
        }
        if (mDeviceInfoErrorEvent != null) {
            handleErrorResponse(mDeviceInfoErrorEvent);
            mDeviceInfoErrorEvent = null;
            return;
        }
        if (mIgnoreNextResponseFromReader) {
            mIgnoreNextResponseFromReader = false;
            if (isTransactionRunning()) {
                mFsm.HandleStop();
            }
            resetControllerStateAndStopReader();
            return;
        }
        (new StringBuilder()).append("onReaderResponse() event: ").append(cardreaderresponseevent).toString();
        List<ReaderResponse> list = cardreaderresponseevent.getReaderResponses();
        ServerResponseHandler serverresponsehandler = new ServerResponseHandler();
        if (list != null && list.size() > 0) {
            // Goes through requestToServer, so a cancel already queued in mEventToResume is sent
            // instead of these responses.
            sendRequestToServer(new SendReaderResponseEvent(list, serverresponsehandler));
        } else {
            Log.e("Reader did not respond, canceling transaction");
            forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
        }
    }

    private void onWaitForCardResult(WaitForCardResultEvent waitforcardresultevent) {
        (new StringBuilder()).append("Read card result from reader: ").append(waitforcardresultevent).toString();
        // PinPlus path. If the status is OK and a card was already detected by the card-status
        // reply, it goes straight to protected mode. If the status is OK but the card was inserted
        // during the wait, or for any other status except a timeout, it shows please-wait first,
        // and that reply continues the flow. A timeout cancels with the reply attached.
        if (isPinPlusDeviceDetected()) {
            mWaitForCardResponse = waitforcardresultevent.getPinPlusReaderResponse();
            byte bytes[] = mWaitForCardResponse.getBytes();
            PinPlusReaderDevice pinplusreaderdevice = (PinPlusReaderDevice) mDevice;
            if (Utils.cardStatusOk(bytes, false)) {
                if (Utils.cardDetected(mCardStatusResponse.getBytes(), false)) {
                    proceedToProtectedMode();
                } else {
                    startReaderTiming("display_text_please_wait");
                    pinplusreaderdevice.displayTextPleaseWait();
                }
            } else if (Utils.isCommandStatusTimeout(bytes, false)) {
                forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND, Collections.singletonList(mWaitForCardResponse));
                mTracker.checkoutEvent("read_card_error", "pin+");
            } else {
                startReaderTiming("display_text_please_wait");
                pinplusreaderdevice.displayTextPleaseWait();
            }
            return;
        }
        // Datecs path. A null processing result stops here without polling again.
        Integer processingResult = waitforcardresultevent.getDatecsProcessingResult();
        if (processingResult != null) {
            // Send the result to the server once the card state changes or the retries are used up
            if (processingResult.intValue() == 0 || mLastCardResult != processingResult.intValue() || mNumberOfReadCardTries > 15) {
                // Sending resets the counter and remembers the result. For example, a first result
                // of 5 differs from the initial 9 and goes to the server at once.
                mNumberOfReadCardTries = 0;
                mLastCardResult = processingResult;
                sendRequestToServer(new SendReaderResponseEvent(processingResult, new ServerResponseHandler()));
                return;
            }
            // One poll per result: the reader is asked again once, and the first result without a
            // card shows the prompt to insert it.
            mNumberOfReadCardTries++;
            sendWaitForCardCommandToReader();
            if (mNumberOfReadCardTries == 1 && processingResult.intValue() == 9) {
                sendUpdateUiEvent("no_card_inserted");
            }
        }
    }

    private void proceedToProtectedMode() {
        enterProtectedMode();
    }

    /**
     * A queued event takes priority over the one passed in, which is then dropped. For example, a
     * user action arriving after a cancel was queued sends the cancel. State transitions here can
     * throw TransitionUndefinedException, which sendRequestToServer logs and rethrows.
     */
    private void requestToServer(PaymentEvent paymentevent) {
        if (isPausedTransaction(paymentevent)) {
            return;
        }
        if (mEventToResume == null) {
            mEventToResume = paymentevent;
        }
        if (mEventToResume instanceof SendCancelPaymentEvent) {
            EmvCancelReason emvcancelreason = ((SendCancelPaymentEvent) mEventToResume).getReason();
            // User, background and back-button cancels end as CANCELLED_IN_APP; any other reason,
            // such as READER_UNPLUGGED, ends as READER_ERROR. The reader is forgotten before the
            // cancel is posted.
            if (emvcancelreason == EmvCancelReason.CANCELLATION_BY_USER || emvcancelreason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND || emvcancelreason == EmvCancelReason.CANCELLATION_BACK_BUTTON_PRESSED) {
                mTransactionCancellationStatus = TransactionStatus.CANCELLED_IN_APP;
            } else {
                mTransactionCancellationStatus = TransactionStatus.READER_ERROR;
            }
            mFsm.Cancel();
            mReaderLibManager.forgetDevice();
            mTracker.endCheckoutReaderTiming();
        } else {
            mFsm.SendResponseToServer();
        }
        CoreState.getBus().post(mEventToResume);
        mEventToResume = null;
        mFsm.SendRequestToServer();
    }

    /**
     * Full teardown. After it, no reader or bus events reach this controller until
     * registerListeners is called again.
     */
    private void resetControllerStateAndStopReader() {
        resetState();
        mReaderQualityIndicatorEventHandler.finishAndSend((new StringBuilder()).append("pinplus#").append("checkout").append("#").append(OrderModel.Instance().getClientUniqueTransactionId()).toString());
        stopReaderAndUnregisterListeners();
    }

    /**
     * Passing false keeps mIgnoreNextResponseFromReader, so a pending stop survives while the
     * reader still owes a reply. The state machine, mEventToResume, the pause flag and the
     * unsolicited screens are left untouched.
     */
    private void resetState(boolean resetIgnoreNextResponse) {
        if (resetIgnoreNextResponse) {
            mIgnoreNextResponseFromReader = false;
        }
        mLastCardResult = 9;
        mNumberOfReadCardTries = 0;
        mCurrentMessageId = null;
        mTransactionRunning = false;
        mDeviceInfoErrorEvent = null;
        mIsPinPlusWaitingForCard = false;
        mTransactionCancellationStatus = null;
    }

    /**
     * The state transition comes before the command, and the reader's reply arrives as a
     * CardReaderResponseEvent. A reader that does not support processMessages causes a
     * READER_NOT_RESPOND cancel.
     */
    private void sendCommandsToReader(List<String> requests, List<Integer> timeouts) {
        try {
            mFsm.SendResponseToReader();
            startReaderTiming("process_message");
            mReaderLibManager.processMessages(requests, timeouts);
        } catch (UnsupportedReaderOperationException unsupportedreaderoperationexception) {
            Log.e("Error: invalid reader for process messages call", unsupportedreaderoperationexception);
            forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
        }
    }

    /**
     * Non-PinPlus readers are always torn down. A PinPlus reader that still owes a reply keeps its
     * listeners and only has its counters reset; with mIgnoreNextResponseFromReader set, that
     * reply then triggers the teardown in onReaderResponse.
     */
    private void sendCompleteTransactionEvent(rpcEvent rpcevent, TransactionStatus transactionstatus) {
        String transactionId = rpcevent.getTransactionId();
        String resultString = rpcevent.getResultString();
        String errorMessage = rpcevent.getPrintableErrorMessage();
        int errorCode = rpcevent.getErrorCode();
        CoreState.getBus().post(new CompleteTransactionEvent(transactionId, transactionstatus, resultString, errorMessage, errorCode));
        if (!isPinPlusDeviceDetected() || canCleanUpOnCompletionEvent(rpcevent)) {
            resetControllerStateAndStopReader();
        } else {
            resetState(false);
        }
        mTracker.endCheckoutReaderTiming();
    }

    private void sendReaderResponsesToServer(List<ReaderResponse> list) {
        SendReaderResponseEvent sendreaderresponseevent = new SendReaderResponseEvent(list, new ServerResponseHandler());
        CoreState.getBus().post(sendreaderresponseevent);
    }

    private void sendRequestToServer(PaymentEvent paymentevent) {
        try {
            requestToServer(paymentevent);
        } catch (TransitionUndefinedException e) {
            LogUtils.sendLogToBackend((new StringBuilder()).append("sendRequestToServer crashed: ").append(e.getMessage()).toString());
            throw e;
        }
    }

    /**
     * A null id or a repeat of the current id posts nothing, so two server replies with the same
     * message key update the UI once. The UI reads the text through getEmvMessage.
     */
    private void sendUpdateUiEvent(String messageId) {
        if (messageId != null && !messageId.equals(mCurrentMessageId)) {
            mCurrentMessageId = messageId;
            CoreState.getBus().post(new UpdateReadCardUiEvent());
        }
    }

    private void sendUpdateUiEventWithScreen(String screen) {
        CoreState.getBus().post(new UpdateReadCardUiEvent(screen));
    }

    /**
     * StartPollingCard is applied before the reader is asked, and the answer arrives as a
     * WaitForCardResultEvent.
     */
    private void sendWaitForCardCommandToReader() {
        try {
            mFsm.StartPollingCard();
            startReaderTiming("wait_for_card");
            mReaderLibManager.waitForCard();
        } catch (UnsupportedReaderOperationException unsupportedreaderoperationexception) {
            Log.e("Error: invalid reader for wait for card call", unsupportedreaderoperationexception);
            forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
        }
    }

    private void setCommands(PinPlusReaderDevice pinplusreaderdevice, List<UnprotectedCommand> list) {
        pinplusreaderdevice.setUnprotectedCommands(list);
    }

    private void setUnsolictedMessages(List<Screen> list) {
        mUnsolicitedMessageScreens = list;
    }

    /**
     * Like sendReaderResponsesToServer, this posts directly and is not held by a pause. It
     * brackets the post with the StartEmvFlow and SendRequestToServer transitions.
     */
    private void startEmvFlow(ReaderResponse readerresponse) {
        mFsm.StartEmvFlow();
        SendStartEmvFlowEvent sendstartemvflowevent = new SendStartEmvFlowEvent(mCheckoutResponseData, readerresponse, mDevice.getDeviceInfo(), new ServerResponseHandler());
        CoreState.getBus().post(sendstartemvflowevent);
        mFsm.SendRequestToServer();
    }

    /**
     * Tags the timing "pin+" for a PinPlus reader and "emv" for any other reader.
     */
    private void startReaderTiming(String timingEvent) {
        String readerType = isPinPlusDeviceDetected() ? "pin+" : "emv";
        mTracker.startReaderTiming(readerType, timingEvent);
    }

    private void stopReaderAndUnregisterListeners() {
        mReaderLibManager.forgetDevice();
        unRegisterListeners();
    }

    private void turnOffPinPlusReader() {
        if (isPinPlusDeviceDetected()) {
            startReaderTiming("power_off");
            mReaderLibManager.powerOffPinPlusDevice();
        }
    }

    /**
     * Any queued event is replaced by the cancel, and the pause is lifted. A background cancel
     * posts completion at once without waiting for the server. While a reader reply is awaited
     * with nothing queued, the cancel stays queued, and requestToServer sends it in place of that
     * reply.
     */
    public void cancelTransactionByUser(EmvCancelReason emvcancelreason) {
        (new StringBuilder()).append("cancelTransactionByUser(): Reason: ").append(emvcancelreason).toString();
        boolean hadPendingEvent = false;
        if (mEventToResume != null) {
            hadPendingEvent = true;
        }
        mEventToResume = new SendCancelPaymentEvent(emvcancelreason, new ServerResponseHandler());
        mTransactionPaused = false;
        if (emvcancelreason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND) {
            CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP));
        }
        if (emvcancelreason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND || hadPendingEvent || !isWaitingForReaderResponse()) {
            resumeTransaction();
        }
    }

    /**
     * The result arrives as a ProtectedModeEnteredEvent. A reader that does not support the call
     * ends the transaction as READER_ERROR, without going to the server.
     */
    public void enterProtectedMode() {
        mFsm.EnterProtectedMode();
        try {
            startReaderTiming("enter_protected_mode");
            mReaderLibManager.enterProtectedMode();
        } catch (UnsupportedReaderOperationException unsupportedreaderoperationexception) {
            Log.e("Error: invalid reader enter protected mode command", unsupportedreaderoperationexception);
            mFsm.HandleError();
            sendCompleteTransactionEvent(TransactionStatus.READER_ERROR);
        }
    }

    public void forceCancelTransaction(EmvCancelReason emvcancelreason) {
        forceCancelTransaction(emvcancelreason, null);
    }

    public String getEmvMessage() {
        if (mTransactionMessageMap == null) {
            return null;
        } else {
            return mTransactionMessageMap.get(mCurrentMessageId);
        }
    }

    PaymentEvent getEventToResume() {
        return mEventToResume;
    }

    /**
     * Searches the screens in order and posts the first one whose ref, parsed as an int, equals
     * the notification id. Each ref must therefore be a decimal integer string, since parseInt
     * throws otherwise. A message with no matching screen is dropped.
     */
    @Subscribe
    public void handleUnsolicitedMessage(PinPlusUnsolicitedMessage pinplusunsolicitedmessage) {
        (new StringBuilder()).append("handleUnsolicitedMessage()").append(pinplusunsolicitedmessage).toString();
        if (mUnsolicitedMessageScreens == null) {
            Log.e("Mapping for unsolicited messages is missing");
            return;
        }
        Iterator<Screen> iterator = mUnsolicitedMessageScreens.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            Screen screen = iterator.next();
            if (Integer.parseInt(screen.getRef()) == pinplusunsolicitedmessage.getNotificationId()) {
                (new StringBuilder()).append("Matching screen found for unsolicited message").append(screen).toString();
                CoreState.getBus().post(new UnsolicitedMessageScreenEvent(screen));
                return;
            }
        } while (true);
        (new StringBuilder()).append("No screen found to handle unsolicited message ").append(pinplusunsolicitedmessage).toString();
    }

    /**
     * True only while a transaction runs with both a message map and a current message id.
     */
    public boolean hasEmvMessage() {
        return mTransactionMessageMap != null && mTransactionRunning && mCurrentMessageId != null;
    }

    public boolean isTransactionRunning() {
        return mTransactionRunning;
    }

    public boolean isWaitingForCard() {
        return mIsPinPlusWaitingForCard;
    }

    /**
     * The handler keeps the event's progress dialog. When a pause is active the request is held,
     * and an event already queued is sent instead of this one.
     */
    @Subscribe
    public void onEmvUserActionEvent(EmvUserActionEvent emvuseractionevent) {
        PaymentEvent paymentevent;
        ServerResponseHandler serverresponsehandler = new ServerResponseHandler(emvuseractionevent.getProgressDialog());
        switch (emvuseractionevent.getUserAction()) {
            case CANCEL: {
                paymentevent = new SendCancelPaymentEvent(EmvCancelReason.CANCELLATION_BY_USER, serverresponsehandler);
                break;
            }
            case SELECTION: {
                paymentevent = new SendAppSelectionEvent(emvuseractionevent.getDirective(), serverresponsehandler);
                break;
            }
            case SIGNATURE: {
                paymentevent = new SendSignatureEvent(emvuseractionevent.getParams(), serverresponsehandler);
                break;
            }
            default:
                throw new IllegalStateException((new StringBuilder()).append("Unknown emv action event ").append(emvuseractionevent.getUserAction()).toString());
        }
        sendRequestToServer(paymentevent);
    }

    /**
     * Reader timing is ended for each reader reply except hot-plug and error events. Order
     * updates, also registered in registerListeners, fall to the last branch and are ignored.
     */
    public void onEvent(kcEvent kcevent) {
        if (kcevent instanceof CardReaderHotPluggedEvent) {
            onDevicePlugStateChanged((CardReaderHotPluggedEvent) kcevent);
        } else if (kcevent instanceof ProtectedModeEnteredEvent) {
            mTracker.endReaderTiming(mDevice);
            onEnterProtectedModeReaderResult((ProtectedModeEnteredEvent) kcevent);
        } else if (kcevent instanceof WaitForCardResultEvent) {
            mTracker.endReaderTiming(mDevice);
            onWaitForCardResult((WaitForCardResultEvent) kcevent);
        } else if (kcevent instanceof CardReaderResponseEvent) {
            mTracker.endReaderTiming(mDevice);
            onReaderResponse((CardReaderResponseEvent) kcevent);
        } else if (kcevent instanceof CardReaderErrorEvent) {
            onCardReaderError((CardReaderErrorEvent) kcevent);
        } else if (kcevent instanceof CardStatusResultEvent) {
            mTracker.endReaderTiming(mDevice);
            onCardStatusResult(((CardStatusResultEvent) kcevent).getReaderResponse());
        } else if (kcevent instanceof DisplayedTextPleaseWaitResultEvent) {
            mTracker.endReaderTiming(mDevice);
            onDisplayedTextPleaseWait();
        } else {
            (new StringBuilder()).append("Unknown event received ").append(kcevent).toString();
        }
    }

    /**
     * Tears down without posting a completion or changing the state machine.
     */
    @Subscribe
    public void onScreenErrorEvent(ScreenErrorEvent screenerrorevent) {
        Log.e("Screen error event received");
        resetControllerStateAndStopReader();
    }

    /**
     * Only sets the flag; the next requestToServer then holds its event in mEventToResume.
     */
    public void pauseTransaction() {
        mTransactionPaused = true;
    }

    /**
     * An IllegalArgumentException from the bus is ignored, and the registered flag is set either
     * way. Every listener uses mEventListenerKey.
     */
    public void registerListeners() {
        try {
            CoreState.getBus().register(this);
        } catch (IllegalArgumentException illegalargumentexception) {
        }
        mRegisteredWithOtto = true;
        OrderModel.Instance().addListener(mEventListenerKey, this, OrderModel.kcEventUpdate.class);
        mReaderLibManager.addListener(mEventListenerKey, this, com.fenvevo.merchant.cardreader.events.CardStatusResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent.class);
    }

    /**
     * The queued event goes out only in a state that allows a server request; otherwise it stays
     * queued for a later call.
     */
    public void resumeTransaction() {
        mTransactionPaused = false;
        if (isWaitingToSendRequestToServer() && mEventToResume != null) {
            sendRequestToServer(mEventToResume);
            mEventToResume = null;
        }
    }

    /**
     * Assumes a PinPlus reader. DeviceInfoResponseHandler defers any error from this request until
     * the reader's next response.
     */
    public void sendDeviceInfo() {
        (new StringBuilder()).append("              mDevice: ").append(mDevice).toString();
        (new StringBuilder()).append("         ReaderResult: ").append(mDevice.getDeviceInfo()).toString();
        (new StringBuilder()).append("mCheckoutResponseData: ").append(mCheckoutResponseData).toString();
        DeviceInfoEvent deviceinfoevent = new DeviceInfoEvent(mCheckoutResponseData, ((PinPlusReaderDevice) mDevice).getPinPlusDeviceInfo().getReaderResponse(), new DeviceInfoResponseHandler());
        CoreState.getBus().post(deviceinfoevent);
    }

    void setTransactionRunning(boolean running) {
        mTransactionRunning = running;
    }

    /**
     * The device and manager are set before anything dereferences them, and the state machine
     * exists before listeners can deliver events. The checkout is posted last.
     */
    public void startNewTransaction(CardReaderDevice cardreaderdevice, ReaderLibManager readerlibmanager, Map<String, String> map) {
        mDevice = cardreaderdevice;
        mReaderLibManager = readerlibmanager;
        mReaderWasUnplugged = false;
        mTransactionMessageMap = map;
        CoreState.Instance().getPaymentController().setApi(Directive.Api.TXGW);
        resetState();
        mEventToResume = null;
        initStateMachine();
        registerListeners();
        doTxCheckout();
    }

    public void unRegisterListeners() {
        mReaderLibManager.rmvListener(mEventListenerKey);
        OrderModel.Instance().rmvListener(mEventListenerKey);
        if (mRegisteredWithOtto) {
            CoreState.getBus().unregister(this);
            mRegisteredWithOtto = false;
        }
    }

    /**
     * Response listeners are cleared first. The cancel, carrying any reader responses, then
     * replaces a queued event and is sent at once if the state allows.
     */
    public void forceCancelTransaction(EmvCancelReason emvcancelreason, List<ReaderResponse> list) {
        (new StringBuilder()).append("forceCancelTransaction(): Reason: ").append(emvcancelreason).toString();
        rpcManager.Instance().clearResponseListeners();
        mEventToResume = new SendCancelPaymentEvent(emvcancelreason, new ServerResponseHandler(), list);
        resumeTransaction();
    }

    private void resetState() {
        resetState(true);
    }

    /**
     * Uses the gateway transaction id stored in OrderModel and always tears down, without the
     * PinPlus deferral.
     */
    private void sendCompleteTransactionEvent(TransactionStatus transactionstatus) {
        (new StringBuilder()).append("sendCompleteTransactionEvent() status: ").append(transactionstatus).toString();
        String transactionId = OrderModel.Instance().getTxGatewayTransactionId();
        CoreState.getBus().post(new CompleteTransactionEvent(transactionId, transactionstatus));
        resetControllerStateAndStopReader();
    }

    /**
     * Handles each EMV server reply. Errors go to handleErrorResponse, and successes to success,
     * where a failed transition is logged to the backend and rethrown.
     */
    class ServerResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {
        public ServerResponseHandler() {
        }

        public ServerResponseHandler(Dialog dialog) {
            super(dialog);
        }

        public void onError(rpcEvent rpcevent) {
            handleErrorResponse(rpcevent);
        }

        public void onSuccess(rpcEventEmvServerResponse response) {
            try {
                success(response);
            }
            catch (TransitionUndefinedException ex) {
                LogUtils.sendLogToBackend(new StringBuilder()
                        .append("ServerResponseHandler.onSuccess crashed: ")
                        .append(ex.getMessage())
                        .toString());
                throw ex;
            }
        }

        public void showErrorMessage(rpcEvent rpcevent) {
        }

        /**
         * Replies that arrive after Exit are ignored. Otherwise the transaction id, transaction
         * info and UI message key are stored first, then handling splits on
         * CoreState.isPinPlusSelected. For other readers the order of precedence is reader
         * requests, then action, then screens, and with none of these the transaction ends as an
         * error.
         */
        public void success(rpcEventEmvServerResponse rpceventemvserverresponse) {
            (new StringBuilder()).append("ServerResponseHandler.onSuccess(): event: ").append(rpceventemvserverresponse).toString();
            if (isInExitEmvState()) {
                return;
            }
            if (!TextUtils.isEmpty(rpceventemvserverresponse.getTxId())) {
                (new StringBuilder()).append("Event has tx_id: ").append(rpceventemvserverresponse.getTxId()).toString();
                OrderModel.Instance().setTransactionId(rpceventemvserverresponse.getTxId());
            }
            TransactionHelper.storeTransactionInfo(rpceventemvserverresponse);
            sendUpdateUiEvent(rpceventemvserverresponse.getTransactionMessageKey());
            List<String> readerRequests = rpceventemvserverresponse.getReaderRequests();
            List<Integer> readerTimeouts = rpceventemvserverresponse.getReaderTimeouts();
            if(!CoreState.isPinPlusSelected()) {
                if(!readerRequests.isEmpty()) {
                    sendCommandsToReader(readerRequests, readerTimeouts);
                } else if(!TextUtils.isEmpty(rpceventemvserverresponse.getResultAction())) {
                    handleAction(rpceventemvserverresponse);
                } else if(rpceventemvserverresponse.hasScreens()) {
                    mFsm.ShowCheckoutScreen();
                    CoreState.getBus().post(new CheckoutScreensReceivedEvent(rpceventemvserverresponse.getResultString()));
                } else {
                    Log.e("Error: Cannot handle server response");
                    sendCompleteTransactionEvent(rpceventemvserverresponse, TransactionStatus.SERVER_CONNECTION_LOST);
                    mFsm.HandleError();
                }
            } else {
                boolean hasTransactionProgressScreen = rpceventemvserverresponse.hasTransactionProgressScreen();
                boolean isStop = ACTION_STOP_ACTION.equals(rpceventemvserverresponse.getResultAction());
                // Screens are posted unless the reply has a progress screen, which goes to the
                // read-card UI instead, or is a stop.
                if(rpceventemvserverresponse.hasScreens() && !hasTransactionProgressScreen && !isStop) {
                    CoreState.getBus().post(new CheckoutScreensReceivedEvent(rpceventemvserverresponse.getResultString()));
                    mFsm.ShowCheckoutScreen();
                }

                // On stop, completion is posted and the flag is set, so the reader's next reply
                // tears down instead of being forwarded.
                if(isStop) {
                    mIgnoreNextResponseFromReader = true;
                    TransactionStatus transactionstatus = mTransactionCancellationStatus != null ? mTransactionCancellationStatus : TransactionStatus.UNKNOWN;
                    sendCompleteTransactionEvent(rpceventemvserverresponse, transactionstatus);
                }

                // && binds before ||, so this reads (running and not a device-info reply) or
                // reader not unplugged. With the reader plugged in, commands are still sent after
                // a stop; their reply then meets mIgnoreNextResponseFromReader in
                // onReaderResponse.
                if(isTransactionRunning() && !(this instanceof DeviceInfoResponseHandler) || !mReaderWasUnplugged) {
                    List<Screen> unsolicitedMessageScreens = rpceventemvserverresponse.getUnsolicitedMessageScreens();
                    if(unsolicitedMessageScreens != null) {
                        setUnsolictedMessages(unsolicitedMessageScreens);
                    }

                    if(!readerRequests.isEmpty()) {
                        sendCommandsToReader(readerRequests, readerTimeouts);
                        if(hasTransactionProgressScreen) {
                            sendUpdateUiEventWithScreen(rpceventemvserverresponse.getResultString());
                        }
                        // Given to the reader manager only when the reply carries raw reader
                        // requests.
                        String leaveProtectedModeCommand = rpceventemvserverresponse.getLeaveProtectedModeCommand();
                        if(leaveProtectedModeCommand != null) {
                            mReaderLibManager.setPinPlusLeaveProtectedModeCommand(leaveProtectedModeCommand);
                        }
                    } else if (!rpceventemvserverresponse.getReaderUnprotectedCommands().isEmpty()) {
                        handleTaggedPinPlusCommands(rpceventemvserverresponse);
                        if (hasTransactionProgressScreen) {
                            sendUpdateUiEventWithScreen(rpceventemvserverresponse.getResultString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Same success path as ServerResponseHandler; only the error path differs.
     */
    class DeviceInfoResponseHandler extends ServerResponseHandler {
        // The error is handled once the reader has responded
        @Override
        public void onError(rpcEvent rpcevent) {
            // Powers off the PinPlus reader; turnOffPinPlusReader skips other readers. The error
            // is stored for onReaderResponse, which handles it before every other check except
            // Exit.
            turnOffPinPlusReader();
            mDeviceInfoErrorEvent = rpcevent;
            return;
        }

        DeviceInfoResponseHandler() {
        }
    }

    /**
     * Handles the gateway checkout reply that opens every transaction; an error ends it through
     * handleErrorResponse.
     */
    private class TxCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        @Override
        public void onError(rpcEvent rpcevent) {
            handleErrorResponse(rpcevent);
        }

        @Override
        public void onSuccess(rpcEventCheckout rpceventcheckout) {
            // The gateway id is stored before the next step, because the reader-error completion
            // path reads it from OrderModel.
            mCheckoutResponseData = rpceventcheckout.getCheckoutResponseData();
            OrderModel.Instance().setTxGatewayTransactionId(mCheckoutResponseData.getId());
            if (isPinPlusDeviceDetected()) {
                sendDeviceInfo();
            } else {
                enterProtectedMode();
            }
            return;
        }
    }

}
