package com.fenvevo.merchant.controllers;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * The state machine of one EMV transaction, driven by EmvCardReaderController. Each transition
 * leads to the same state from every state of a running transaction. A reader that is plugged in
 * again mid-transaction, or any transition before the reader is plugged in, is undefined and
 * throws TransitionUndefinedException. Once in Exit the transaction has ended: Exit keeps every
 * later transition, and the controller builds a new context for the next transaction.
 * <p>
 * The controller asks the current state by name, so these parts of the names carry meaning:
 * "ReaderPluggedIn", "InProtectedMode", "WaitForReaderResponse", "WaitForServerResponse" and
 * "Exit". In every other state of a running transaction a request to the server may be sent.
 */
public class EmvCardReaderControllerContext extends FSMContext {

    private enum Transition {
        PlugIn, UnPlug, EnterProtectedMode, StartEmvFlow, SendResponseToReader, SendResponseToServer,
        SendRequestToServer, StartPollingCard, ShowCheckoutScreen, Cancel, HandleStop, HandleError
    }

    public static class EmvCardReaderControllerState extends State {

        EmvCardReaderControllerState(String name, int id) {
            super("EmvCardReaderControllerMap." + name, id);
        }
    }

    static final EmvCardReaderControllerState Start = new EmvCardReaderControllerState("Start", 0);
    static final EmvCardReaderControllerState ReaderPluggedIn = new EmvCardReaderControllerState("ReaderPluggedIn", 1);
    static final EmvCardReaderControllerState ReaderUnplugged = new EmvCardReaderControllerState("ReaderUnplugged", 2);
    static final EmvCardReaderControllerState InProtectedMode = new EmvCardReaderControllerState("InProtectedMode", 3);
    static final EmvCardReaderControllerState EmvFlowStarted = new EmvCardReaderControllerState("EmvFlowStarted", 4);
    static final EmvCardReaderControllerState WaitForReaderResponse = new EmvCardReaderControllerState("WaitForReaderResponse", 5);
    static final EmvCardReaderControllerState ReaderResponseReceived = new EmvCardReaderControllerState("ReaderResponseReceived", 6);
    static final EmvCardReaderControllerState WaitForServerResponse = new EmvCardReaderControllerState("WaitForServerResponse", 7);
    static final EmvCardReaderControllerState PollingCard = new EmvCardReaderControllerState("PollingCard", 8);
    static final EmvCardReaderControllerState ShowingCheckoutScreen = new EmvCardReaderControllerState("ShowingCheckoutScreen", 9);
    static final EmvCardReaderControllerState Cancelling = new EmvCardReaderControllerState("Cancelling", 10);
    static final EmvCardReaderControllerState Exit = new EmvCardReaderControllerState("Exit", 11);

    private final transient EmvCardReaderController mOwner;

    public EmvCardReaderControllerContext(EmvCardReaderController owner) {
        super(Start);
        mOwner = owner;
    }

    private static EmvCardReaderControllerState target(Transition transition) {
        switch (transition) {
            case PlugIn:
                return ReaderPluggedIn;
            case UnPlug:
                return ReaderUnplugged;
            case EnterProtectedMode:
                return InProtectedMode;
            case StartEmvFlow:
                return EmvFlowStarted;
            case SendResponseToReader:
                return WaitForReaderResponse;
            case SendResponseToServer:
                return ReaderResponseReceived;
            case SendRequestToServer:
                return WaitForServerResponse;
            case StartPollingCard:
                return PollingCard;
            case ShowCheckoutScreen:
                return ShowingCheckoutScreen;
            case Cancel:
                return Cancelling;
            default:
                return Exit;
        }
    }

    private void transition(Transition transition) {
        final EmvCardReaderControllerState state = getState();
        final boolean defined;
        if (state == Start) {
            defined = transition == Transition.PlugIn;
        } else {
            defined = state == Exit || transition != Transition.PlugIn;
        }
        if (!defined) {
            throw new TransitionUndefinedException("State: " + state.getName() + ", Transition: " + transition);
        }
        if (state == Exit) {
            return;
        }
        mTransition = transition.name();
        final EmvCardReaderControllerState next = target(transition);
        setState(next);
        mTransition = "";
        // An ended transaction no longer counts as running.
        if (next == Exit) {
            mOwner.setTransactionRunning(false);
        }
    }

    /**
     * No state has an entry action.
     */
    @Override
    public void enterStartState() {
    }

    public EmvCardReaderControllerState getState() throws StateUndefinedException {
        if (mState == null) {
            throw new StateUndefinedException();
        }
        return (EmvCardReaderControllerState) mState;
    }

    public void PlugIn() {
        transition(Transition.PlugIn);
    }

    public void UnPlug() {
        transition(Transition.UnPlug);
    }

    public void EnterProtectedMode() {
        transition(Transition.EnterProtectedMode);
    }

    public void StartEmvFlow() {
        transition(Transition.StartEmvFlow);
    }

    public void SendResponseToReader() {
        transition(Transition.SendResponseToReader);
    }

    public void SendResponseToServer() {
        transition(Transition.SendResponseToServer);
    }

    public void SendRequestToServer() {
        transition(Transition.SendRequestToServer);
    }

    public void StartPollingCard() {
        transition(Transition.StartPollingCard);
    }

    public void ShowCheckoutScreen() {
        transition(Transition.ShowCheckoutScreen);
    }

    public void Cancel() {
        transition(Transition.Cancel);
    }

    public void HandleStop() {
        transition(Transition.HandleStop);
    }

    public void HandleError() {
        transition(Transition.HandleError);
    }
}
