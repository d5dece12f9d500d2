package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * One screen of the checkout flow. A server-driven screen comes in the arguments, put there by
 * CheckoutFragmentFactory; this base shows its text.
 */
public class CheckoutFragment extends Fragment {

    static final String ARG_SCREEN = "screen";

    @Nullable
    Screen getScreen() {
        return getArguments() != null ? (Screen) getArguments().getSerializable(ARG_SCREEN) : null;
    }

    /**
     * The title the hosting screen shows above this one, or null for none.
     */
    @Nullable
    public String getTitle() {
        final Screen screen = getScreen();
        return screen != null ? screen.getTitle() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView text = new TextView(getActivity());
        final Screen screen = getScreen();
        if (screen != null) {
            text.setText(screen.getText() != null ? screen.getText() : screen.getMessage());
        }
        return text;
    }

    /**
     * Whether the hosting screen shows the order total above this one.
     */
    protected boolean shouldShowTotalBar() {
        return true;
    }
}
