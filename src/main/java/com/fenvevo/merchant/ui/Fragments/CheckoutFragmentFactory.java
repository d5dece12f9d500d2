package com.fenvevo.merchant.ui.Fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;

/**
 * Builds the fragment that shows a server-driven screen: the signature pad for signature screens,
 * the plain checkout screen for the others.
 */
public class CheckoutFragmentFactory {

    /**
     * Set on the static screens shown inside the checkout; TerminalFragment turns to cash checkout on it.
     */
    static final String ARG_PART_OF_CHECKOUT = "part_of_checkout";

    private CheckoutFragmentFactory() {
    }

    public static Fragment createScreenFragment(Screen screen, FlowState flowState) {
        final CheckoutFragment fragment = screen.getType() == Screen.Type.SIGNATURE ? new SignatureFragment() : new CheckoutFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(CheckoutFragment.ARG_SCREEN, screen);
        arguments.putSerializable(CheckoutFragment.ARG_FLOW_STATE, flowState);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Shows the screen the server named by ref: a static screen of the checkout (cash keypad, signature) or one
     * of the flow's screens in the activity's content, a static screen of its own (dashboard, payment settings)
     * as its activity. An unknown ref shows nothing. An activity that takes the keypad's charge gets it.
     */
    public static void showScreen(FragmentActivity activity, FlowState flowState, String ref) {
        final StaticScreenEntry staticScreen = FlowState.getStaticScreenForRef(ref);
        if (staticScreen != null && !staticScreen.isShownInCheckout()) {
            activity.startActivity(new Intent(activity, staticScreen.getScreenClass()));
            return;
        }
        final Fragment fragment = staticScreen != null ? createStaticScreenFragment(staticScreen) : flowState.getScreen(ref);
        if (fragment == null) {
            return;
        }
        if (fragment instanceof TerminalFragment && activity instanceof TerminalFragment.OnEnterListener) {
            ((TerminalFragment) fragment).setOnEnterListener((TerminalFragment.OnEnterListener) activity);
        }
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    private static Fragment createStaticScreenFragment(StaticScreenEntry staticScreen) {
        final Fragment fragment;
        try {
            fragment = (Fragment) staticScreen.getScreenClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot show static screen " + staticScreen, e);
        }
        final Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_PART_OF_CHECKOUT, true);
        fragment.setArguments(arguments);
        return fragment;
    }
}
