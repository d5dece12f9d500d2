package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * Builds the fragment that shows a server-driven screen: the signature pad for signature screens,
 * the plain checkout screen for the others.
 */
public class CheckoutFragmentFactory {

    private CheckoutFragmentFactory() {
    }

    public static Fragment createScreenFragment(Screen screen, FlowState flowState) {
        final CheckoutFragment fragment = screen.getType() == Screen.Type.SIGNATURE ? new SignatureFragment() : new CheckoutFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(CheckoutFragment.ARG_SCREEN, screen);
        fragment.setArguments(arguments);
        return fragment;
    }
}
