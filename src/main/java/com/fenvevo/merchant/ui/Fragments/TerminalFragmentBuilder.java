package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

/**
 * Builds a TerminalFragment with its arguments and reads them back into the fragment in its
 * onCreate. Written by hand: TerminalFragment carries no annotation from which an argument
 * processor could generate it.
 */
public final class TerminalFragmentBuilder {

    private static final String ARG_TERMINAL_MODE = "terminalMode";

    private final Bundle mArguments = new Bundle();

    public TerminalFragmentBuilder terminalMode(TerminalFragment.TerminalMode terminalMode) {
        mArguments.putSerializable(ARG_TERMINAL_MODE, terminalMode);
        return this;
    }

    public TerminalFragment build() {
        TerminalFragment fragment = new TerminalFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }

    /**
     * Sets the terminal mode the builder stored; a fragment built without one keeps its own.
     */
    public static void injectArguments(TerminalFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args != null && args.containsKey(ARG_TERMINAL_MODE)) {
            fragment.mTerminalMode = (TerminalFragment.TerminalMode) args.getSerializable(ARG_TERMINAL_MODE);
        }
    }
}
