/*
 * Shows a full-screen, untitled dialog with one of two messages, chosen by engineAvailable, plus
 * yes/no buttons and an optional "don't show again" checkbox. The constructor only stores flags,
 * and onCreate turns them into view visibility. Callers attach the positive and negative listeners
 * before the user taps. Either button saves "AskAboutTts" = true to the activity's private
 * preferences when the checkbox is visible and ticked, calls its listener with which = 0, and then
 * dismisses the dialog.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;

public class AskAboutTtsDialog extends Dialog {
    private FragmentActivity activity;

    /**
     * Read only in onCreate, so changing it after the dialog is first shown has no effect; true
     * shows the language message, false shows the engine message.
     */
    public boolean engineAvailable = false;

    /**
     * When true, the checkbox is GONE and neither button writes the preference.
     */
    public boolean checkBoxHidden = false;

    private Button noButton, yesButton;

    /**
     * Both listeners are optional; a button with a null listener just dismisses.
     */
    DialogInterface.OnClickListener positiveListener = null;
    DialogInterface.OnClickListener negativeListener = null;

    private CheckBox notShowAgainCheckBox;

    public AskAboutTtsDialog(FragmentActivity activity, boolean engineAvailable, boolean ttsAvailible, boolean hideCheckBox)
    {
        // Views are not looked up here; they stay null until onCreate runs on first show.
        super(activity);
        this.activity = activity;
        this.engineAvailable = engineAvailable;
        this.checkBoxHidden = hideCheckBox;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_ask_about_tts);

        // Resized after the content is set so the dialog fills the screen instead of wrapping its
        // layout.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(layoutParams);

        // get the Refferences of views
        noButton = (Button) findViewById(R.id.dialog_ask_about_tts_no_btn);
        yesButton = (Button) findViewById(R.id.dialog_ask_about_tts_yes_btn);

        TextView engineNotAvailableTextView = (TextView) findViewById(R.id.dialog_ask_about_tts_engine_not_available_tv);
        TextView languageNotAvailableTextView = (TextView) findViewById(R.id.dialog_ask_about_tts_language_not_available_tv);
        // Exactly one of the two messages is visible at any time.
        engineNotAvailableTextView.setVisibility( this.engineAvailable ?  View.GONE : View.VISIBLE) ;
        languageNotAvailableTextView.setVisibility( this.engineAvailable ?  View.VISIBLE : View.GONE) ;

        notShowAgainCheckBox = (CheckBox) findViewById(R.id.dialog_ask_about_tts_not_show_again);


        if( this.checkBoxHidden )
        {
            notShowAgainCheckBox.setVisibility( View.GONE );
        }
        else
        {
            // Converts 20dp to pixels and adds it to the existing left padding, for example
            // density 2.0 gives (int)(40.5) = 40 px and density 1.5 gives 30 px.
            final float scale = activity.getResources().getDisplayMetrics().density;
            // get the padding from the checkbox

            int pLeft = notShowAgainCheckBox.getPaddingLeft();
            int pTop = notShowAgainCheckBox.getPaddingTop();
            int pRight = notShowAgainCheckBox.getPaddingRight();
            int pBottom = notShowAgainCheckBox.getPaddingBottom();

            int dps = 20;

            // add 20dp of left padding
            notShowAgainCheckBox.setPadding(pLeft + (int)(dps*scale + 0.5f), pTop, pRight, pBottom);
        }

        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The flag is written only when the checkbox was shown and ticked; commit() is
                // synchronous, so the value is stored before the listener runs.
                if(!checkBoxHidden)
                {
                    if (notShowAgainCheckBox.isChecked())
                    {
                        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("AskAboutTts", true);
                        editor.commit();
                    }

                }
                if(positiveListener != null)
                    positiveListener.onClick(AskAboutTtsDialog.this, 0);
                // Dismissed after the listener returns, so the listener still sees a showing
                // dialog.
                AskAboutTtsDialog.this.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( !checkBoxHidden )
                {
                    if (notShowAgainCheckBox.isChecked())
                    {
                        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("AskAboutTts", true);
                        // The negative answer stores the same true value as the positive one, so
                        // the flag records "don't ask again" whatever the answer was.
                        editor.commit();
                    }
                }
                if(negativeListener != null)
                    negativeListener.onClick(AskAboutTtsDialog.this, 0);
                AskAboutTtsDialog.this.dismiss();
            }
        });

    }
}
