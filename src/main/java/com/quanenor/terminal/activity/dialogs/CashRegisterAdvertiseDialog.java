/*
 * Shows a full-screen advertising dialog with two buttons: the left one dismisses it and the right
 * one asks the system to open a web page through an ACTION_VIEW intent.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;

public class CashRegisterAdvertiseDialog extends Dialog
{
    private final FragmentActivity activity;

    public CashRegisterAdvertiseDialog(FragmentActivity mainActivity)
    {
        super(mainActivity);

        activity = mainActivity;
    }

    private void onCloseClicked(View p_view)
    {
        dismiss();
    }

    /**
     * Starts the viewer from the hosting activity and leaves this dialog open; if no installed app
     * handles the intent, startActivity throws ActivityNotFoundException.
     */
    private void onDetailsClicked(View p_view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://register.example/docs/ad1"));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cash_register_advertise);

        Window window = getWindow();
        // getWindow can return null, so the fullscreen flags and the MATCH_PARENT size are applied
        // only when a window exists.
        if(window != null){
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        findViewById(R.id.left_bottom_btn).setOnClickListener(p_view -> onCloseClicked(p_view));
        findViewById(R.id.right_bottom_btn).setOnClickListener(p_view -> onDetailsClicked(p_view));
    }
}
